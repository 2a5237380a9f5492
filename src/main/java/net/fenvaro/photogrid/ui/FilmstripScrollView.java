package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import net.fenvaro.photogrid.R;

/**
 * Scroll view that holds a single inflated child and can either scroll or pass touches straight to
 * that child.
 */
public class FilmstripScrollView extends ScrollView implements IScrollView {

    private OnScrollViewListener mListener;
    private boolean mCanScroll = true;
    private boolean mIsDrawMode = false;

    public FilmstripScrollView(Context context) {
        this(context, null);
    }


    public FilmstripScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        View view = LayoutInflater.from(context).inflate(R.layout.editer_filmstrip_mode_vertical, null);
        addView(view);
    }


    @Override
    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setCanScroll(boolean canScroll, boolean isDrawMode) {
        mCanScroll = canScroll;
        mIsDrawMode = isDrawMode;
    }

    /*
     * 1. if setCanScroll is true, scrollview will scroll
     * 2. if setCanScroll is false ,it will give the event to editerview only
     * */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // With scrolling off, the event goes directly to child 0, the one view added in the
        // constructor.
        if (!mCanScroll) {
            View child = getChildAt(0);
            handled = child.dispatchTouchEvent(ev);
        } else {
            handled = super.onTouchEvent(ev);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In draw mode every event is intercepted, so it lands in onTouchEvent above and is then
        // forwarded to the child if scrolling is off. Otherwise, with scrolling off, a drag is not
        // taken from the child, which keeps its gesture (a sticker's handle) going.
        return mIsDrawMode ? true : mCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // Only the vertical offset is reported, and onScrollXChanged is never called here.
            mListener.onScrollYChanged(t);
        }
    }
}
