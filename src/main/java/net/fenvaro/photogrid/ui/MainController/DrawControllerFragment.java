/*
 * Runs the drawing tool bar: a brush/eraser toggle, a stroke-width radio group for each tool, a
 * clean button and an embedded color picker. Choices go to an OnDrawControllerChangedListener and
 * are saved in SharedPreferences. When the view is built, the saved values are read back to check
 * the matching radio button and to give the listener its starting color and width. The picker is a
 * child fragment that is shown on resume, removed on pause, and toggled by tapping the active
 * brush. When the view is destroyed, the listener learns whether apply was called.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.ColorPicker;

@SuppressLint("ValidFragment") 
public class DrawControllerFragment extends Fragment 
		implements ColorPicker.RGBListener,View.OnClickListener, RadioGroup.OnCheckedChangeListener{

	private RelativeLayout eraserButton,cleanButton,brushAndColorButton;
	private ImageView eraserIcon,brushIcon;
	private TextView brushText;
	private LinearLayout eraserPanel;
	private RadioGroup eraserStrokeGroup;
	private RadioGroup brushPanel;
	/**
	 * Created once and reused; it is added to and removed from the child manager's color_content
	 * slot.
	 */
	private ColorPickerFragment mColorFragment;
	private Resources mRes;
	/**
	 * Five widths in pixels from dimension resources. The brush uses all five and the eraser uses
	 * the last four.
	 */
	private float strokeWidth1,strokeWidth2,
					strokeWidth3,strokeWidth4,strokeWidth5;
	private FragmentManager fragmentManager;
	/**
	 * Records whether the picker was last shown or dismissed, so a second tap on the brush can
	 * toggle it.
	 */
	private boolean isColorPanelShowed = false;
	private OnDrawControllerChangedListener listener;
	private DRAW_MODE mMode = DRAW_MODE.brush;
	/**
	 * Set by apply and reported to the listener in onDestroyView.
	 */
	private boolean isApply = false;
	
	private SharedPreferences mSharedPref;
	
	public DrawControllerFragment(){
	}
	
	public DrawControllerFragment(OnDrawControllerChangedListener listener,SharedPreferences sharedPref){	
		this.mSharedPref = sharedPref;
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRes = getResources();
		// Restored by the system through the no-argument constructor, it reads the default
		// preferences, the ones the editor hands in.
		if(mSharedPref == null) mSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Loaded before bindView, because bindView checks radio buttons against these widths.
		strokeWidth1 = mRes.getDimension(R.dimen.editer_draw_stroke_width1);
		strokeWidth2 = mRes.getDimension(R.dimen.editer_draw_stroke_width2);
		strokeWidth3 = mRes.getDimension(R.dimen.editer_draw_stroke_width3);
		strokeWidth4 = mRes.getDimension(R.dimen.editer_draw_stroke_width4);
		strokeWidth5 = mRes.getDimension(R.dimen.editer_draw_stroke_width5);
		View v = inflater.inflate(R.layout.editer_draw_controller, null);
		
		bindView(v);
		
		// Assigned after bindView. showColorPanel first runs from onResume, which comes after
		// onCreateView.
		fragmentManager = this.getChildFragmentManager();
		return v;
	}
	
	protected void bindView(View container){
		eraserButton = (RelativeLayout)
				container.findViewById(R.id.eraser);
		brushAndColorButton = (RelativeLayout)
				container.findViewById(R.id.brush);
		eraserIcon = (ImageView)
				container.findViewById(R.id.eraser_icon);
		brushIcon = (ImageView)
				container.findViewById(R.id.brush_icon);
		brushText = (TextView)
				container.findViewById(R.id.brush_text);
		brushIcon.setSelected(true);
		brushText.setText(mRes.getString(R.string.tools_draw_color));
		eraserPanel = (LinearLayout)
				container.findViewById(R.id.eraser_panel);
		eraserStrokeGroup = (RadioGroup)
				container.findViewById(R.id.eraser_stroke_group);
		eraserStrokeGroup.setOnCheckedChangeListener(this);
		cleanButton = (RelativeLayout) 
				container.findViewById(R.id.clean);
		brushPanel = (RadioGroup) container.findViewById(R.id.brush_panel);
		brushPanel.setOnCheckedChangeListener(this);
		
		
		eraserButton.setOnClickListener(this);
		brushAndColorButton.setOnClickListener(this);
		cleanButton.setOnClickListener(this);
		
		// Both radio listeners are attached by now, so checking a button that is not already
		// checked also fires onCheckedChanged.
		setStrokeChecked(DRAW_MODE.brush);
		setInitColor();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// strokeWidth1 stays 0 until onCreateView loads the dimensions, so callbacks that come
		// earlier are ignored.
		if(strokeWidth1 == 0)return;
		float strokeWidth = strokeWidth1;
		// Brush button n maps to width n, and eraser button n maps to width n+1. For example,
		// eraser_stroke_1 gives strokeWidth2. Any id not listed keeps strokeWidth1.
		switch (checkedId) {
		case R.id.brush_stroke_1:
			strokeWidth = strokeWidth1;
			break;
		case R.id.brush_stroke_2:
		case R.id.eraser_stroke_1:
			strokeWidth = strokeWidth2;
			break;
		case R.id.brush_stroke_3:
		case R.id.eraser_stroke_2:
			strokeWidth = strokeWidth3;
			break;
		case R.id.brush_stroke_4:
		case R.id.eraser_stroke_3:
			strokeWidth = strokeWidth4;
			break;
		case R.id.brush_stroke_5:
		case R.id.eraser_stroke_4:
			strokeWidth = strokeWidth5;
			break;
		}
		
		// Without a listener nothing is reported or saved.
		if(listener != null){
			listener.onDrawStrokePicked(strokeWidth);
			SharedPreferences.Editor editor = mSharedPref.edit();
			// The width is stored under the key of the group that was checked.
			editor.putFloat(group == eraserStrokeGroup ? "pref_eraser_stroke_width"
					: "pref_brush_stroke_width", strokeWidth);
			
			editor.commit();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.eraser:
			// Acts only when switching from the brush; tapping eraser again does nothing.
			if(!eraserIcon.isSelected()){
				brushPanel.setVisibility(View.INVISIBLE);
				eraserPanel.setVisibility(View.VISIBLE);
	
				eraserIcon.setSelected(true);
				brushIcon.setSelected(false);
				
				brushText.setText(mRes.getString(R.string.tools_draw_brush));
				
				setStrokeChecked(DRAW_MODE.eraser);
				
				if(isColorPanelShowed) dismissColorPanel();
				
				// mMode changes only when there is a listener to tell.
				if(listener != null) {
					mMode = DRAW_MODE.eraser;
					listener.onDrawModeChanged(mMode);
				}
			}
			break;
		case R.id.brush:
			// A tap on the active brush toggles the picker, while a tap from eraser mode switches
			// back to the brush.
			if(brushIcon.isSelected()){	
				if(isColorPanelShowed){
					dismissColorPanel();
				}else {
					showColorPanel();
				}
			}else{
				eraserIcon.setSelected(false);
				brushIcon.setSelected(true);
				
				brushText.setText(mRes.getString(R.string.tools_draw_color));
				
				brushPanel.setVisibility(View.VISIBLE);
				eraserPanel.setVisibility(View.INVISIBLE);
				
				setStrokeChecked(DRAW_MODE.brush);
				
				if(listener != null) {
					mMode = DRAW_MODE.brush;
					listener.onDrawModeChanged(mMode);
				}
			}
			break;
		case R.id.clean:
			if(listener != null)listener.onDrawClean();
			break;
		}
	}

	public static enum DRAW_MODE{
		brush,
		eraser	
	}
	
	/**
	 * Called by the picker. The color is reported and saved as pref_brush_color, which
	 * showColorPanel and setInitColor read back.
	 */
	@Override
	public void setColor(int color) {
		if(listener != null) {
			listener.onDrawColorPicked(color);
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putInt("pref_brush_color", color);
			editor.commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The picker is removed on pause and shown again on resume, so after any resume it is
		// visible whatever its state before.
		dismissColorPanel();
	}

	@Override
	public void onResume() {
		super.onResume();
		showColorPanel();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reports false unless apply ran before the view went away.
		if(listener != null) listener.onDrawFinish(isApply);
	}

	private void showColorPanel(){
		if(mColorFragment == null){
			// This fragment is the picker's RGBListener, so each pick comes back through setColor.
			mColorFragment = new ColorPickerFragment(this);
		}
		
		// Seeds the picker with the saved color, or blue when none is saved. This must happen
		// before the picker's view is created.
		mColorFragment.setInitColor(mSharedPref.getInt("pref_brush_color", Color.BLUE));
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// beginTransaction returns a new, empty transaction, so this check passes and the add is
		// made.
		if(transaction.isEmpty()) transaction.add(R.id.color_content, mColorFragment);
		transaction.addToBackStack(null);
		transaction.commit();
		
		isColorPanelShowed = true;
	}
	
	private void dismissColorPanel(){
		if(mColorFragment != null){
			// Unlike the add, this removal is not put on the back stack.
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(mColorFragment);
			transaction.commit();
		}
		
		// Cleared even when no picker was ever created.
		isColorPanelShowed = false;
	}
	
	/**
	 * Callbacks from the tool bar to the drawing surface. undo and redo forward to onDrawUndo and
	 * onDrawRedo.
	 */
	public interface OnDrawControllerChangedListener{
		public void onDrawUndo();
		public void onDrawClean();
		public void onDrawColorPicked(int color);
		public void onDrawModeChanged(DRAW_MODE mode);
		public void onDrawStrokePicked(float strokeWidth);
		public void onDrawRedo();
		public void setDrawUndoRedoButtons(ImageButton undoBtn,ImageButton redoBtn);
		public void onDrawFinish(boolean isApply);
	}
	
	public void redo(){
		if(listener != null)listener.onDrawRedo();
	}
	
	public void undo(){
		if(listener != null)listener.onDrawUndo();
	}

	/**
	 * Marks the drawing to be kept; the flag is read in onDestroyView.
	 */
	public void apply(){
		this.isApply = true;
	}
	
	/**
	 * Checks the button matching the saved width for the mode and reports that width to the
	 * listener. The brush defaults to strokeWidth1 and falls back to button 1 when the width
	 * matches none. The eraser defaults to strokeWidth2 and leaves its group unchanged when
	 * nothing matches, but still reports the saved width.
	 */
	private void setStrokeChecked(DRAW_MODE mode){
		float strokeWidth = 0;
		if(mode == DRAW_MODE.brush){
				
			strokeWidth = mSharedPref.getFloat("pref_brush_stroke_width", strokeWidth1);
			
			// Exact float comparison against the same fields that onCheckedChanged saves from.
			if(strokeWidth == this.strokeWidth1){
				brushPanel.check(R.id.brush_stroke_1);
			}else if(strokeWidth == this.strokeWidth2){
				brushPanel.check(R.id.brush_stroke_2);
			}else if(strokeWidth == this.strokeWidth3){
				brushPanel.check(R.id.brush_stroke_3);
			}else if(strokeWidth == this.strokeWidth4){
				brushPanel.check(R.id.brush_stroke_4);
			}else if(strokeWidth == this.strokeWidth5){
				brushPanel.check(R.id.brush_stroke_5);
			}else{
				brushPanel.check(R.id.brush_stroke_1);
			}
			
		}else if(mode == DRAW_MODE.eraser){
			
			strokeWidth = mSharedPref.getFloat("pref_eraser_stroke_width", strokeWidth2);
			
			if(strokeWidth == this.strokeWidth2){
				eraserStrokeGroup.check(R.id.eraser_stroke_1);
			}else if(strokeWidth == this.strokeWidth3){
				eraserStrokeGroup.check(R.id.eraser_stroke_2);
			}else if(strokeWidth == this.strokeWidth4){
				eraserStrokeGroup.check(R.id.eraser_stroke_3);
			}else if(strokeWidth == this.strokeWidth5){
				eraserStrokeGroup.check(R.id.eraser_stroke_4);
			}
		}
		if(listener != null) listener.onDrawStrokePicked(strokeWidth);
	}
	
	/**
	 * Gives the listener the saved brush color, or blue, when the view is built.
	 */
	private void setInitColor(){
		if(listener != null){	
			
			listener.onDrawColorPicked(mSharedPref.getInt("pref_brush_color", Color.BLUE));
		}
	}
}
