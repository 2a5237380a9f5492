/*
 * Renders an EditerView into an offscreen bitmap and can stamp a half-transparent text watermark
 * near its bottom-right corner. It then scales the picture so its width equals the target
 * resolution and hands it to the activity's save service. The constructor only stores these
 * settings, and run does all the work as a Runnable. An OutOfMemoryError at any step is reported
 * to the optional listener instead of escaping run.
 */
package net.fenvaro.photogrid;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import net.fenvaro.photogrid.ui.EditerView;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * 生成图片的线程
 */
public class CreateBitmapCacheFromView implements Runnable
{
    private View mAimView;
    private int mWatermarkColor;
    private Typeface mWatermarkFont;
    private OnCreateBitmapOutOfMemoryListener mOutOfMemoryListener;
    private EditerActivity mContext;
    private float mWatermarkSize;
    /**
     * Target output width in pixels; it stays 720 when the constructor receives a null resolution
     * string.
     */
    private int mResolution = 720;
    private ContentResolver mResolver;
    private String mStorageDir;
    private String mWatermarkText;
    private boolean mWithAlpha = false;
    private boolean mIsWaterMark;
    private Bitmap.CompressFormat mFormat;

    public CreateBitmapCacheFromView(View aimView, EditerActivity context, String saveDir, String resolution,
            boolean withAlpha,
            Bitmap.CompressFormat format, boolean isWaterMark, String watermark, Typeface typeface, float size,
            int color,
            ContentResolver resolver, OnCreateBitmapOutOfMemoryListener listener)
    {
        mContext = context;
        mStorageDir = saveDir;
        mFormat = format;
        mIsWaterMark = isWaterMark;
        mResolver = resolver;
        mWatermarkText = watermark;
        mWatermarkFont = typeface;
        mWatermarkSize = size;
        mWatermarkColor = color;
        mAimView = aimView;
        if(resolution != null)
        {
            mResolution = PhotoGridUtil.getResolution(resolution);
        }
        // The withAlpha argument only picks ARGB_8888 over RGB_565; isWaterMark decides whether
        // text is drawn.
        mWithAlpha = withAlpha;
        mOutOfMemoryListener = listener;
    }

    @Override
    public void run()
    {
        try
        {
            int originW = mAimView.getWidth();
            int originH = mAimView.getHeight();
            Bitmap viewBitmap;
            if(mWithAlpha)
                viewBitmap = Bitmap.createBitmap(originW, originH, Bitmap.Config.ARGB_8888);
            else
                viewBitmap = Bitmap.createBitmap(originW, originH, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(viewBitmap);
            // The target view must be an EditerView, because this cast is not guarded and any
            // other view type throws ClassCastException out of run.
            EditerView view = (EditerView) mAimView;
            view.drawToCanvas(canvas);
            if(mIsWaterMark)
            {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(mWatermarkSize);
                paint.setColor(mWatermarkColor);
                // Alpha 128 keeps the watermark at about half opacity over the colour set above.
                paint.setAlpha(128);
                paint.setTypeface(mWatermarkFont);
                Rect bounds = new Rect();
                paint.getTextBounds(mWatermarkText, 0, mWatermarkText.length(), bounds);
                // The right edge of the text sits 50 px left of the view's right edge, and the y
                // value is the baseline, one text height above the bottom.
                canvas.drawText(mWatermarkText, mAimView.getWidth() - bounds.width() - 50,
                        mAimView.getHeight() - bounds.height(), paint);
            }
            //图片缩放
            float scale = (float) mResolution / originW;
            int newHeight = (int) (originH * scale);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            Bitmap result;
            if(mWithAlpha)
                result = Bitmap.createBitmap(mResolution, newHeight, Bitmap.Config.ARGB_8888);
            else
                result = Bitmap.createBitmap(mResolution, newHeight, Bitmap.Config.RGB_565);
            Canvas comp = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            // JPEG stores no alpha, so the canvas is first filled with light grey, and areas the
            // view leaves transparent end up that colour in the saved file.
            if(mFormat == Bitmap.CompressFormat.JPEG)
            {
                paint.setColor(0xfff7f7f7);
                paint.setStyle(Paint.Style.FILL);
                comp.drawRect(new Rect(0, 0, mResolution, newHeight), paint);
            }
            comp.drawBitmap(viewBitmap, matrix, paint);
            // The full-size bitmap is freed as soon as it has been drawn into the scaled one,
            // before the save needs memory.
            viewBitmap.recycle();
            mContext.getSaveService().addImage(result, mFormat, 90, mStorageDir, mResolver);
        } catch(OutOfMemoryError e)
        {
            // Only OutOfMemoryError is caught here, and other exceptions still propagate out of
            // run.
            if(mOutOfMemoryListener != null)
                mOutOfMemoryListener.onOutOfMemory();
        }
    }

    /**
     * 生成图片遇到无法解决的严重问题时的回调接口
     */
    public interface OnCreateBitmapOutOfMemoryListener
    {
        /**
         * Called from inside run, on whatever thread executes it, when a bitmap allocation or the
         * save runs out of memory.
         */
        public void onOutOfMemory();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        System.gc();
    }
}
