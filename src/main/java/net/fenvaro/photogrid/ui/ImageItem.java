/*
 * Holds an ImageData reference through setData and getData; the frame layout itself draws nothing
 * more.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fenvaro.photogrid.utils.ImageData;

public class ImageItem extends FrameLayout {

    private ImageData              mData;

    public ImageItem(Context context) {
        super(context, null);
    }

    public ImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ImageData value) {
        mData = value;
    }

    public ImageData getData() {
        return mData;
    }

}
