/*
 * Runs the home screen, which starts photo picks for four edit modes or a camera shot, sends the
 * result to the editor, and then shows a share page for the edited image. Button handlers start a
 * picker or the camera with a request code. onActivityResult maps each code to an EditerActivity
 * launch with an "option" number, and the editor's result under code 102 opens the share page.
 * Settings and share overlays use two different fragment managers. Boolean flags track which
 * overlay is open, and onPrepareOptionsMenu, onBackPressed and onResume read them. A Handler
 * runnable rotates a three-banner pager while the activity is resumed.
 */
package net.fenvaro.photogrid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;

import net.fenvaro.android.xmlparser.GiftActivity;
import net.fenvaro.android.xmlparser.GiftEntity;
import net.fenvaro.android.xmlparser.LoadAppInfoListener;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.photogrid.filtershow.FilterShowActivity;
import net.fenvaro.photogrid.settings.SettingsFragment;
import net.fenvaro.photogrid.ui.PageDotIndicator;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

import picture.image.photo.gallery.folder.CCGallery;

/**
 * Receives the promotion gift list through LoadAppInfoListener and the share page's go-home signal
 * through OnSharePageGoHomeListener.
 */
public class HomeActivity extends ActionBarActivity implements
		LoadAppInfoListener, SharePage.OnSharePageGoHomeListener {

	private static final String TAG = "HomeActivity";

	public final static String IMAGE_PATH = "path";
	public final static String IMAGE_ID = "imageID";
	public final static String SELECTED_LIST = "selected_list";
	private ActionMode mActionMode;
	private String mCurrentPhotoPath;
	private PhotoGridUtil.EditMode mCurrentMode;

	/** Set after a share; the share page closes at the next onResume. */
	private boolean isShareReturnHome;

	@Override
	public void onSharePageReturn(boolean canGoHome) {
		isShareReturnHome = canGoHome;
	}

	private View mContainer;

	/**
	 * Ending the action mode pops the framework fragment back stack and clears mActionMode.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mFragmentManager.popBackStack();
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};

	/**
	 * edit mode button click event
	 */
	public void onEditModeBtnClick(View v) {
		// The second argument is the request code that onActivityResult switches on. For example,
		// grid uses 104 and becomes option 2, filter uses 105 and becomes option 1, free uses 106
		// and becomes option 3, and filmstrip uses 107 and becomes option 4.
		switch (v.getId()) {
			case R.id.grid_btn: // grid
				mCurrentMode = PhotoGridUtil.EditMode.GRID;
				CCGallery.pickImageMultiFromGallery(this, 104, 9);
				break;
			case R.id.filter_btn: // filter
				mCurrentMode = PhotoGridUtil.EditMode.SINGLE;
				CCGallery.pickImageFromGallery(this, 105);
				break;
			case R.id.free_btn: // free
				mCurrentMode = PhotoGridUtil.EditMode.FREE;
				CCGallery.pickImageMultiFromGallery(this, 106, 9);
				break;
			case R.id.filmstrip_btn: // filmstrip
				mCurrentMode = PhotoGridUtil.EditMode.FILMSTRIP;
				CCGallery.pickImageMultiFromGallery(this, 107, 9);
				break;
			default:
				break;
		}
	}

	/**
	 * Open Camera or Gallery
	 */
	public void onMainBtnClicked(View v) {
		switch (v.getId()) {
			case R.id.camera_btn: // take photo
				// takePhoto returns the target file path, which is kept until onActivityResult
				// handles request code 100.
				mCurrentPhotoPath = PhotoGridUtil.takePhoto(this);
				break;
			case R.id.gallery_btn: // gallery
				// Request code 0 has no case in onActivityResult, so this activity ignores the
				// gallery's result.
				CCGallery.openGalleyOnly(this, 0);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera path saved in onSaveInstanceState, so a camera result that arrives
		// after recreation still finds its file.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString(IMAGE_PATH);
		}


		// The inflated root is kept in mContainer so that setStatusBarColor can pad it on KitKat.
		mContainer = getLayoutInflater().inflate(R.layout.activity_new_home, null);
		setContentView(mContainer);
		// This activity is passed as the listener, so the load started on the next line reports
		// back through onAppInfoLoaded.
		PromotionSDK.init(this, this, "http://promotion.example/photogift/");
		PromotionSDK.startAppInfoLoadTask();
		PromotionSDK.set_Is_Show_Gift_Icon_When_No_New(true);

		// find views
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mImagePager = (ViewPager) findViewById(R.id.main_pager);
		// mImageData is a field initializer, so it is already set here; the indicator follows this
		// pager's pages.
		mImagePager.setAdapter(new ImagePageAdapter(this, mImageData));
		PageDotIndicator dotIndicator = (PageDotIndicator) findViewById(R.id.indicator);
		dotIndicator.setViewPager(mImagePager);

		mFragmentManager = getFragmentManager();

		// One SettingsFragment instance is reused each time settings is opened from the menu.
		mFragment = new SettingsFragment();

		// Versions from KitKat up to Lollipop get a translucent status bar first, Lollipop and
		// later get only the colour, and older versions get neither.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
				setTranslucentStatus(true);
			}
			setStatusBarColor(0xff212226);
		}

		findViewById(R.id.promotion_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, GiftActivity.class));
			}
		});


		//Google AD
		editorInterstitial =new InterstitialAd(this);
		editorInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		editorInterstitial.loadAd(new AdRequest.Builder().build());
		editorInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// Loads the next interstitial as soon as one is closed, so a later show has an ad
				// loaded; none while this activity is destroyed.
				if (editorInterstitial != null) {
					editorInterstitial.loadAd(new AdRequest.Builder().build());
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void setStatusBarColor(int color) {
		// Lollipop and later colour the bar directly. KitKat instead tints a view behind the
		// translucent bar and pads the container by the top status inset and the bottom navigation
		// inset, so content does not sit under the bars.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(color);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);

			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);

			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			mContainer.setPadding(0, config.getPixelInsetTop(false), 0, config.getPixelInsetBottom());
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// The flag is cleared on the window first; then the attributes set it when on is true or
		// leave it cleared when on is false.
		win.clearFlags(bits);
		WindowManager.LayoutParams winParams = win.getAttributes();
		if (on) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		} else {
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may outlive this activity; its photo path must come back with the state.
		outState.putString(IMAGE_PATH, mCurrentPhotoPath);
	}

	@Override
	public void onBackPressed() {
		// Back closes the share page first, then settings, and only with neither open hands the
		// exit to PromotionSDK.exitWithRate instead of finishing the activity here.
		if (isShareFragmentShow) {
			closeSharePage();
		} else if (isSettingFragmentShow) {
			mFragmentManager.popBackStack();
			isSettingFragmentShow = false;
			getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
			invalidateOptionsMenu();
		} else {

			PromotionSDK.init(this, this, "http://promotion.example/photogift/");
			PromotionSDK.exitWithRate();
		}
	}

	private void closeSharePage() {
		// The share page lives in the support fragment manager and settings in the framework one,
		// so each is popped from its own manager. Invalidating the menu reruns
		// onPrepareOptionsMenu to restore the home toolbar.
		mFragmentManagerv4.popBackStack();
		isShareFragmentShow = false;
		getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
		invalidateOptionsMenu();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The share page closes only if it reported go-home, and the flag is reset on every resume
		// so the signal applies once.
		if (isShareReturnHome && isShareFragmentShow) {
			closeSharePage();
		}
		isShareReturnHome = false;
		PromotionSDK.onResume();
		MobclickAgent.onResume(this);

		isCarousel = true;
		// The first banner advance comes 6 s after resume. onPause both clears isCarousel and
		// removes the pending post, so the chain stops.
		mHandler.postDelayed(carouselRunnable, 6 * 1000);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		isCarousel = false;
		mHandler.removeCallbacks(carouselRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static interstitial holds this activity; the next onCreate makes a new one.
		editorInterstitial = null;

		// Releases the promotion SDK set up in onCreate.
		PromotionSDK.onDes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Title, navigation icon and navigation click are rebuilt from the flags each time the
		// menu is invalidated. Share wins if both flags are true, and the home state's navigation
		// click does nothing.
		if (isShareFragmentShow) {
			menu.findItem(R.id.action_settings).setVisible(false);
			mToolbar.setTitle(getString(R.string.action_share));
			mToolbar.setNavigationIcon(R.drawable.arrowhead);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFragmentManagerv4.popBackStack();
					isShareFragmentShow = false;
					getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
					invalidateOptionsMenu();
				}
			});
		} else if (isSettingFragmentShow) {
			menu.findItem(R.id.action_settings).setVisible(false);
			mToolbar.setTitle(getString(R.string.action_settings));
			mToolbar.setNavigationIcon(R.drawable.arrowhead);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFragmentManager.popBackStack();
					isSettingFragmentShow = false;
					getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
					invalidateOptionsMenu();
				}
			});
		} else {
			menu.findItem(R.id.action_settings).setVisible(true);
			mToolbar.setTitle(getTitle());
			mToolbar.setNavigationIcon(R.drawable.toolbar_logo);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean handled = true;
		// Only the settings item is handled; any other item returns false.
		switch (item.getItemId()) {
			case R.id.action_settings:
				FragmentTransaction transaction = mFragmentManager
						.beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Settings replaces whatever is in R.id.settings, and the back-stack entry lets
				// popBackStack undo that.
				transaction.replace(R.id.settings, mFragment, FLAG_SETTINGS);
				transaction.addToBackStack(FLAG_SETTINGS);
				mBackStackId = transaction.commit();
				isSettingFragmentShow = true;
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
				invalidateOptionsMenu();
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped for every request, including the camera, so
		// mCurrentPhotoPath stays set until a camera result succeeds.
		if (resultCode != RESULT_OK) {
			return;
		}
		Intent intent;
		ArrayList<Uri> pickedUris;
		switch (requestCode) {
			case 100: // camera
				// mCurrentPhotoPath comes from takePhoto in onMainBtnClicked, outlives a recreation
				// in the saved state and is cleared after use, so this case depends on that field
				// still holding the path when the camera result arrives.
				Uri cameraUri = Uri.fromFile(new File(mCurrentPhotoPath));
				// The photo is added to the gallery and then opened in FilterShowActivity with
				// request code 101, which has no case here.
				PhotoGridUtil.addCameraPicToGallery(this, cameraUri);
				jumpToFilter(cameraUri);
				mCurrentPhotoPath = null;
				break;

			case 104: // grid pick
				if (data != null) {
					// The picker's own result intent is reused: its target becomes EditerActivity
					// with its extras kept, and the editor's result returns under 102.
					data.setClass(this, EditerActivity.class);
					data.putExtra("option", 2);
					startActivityForResult(data, 102);
				}

				break;
			case 105: // filter pick
				// The single picked URI is wrapped in a one-element list under
				// "result_multi_pick", the key the multi-pick modes pass on through the picker
				// intent.
				Uri uri = data.getData();
				pickedUris = new ArrayList<>();
				pickedUris.add(uri);
				intent = new Intent(this, EditerActivity.class);
				intent.putParcelableArrayListExtra("result_multi_pick", pickedUris);
				intent.putExtra("option", 1);
				startActivityForResult(intent, 102);
				break;
			case 106: // free pick
				if (data != null) {
					data.setClass(this, EditerActivity.class);
					data.putExtra("option", 3);
					startActivityForResult(data, 102);
				}
				break;
			case 107: // filmstrip pick
				if (data != null) {
					data.setClass(this, EditerActivity.class);
					data.putExtra("option", 4);
					startActivityForResult(data, 102);
				}
				break;
			case 102: // edited image, show share page
				if (data != null) {
					// The edited image's URI string is both sent to scanPhotos and given to the
					// share page.
					Uri pathUri = data.getData();
					PhotoGridUtil.scanPhotos(pathUri.toString(), this);
					showSharePage(pathUri.toString());
				}
				break;

			default:
				break;
		}
	}

	private void jumpToFilter(Uri uri) {
		Intent intent = new Intent(this, FilterShowActivity.class);
		intent.setData(uri);
		intent.setAction("net.fenvaro.photogrid.APP_INTERNAL_EDIT");
		startActivityForResult(intent, 101);

	}

	private void showSharePage(String path) {
		// The share page uses the same R.id.settings container as settings, but through the
		// support manager. commitAllowingStateLoss avoids the exception commit throws once state
		// is saved, which can happen when this runs from onActivityResult.
		mSharePage = SharePage.getInstance(path);
		mFragmentManagerv4 = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = mFragmentManagerv4
				.beginTransaction();
		ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.settings, mSharePage, FLAG_SHARE);
		ft.addToBackStack(FLAG_SETTINGS);
		mBackStackId = ft.commitAllowingStateLoss();
		isShareFragmentShow = true;
		getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
		invalidateOptionsMenu();
	}

	@Override
	public void onAppInfoLoaded(ArrayList<GiftEntity> result) {
		// The loaded list is handed to the SDK before the new-item count is updated from it.
		PromotionSDK.InitAppInfoList(result);
		PromotionSDK.UpdateNewcount();
	}

	/* 跳转到google play应用介绍页面 */
	public void goToRate(String pkgname) {
		Uri uri = Uri.parse("market://details?id=" + pkgname);
		try {
			// When the store app is not installed, getLaunchIntentForPackage returns null and the
			// chained setAction throws, so the catch block opens the same market URI with a plain
			// VIEW intent.
			Intent intent = getPackageManager()
					.getLaunchIntentForPackage("com.android.vending")
					.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) { // 如果没有market则调用浏览器
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	/**
	 * Creates one page per drawable id in data; a null array gives zero pages.
	 */
	private class ImagePageAdapter extends PagerAdapter {

		private int[] data;

		private LayoutInflater mInflater;

		private Context context;

		public ImagePageAdapter(Context context, int[] data) {
			this.context = context;
			this.data = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data != null ? data.length : 0;
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// Each page is tagged with its view holder, added to the pager, and returned as its
			// own key object, which is why isViewFromObject compares by identity.
			View page = mInflater.inflate(R.layout.home_viewpager_item, null);

			ImageViewPagerEntry entry = new ImageViewPagerEntry(page);

			page.setTag(entry);
			entry.item.setImageResource(data[position]);
			((ViewPager) container).addView(page, 0);

			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The captured position picks which store page to open; only positions 0 to 2
					// have a target.
					if (position == 0) {
						goToRate("fenvaro.app.photo.editor.effect");
					} else if (position == 1) {
						goToRate("picture.image.photoeditor.photogallery.folder");
					} else if (position == 2) {
						goToRate("app.photo.editor.effect.grid");
					}
				}
			});

			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added and returned.
			if (object instanceof View) {
				((ViewPager) container).removeView(((View) object));
			}
		}

	}

	/**
	 * Holds the page's ImageView so instantiateItem can set the banner drawable.
	 */
	public class ImageViewPagerEntry {
		public ImageView item;

		public ImageViewPagerEntry(View view) {
			item = (ImageView) view.findViewById(R.id.pic);
		}
	}

    public static InterstitialAd editorInterstitial;
	// member variables
	private ViewPager mImagePager;

	private Toolbar mToolbar;

	private int[] mImageData = {R.drawable.ad_1, R.drawable.ad_2,
			R.drawable.ad_3};

	private Fragment mFragment;
	private android.support.v4.app.FragmentManager mFragmentManagerv4;

	private SharePage mSharePage;

	private FragmentManager mFragmentManager;

	private static final String FLAG_SETTINGS = "Settings";
	private static final String FLAG_SHARE = "Share";

	/**
	 * Holds the commit id of the latest settings or share transaction, whichever manager ran it.
	 */
	private int mBackStackId = -1;

	private boolean isFragmentShow = false;
	/**
	 * The two flags are set when their fragment is shown and cleared wherever it is popped; the
	 * menu, back and resume logic all read them.
	 */
	private boolean isSettingFragmentShow = false;
	private boolean isShareFragmentShow = false;

	/**
	 * Gates carouselRunnable: when false, a run neither moves the pager nor posts itself again.
	 */
	private boolean isCarousel = true;

	private Handler mHandler = new Handler();

	// advances the banner pager every 6 seconds while the activity is resumed
	Runnable carouselRunnable = new Runnable() {
		@Override
		public void run() {
			if (isCarousel) {
				// The pager wraps from the last banner to the first. With three banners the order
				// is 0, 1, 2, 0, and each run posts the next one 6 s later.
				if (mImagePager.getCurrentItem() == mImageData.length - 1) {
					mImagePager.setCurrentItem(0);
				} else {
					mImagePager.setCurrentItem(mImagePager.getCurrentItem() + 1);
				}

				mHandler.postDelayed(carouselRunnable, 6 * 1000);
			}
		}
	};
}
