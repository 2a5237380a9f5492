/*
 * Dialog that shows the progress_dialog layout, inflated in onCreate from the context stored at
 * construction. Only the one-argument constructor applies DialogTheme, hides the title bar and
 * blocks cancelling by an outside touch. The other constructors keep the theme or cancel settings
 * they are given.
 */
package net.fenvaro.photogrid.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import net.fenvaro.photogrid.R;

public class ProgressDialog extends Dialog{
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	public ProgressDialog(Context context) {
		super(context, R.style.DialogTheme);
		this.mContext = context;
		// Window features must be requested before content is set, and onCreate sets the content
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog can then only be closed by code or the back key, unless setCancelable(false)
		// is also called.
		setCanceledOnTouchOutside(false);
	}
	
	public ProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
	}
	
	public ProgressDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutInflater = LayoutInflater.from(mContext);
		// With a null root, layout params declared on the XML root are not applied by the
		// inflater.
		setContentView(mLayoutInflater.inflate(R.layout.progress_dialog, null));
	}
	
	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}
}
