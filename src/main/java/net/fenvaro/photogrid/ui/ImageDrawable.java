/*
 * Places a user image in a free-layout collage as a rotatable sticker. onMeasure fits the bitmap
 * inside the box from its FreeItemParam, keeping its aspect ratio, anchors it at the param's start
 * vertex and applies the param's angle. draw paints the sticker and then, unless needBorder(false)
 * was called, a white stroke along the border coordinates.
 */
package net.fenvaro.photogrid.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.InputStream;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.xml.FreeItemParam;

public class ImageDrawable extends StickerDrawable {

    private final int mType = ItemController.TYPE_FREE_IMAGE_DRAWABLE;

    /**
     * The bitmap's pixel size, set only by the FreeItemParam constructor; onMeasure divides by
     * these, and that constructor is also the only one that sets mFreeItemParam.
     */
    private int realWidth = 0;

    private int realHeight = 0;

    /**
     * Stroke width of the white border, read from a dimension resource.
     */
    private float borderWidth = 0;

    private String mPath = null;

    private FreeItemParam mFreeItemParam;

    private boolean mNeedBorder = true;

    public void needBorder(boolean needBorder) {
        this.mNeedBorder = needBorder;
    }

    @Override
    public int getType() {
        return mType;
    }

    public ImageDrawable(Resources res, Bitmap bitmap, Rect bounds) {
        super(res, bitmap, bounds);
        setAntiAlias(true);
    }

    public ImageDrawable(Resources res, Bitmap bitmap, FreeItemParam freeItemParam) {
        super(res, bitmap, null);
        setAntiAlias(true);
        realWidth = getBitmap().getWidth();
        realHeight = getBitmap().getHeight();
        mFreeItemParam = freeItemParam;
        borderWidth = res.getDimension(R.dimen.editer_image_drawable_border);
    }

    public ImageDrawable(Resources res, String filepath, Rect bounds) {
        super(res, filepath, bounds);
    }

    public ImageDrawable(Resources res, InputStream is, Rect bounds) {
        super(res, is, bounds);
    }

    // 根据参数计算出在父控件当中应有的大小
    @Override
    public void onMeasure(int parentWidth, int parentHeight) {
        int x = mFreeItemParam.getStartVertex().getX(parentWidth);
        int y = mFreeItemParam.getStartVertex().getY(parentHeight);
        int width = mFreeItemParam.getWidth(parentWidth);
        int height = mFreeItemParam.getHeight(parentHeight);
        float scale = 1;
        // The smaller scale factor wins, so the image fits inside the box. Example: a 300x200 box
        // and a 600x300 bitmap give 0.5 against 0.667, so scale = 0.5 and the image is 300x150 at
        // the start vertex, not centred in the box.
        if (1.0f * width / realWidth > 1.0f * height / realHeight) {
            scale = 1.0f * height / realHeight;
        } else {
            scale = 1.0f * width / realWidth;
        }
        int right = x + (int) (scale * realWidth);
        int bottom = y + (int) (scale * realHeight);
        setBounds(new Rect(x, y, right, bottom));
        // The rotation is applied with no parent view, after the new bounds are set.
        rotate(null, mFreeItemParam.getDegree());
    }

    // **********************************************************************************************
    // api concerned methods
    // **********************************************************************************************


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(mNeedBorder){
            // The Paint is rebuilt on each draw with round caps so the border segments meet.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(borderWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // drawLines takes four floats per segment (x0, y0, x1, y1) from getBorderCoordinate.
            canvas.drawLines(getBorderCoordinate(), paint);
        }
    }

    /**
     * Stored only for later getPath calls; drawing does not use it.
     */
    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

}
