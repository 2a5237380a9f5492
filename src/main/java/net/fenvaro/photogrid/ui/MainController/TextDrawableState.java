/*
 * Holds one text item's string and two anti-aliased Paint objects: a fill paint for the glyphs,
 * and a border paint that fills and strokes the same glyphs with fake bold and a drop shadow. Each
 * setter pushes its change straight into the paints, which callers read back through getTextPaint
 * and getBorderPaint. Size, alpha, typeface and skew reach both paints, while border width, border
 * colour and shadow touch only the border paint.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextDrawableState {

    String mText = ""; //text
    int mTextColor = Color.BLACK;
    float mTextSize = 100f;
    Paint mTextPaint;
    int mBorderColor = Color.YELLOW;
    float mBorderWidth = 10f;
    Paint mBorderPaint; //stroke  paint
    int mShadowColor = Color.GRAY;
    float mShadowX = 10;
    float mShadowY = 10;
    float mSkewX = 0f;

    /**
     * Both paints start from the field defaults: 100-unit black text with a 10-unit yellow stroke
     * and a grey shadow offset by 10,10 with blur radius 1.
     */
    public TextDrawableState(String text) {
        mText = text;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setTextSize(mTextSize);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBorderPaint.setFakeBoldText(true);
        mBorderPaint.setShadowLayer(1, mShadowX, mShadowY, mShadowColor);

    }

    /**
     * Shares the other state's two Paint objects instead of creating new ones, so a setter called
     * on either state changes both; the text and plain fields keep their initial defaults.
     */
    public TextDrawableState(TextDrawableState state) {
        mTextPaint = state.mTextPaint;
        mBorderPaint = state.mBorderPaint;

    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
        mTextPaint.setTextSize(mTextSize);
        mBorderPaint.setTextSize(mTextSize);
    }

    public float getTextSize() {
        return mTextSize;

    }

    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);

    }

    public void setText(String text) {
        // A null argument is ignored and the current text kept.
        if (text != null && !(mText.equals(text))) {
            mText = text;
        }
    }

    public void setFont(Typeface typeface) {
        if (typeface != null) {
            mTextPaint.setTypeface(typeface);
            mBorderPaint.setTypeface(typeface);
        }
    }

    public void setTextColor(int color) {
        // Paint.setColor also replaces alpha with the colour's own, so the alpha is saved and
        // restored; an opaque colour set on text at alpha 128 stays at 128.
        int alpha = mTextPaint.getAlpha();
        mTextPaint.setColor(color);
        mTextPaint.setAlpha(alpha);
    }

    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        this.mBorderPaint.setStrokeWidth(borderWidth);

    }

    public void setBorderColor(int color) {
        int alpha = mBorderPaint.getAlpha();
        mBorderPaint.setColor(color);
        mBorderPaint.setAlpha(alpha);
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
        // setShadowLayer replaces the whole layer, so it is rebuilt from all three stored values.
        mBorderPaint.setShadowLayer(1, mShadowX, mShadowY, mShadowColor);
    }

    public void setShadowPosition(float dx, float dy) {
        this.mShadowX = dx;
        this.mShadowY = dy;
        mBorderPaint.setShadowLayer(1, mShadowX, mShadowY, mShadowColor);
    }

    public void setInline(float inline) {
        this.mSkewX = inline;
        mTextPaint.setTextSkewX(mSkewX);
        mBorderPaint.setTextSkewX(mSkewX);
    }

    public String getText() {
        return mText;
    }

    public int getAlpha() {
        return mTextPaint.getAlpha();
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    public Paint getBorderPaint() {
        return mBorderPaint;
    }

    public float getInline() {
        return mTextPaint.getTextSkewX();
    }

    public float getShadowPosition() {
        return this.mShadowX;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }
}
