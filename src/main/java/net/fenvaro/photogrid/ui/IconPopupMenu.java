/*
 * Wraps a support MenuBuilder and MenuPopupHelper so that a popup shows icons next to its items.
 * The caller fills getMenu(), for example with getMenuInflater(), sets a listener and calls
 * show(). Each selection goes through the MenuBuilder callback to the listener.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * A popup menu anchored to a view that shows the icons of its items. A picked item goes to the
 * OnMenuItemClickListener.
 */
public class IconPopupMenu {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

	private Context mContext;
	private MenuBuilder mMenu;
	private MenuPopupHelper mPopup;
	private OnMenuItemClickListener mListener;

	public IconPopupMenu(Context context, View anchor) {
		mContext = context;
		mMenu = new MenuBuilder(context);
		mMenu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				// With no listener the item is reported as unhandled.
				return mListener != null && mListener.onMenuItemClick(item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		mPopup = new MenuPopupHelper(context, mMenu, anchor);
		// Icons are hidden in popup menus unless forced.
		mPopup.setForceShowIcon(true);
	}

	public MenuInflater getMenuInflater() {
		// Each call builds a new inflater. Inflate into getMenu() before show().
		return new SupportMenuInflater(mContext);
	}

	public Menu getMenu() {
		return mMenu;
	}

	public void show() {
		mPopup.show();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}
}
