/*
 * Contract for items on the editing canvas that can be moved, rotated, scaled and selected. The
 * parent view is passed in so it can be redrawn. getType returns one of the TYPE codes so callers
 * can tell implementations apart.
 */
package net.fenvaro.photogrid.ui;

import android.graphics.Rect;
import android.view.View;

public interface ItemController {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_EX_IMAGE_VIEW = 1;
	public static final int TYPE_FREE_IMAGE_DRAWABLE = 2;
	public static final int TYPE_STICKER_DRAWABLE = 3;
	public static final int TYPE_TEXT_DRAWABLE = 4;
	public static final int TYPE_FIXED_IMAGE_DRAWABLE = 5;

	void translate(View parent, float dx, float dy);

	void rotate(View parent, float degrees);

	void scale(View parent, float sx, float sy);

	void setSelected(boolean selected);

	boolean isSelected();

	Rect getExHintRect();

	int getType();
}
