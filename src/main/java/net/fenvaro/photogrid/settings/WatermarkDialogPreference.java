/*
 * A settings entry that opens a full-screen dialog for editing watermark text along with its font,
 * text size and color. Each tap on the entry builds a new dialog: createDialog inflates the
 * layout, initView wires the widgets, initAdapter fills the three spinners and initSelected
 * restores the saved choices. While the dialog is open, spinner picks only update the mFontPath,
 * mTextSize and mTextColor fields. Only the OK button writes anything: it stores the text under
 * this preference's own key and the style values under separate shared-preference keys, then fires
 * the change listener, which rewrites the summary.
 */
package net.fenvaro.photogrid.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

public class WatermarkDialogPreference extends Preference implements Preference.OnPreferenceClickListener, DialogInterface.OnDismissListener, View.OnClickListener, TextWatcher, Preference.OnPreferenceChangeListener, AdapterView.OnItemSelectedListener {
	private static final String SUMMERY_HEADER = "The Watermark: ";
	
	private Context mContext;
	private Dialog mDialog;
	private View mContainer;
	private EditText mEditText;
	private LayoutInflater mInflater;
	private Resources mRes;
	
	private Spinner mFontSpinner;					//字体设置
	private ArrayAdapter<String> mFontAdapter;		//字体设置适配器
	private String mFontPath;			//字体设置返回值
	
	private Spinner mTextSizeSpinner;				//字号
	private ArrayAdapter<Float> mTextSizeAdapter;	//字号适配器
	private float mTextSize;			//字号返回值
	
	private Spinner mTextColorSpinner;				//颜色
	private ArrayAdapter<Integer> mTextColorAdapter;//颜色适配器
	private int mTextColor;				//颜色返回值

	/**
	 * Current watermark text. onTextChanged updates it on every edit, and the OK button sets it
	 * again from the edit box before persisting.
	 */
	private String mText = "";
	
	public WatermarkDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// When nothing is persisted yet, the text starts as "fenvaro".
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mRes = mContext.getResources();
		
		mText = getPersistedString("fenvaro");
		
		// The preference is its own click and change listener, so callChangeListener in onClick
		// lands in onPreferenceChange below and refreshes the summary.
		setOnPreferenceClickListener(this);
		setOnPreferenceChangeListener(this);
	}
	
	@Override
	protected void onBindView(View view) {
		// The summary is rebuilt from the persisted text before super binds the views, so a rebind
		// after notifyChanged shows the saved value.
		setSummary(SUMMERY_HEADER + getPersistedString("fenvaro"));
		super.onBindView(view);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Return dismisses without persisting, so spinner changes stay only in the fields and
		// initSelected reads the stored values again on the next open.
		case R.id.watermark_return:
			mDialog.dismiss();
			break;
		case R.id.watermark_ok:
			// The text is persisted before callChangeListener runs, so the listener's return value
			// does not stop the save. persistOther then writes font, size and color, and the
			// dialog is dismissed last.
			mText = mEditText.getText().toString();
			persistString(mText);
			callChangeListener(mText);
            notifyChanged();
            persistOther();
			mDialog.dismiss();
			break;
		}
	}
	
	public void onDismiss(DialogInterface dialog) {
		// mDialog is kept, but it is no longer showing, so the next tap passes the check in
		// onPreferenceClick and builds a fresh dialog.
		mContainer = null;
	}
	
	public boolean onPreferenceClick(Preference preference) {
        // Guards against stacking a second dialog while one is visible. In that case it returns
        // false and nothing opens.
        if ((mDialog == null) || !mDialog.isShowing()) {
            showDialog(null);
            return true;
        } else
            return false;
    }
	
	protected void showDialog(Bundle state) {
        Dialog dialog = createDialog();
        mDialog = dialog;
        
        // onPreferenceClick passes null, so state is restored only when a caller supplies a saved
        // bundle.
        if (state != null)
            dialog.onRestoreInstanceState(state);
        
        dialog.setOnDismissListener(this);
        dialog.getWindow().setWindowAnimations(R.style.SettingsDialogAnim);
        dialog.show();
    }
    
	protected Dialog createDialog() {
		// Inflated with no parent, so the size comes from the layout params built below, not from
		// the layout's root attributes.
		mContainer = mInflater.inflate(R.layout.preference_watermark, null);
		initView(mContainer);
		
		Dialog dialog = new Dialog(mContext, R.style.DialogTheme);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// The MATCH_PARENT values are overwritten with the display's pixel size, which makes the
		// content exactly screen-sized.
		lp.height = dm.heightPixels;
		lp.width = dm.widthPixels;
		dialog.addContentView(mContainer, lp);
		
		return dialog;
    }
	
	private void initView(View container) {
		ImageButton returnButton = (ImageButton)container.findViewById(R.id.watermark_return);
		TextView okButton = (TextView)container.findViewById(R.id.watermark_ok);
		mEditText = (EditText)container.findViewById(R.id.watermark_edit);
		mFontSpinner = (Spinner)container.findViewById(R.id.watermark_font);
		mTextSizeSpinner = (Spinner)container.findViewById(R.id.watermark_text_size);
		mTextColorSpinner = (Spinner)container.findViewById(R.id.watermark_color);
		
		// Seeded from the persisted value, not from mText, so unsaved edits from an earlier
		// dismissed dialog are not carried over.
		mEditText.setText(getPersistedString("fenvaro"));
		
		returnButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		// The watcher is added after setText, so seeding the box does not trigger onTextChanged.
		mEditText.addTextChangedListener(this);
		
		// Adapters must exist before initSelected, because it looks up positions in them.
		initAdapter();
		initSelected();
	}
	
	private void initAdapter() {
		// 字体
		mFontAdapter = new ArrayAdapter<String>(mContext, R.layout.preference_spinner_item, PhotoGridUtil.getLocalFontList(mContext));
		mFontAdapter.setDropDownViewResource(R.layout.preference_spinner_dropdown_item);
		mFontSpinner.setAdapter(mFontAdapter);
		
		// 字号
		final TypedArray textSizes = mRes.obtainTypedArray(R.array.text_size);
		final Float[] sizes = new Float[textSizes.length()];
		for(int i = 0; i < textSizes.length(); ++i) {
			sizes[i] = textSizes.getDimension(i, 100);
		}
		mTextSizeAdapter = new ArrayAdapter<Float>(mContext, R.layout.preference_spinner_item, sizes);
		mTextSizeAdapter.setDropDownViewResource(R.layout.preference_spinner_dropdown_item);
		mTextSizeSpinner.setAdapter(mTextSizeAdapter);
		
		// 颜色
		mTextColorAdapter = new TextColorAdapter(mContext, R.layout.preference_spinner_color_dropdown_item, R.id.color_item, 50);
		mTextColorAdapter.setDropDownViewResource(R.layout.preference_spinner_color_item);
		mTextColorSpinner.setAdapter(mTextColorAdapter);
		
		mTextColorSpinner.setOnItemSelectedListener(this);
		mTextSizeSpinner.setOnItemSelectedListener(this);
		mFontSpinner.setOnItemSelectedListener(this);
	}
	
	private void initSelected() {
		// Defaults: no font, size 36 and black. Black equals palette entry 0 (HSV 0,0,0), so a
		// fresh install selects the first swatch.
		mFontPath = getSharedPreferences().getString("pref_key_watermark_font", null);
		mTextSize = getSharedPreferences().getFloat("pref_watermark_text_size", 36);
		mTextColor = getSharedPreferences().getInt("pref_watemark_text_color", Color.BLACK);
		
		// getPosition returns -1 when the saved value is absent. For size the match is exact Float
		// equality, so 36 is found only if some pixel-converted entry is exactly 36.0.
		mFontSpinner.setSelection(mFontAdapter.getPosition(mFontPath));
		mTextSizeSpinner.setSelection(mTextSizeAdapter.getPosition(mTextSize));
		mTextColorSpinner.setSelection(mTextColorAdapter.getPosition(mTextColor));
	}
	
	private void persistOther() {
		final SharedPreferences.Editor editer = getEditor();
		// With no font chosen, the stored font key is left as it was instead of being written as
		// null.
		if(mFontPath != null) {
			editer.putString("pref_key_watermark_font", mFontPath);
		}
		editer.putFloat("pref_watermark_text_size", mTextSize);
		editer.putInt("pref_watemark_text_color", mTextColor);
		// commit writes synchronously before the dialog is dismissed.
		editer.commit();
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mText = "" + s.toString();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// One listener serves all three spinners and tells them apart by identity. The Float and
		// Integer items are unboxed into the fields.
		if(parent == mFontSpinner) {
			mFontPath = mFontAdapter.getItem(position);
		} else if(parent == mTextColorSpinner) {
			mTextColor = mTextColorAdapter.getItem(position);
		} else if(parent == mTextSizeSpinner) {
			mTextSize = mTextSizeAdapter.getItem(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Assumes newValue is a String. onClick passes mText.
		final String watermarkText = (String)newValue;
		boolean result = false;
		
		if(preference == this) {
			setSummary(SUMMERY_HEADER + watermarkText);
			result = true;
		}
		
		return result;
	}

	/**
	 * Colors are generated into its own list instead of ArrayAdapter's backing list. That is why
	 * getCount, getItem and getPosition are overridden to read data.
	 */
	private class TextColorAdapter extends ArrayAdapter<Integer> {
		private List<Integer> data;
		private int mItemCount = 0;
		// 彩色区相邻颜色的色相间隔
		private int hueStep = 0;
		
		private int mViewResource;
		private int mDropDownResource;
		private int mImageViewResource;
		
		public TextColorAdapter(Context context, int resource, 
				int imageViewResourceId, int itemCount) {
			super(context, resource);
			mViewResource = resource;
			// Both layouts start as the constructor's resource. The setDropDownViewResource
			// override below replaces only mViewResource.
			mDropDownResource = resource;
			mImageViewResource = imageViewResourceId;
			mItemCount = itemCount;
			
			data = new ArrayList<Integer>();
			// Must be set before the loop because getColor reads it. With 0, every colored entry
			// would get hue 0.
			hueStep = 8;
			for(int i = 0; i < mItemCount; ++i) {
				data.add(getColor(i));
			}
		}

		@Override
		public void setDropDownViewResource(int resource) {
			mViewResource = resource;
		}
		
		@Override
		public int getCount() {
			return mItemCount;
		}
		
		@Override
		public Integer getItem(int position) {
			return data.get(position);
		}
		
		@Override
		public int getPosition(Integer item) {
			return data.indexOf(item);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent, mDropDownResource);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent, mViewResource);
		}
		private View createViewFromResource(int position, View convertView, ViewGroup parent,
				int resource) {
			View view;

			if (convertView == null) {
				// Inflated against the parent but not attached, so the parent's layout params
				// apply to the row. The view with id mImageViewResource must exist in both row
				// layouts.
				view = mInflater.inflate(resource, parent, false);
			} else {
				view = convertView;
			}

			ImageView item = (ImageView) view.findViewById(mImageViewResource);
			item.setImageDrawable(new ColorDrawable(data.get(position)));

			return view;
		}
		private int getColor(int k) {
			//HSV三个值的范围是(0-255),(0-255),(0-255)
			//有时变为(0-360),(0-100),(0-100),现转为(0-360),(0-1),(0-1)
			float[] hsv = new float[3];
			// k 0–4 are grays with value 0, 0.1 … 0.4; k 5 is white; k 6 and up are fully
			// saturated hues spaced hueStep degrees apart.
			if (k > 5) {//彩色区
				// Hue steps of 8 degrees: k 6 gives 8, and k 49, the last of 50 entries, gives
				// (49-5)*8 = 352, so no two entries repeat.
				hsv[0] = (k - 5) * hueStep;
				hsv[1] = 1;
				hsv[2] = 1;
			} else {//灰色区
				hsv[0] = 0;
				hsv[1] = 0;
				switch (k) {
				case 0:
					hsv[2] = 0;
					break;
				case 1:
					hsv[2] = 0.1f;
					break;
				case 2:
					hsv[2] = 0.2f;
					break;
				case 3:
					hsv[2] = 0.3f;
					break;
				case 4:
					hsv[2] = 0.4f;
					break;
				case 5:
					hsv[2] = 1;
					break;
				default:
					hsv[2] = 0;
					break;
				}
			}

			return Color.HSVToColor(hsv);
		}
		
	}
}
