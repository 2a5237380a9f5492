/*
 * Draws a string from a TextDrawableState in two passes, first with the border paint and then with
 * the text paint, at baseline point (x, y). Moving, rotating and scaling follow the same
 * accumulate-and-pivot model as StickerDrawable. mRect holds the measured text bounds and is
 * recomputed when the text or typeface changes; getExHintRect derives the hit and border rectangle
 * from it. Each text controller callback writes into the shared state and then calls
 * invalidateSelf, which also notifies the optional TextDrawable.Callback. translate, rotate and
 * scale need a non-null parent, and deselecting leaves the current action in place.
 */
package net.fenvaro.photogrid.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.MainController.TextControllerFragment;
import net.fenvaro.photogrid.ui.MainController.TextDrawableState;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * 文字drawable
 */
public class TextDrawable extends Drawable implements ItemController, DrawableObject,
		TextControllerFragment.OnTextControlerChangedListener {
	private final int type = ItemController.TYPE_TEXT_DRAWABLE;
	private DrawableAction mAction = DrawableAction.IDLE;
	private TextDrawableState mState;
	private Rect mRect;
	/**
	 * Holds the negated padding dimension, so the inset in calculateRect grows the rect. A
	 * dimension of 8 gives -8, which widens each side by 8.
	 */
	private float padding = 0.0f;
	/**
	 * Baseline origin passed to drawText; the measured bounds are offset by it.
	 */
	private float x = 0.0f;
	private float y = 0.f;
	private float degrees = 0.0f;
	private float sx = 1.0f;
	private float sy = 1.0f;
	private float moveX = 0.0f;
	private float moveY = 0.0f;

	private boolean mIsSelected = false;
	private Callback mCallback;
	private boolean oldPressed = false;
	private OnClickListener mListener;
	private boolean isClicked = false;

	public TextDrawable(Resources res, float x, float y, TextDrawableState state) {
		this.x = x;
		this.y = y;
		this.mState = state;
		// mState must be assigned before this line, because calculateRect reads the paint and text
		// from it.
		padding = -res.getDimension(R.dimen.editer_text_drawable_padding);
		mRect = calculateRect(mState.getText());
	}

	/**
	 * This TextDrawable.Callback is separate from Drawable's own callback; invalidateSelf notifies
	 * both.
	 */
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

	private Rect calculateRect(String text) {
		final Rect rect = new Rect();
		// getTextBounds reports the rect relative to the baseline origin, with top negative, so
		// offsetting by (x, y) lines it up with the drawn glyphs.
		mState.getBorderPaint().getTextBounds(text, 0, text.length(), rect);
		rect.offset((int) x, (int) y);
		// The cast truncates, so a padding of -8.6 insets by -8.
		rect.inset((int) padding, (int) padding);
		return rect;
	}

	@Override
	public void draw(Canvas canvas) {
		int saveCount = canvas.save();
		// The same pivot logic as StickerDrawable applies: the net result is scale and rotation
		// about the text's center, then a shift by (moveX, moveY).
		if (mAction != DrawableAction.IDLE) {
			final Rect rect = getExHintRect();
			canvas.rotate(degrees, rect.exactCenterX(), rect.exactCenterY());
			canvas.scale(sx, sy, rect.exactCenterX(), rect.exactCenterY());
			canvas.translate(moveX, moveY);
		}
		// The border pass goes first so the text pass paints over it.
		canvas.drawText(mState.getText(), x, y, mState.getBorderPaint());
		canvas.drawText(mState.getText(), x, y, mState.getTextPaint());
		canvas.restoreToCount(saveCount);
	}

	@Override
	public int getOpacity() {
		// UNKNOWN tells the framework nothing about transparency, since paints and alpha can
		// change.
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha is stored in the shared state, which supplies the paints.
		mState.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// do nothing
	}

	/**
	 * Same click rule as StickerDrawable: ACTION_DOWN inside, then ACTION_UP inside, with a
	 * listener set; an event outside ends the press. The hit rect ignores rotation.
	 */
	@Override
	public boolean isPressed(int action, float x, float y) {
		final Rect bounds = getExHintRect();
		boolean isPressed = ((x > bounds.left && x < bounds.right) && (y > bounds.top && y < bounds.bottom));
		if (isPressed) {
			if (action == MotionEvent.ACTION_DOWN) {
				oldPressed = isPressed;
			} else if (MotionEvent.ACTION_UP == action) {
				if (oldPressed && mListener != null) {
					isClicked = true;
					mListener.onClicked(this);
				} else {
					isClicked = false;
				}
				oldPressed = false;
			}
		} else {
			oldPressed = false;
		}

		Log.d("Sticker",
				"sticker l = " + bounds.left + " t = " + bounds.top + " r = " + bounds.right + " b = " + bounds.bottom);
		return isPressed;
	}

	@Override
	public void translate(View parent, float dx, float dy) {
		mAction = DrawableAction.TRANSLATE;
		this.moveX += dx;
		this.moveY += dy;
		// There is no null check here, so a null parent throws.
		parent.invalidate();
	}

	@Override
	public void rotate(View parent, float degrees) {
		mAction = DrawableAction.ROTATE;
		this.degrees += degrees;
		parent.invalidate();
	}

	@Override
	public void scale(View parent, float sx, float sy) {
		mAction = DrawableAction.SCALE;
		this.sx *= sx;
		// Factors multiply across calls, as in StickerDrawable.
		this.sy *= sy;
		parent.invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		// The action is not reset, so the transform keeps drawing after deselection.
		this.mIsSelected = selected;
	}

	@Override
	public boolean isSelected() {
		return mIsSelected;
	}

	@Override
	public Rect getExHintRect() {
		// Works on a copy so mRect keeps the untransformed measurement.
		final Rect rect = new Rect(mRect);
		rect.offset((int) moveX, (int) moveY);
		// Width 80 with sx 1.5 insets by (int)(40 * -0.5) = -20 per side, giving width 120.
		rect.inset((int) (rect.width() / 2 * (1.0f - sx)), (int) (rect.height() / 2 * (1.0f - sy)));
		return rect;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public void onTextChanged(String text) {
		mState.setText(text);
		// The text is remeasured so the hit rect follows the new length.
		mRect = calculateRect(text);
		invalidateSelf();
	}

	@Override
	public void onTextColorChanged(int color) {
		mState.setTextColor(color);
		// A color change does not alter the size, so there is no remeasure.
		invalidateSelf();
	}

	@Override
	public void invalidateSelf() {
		// super notifies the framework Drawable callback, if one is set, before the custom
		// callback.
		super.invalidateSelf();
		if (mCallback != null) {
			mCallback.invalidateDrawable(this);
		}
	}

	@Override
	public void onTextAlignChanged() {
		// do nothing
	}

	@Override
	public void onBorderWidthChanged(int width) {
		mState.setBorderWidth(width);
		invalidateSelf();
	}

	@Override
	public void onBorderColorChanged(int color) {
		mState.setBorderColor(color);
		invalidateSelf();
	}

	@Override
	public void onShadowPositionChanged(int x, int y) {
		mState.setShadowPosition(x, y);
		invalidateSelf();
	}

	@Override
	public void onShadowColorChanged(int color) {
		mState.setShadowColor(color);
		invalidateSelf();
	}

	@Override
	public void onTextStyleChanged(Typeface style) {
		mState.setFont(style);
		// Another typeface gives other glyph widths, so the hit rect is remeasured.
		mRect = calculateRect(mState.getText());
		invalidateSelf();
	}

	@Override
	public void onTextOpacityChanged(int alpha) {
		// setAlpha already writes the state; only the redraw is added here.
		setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void onTextInline(float inline) {
		mState.setInline(inline);
		invalidateSelf();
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

	@Override
	public float[] getBorderCoordinate() {
		// The axis-aligned hint rect and the rotation angle together give the rotated outline.
		return PhotoGridUtil.calculateBorderCoordinateSet(getExHintRect(), degrees);
	}

	/**
	 * Lets a host redraw when controller changes arrive outside the framework callback path.
	 */
	public interface Callback {
		public void invalidateDrawable(Drawable who);
	}

	/**
	 * Returns the live state object, so changes made by the caller affect this drawable.
	 */
	public TextDrawableState getDrawableState() {
		return mState;
	}
}
