/*
 * Draws a row of page dots for a ViewPager, highlighting the current page. As the pager's page
 * listener, it tracks the selection and forwards every page event to the one listener set through
 * setOnPageChangeListener. The dot count is read from the pager's adapter on each measure and
 * draw, so notifyDataSetChanged only needs to trigger layout and redraw.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of the bound ViewPager's adapter, the current page highlighted. Nothing
 * is drawn without a pager, without an adapter or with no pages.
 */
public class PageDotIndicator extends View implements PageIndicator {
	private static final int COLOR_CURRENT = 0xFF33B5E5;
	private static final int COLOR_OTHER = 0xFFAAAAAA;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mGap;

	public PageDotIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mGap = 8 * density;
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager returns early, so the listener is never added twice.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// The old pager is detached so that it stops moving these dots.
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		if (mViewPager != null) {
			// addOnPageChangeListener keeps the pager's own listener (setOnPageChangeListener).
			mViewPager.addOnPageChangeListener(this);
			// Syncs the highlight with the page the pager already shows.
			mCurrentPage = mViewPager.getCurrentItem();
		}
		// The page count may differ, which changes the measured width.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// This runs after binding so that the pager itself moves to initialPosition.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(item);
		}
		// The position is stored even without a pager, so the highlight follows it.
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The highlight changes only when a page is selected, not while it scrolls.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	private int getPageCount() {
		if (mViewPager == null) {
			return 0;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int width = getPaddingLeft() + getPaddingRight()
				+ (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mGap);
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * mRadius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		// This also avoids a negative total width when there are no pages.
		if (count == 0) {
			return;
		}
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float total = count * 2 * mRadius + (count - 1) * mGap;
		// Centres the row; x is the first dot's centre. With a content width of 200 and a total of
		// 124, the first centre is 38 + 6 = 44 past the left padding.
		float x = getPaddingLeft() + (contentWidth - total) / 2 + mRadius;
		float y = getPaddingTop() + contentHeight / 2;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mCurrentPage ? COLOR_CURRENT : COLOR_OTHER);
			canvas.drawCircle(x, y, mRadius, mPaint);
			// Each step is one diameter plus one gap, which is 28 px in the example above.
			x += 2 * mRadius + mGap;
		}
	}
}
