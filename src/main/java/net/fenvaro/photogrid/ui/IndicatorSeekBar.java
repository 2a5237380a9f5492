/*
 * Composite layout of an icon, a SeekBar and a reset label, found by id once the XML has been
 * inflated. The setters forward to those children, so they only work after onFinishInflate has
 * run. A tap on the reset label calls the registered reset listener. All touches on the layout
 * itself are consumed.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.fenvaro.photogrid.R;

public class IndicatorSeekBar
    extends RelativeLayout {

  private ImageView mIndicator;
  private SeekBar mSeekBar;
  private TextView mReset;
  private OnIndicatorSeekBarResetListener mListener;

  public IndicatorSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnResetListener(OnIndicatorSeekBarResetListener listener) {
    mListener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // consume every touch so it does not reach views below
    super.onTouchEvent(event);
    return true;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // These ids must exist in the inflated layout; findViewById returns null otherwise, and the
    // setters below would then throw.
    mIndicator = (ImageView)findViewById(R.id.seekbar_indicator);
    mSeekBar = (SeekBar)findViewById(R.id.seekbar);
    mReset = (TextView)findViewById(R.id.seekbar_reset);
    mReset.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // The listener is optional; a tap before setOnResetListener is ignored.
        if (mListener != null) {
          mListener.onReset();
        }
      }
    });
  }

  public void setIndicator(int resId) {
    mIndicator.setImageResource(resId);
  }

  public void setRange(int range) {
    // setMax fixes the upper end, so progress runs from 0 to range.
    mSeekBar.setMax(range);
  }

  public void setProgress(int progress) {
    mSeekBar.setProgress(progress);
  }

  public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
    mSeekBar.setOnSeekBarChangeListener(listener);
  }

  public interface OnIndicatorSeekBarResetListener {
    void onReset();
  }
}
