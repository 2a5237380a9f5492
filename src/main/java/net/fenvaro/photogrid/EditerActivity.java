/*
 * Runs the photo editor for images picked in a gallery picker: the picked Uris come from the
 * launching intent, an edit module implementing EditerBase is built for the chosen mode, and that
 * module is given the edit container, the Uris and the tool controller. Choosing a mode from the
 * title popup calls switchMode, which tears down the current module with closeModule before
 * building and initializing the next one. Saving runs from the options dialog to the module's
 * saveBitmap, and the result comes back through onBitmapSaved, since the activity is registered as
 * the listener of the SaveService bound between onStart and onStop.
 */
package net.fenvaro.photogrid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.photogrid.filtershow.cache.ImageLoader;
import net.fenvaro.photogrid.settings.StorageDialog;
import net.fenvaro.photogrid.ui.IconPopupMenu;
import net.fenvaro.photogrid.ui.MainController.MainController;
import net.fenvaro.photogrid.ui.MainController.TextControllerFragment;
import net.fenvaro.photogrid.ui.ProgressDialog;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

import picture.image.photo.gallery.folder.CCGallery;

public class EditerActivity extends ActionBarActivity implements View.OnClickListener,
        IconPopupMenu.OnMenuItemClickListener, SaveService.SaveServiceListener,
        TextControllerFragment.LocalFontsFragment.OnTextFontsChanged,
        CreateBitmapCacheFromView.OnCreateBitmapOutOfMemoryListener {
    private static final String TAG = EditerActivity.class.getSimpleName();

    // Edit modes
    private static final int MODE_FILTER = 1;
    /**
     * Grid is also what getModuleFromIndex builds for an unknown mode, such as the default 0 of
     * the "option" extra, though mEditMode then keeps that unknown value.
     */
    private static final int MODE_GRID = 2;
    private static final int MODE_FREE = 3;
    private static final int MODE_FILMSTRIP = 4;

    // Background color of the action bar and status bar
    private static final int BAR_COLOR = 0xFF212226;

    /**
     * Same object as this, kept so the service connection and the static save dialog fragment can
     * use the activity as listener and Context.
     */
    private EditerActivity mContext;
    private TextView mTitle;
    private TextView mSaveButton;
    private SharedPreferences mSharedPref;
    private FragmentManager mFragmentManager;
    private MainController mMainController;
    /**
     * Shared by every module built in this activity, so switching modes keeps the same pictures.
     */
    private ArrayList<Uri> mSelectedItems;
    /**
     * Receives unconsumed touches, resume calls, filter results and save requests; replaced only
     * by switchMode after onCreate.
     */
    private EditerBase mCurrentModule;
    /**
     * After onCreate, written only by getModuleFromIndex, so it names the mode last built;
     * switchMode compares against it to skip a rebuild.
     */
    private int mEditMode;
    private FrameLayout mEditContainer;
    private ContentResolver mContentResolver;
    private Resources mResource;
    /**
     * Null until the connection comes up after bindSaveService, and null again after a disconnect,
     * so callers of getSaveService must allow for null.
     */
    private SaveService mSaveService;
    private ProgressDialog mSaveProgressDialog;
    private DialogFragment mSaveDialog;
    private ActionBar mActionBar;
    /**
     * Read once in onCreate, so a changed preference takes effect only when the activity is
     * created again.
     */
    private boolean mIsShake;
    private ShakeDetector mShakeDetector;
    private View mContainer;

    public static final int REQUEST_CODE_FILTER_PICTURE = 1;
    /**
     * Loaded in onCreate and shown only after a successful save, and only if loading has finished
     * by then.
     */
    private InterstitialAd saveInterstitial;

    /**
     * Registering the activity as the service listener is what routes save results to
     * onBitmapSaved.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mSaveService != null) {
                mSaveService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mSaveService = ((SaveService.LocalBinder) service)
                    .getSaveService();
            mSaveService.setListener(mContext);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContainer = getLayoutInflater().inflate(R.layout.activity_edit, null);
        setContentView(mContainer);
        mContext = this;

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The requested start mode; a single picked image overrides it below.
        mEditMode = getIntent().getIntExtra("option", 0);

        mShakeDetector = new ShakeDetector(mContext);
        mIsShake = mSharedPref.getBoolean(
                "pref_key_shake_to_switch_layout", false);

        // Init action bar
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setHomeAsUpIndicator(R.drawable.kx_back);
        mActionBar.setCustomView(R.layout.editer_action_bar);
        mActionBar.setBackgroundDrawable(new ColorDrawable(BAR_COLOR));

        mResource = getResources();
        mContentResolver = getContentResolver();

        // Set up EditContorlBar
        mTitle = (TextView) findViewById(R.id.action_title);
        mTitle.setOnClickListener(this);
        mSaveButton = (TextView) findViewById(R.id.action_save);
        mSaveButton.setOnClickListener(this);

        mEditContainer = (FrameLayout) findViewById(R.id.container);
        mMainController = (MainController) findViewById(R.id.tools_box);

        // A null result means nothing was picked; the editor then has nothing to open.
        mSelectedItems = CCGallery.getMultiPickedResult(getIntent());

        if (mSelectedItems != null) {
            // if size of selected images is 1, switch to filter module
            if (mSelectedItems.size() == 1) {
                // One image always opens the filter mode, which is a grid module built in its
                // single-image form.
                mEditMode = MODE_FILTER;
            }
            mCurrentModule = getModuleFromIndex(mEditMode);
            // The module is also the shake listener, so a shake reaches whichever module is
            // current; switchMode moves this registration.
            mShakeDetector.registerOnShakeListener(mCurrentModule);
            mCurrentModule.init(this, mEditContainer, mSelectedItems,
                    mMainController);
        } else {
            // No picked images: nothing to edit, so the editor closes again.
            finish();
            return;
        }

        for (Uri selectedItem : mSelectedItems) {
            Log.d(TAG, "onCreate mSelectedItem id = " + selectedItem.toString()
                    + " path = " + selectedItem.getPath());
        }

        // fragment manager
        mFragmentManager = getSupportFragmentManager();

        // The controller gets its fragment host and preferences here, after the module has already
        // been handed it in init.
        mMainController.init(this, mFragmentManager, R.id.frament_container,
                mSharedPref);

        mSaveProgressDialog = new ProgressDialog(this);

        // Translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat only, the status bar is made translucent so a tint view can colour it;
            // Lollipop and later colour it directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setTranslucentStatus(true);
            }
            setStatusBarColor(BAR_COLOR);
        }

        PromotionSDK.init(null,this,"http://www.promotion.example/promotion/photogift/");
        
        // The home screen's interstitial is shown on entry about half the time, since nextInt(2)
        // returns 0 or 1.
        if(HomeActivity.editorInterstitial != null && HomeActivity.editorInterstitial.isLoaded()){
        	Random random = new Random();
        	if(random.nextInt(2) == 0){
        		HomeActivity.editorInterstitial.show();
        	}
        }
        
        // The banner is laid over the content at the top through addContentView rather than placed
        // inside the inflated layout.
        AdView top_banner = new AdView(this);
  		top_banner.setAdSize(AdSize.SMART_BANNER);
  		top_banner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
  		FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
  		adParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
  		addContentView(top_banner, adParams);
  		AdRequest adRequest = new AdRequest.Builder().build();
  		top_banner.loadAd(adRequest);
  		
  		saveInterstitial = new InterstitialAd(this);
  		saveInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
  		saveInterstitial.loadAd(new AdRequest.Builder().build());
    }

    @SuppressLint("NewApi")
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag must be set for setStatusBarColor to take effect.
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            // Pads the content by the status bar inset at the top and the navigation bar inset at
            // the bottom, so views do not slide under the translucent bars.
            mContainer.setPadding(0, config.getPixelInsetTop(true), 0,
                    config.getPixelInsetBottom());
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // The flag is cleared on the window first; the final setAttributes with the edited params
        // decides whether it is on.
        win.clearFlags(bits);
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_FILTER_PICTURE) {
            // Only the filter request with RESULT_OK reaches here; any other result just falls
            // through to super.
            final Uri filterResultUri = data.getData();
            runOnUiThread(new Runnable() {
                public void run() {
                    // compressedSize works out to 900, passed as the size bound when loading, with
                    // the rotation read from the image's metadata.
                    final int globalBackgroundSize = 900;
                    final int compressedSize = Math.min(globalBackgroundSize,
                            globalBackgroundSize);
                    int orientation = ImageLoader.getMetadataOrientation(mContext,
                            filterResultUri);
                    Rect originalBounds = new Rect();
                    Bitmap bitmap = ImageLoader.loadOrientedConstrainedBitmap(
                            filterResultUri, mContext, compressedSize, orientation,
                            originalBounds);
                    // The module gets both the loaded bitmap and the Uri of the filtered picture.
                    mCurrentModule.onFilterResult(bitmap, filterResultUri);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the bar shows only the custom view and the up arrow.
        return true;
    }
    
    /**
     * Confirm before leaving: OK finishes the activity without saving, Cancel just closes the
     * prompt.
     */
    private void hintWhenBack() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.hint_for_back);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				EditerActivity.this.finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
    
	@Override
	public void onBackPressed() {
		// An open tool panel on the fragment back stack is closed first, back to IDLE. The leave
		// prompt appears only when the stack is empty.
		if (mFragmentManager.getBackStackEntryCount() > 0) {
			mMainController.statusToIdle();
		} else {
			hintWhenBack();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	if(item.getItemId() == android.R.id.home)
    	{
        	hintWhenBack();
    	}
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early because nothing was picked.
        if (mCurrentModule != null) {
            mCurrentModule.unRecoverableRemoveFromActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding here pairs with the bind in onStart, so the service stays bound only while the
        // activity is visible.
        unbindSaveService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindSaveService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The shake detector runs only while resumed, with the preference on and in grid mode.
        // It is stopped in any mode, since the mode may have changed since onResume started it.
        if (mIsShake) {
            mShakeDetector.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The module is told only after the activity itself has resumed.
        mCurrentModule.afterSuperOnResume();

        // Only the grid mode listens to shakes.
        if (mIsShake && mEditMode == MODE_GRID) {
            mShakeDetector.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * A public static class, as the support library requires, so it reads the activity's
     * preferences, edit mode and current module through getActivity(). It loads its settings from
     * preferences in onCreate. Choices made in the dialog are held in fields and passed to
     * saveBitmap, and this class writes nothing back to preferences.
     */
    @SuppressLint("ValidFragment")
    public static class SaveOptionsDialogFragment extends DialogFragment implements
            View.OnClickListener, AdapterView.OnItemSelectedListener,
            StorageDialog.OnStoragePathChangedListener,
            CompoundButton.OnCheckedChangeListener {
        private View dialogContainer;
        private Spinner resolutionSpinner;
        private ArrayAdapter<CharSequence> resolutionAdapter;
        private Spinner formatSpinner;
        private CheckBox watermarkCheckBox;
        private RelativeLayout savePathButton;
        private TextView saveDirSummery;
        private ImageButton cancelButton;
        private TextView saveButton;
        private LayoutInflater inflater;
        /**
         * Resolution label as shown in the spinner, "720P" unless the preference says otherwise.
         */
        private String resolution;
        /**
         * Decided from the stored format label in onCreate and afterwards by the format spinner
         * position.
         */
        private Bitmap.CompressFormat format;
        private String formatValue;
        private String saveDir;
        private boolean isShowWatermark;
        private String watermarkText;
        private String watermarkFontPath;
        private Typeface watermarkFont;
        private float watermarkSize;
        private int watermarkColor;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final EditerActivity outer = (EditerActivity) getActivity();
            setStyle(STYLE_NORMAL, R.style.HomeImageDialog);

            inflater = (LayoutInflater) outer.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // get data from shared preference
            resolution = outer.mSharedPref.getString(
                    "pref_key_output_resolution", "720P");
            saveDir = outer.mSharedPref.getString(
                    "pref_key_save_path", PhotoGridUtil.DEFAULT_SAVE_PATH);
            isShowWatermark = outer.mSharedPref.getBoolean(
                    "pref_key_show_watermark", false);
            watermarkText = outer.mSharedPref.getString(
                    "pref_key_watermark_text", "photogrid");
            watermarkFontPath = outer.mSharedPref.getString(
                    "pref_key_watermark_font", "");
            watermarkSize = outer.mSharedPref.getFloat(
                    "pref_watermark_text_size", 36f);
            watermarkColor = outer.mSharedPref.getInt(
                    "pref_watemark_text_color", Color.BLACK);
            // An empty font path means the default typeface; otherwise a name such as "x.ttf" is
            // loaded from assets at "fonts/x.ttf".
            watermarkFont = "".equals(watermarkFontPath) ? Typeface.DEFAULT : Typeface
                    .createFromAsset(outer.getAssets(), "fonts/" + watermarkFontPath);
            formatValue = outer.mSharedPref.getString(
                    "pref_key_output_format", ".PNG");
            // Only the exact label ".PNG" gives PNG; any other stored value gives JPEG.
            if (formatValue.equals(".PNG")) {
                format = Bitmap.CompressFormat.PNG;
            } else {
                format = Bitmap.CompressFormat.JPEG;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The views are bound on every resume from the fields, so choices already made in this
            // dialog survive a pause; dialogContainer exists by now because onCreateDialog runs
            // first.
            initSaveDialogView(dialogContainer);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A touch outside does not dismiss, so only Cancel or Save closes the dialog.
            dialog.setCanceledOnTouchOutside(false);

            dialogContainer = inflater.inflate(R.layout.editer_save_options_dialog, null);

            int width = (int) getResources().getDimension(R.dimen.save_dialog_width);
            int height = (int) getResources().getDimension(R.dimen.save_dialog_height);

            dialog.setContentView(dialogContainer);
            Window win = dialog.getWindow();

            // A fresh LayoutParams replaces the window attributes, giving the dialog the fixed
            // size from the dimens.
            WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();
            winParams.width = width;
            winParams.height = height;
            win.setAttributes(winParams);

            return dialog;
        }

        private void initSaveDialogView(View container) {
            final EditerActivity outer = (EditerActivity) getActivity();
            resolutionSpinner = (Spinner) container.findViewById(R.id.dialog_quality);
            formatSpinner = (Spinner) container.findViewById(R.id.dialog_format);

            // Filmstrip mode gets the low quality list, and no stored resolution is selected for
            // it, so its spinner starts at the first entry.
            if (outer.mEditMode == MODE_FILMSTRIP) {
                resolutionAdapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.quality_array_low, R.layout.preference_spinner_item);
            } else {
                resolutionAdapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.quality_array, R.layout.preference_spinner_item);
            }

            resolutionAdapter
                    .setDropDownViewResource(R.layout.preference_spinner_dropdown_item);

            resolutionSpinner.setAdapter(resolutionAdapter);

            if (outer.mEditMode != MODE_FILMSTRIP) {
                resolutionSpinner.setSelection(resolutionAdapter.getPosition(resolution));
            }

            ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter
                    .createFromResource(getActivity(), R.array.format_array,
                            R.layout.preference_spinner_item);

            formatAdapter
                    .setDropDownViewResource(R.layout.preference_spinner_dropdown_item);

            formatSpinner.setAdapter(formatAdapter);
            // The stored label, ".PNG" by default, is looked up by its text among the format
            // entries.
            formatSpinner.setSelection(formatAdapter.getPosition(formatValue));

            watermarkCheckBox = (CheckBox) container.findViewById(R.id.dialog_watermark);
            savePathButton = (RelativeLayout) container.findViewById(R.id.dialog_save_path);
            saveDirSummery = (TextView) container
                    .findViewById(R.id.dialog_save_option_summary);
            watermarkCheckBox.setChecked(isShowWatermark);
            saveDirSummery.setText(saveDir);

            cancelButton = (ImageButton) container.findViewById(R.id.dialog_cancel);
            saveButton = (TextView) container.findViewById(R.id.dialog_save);

            // Listeners are attached after the initial values, so setChecked above does not fire
            // onCheckedChanged.
            watermarkCheckBox.setOnCheckedChangeListener(this);
            formatSpinner.setOnItemSelectedListener(this);
            resolutionSpinner.setOnItemSelectedListener(this);

            cancelButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            savePathButton.setOnClickListener(this);
        }

        /**
         * The storage dialog reports a chosen folder back through onStoragePathChanged. A non-null
         * state is restored after the dialog is shown.
         */
        protected void showDialog(Bundle state) {
            // The storage dialog uses the activity as Context and reports the chosen folder to
            // this fragment.
            Dialog dialog = new StorageDialog(((EditerActivity) getActivity()).mContext, this);
            dialog.show();
            if (state != null) {
                dialog.onRestoreInstanceState(state);
            }
        }

        @Override
        public void onClick(View v) {
            final EditerActivity outer = (EditerActivity) getActivity();
            switch (v.getId()) {
                case R.id.dialog_cancel:
                    dismiss();
                    break;
                case R.id.dialog_save:
                    // The progress dialog shown here is dismissed by onBitmapSaved or
                    // onOutOfMemory; the options dialog closes either way.
                    if (outer.mCurrentModule != null) {
                        outer.mSaveProgressDialog.show();
                        outer.mCurrentModule.saveBitmap(saveDir, resolution, format,
                                isShowWatermark, watermarkText, watermarkFont,
                                watermarkSize, watermarkColor, outer.mContentResolver);
                    }
                    dismiss();
                    break;
                case R.id.dialog_save_path:
                    showDialog(null);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (parent == resolutionSpinner) {
                // The resolution is kept as the entry's text, the same form it has in preferences.
                resolution = resolutionAdapter.getItem(pos).toString();
            } else if (parent == formatSpinner) {
                // Position 0 maps to JPEG and 1 to PNG; any other position leaves the format as it
                // was.
                if (pos == 0) {
                    format = Bitmap.CompressFormat.JPEG;
                } else if (pos == 1) {
                    format = Bitmap.CompressFormat.PNG;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onStoragePathChanged(String path) {
            // Choosing the folder already set changes nothing.
            if (!saveDir.equals(path)) {
                saveDir = path;
                saveDirSummery.setText(saveDir);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == watermarkCheckBox) {
                isShowWatermark = isChecked;
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_save:
                showSaveOptionsDialog();
                break;
            case R.id.action_title:
                showPopupMenu(v);
                break;
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views handle the touch first; only when none consumes it does the module see it and the
        // tool controller return to idle, so a tap on an empty area closes open tools.
        boolean result = super.dispatchTouchEvent(ev);
        if (!result) {
            mCurrentModule.detectedTouchEvent(ev);
            Log.d(TAG, "dispatchTouchEvent");
            mMainController.statusToIdle();
        }
        return result;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Unknown ids are ignored and the click still counts as handled.
        switch (item.getItemId()) {
            case R.id.action_mode_grid:
                switchMode(MODE_GRID);
                break;
            case R.id.action_mode_free:
                switchMode(MODE_FREE);
                break;
            case R.id.action_mode_filmstrip:
                switchMode(MODE_FILMSTRIP);
                break;
        }
        return true;
    }

    @Override
    public void onQueueStatus(boolean bIdle) {
    }

    private void switchMode(int mode) {
        // Picking the mode already shown keeps the current module and its edits.
        if (mEditMode == mode)
            return;

        // closeModule must run while mCurrentModule is still the old module, because it
        // unregisters that module from the shake detector.
        closeModule();
        mCurrentModule = getModuleFromIndex(mode);
        mShakeDetector.registerOnShakeListener(mCurrentModule);
        mCurrentModule.init(EditerActivity.this, mEditContainer, mSelectedItems,
                mMainController);
    }

    private EditerBase getModuleFromIndex(int mode) {
        EditerBase result = null;
        // Besides building the module, this records the mode and updates the title; filter mode
        // disables the title and drops its icons, so the mode popup cannot be opened.
        mEditMode = mode;
        switch (mEditMode) {
            case MODE_FILTER:
                mTitle.setText(mResource.getString(R.string.mode_filter));
                mTitle.setEnabled(false);
                mTitle.setCompoundDrawables(null, null, null, null);
                result = new EditerGrid(true);
                break;
            case MODE_GRID:
                mTitle.setText(mResource.getString(R.string.mode_grid));
                mTitle.setEnabled(true);
                result = new EditerGrid(false);
                break;
            case MODE_FREE:
                mTitle.setText(mResource.getString(R.string.mode_free));
                mTitle.setEnabled(true);
                result = new EditerFree();
                break;
            case MODE_FILMSTRIP:
                mTitle.setText(mResource.getString(R.string.mode_filmstrip));
                mTitle.setEnabled(true);
                result = new EditerFilmstrip();
                break;
            default:
                // Unknown modes get a grid module but leave the title text and state as they were.
                result = new EditerGrid(false);
                break;
        }

        return result;
    }

    private void closeModule() {
        mMainController.statusToIdle();
        mEditContainer.removeAllViews();
        mEditContainer.clearDisappearingChildren();
        mShakeDetector.unregisterOnShakeListener(mCurrentModule);
    }

    private void showPopupMenu(View v) {
        IconPopupMenu popup = new IconPopupMenu(this, v);
        popup.setOnMenuItemClickListener(EditerActivity.this);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.edit_menu_modes, popup.getMenu());
        popup.show();
    }

    private void bindSaveService() {
        Intent intent = new Intent(this, SaveService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindSaveService() {
        // The connection is assigned at construction, so this unbinds on every onStop, matching
        // the bind from onStart.
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }

    /**
     * Null while the service is not connected.
     */
    public SaveService getSaveService() {
        return mSaveService;
    }

    public void inflateMainController(List<? extends Map<String, Object>> listItems,
            int imageCount) {

        // Modules pass their tool list here; the controller binds it with the current module as
        // the target of its actions.
        mMainController.setAdapter(listItems, mCurrentModule);

    }

    @Override
    public void onBitmapSaved(Uri savedImageUri, String path) {
        // The module's post-save step and the progress dismissal run whether or not the save
        // succeeded.
        mCurrentModule.doAfterBitmapSaved();
        mSaveProgressDialog.dismiss();
        // A null Uri means the picture was not saved: the editor stays open with its work.
        if (savedImageUri == null) {
            return;
        }
        // The new picture is announced to other apps, then its Uri is returned to the caller as
        // the result and the editor closes.
        PhotoGridUtil.broadcastNewPicture(mContext, savedImageUri);
        if(saveInterstitial != null && saveInterstitial.isLoaded()){
  			saveInterstitial.show();
  		}
        Intent result = new Intent();
		result.setData(savedImageUri);
		setResult(RESULT_OK, result);
		finish();
    }

    public void showSaveOptionsDialog() {
        if (mSaveDialog == null)
            mSaveDialog = new SaveOptionsDialogFragment();
        mSaveDialog.show(getSupportFragmentManager(), "SaveDialogFragment");
    }

    @Override
    public void onTextFontsChanged(Typeface font, String fontPath) {
        // A font chosen in the local fonts list is forwarded to the tool controller.
        mMainController.onTextFontChanged(font, fontPath);
    }

    @Override
    public void onOutOfMemory() {

        // The progress from the failed save is cleared; OK reopens the save options so another
        // setting can be tried, and Discard only closes the prompt.
        mSaveProgressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.hint_for_out_of_memory_title);
        builder.setMessage(R.string.hint_for_out_of_memory_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                showSaveOptionsDialog();
            }
        });
        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();

    }
}
