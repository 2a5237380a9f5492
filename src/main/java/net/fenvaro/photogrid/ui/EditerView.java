/*
 * Contract for the photo-editing surface. It receives callbacks from the draw, text, sticker and
 * single-image controller fragments, and lets callers add and remove drawables and stickers, set
 * layout params, frame lace, ratio and background, toggle draw mode and render to a Canvas. Nested
 * listeners report which kind of child was clicked, or when a child needs filtering.
 */
package net.fenvaro.photogrid.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import net.fenvaro.photogrid.ui.MainController.DrawControllerFragment;
import net.fenvaro.photogrid.ui.MainController.SingleControllerFragment;
import net.fenvaro.photogrid.ui.MainController.StickerBoxThemeFragment;
import net.fenvaro.photogrid.ui.MainController.TextControllerFragment;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.xml.LayoutParams;

public interface EditerView extends DrawControllerFragment.OnDrawControllerChangedListener,
									TextControllerFragment.OnTextDrawableAddListener,
									StickerBoxThemeFragment.OnStickerAddListener,
									SingleControllerFragment.OnSingleControlListener {
	/**
	 * Pointer ids for the first and second finger of a two-finger gesture.
	 */
	final static int FIRST_POINTER_ID = 0;
	final static int SECOND_POINTER_ID = 1;

	/**
	 * Bounds for scaling, from half size to three times size.
	 */
	final static float MAX_SCALE = 3.0f;
	final static float MIN_SCALE = 0.5f;

	final static float INVALID_POS = 0.0f;

	// 最大贴图数
	public final static int MAX_STICKER_COUNT = 9;

	public void setOnChildClickListener(OnChildClickListener listener);

	public void setOnChildBeyondTheAbilityControlListener(OnChildBeyondTheAbilityControl listener);

	public void onUnRecoverableRemoveFromActivity();

	public void addDrawable(DrawableObject drawable);
	
	public void cancelSelection();
	
	public boolean isGotEvent();
	
	public boolean isItemSelected();
	
	public void drawToCanvas(Canvas canvas);
	
	public void setChildrenLayoutParams(LayoutParams params);

	public void setFrameLace(boolean isLace, int topRes, int midRes, int bottomRes);

	public void setEditStatus(PhotoGridUtil.EditStatus editStatus);
	
	public void setDrawMode(boolean drawMode);

	public boolean isDrawMode();
	
	public void onFilterResult(Bitmap drawResult, Uri uri);

	public void removeSticker(DrawableObject sticker);

	/**
	 * Index-based counterpart of removeSticker(DrawableObject).
	 */
	public void removeSticker(int position);

	public void setRatio(int ratioWidth, int ratioHeight);

	public void setThemeBackground(Drawable drawableBackground);

    public interface  OnChildBeyondTheAbilityControl {
		public void onChildFilter();
	}

	public interface OnChildClickListener {
		public void onImageDrawableClick(ImageDrawable drawable);

		public void onTextClick(TextDrawable drawable);

		public void onStickerClick(StickerDrawable drawable);

		/**
		 * isSwap tells whether the click is the second step of a swap.
		 */
		public void onEXImageViewClick(GroupView parentView, View v, int position, long id, boolean isSwap);
	}
}
