/*
 * Draws one bitmap into a slot of a fixed grid, cropping it to fill the slot.
 * measureChildWithMargins must run before draw: it stores the parent size and sets the bounds from
 * the FixedItemParam. draw then clips to that param's path, if it has one, and builds a
 * centre-crop matrix from the bitmap and bound sizes. Every editing hook in ItemController is
 * empty or returns false or null, so the item never moves, selects or reacts to touch.
 */
package net.fenvaro.photogrid.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;

import net.fenvaro.photogrid.xml.FixedItemParam;

/**
 * 固定模式的图片
 */
@Deprecated
public class FixedImageDrawable extends BitmapDrawable implements ItemController, DrawableObject {

    /**
     * Gives both the bounds and the clip path. Only the bitmap-and-param constructor sets it, and
     * measureChildWithMargins and draw both read it.
     */
    private FixedItemParam mLayoutParam;

    /**
     * Stored by measureChildWithMargins so that draw can ask the param for the clip path at the
     * same parent size.
     */
    private int mParentWidth;

    private int mParentHeight;

    /**
     * Created only by the bitmap-and-param constructor. draw rebuilds it on every call, and
     * mDrawMatrix is the same object.
     */
    private Matrix mMatrix        = null;
    private Matrix mDrawMatrix    = null;

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void setListener(DrawableObject.OnClickListener listener) {

    }

    public FixedImageDrawable(Resources res, String filepath) {
        super(res, filepath);
    }

    public FixedImageDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    public FixedImageDrawable(Resources res, Bitmap bitmap, FixedItemParam layoutParam) {
        super(res, bitmap);
        mLayoutParam = layoutParam;
        mMatrix = new Matrix();
    }

    @Override
    public float[] getBorderCoordinate() {
        return null;
    }

    /**
     * 在extendHintRect宽和高内适应性裁剪
     *
     * @参数 parentWidth
     * @参数 parentHeight
     */
    public void measureChildWithMargins(int parentWidth, int parentHeight) {
        // Must run before draw, because draw reads these sizes and the bounds.
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;
        setBounds(mLayoutParam.getRect(parentWidth, parentHeight));
    }

    @Override
    public void draw(Canvas canvas) {
	// Saving first lets restoreToCount undo both the clip and the matrix, so later drawables on
	// the same canvas are not affected.
	int saveCount = canvas.save();
	Path clipPath = mLayoutParam.getClipPath(mParentWidth, mParentHeight);
	if(clipPath != null){
	    canvas.clipPath(clipPath);
	}
        mDrawMatrix = mMatrix;
        int dwidth = getBitmap().getWidth();
        int dheight = getBitmap().getHeight();

        int vwidth = getExHintRect().width();
        int vheight = getExHintRect().height();
        float dx = 0, dy = 0;
        float scale;

        // Cross-multiplying compares the two aspect ratios without division. Example: a 400x200
        // bitmap in 100x100 bounds gives 40000 > 20000, so scale = 100/200 = 0.5 and dx = (100 -
        // 200) * 0.5 = -50. The scaled 200x100 image is centred and overhangs each side by 50.
        if (dwidth * vheight > vwidth * dheight) {
            scale = (float) vheight / (float) dheight;
            dx = (vwidth - dwidth * scale) * 0.5f;
        } else {
            scale = (float) vwidth / (float) dwidth;
            dy = (vheight - dheight * scale) * 0.5f;
        }
        // setScale replaces the whole matrix, so translations from earlier draws do not pile up.
        mDrawMatrix.setScale(scale, scale);
        // Adding 0.5 before the int cast rounds a positive offset to the nearest pixel. A negative
        // offset is truncated toward zero. The offset counts from the bounds' top-left corner.
        mDrawMatrix.postTranslate(getBounds().left + (int) (dx + 0.5f),
                getBounds().top + (int) (dy + 0.5f));
        if (mDrawMatrix != null) {
            canvas.concat(mDrawMatrix);
        }
        // The bitmap is drawn at its own size, so the matrix alone fits it to the bounds.
        canvas.drawBitmap(getBitmap(), 0, 0, getPaint());
	canvas.restoreToCount(saveCount);
    }

    /**
     * The hint rect is the bounds themselves, so draw fits the bitmap to the rect set in
     * measureChildWithMargins.
     */
    @Override
    public Rect getExHintRect() {
        return getBounds();
    }

    @Override
    public boolean isPressed(int action, float eventX, float eventY) {
        return false;
    }

    @Override
    public boolean isClicked() {
        return false;
    }

    @Override
    public void translate(View parentView, float moveX, float moveY) {

    }

    @Override
    public void rotate(View parentView, float degrees) {

    }

    @Override
    public void scale(View parentView, float sx, float sy) {

    }

    @Override
    public void setSelected(boolean selected) {

    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void onMeasure(int width, int height) {

    }

}
