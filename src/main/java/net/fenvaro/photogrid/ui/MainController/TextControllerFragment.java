/*
 * Runs the text tool: a horizontal bar of option buttons opens one panel at a time in a child
 * fragment container, and each panel edits the text drawable currently targeted. actionOptions
 * swaps panels on each tap, and setListener picks which TextDrawable, with its state, the panels
 * read from and send changes to. Every style change is also written to SharedPreferences. When new
 * text is confirmed in ADD mode, TextInputBar builds a TextDrawableState from those stored values
 * and hands a new TextDrawable to the add listener. Panels reach the shared fields through
 * outer(), so they must be child fragments of this one.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.ColorPicker;
import net.fenvaro.photogrid.ui.DrawableObject;
import net.fenvaro.photogrid.ui.IndicatorSeekBar;
import net.fenvaro.photogrid.ui.TextDrawable;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * The editor builds this fragment with the constructor that takes arguments, so the lint check
 * for fragment constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class TextControllerFragment extends Fragment implements ColorPicker.RGBListener {
	
	/**
	 * Callbacks the edited text receives from the panels; setListener casts the listener to
	 * TextDrawable, so in practice it must be one.
	 */
	public interface OnTextControlerChangedListener {
		public void onTextChanged(String text);

		public void onTextColorChanged(int textColor);
		
		public void onTextStyleChanged(Typeface tf);

		public void onTextAlignChanged();

		public void onBorderColorChanged(int color);

		public void onBorderWidthChanged(int width);

		public void onShadowColorChanged(int color);

		public void onShadowPositionChanged(int x, int y);
		
		public void onTextInline(float inline);
		
		public void onTextOpacityChanged(int opacity);
	}
	
	public interface OnTextDrawableAddListener {
		void onTextDrawableAdd(DrawableObject drawable);
	}
	
	/**
	 * Each constant equals the index of its button in the option bar, since a tap passes the
	 * adapter position straight to actionOptions. The resource arrays must therefore list the
	 * options in this order.
	 */
	private static final int OPTION_NONE = -1;
	private static final int OPTION_EDIT = 0;
	private static final int OPTION_FONT = 1;
	private static final int OPTION_COLOR = 2;
	private static final int OPTION_ALIGN = 3;
	private static final int OPTION_BORDER = 4;
	private static final int OPTION_SHADOW = 5;
	private static final int OPTION_INLINE = 6;
	private static final int OPTION_OPACITY = 7;
	
	private Activity mContext;
	private LayoutInflater mInflater;
	private RecyclerView mListView;
	private Fragment mFragment;
	private Resources mResources;
	private OnTextControlerChangedListener mListener;
	private OnTextDrawableAddListener mAddListener;
	private TextOptionsAdapter mTextOptionsAdapter;
	/**
	 * OPTION_NONE (-1) matches no adapter position, so no button is highlighted and the next tap
	 * on any option opens its panel.
	 */
	private int mCurrentOption = OPTION_NONE;
	private SharedPreferences mSharedPreferences;
	/**
	 * Loaded with getDimension, so these hold pixel values for the current screen. They stay 0 if
	 * the no-argument constructor was used.
	 */
	private float mDefaultTextSize;
	private float mDefaultTextBorderWidth;
	private float mDefaultTextShadowPos;
	private float mDefaultTextLocationX;
	private float mDefaultTextLocationY;
	private FragmentManager fragmentManager;
	/**
	 * ADD creates a new drawable when OK is pressed; MODIFY sends the edited text to the drawable
	 * given to setListener.
	 */
	private TEXT_EDITING_MODE mMode = TEXT_EDITING_MODE.ADD;
	private TextDrawable mTextDrawable;
	/**
	 * State of the targeted drawable; the panels read it to set their starting slider positions,
	 * and stay at defaults while it is null.
	 */
	private TextDrawableState mTextState;
	
	public TextControllerFragment() {
	}
	
	/**
	 * Reads the default size, border width, shadow offset and start location once, for use when
	 * new text is created.
	 */
	public TextControllerFragment(Activity context, OnTextDrawableAddListener addListener, SharedPreferences sharedPref) {
		mContext = context;
		mAddListener = addListener;
		mSharedPreferences = sharedPref;
		mDefaultTextSize = mContext.getResources().getDimension(R.dimen.text_default_size);
		mDefaultTextBorderWidth = mContext.getResources().getDimension(R.dimen.text_default_border_width);
		mDefaultTextShadowPos = mContext.getResources().getDimension(R.dimen.text_default_shadow_direction);
		mDefaultTextLocationX = mContext.getResources().getDimension(R.dimen.text_default_location_x);
		mDefaultTextLocationY = mContext.getResources().getDimension(R.dimen.text_default_location_y);
	}

	/**
	 * Switches the target of every later panel change; the cast throws ClassCastException if the
	 * listener is not a TextDrawable.
	 */
	public void setListener(OnTextControlerChangedListener listener) {
		mListener = listener;
		mTextDrawable = (TextDrawable)mListener;
		mTextState = mTextDrawable.getDrawableState();
	}
	
	public void setMode(TEXT_EDITING_MODE mode) {
		mMode = mode;
	}
	
	/**
	 * Applies the font to the current text and stores its asset path, which TextInputBar reloads
	 * as the default font for new text.
	 */
	public void onTextFontChanged(Typeface tf, String path) {
		if(mListener != null) {
			mListener.onTextStyleChanged(tf);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("pref_text_font", path);
			editor.commit();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// With no container nothing is inflated and null is returned, so the fields set below stay
		// unset; the adapter, the panels and showFragment all depend on them.
		if (container != null) {
			// Restored by the system through the no-argument constructor, it takes its activity here.
			if (mContext == null) mContext = getActivity();
			mInflater = inflater;
			v = mInflater.inflate(R.layout.editer_text_controller, null);
			mResources = mContext.getResources();
			mListView = (RecyclerView) v.findViewById(R.id.text_option_list);
			LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			mListView.setLayoutManager(layoutManager);
			mListView.setItemViewCacheSize(5);
			mTextOptionsAdapter = new TextOptionsAdapter(mContext, getTextOptionsBarItemData());
			mListView.setAdapter(mTextOptionsAdapter);
			fragmentManager = getChildFragmentManager();
		}
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// In ADD mode the input bar opens on every resume, so the user can type straight away.
		if(mMode == TEXT_EDITING_MODE.ADD){
			actionOptions(OPTION_EDIT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Called by the ColorPickerFragment built with this fragment as its listener; the stored color
	 * becomes the default for the next new text.
	 */
	@Override
	public void setColor(int color) {
		if(mListener != null) {
			mListener.onTextColorChanged(color);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("pref_text_color", color);
			editor.commit();
		}
	}

	/**
	 * mFragment keeps its reference after removal; the next actionOptions call replaces it.
	 */
	private void removeCurrentFragment() {
		if (mFragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(mFragment);
			transaction.commit();
		}
	}
	
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A newly begun transaction holds no operations, so this test passes and the panel is
		// always added to the tabcontent container.
		if(transaction.isEmpty()){
			transaction.add(R.id.tabcontent, fragment);
		}
		// Putting the panel on the back stack lets the back key pop it off.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	private List<Map<String, Object>> getTextOptionsBarItemData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;

		TypedArray controllerIcons = mResources.obtainTypedArray(R.array.editer_text_input_options_icon);
		String controllerTitles[] = mResources.getStringArray(R.array.editer_text_input_options_str);
		// The loop is bounded by the icon array, so the title array must be at least as long.
		for (int i = 0; i < controllerIcons.length(); i++) {
			map = new HashMap<String, Object>();
			map.put("icon", controllerIcons.getResourceId(i, 0));
			map.put("title", controllerTitles[i]);
			data.add(map);
		}
		controllerIcons.recycle();
		return data;
	}
	
	/**
	 * The old panel is removed before anything else, so at most one panel is shown at a time.
	 */
	private void actionOptions(int option) {
		removeCurrentFragment();
		// A second tap on the open option closes it and clears the highlight. For example, tapping
		// color twice gives COLOR then NONE.
		if (mCurrentOption == option) {
			mCurrentOption = OPTION_NONE;
			mTextOptionsAdapter.setSelected(mCurrentOption);
		} else {
			switch (option) {
			case OPTION_EDIT:
				mFragment = new TextInputBar();
				showFragment(mFragment);
				break;
			case OPTION_FONT:
				mFragment = new TextFontPicker();
				showFragment(mFragment);
				break;
			case OPTION_COLOR:
				mFragment = new ColorPickerFragment(this);
				showFragment(mFragment);
				break;
			case OPTION_ALIGN:
				mFragment = new TextAlignPicker();
				showFragment(mFragment);
				break;
			case OPTION_BORDER:
				mFragment = new BorderPicker();
				showFragment(mFragment);
				break;
			case OPTION_SHADOW:
				mFragment = new ShodowPicker();
				showFragment(mFragment);
				break;
			case OPTION_INLINE:
				mFragment = new InlinePicker();
				showFragment(mFragment);
				break;
			case OPTION_OPACITY:
				mFragment = new OpacityPicker();
				showFragment(mFragment);
				break;
			default:
				break;
			}
			// Set even for an index without a case, which then highlights that button with no
			// panel shown.
			mCurrentOption = option;
			mTextOptionsAdapter.setSelected(mCurrentOption);
		}
	}
	
	/**
	 * The option panels are public static, as the support library requires. They are added to the
	 * child fragment manager, so outer() is the enclosing TextControllerFragment.
	 */
	private static class OptionPanel extends Fragment {
		TextControllerFragment outer() {
			return (TextControllerFragment) getParentFragment();
		}
	}
	
	public static class TextFontPicker extends OptionPanel {
		private FragmentTabHost tabHost = null;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_text_font, null);
			tabHost = (FragmentTabHost) v.findViewById(R.id.tabhost);
	        // The tab content goes into android.R.id.tabcontent inside this panel's own layout,
	        // managed by the panel's child fragment manager.
	        tabHost.setup(v.getContext(), getChildFragmentManager(), android.R.id.tabcontent);
	        tabHost.addTab(tabHost.newTabSpec("local").setIndicator(outer().mResources.getString(R.string.tools_text_font_local)),
	                LocalFontsFragment.class, null);
	        tabHost.addTab(tabHost.newTabSpec("network").setIndicator(outer().mResources.getString(R.string.tools_text_font_download)),
	                LocalFontsFragment.class, null);
	        
	        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					tabHost.setCurrentTabByTag(tabId);
					updateTab(tabHost);
				}
			});
	        
	        updateTab(tabHost);
			return v;
		}
		
		/**
		 * Restyles every tab on each change: transparent background, 16sp default typeface, blue
		 * text for the current tab and white for the rest.
		 */
		private void updateTab(FragmentTabHost tabHost) {
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
	            View view = tabHost.getTabWidget().getChildAt(i);
	            view.setBackgroundColor(Color.argb(0, 0xff, 0xff, 0xff));
	            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
	                    .findViewById(android.R.id.title);
	            tv.setTextSize(16);
	            tv.setTypeface(Typeface.DEFAULT);
	            if(tabHost.getCurrentTab() == i) {
	            	tv.setTextColor(getResources().getColorStateList(android.R.color.holo_blue_light));
	            } else {
	            	tv.setTextColor(getResources().getColorStateList(android.R.color.white));
	            }
	        }
		}
		
	}
	
	public static class TextInputBar extends OptionPanel implements View.OnClickListener, TextWatcher{
		private ImageButton cancel;
		private ImageButton ok;
		private EditText editText;
		/**
		 * Starts empty, so pressing OK in ADD mode without typing adds nothing.
		 */
		private String text = "";
		private InputMethodManager imm;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_text_input, null);
			editText = (EditText) v.findViewById(R.id.edit_text);
			// The watcher is attached before setText, so in MODIFY mode the preloaded text already
			// fills the text field; pressing OK unedited sends back the same string rather than an
			// empty one.
			editText.addTextChangedListener(this);
			if(outer().mMode == TEXT_EDITING_MODE.MODIFY && outer().mTextDrawable != null) {
				editText.setText(outer().mTextState.getText());
			}
			cancel = (ImageButton) v.findViewById(R.id.edit_cancel);
			ok = (ImageButton)v.findViewById(R.id.edit_ok);
			cancel.setOnClickListener(this);
			ok.setOnClickListener(this);
			return v;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			editText.requestFocus();
			imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			// Hides the keyboard opened in onResume when the bar leaves the screen.
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Resetting the option means the next tap on the edit button opens a new bar instead
			// of toggling it closed.
			outer().mCurrentOption = OPTION_NONE;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			text = s.toString();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.edit_cancel:
				outer().removeCurrentFragment();
				break;
			case R.id.edit_ok:
				// In MODIFY mode the text is sent even when empty.
				if(outer().mMode == TEXT_EDITING_MODE.MODIFY){
					if(outer().mListener != null) {
						outer().mListener.onTextChanged(text);
					}
				}else if(outer().mAddListener != null && !"".equals(text)) {
					TextDrawableState state = new TextDrawableState(text);
					// Every style value falls back to a default when its key was never stored:
					// default typeface, white text and border, gray shadow, no incline and full
					// opacity 255.
					String pathOfFont = outer().mSharedPreferences.getString("pref_text_font", null);
					Typeface tf = null;
					if(pathOfFont != null) {
						tf = Typeface.createFromAsset(outer().mContext.getAssets(), pathOfFont);
					}else {
						tf = Typeface.DEFAULT;
					}
					
					int textColor = outer().mSharedPreferences.getInt("pref_text_color", Color.WHITE);
				    int borderColor = outer().mSharedPreferences.getInt("pref_text_border_color", Color.WHITE);
				    float borderWidth = outer().mSharedPreferences.getFloat("pref_text_border_width", outer().mDefaultTextBorderWidth);
				    int shadowColor = outer().mSharedPreferences.getInt("pref_text_shadow_color", Color.GRAY);
				    float shadowPos = outer().mSharedPreferences.getFloat("pref_text_shadow_disitance", outer().mDefaultTextShadowPos);
					float inline = outer().mSharedPreferences.getFloat("pref_text_inline", 0.f);
					int opacity = outer().mSharedPreferences.getInt("pref_text_opacity", 255);
					
					state.setTextSize(outer().mDefaultTextSize);
					state.setAlpha(opacity);
					state.setTextColor(textColor);
					state.setBorderColor(borderColor);
					state.setBorderWidth(borderWidth);
					state.setInline(inline);
					// The single stored shadow distance is used for both x and y, matching
					// ShodowPicker, which sends the same offset for both.
					state.setShadowPosition(shadowPos, shadowPos);
					state.setShadowColor(shadowColor);
					state.setFont(tf);

					final TextDrawable textDrawable = 
							new TextDrawable(outer().mResources, outer().mDefaultTextLocationX, outer().mDefaultTextLocationY, state);
					
					outer().mAddListener.onTextDrawableAdd(textDrawable);
					// The new drawable becomes the target, so panels opened next edit the text
					// just added.
					outer().setListener(textDrawable);
				}
				outer().removeCurrentFragment();
				break;
			default:
				break;
			}
		}
	}
	
	public static class TextAlignPicker extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.editer_text_align, null);
		}
	}
	
	public static class BorderPicker extends OptionPanel 
	implements ColorPicker.RGBListener, SeekBar.OnSeekBarChangeListener, IndicatorSeekBar.OnIndicatorSeekBarResetListener{
		
		private IndicatorSeekBar mSeekBar;
		private ColorPicker mColorPicker;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_text_border, null);
			mSeekBar = (IndicatorSeekBar) v.findViewById(R.id.indicator_seekBar);
			mSeekBar.setIndicator(R.drawable.tool_text_icon_border);
			mSeekBar.setOnSeekBarChangeListener(this);
			mSeekBar.setOnResetListener(this);
			mColorPicker = (ColorPicker) v.findViewById(R.id.color_picker);
			mColorPicker.setRGBListener(this);
			// Progress maps straight to border width; a slider at 6 gives width 6, stored as a
			// float under pref_text_border_width.
			mSeekBar.setRange(10);
			
			if(outer().mTextState != null){
				// The progress is the stored border width, as onProgressChanged stores it.
				mSeekBar.setProgress((int) outer().mTextState.getBorderWidth());
			}
			return v;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(fromUser) {
				int width = progress;
				if(outer().mListener != null) {
					outer().mListener.onBorderWidthChanged(width);
					SharedPreferences.Editor editor = outer().mSharedPreferences.edit();
					editor.putFloat("pref_text_border_width", width);
					editor.commit();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void setColor(int color) {
			if(outer().mListener != null) {
				outer().mListener.onBorderColorChanged(color);
				SharedPreferences.Editor editor = outer().mSharedPreferences.edit();
				editor.putInt("pref_text_border_color", color);
				editor.commit();
			}
		}

		/**
		 * Resets the width to 0 and pushes it through onProgressChanged as if the user moved the
		 * slider, so the change is applied and stored.
		 */
		@Override
		public void onReset() {
			mSeekBar.setProgress(0);
			onProgressChanged(null, 0, true);
		}
	}
	
	public static class ShodowPicker extends OptionPanel 
	implements ColorPicker.RGBListener, SeekBar.OnSeekBarChangeListener, IndicatorSeekBar.OnIndicatorSeekBarResetListener{
		
		private IndicatorSeekBar mSeekBar;
		private ColorPicker mColorPicker;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_text_border, null);
			mSeekBar = (IndicatorSeekBar) v.findViewById(R.id.indicator_seekBar);
			mSeekBar.setIndicator(R.drawable.tool_text_icon_shadow);
			mSeekBar.setOnSeekBarChangeListener(this);
			mSeekBar.setOnResetListener(this);
			mColorPicker = (ColorPicker) v.findViewById(R.id.color_picker);
			mColorPicker.setRGBListener(this);
			// Progress is the shadow offset shifted by 20, so that negative offsets fit on the
			// slider. A stored offset of 7 shows as 27, and an offset of -15 shows as 5.
			mSeekBar.setRange(40);
			
			if(outer().mTextState != null){
				mSeekBar.setProgress((int)(outer().mTextState.getShadowPosition() + 20.f));
			}
			return v;
		}

		@Override
		public void setColor(int color) {
			if(outer().mListener != null) {
				outer().mListener.onShadowColorChanged(color);
				SharedPreferences.Editor editor = outer().mSharedPreferences.edit();
				editor.putInt("pref_text_shadow_color", color);
				editor.commit();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(fromUser) {
				// Progress 5 gives an offset of -15, moving the shadow up and left by the same
				// amount; progress 20 gives 0.
				int offset = progress - 20;
				if(outer().mListener != null) {
					outer().mListener.onShadowPositionChanged(offset, offset);
					SharedPreferences.Editor editor = outer().mSharedPreferences.edit();
					editor.putFloat("pref_text_shadow_disitance", offset);
					editor.commit();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onReset() {
			// Progress 20 is the zero offset, so reset puts the shadow directly under the text.
			mSeekBar.setProgress(20);
			onProgressChanged(null, 20, true);
		}
	}
	
	public static class InlinePicker extends OptionPanel
	implements SeekBar.OnSeekBarChangeListener, IndicatorSeekBar.OnIndicatorSeekBarResetListener{
		
		private IndicatorSeekBar mSeekBar;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_text_opacity, null);
			mSeekBar = (IndicatorSeekBar) v.findViewById(R.id.indicator_seekBar);
			mSeekBar.setIndicator(R.drawable.popup_button_icon59_incline_sign);
			mSeekBar.setOnSeekBarChangeListener(this);
			mSeekBar.setOnResetListener(this);
			// Slider steps are tenths of the incline, shifted by 3. Progress 45 means 1.5,
			// progress 0 means -3 and progress 30 means 0.
			mSeekBar.setRange(60);
			
			if(outer().mTextState != null){
				mSeekBar.setProgress((int)((3.f + outer().mTextState.getInline())*10.f));
			}
			return v;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(fromUser) {
				// Reverses the mapping used on load: progress 45 gives 45 × 0.1 − 3 = 1.5.
				float value = progress * .1f - 3.f;
				if(outer().mListener != null) {
					outer().mListener.onTextInline(value);
					SharedPreferences.Editor editor = outer().mSharedPreferences.edit();
					editor.putFloat("pref_text_inline", value);
					editor.commit();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onReset() {
			// Progress 30 is an incline of 0.
			mSeekBar.setProgress(30);
			onProgressChanged(null, 30, true);
		}
	}
	
	public static class OpacityPicker extends OptionPanel
	implements SeekBar.OnSeekBarChangeListener, IndicatorSeekBar.OnIndicatorSeekBarResetListener{
		
		private IndicatorSeekBar mSeekBar;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_text_opacity, null);
			mSeekBar = (IndicatorSeekBar) v.findViewById(R.id.indicator_seekBar);
			mSeekBar.setIndicator(R.drawable.popup_button_icon61_opacity_sign);
			// Progress is alpha minus 5, so the lowest alpha is 5 and never fully transparent; an
			// alpha of 255 shows as 250.
			mSeekBar.setRange(250);
			mSeekBar.setOnSeekBarChangeListener(this);
			mSeekBar.setOnResetListener(this);
			
			if(outer().mTextState != null){
				mSeekBar.setProgress(outer().mTextState.getAlpha() - 5);
			}
			return v;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(fromUser) {
				// Progress 0 gives alpha 5 and progress 250 gives alpha 255.
				int opacity = progress + 5;
				if(outer().mListener != null) {
					outer().mListener.onTextOpacityChanged(opacity);
					SharedPreferences.Editor editor = outer().mSharedPreferences.edit();
					editor.putInt("pref_text_opacity", opacity);
					editor.commit();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onReset() {
			// Progress 250 restores full opacity, 255.
			mSeekBar.setProgress(250);
			onProgressChanged(null, 250, true);
		}
	}
	
	/**
	 * Each row gets its icon and title from a map built by getTextOptionsBarItemData, and
	 * mSelected marks the open option.
	 */
	private class TextOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<? extends Map<String, Object>> data;
		private int mSelected = OPTION_NONE;

		public TextOptionsAdapter(Context context, List<? extends Map<String, Object>> data) {
			this.data = data;
		}

		@Override
		public int getItemCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Map<String, Object> map = data.get(position);
			int resId = (Integer) map.get("icon");
            String title = (String) map.get("title");
            ((OptionsHolder)holder).icon.setImageResource(resId);
            ((OptionsHolder)holder).text.setText(title);
			// Every row is rebound after setSelected, so only the row at mSelected stays
			// highlighted; -1 clears all rows.
			if (position == mSelected) {
				 holder.itemView.setSelected(true);
			} else {
				holder.itemView.setSelected(false);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = mInflater.inflate(R.layout.editer_text_controller_item, null, false);
			return new OptionsHolder(itemView);
		}
		
		public void setSelected(int position) {
			mSelected = position;
			notifyDataSetChanged();
		}

		private class OptionsHolder extends RecyclerView.ViewHolder {
			private ImageView icon;
			private TextView text;

			public OptionsHolder(View itemView) {
				super(itemView);
				icon = (ImageView) itemView.findViewById(R.id.options_icon);
				text = (TextView) itemView.findViewById(R.id.options_title);
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The adapter position is taken as an option constant, such as 2 for
						// color.
						actionOptions(getPosition());
					}
				});
			}

		}
	}
	
	/**
	 * Lists the font files found by PhotoGridUtil.getLocalFontList and previews each name in its
	 * own typeface.
	 */
	public static class LocalFontsFragment extends Fragment 
	implements android.widget.AdapterView.OnItemClickListener{
		private OnTextFontsChanged listener;
		private Context context;
		private String localFontList[] = null;
		/**
		 * Notified when a local font is picked.
		 */
		public interface OnTextFontsChanged {
	        public void onTextFontsChanged(Typeface tf, String pathOfFont);
	    }
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_text_font_list, null);
			context = v.getContext();
			ListView listView = (ListView)v.findViewById(R.id.editer_font_list);
			// If the list is null no adapter is set and the list stays empty.
			localFontList = PhotoGridUtil.getLocalFontList(context);
			if(localFontList != null){
				ListAdapter adapter = 
						new LocalFontsAdapter(context, R.layout.editer_text_font_list_item, R.id.text1, localFontList);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
			}
			return v;
		}
		
		@Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The hosting activity must implement OnTextFontsChanged; if it does not, the cast
            // throws ClassCastException.
            listener = (OnTextFontsChanged) activity;
        }
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(listener != null){
    			// Font names are relative to the assets fonts folder, and this full path is what
    			// gets stored as pref_text_font.
    			String pathOfFont = "fonts/" + localFontList[position];
    			Typeface tf = Typeface.createFromAsset(context.getAssets(), pathOfFont);
    			listener.onTextFontsChanged(tf, pathOfFont);
    		}
		}
		
		private class LocalFontsAdapter extends ArrayAdapter<String> {
			private String data[]; 
			private Context context;
			private int tvResId;
			public LocalFontsAdapter(Context context, int resource,
					int textViewResourceId, String[] objects) {
				super(context, resource, textViewResourceId, objects);
				tvResId = textViewResourceId;
				this.context = context;
				data = objects;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				bindView(position, v);
		        return v;
			}

			protected void bindView(int position, View convertView) {
				TextView tv = (TextView)convertView.findViewById(tvResId);
				// A typeface is loaded from assets on each bind, so every row is drawn in the font
				// it names.
				Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/"+data[position]);
	            tv.setTypeface(tf);
			}
		}
	}
	
	/**
	 * Chosen by the caller through setMode before the fragment resumes; onResume and the OK button
	 * both branch on it.
	 */
	public enum TEXT_EDITING_MODE {
		ADD, MODIFY
	}
}
