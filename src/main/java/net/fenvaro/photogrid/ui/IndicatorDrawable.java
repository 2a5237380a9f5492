/*
 * Adapts a plain Drawable to the DrawableObject contract so it can be drawn and hit-tested
 * alongside the editable items. Bounds and level go straight to the wrapped drawable. Drawing
 * saves and restores the canvas around the wrapped draw. A touch counts as a press when it falls
 * strictly inside the bounds. Click, listener, measure and border calls do nothing or return fixed
 * values.
 */
package net.fenvaro.photogrid.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class IndicatorDrawable implements DrawableObject {
	private final Drawable mDrawable;
	private boolean mIsSelected = false;
	private boolean oldPressed = false;
	private boolean isClicked = false;

	public IndicatorDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	public boolean setLevel(int level) {
		return mDrawable.setLevel(level);
	}

	public void setBounds(Rect rect) {
		mDrawable.setBounds(rect);
	}
	public void setBounds(int left, int top, int right, int bottom){
		mDrawable.setBounds(left, top, right, bottom);
	}
	
	public void draw(Canvas canvas) {
		int saveCount = canvas.save();
		mDrawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public boolean isPressed(int action, float x, float y) {
		Rect rect = new Rect(mDrawable.copyBounds());
		// Strict comparisons leave the edges out: with bounds 0..100, x = 100 is not a press.
		return ((x > rect.left && x < rect.right) && (y > rect.top && y < rect.bottom));
	}

	@Override
	public void onMeasure(int parentWidth, int parentHeight) {
		// do nothing
	}

	@Override
	public boolean isClicked() {
		return false;
	}

	@Override
	public void setListener(OnClickListener listener) {
		// do nothing
	}

	@Override
	public float[] getBorderCoordinate() {
		// Callers get null here, so this item has no border coordinates to outline.
		return null;
	}
}
