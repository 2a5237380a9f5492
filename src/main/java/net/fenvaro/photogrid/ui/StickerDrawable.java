/*
 * A bitmap sticker that the user can move, rotate, scale and tap. Each transform call accumulates
 * into fields: translate adds offsets, rotate adds degrees and scale multiplies factors. draw
 * applies them only while the action is not IDLE. getExHintRect derives the moved and scaled
 * rectangle from the bounds, and that rectangle serves as the pivot for drawing, the hit area for
 * isPressed and the source for border coordinates. Deselecting sets the action back to IDLE, so
 * the sticker is drawn untransformed while the fields keep their values.
 */
package net.fenvaro.photogrid.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

import net.fenvaro.photogrid.utils.PhotoGridUtil;

public class StickerDrawable extends BitmapDrawable implements ItemController, DrawableObject {
	private final int type = ItemController.TYPE_STICKER_DRAWABLE;

	/**
	 * Only IDLE versus non-IDLE matters to draw; the particular action is not read.
	 */
	private DrawableAction mAction = DrawableAction.IDLE;
	private float degrees = 0.0f;
	/**
	 * Cumulative scale factors; 1.0 means original size.
	 */
	private float sx = 1.0f;
	private float sy = 1.0f;
	private float moveX = 0.0f;
	private float moveY = 0.0f;

	private boolean mIsSelected = false;
	private boolean oldPressed = false;
	private OnClickListener mListener;
	private boolean isClicked = false;

	private Resources mRes;
	private Paint mMainPaint;

	public StickerDrawable(Resources res, Bitmap bitmap, Rect bounds) {
		super(res, bitmap);
		mRes = res;
		if (bounds != null) {
			// With null bounds the drawable keeps Drawable's empty default bounds and draws
			// nothing until bounds are set.
			super.setBounds(bounds);
		}
	}

	public StickerDrawable(Resources res, InputStream is, Rect bounds) {
		super(res, is);
		mRes = res;
		if (bounds != null) {
			super.setBounds(bounds);
		}
	}

	public StickerDrawable(Resources res, String filepath, Rect bounds) {
		super(res, filepath);
		mRes = res;
		if (bounds != null) {
			super.setBounds(bounds);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		int saveCount = canvas.save();
		if (mAction != DrawableAction.IDLE) {
			final Rect rect = getExHintRect();
			// The pivot is the hint rect's center, which already includes the move, so the net
			// effect is a scale and rotation about the bitmap's own center followed by an
			// on-screen shift of (moveX, moveY). For example, with center 50, sx 2 and moveX 10,
			// point 60 maps to 60 + 2 * (70 - 60) = 80, which is 50 + 10 + 2 * 10.
			canvas.rotate(degrees, rect.exactCenterX(), rect.exactCenterY());
			canvas.scale(sx, sy, rect.exactCenterX(), rect.exactCenterY());
			canvas.translate(moveX, moveY);
		}

		super.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void translate(View parent, float dx, float dy) {
		mAction = DrawableAction.TRANSLATE;
		this.moveX += dx;
		this.moveY += dy;
		if (parent != null)
			parent.invalidate();
	}

	@Override
	public void rotate(View parent, float degrees) {
		mAction = DrawableAction.ROTATE;
		this.degrees += degrees;
		Log.d("Sticker", "rotate degrees = " + this.degrees);
		if (parent != null)
			parent.invalidate();
	}

	@Override
	public void scale(View parent, float sx, float sy) {
		mAction = DrawableAction.SCALE;
		// Factors multiply, so two calls of scale(1.1, 1.1) leave sx at 1.21.
		this.sx *= sx;
		this.sy *= sy;
		if (parent != null)
			parent.invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		this.mIsSelected = selected;

		// Resetting to IDLE makes draw skip the transform.
		if (!mIsSelected) {
			mAction = DrawableAction.IDLE;
		}
	}

	@Override
	public boolean isSelected() {
		return mIsSelected;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		Log.d("Sticker", "sticker l = " + left + " t = " + top + " r = " + right + " b = " + bottom);
	}

	@Override
	public Rect getExHintRect() {
		Rect rect = new Rect(this.copyBounds());
		rect.offset((int) moveX, (int) moveY);
		// Each side moves in by half of width * (1 - s). Width 100 with sx 2 gives an inset of
		// -50, so the width becomes 200; sx 0.5 gives 25, so the width becomes 50. The width is
		// halved in integer math first, so width 101 halves to 50.
		rect.inset((int) (rect.width() / 2 * (1.0f - sx)), (int) (rect.height() / 2 * (1.0f - sy)));
		return rect;
	}

	@Override
	public float[] getBorderCoordinate() {
		// The rect is axis-aligned, so the rotation is passed separately.
		return PhotoGridUtil.calculateBorderCoordinateSet(getExHintRect(), degrees);
	}

	@Override
	public boolean isPressed(int action, float x, float y) {
		final Rect bounds = getExHintRect();
		// Hit-tests the unrotated, strictly inner rectangle.
		boolean isPressed = ((x > bounds.left && x < bounds.right) && (y > bounds.top && y < bounds.bottom));
		if (isPressed) {
			// ACTION_DOWN inside arms the click; MOVE events inside leave the arm as it is.
			if (action == MotionEvent.ACTION_DOWN) {
				oldPressed = isPressed;
			} else if (MotionEvent.ACTION_UP == action) {
				// A click needs an armed press, an ACTION_UP inside and a listener. Otherwise
				// isClicked is cleared.
				if (oldPressed && mListener != null) {
					isClicked = true;
					mListener.onClicked(this);
				} else {
					isClicked = false;
				}
				// Disarms after each ACTION_UP, so every click needs a fresh ACTION_DOWN.
				oldPressed = false;
			}
		} else {
			// An event outside ends the press.
			oldPressed = false;
		}

		Log.d("Sticker",
				"sticker l = " + bounds.left + " t = " + bounds.top + " r = " + bounds.right + " b = " + bounds.bottom);
		return isPressed;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void onMeasure(int parentWidth, int parentHeight) {
		// do nothing
	}

	@Override
	public boolean isClicked() {
		return isClicked;
	}

	@Override
	public void setListener(OnClickListener listener) {
		mListener = listener;

	}

	/**
	 * After this the sticker must not be drawn again, because Canvas rejects recycled bitmaps.
	 */
	public void recycle() {
		final Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
