/*
 * A horizontal scroller that wraps one inflated filmstrip layout and reports horizontal scroll
 * offsets to a listener. setCanScroll switches between normal scrolling and forwarding every touch
 * straight to the child. The draw-mode flag makes it intercept all events, which then arrive in
 * onTouchEvent and, with scrolling off, are re-dispatched to the child.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import net.fenvaro.photogrid.R;

public class FilmstripHScrollView extends HorizontalScrollView implements IScrollView {
	private OnScrollViewListener mListener;
	private boolean mCanScroll = true;
	private boolean mIsDrawMode = false;
	
	public FilmstripHScrollView(Context context) {
		this(context, null);
	}

	public FilmstripHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Forces software rendering for this view and its content.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		View v = LayoutInflater.from(context).inflate(R.layout.editer_filmstrip_mode_horizontal, null);
		addView(v);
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
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result;
		
		if(!mCanScroll) {
			// The single child is the inflated filmstrip layout. It receives the event directly
			// even when onInterceptTouchEvent took it in draw mode.
			View child = getChildAt(0);
			result = child.dispatchTouchEvent(ev);
		} else {
			result = super.onTouchEvent(ev);
		}
		
		return result;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result;
		
		// In draw mode every event is intercepted, so children get none and onTouchEvent handles
		// them. With scrolling off, a drag is not taken from the child, which keeps its gesture.
		if(mIsDrawMode) {
			result = true;
		} else {
			result = mCanScroll && super.onInterceptTouchEvent(ev);
		}
		
		return result;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if(mListener != null) {
			// Only the new horizontal offset is reported. The vertical and previous values are
			// dropped.
			mListener.onScrollXChanged(l);
		}
	}
}
