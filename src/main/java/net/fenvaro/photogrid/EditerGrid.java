/*
 * Runs the multi-photo grid editor, or the single-photo editor when built with the single flag.
 * init() adds a square GroupView to the root view, then posts two messages to the main handler:
 * the first builds the bottom tool bar from resource arrays, the second parses the layout XML from
 * assets for the current image count and applies its first layout. GroupViewAdapter binds each Uri
 * in the shared list to an image cell through the LRU image cache. Cell clicks record the selected
 * position and can swap two Uris; most action methods hand the GroupView to the main controller,
 * and the filter result replaces the selected Uri.
 */
package net.fenvaro.photogrid;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fenvaro.photogrid.cache.LruCacheLoadingImage;
import net.fenvaro.photogrid.filtershow.FilterShowActivity;
import net.fenvaro.photogrid.ui.EditerView;
import net.fenvaro.photogrid.ui.GroupView;
import net.fenvaro.photogrid.ui.ImageDrawable;
import net.fenvaro.photogrid.ui.MainController.IMainController;
import net.fenvaro.photogrid.ui.MainController.TextControllerFragment;
import net.fenvaro.photogrid.ui.StickerDrawable;
import net.fenvaro.photogrid.ui.TextDrawable;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.xml.LayoutParams;
import net.fenvaro.photogrid.xml.LayoutXMLParser;
import net.fenvaro.photogrid.xml.PullLayoutXMLParser;

public class EditerGrid implements EditerBase {
	private final static String TAG = EditerGrid.class.getName();
	private EditerActivity mContext;
	private Resources mRes;
	private View mRootView;
	/**
	 * This list is shared with the adapter, so the swaps and filter results written here change
	 * what the adapter reads, with no copy.
	 */
	private ArrayList<Uri> mData;
	private GroupView mGroupView;
	private GroupViewAdapter mAdapter;
	private IMainController mMainController;
	private boolean mIsSingle = false;
	private float mDensity = 0f;
	/**
	 * Stays null until the LOAD_LAYOUT_PARAMS message is handled, and also stays null if the
	 * matching asset file is missing or fails to parse.
	 */
	private List<LayoutParams> mLayoutParams = null;
	/**
	 * -1 means no cell is selected; a cell click sets the index that actionFilter and
	 * onFilterResult read.
	 */
	private int mSelectionPos = -1;
	private LruCacheLoadingImage mImageLoader;

	public static final int OPEN_MAIN_CONTROLLER = 0;
	public static final int LOAD_LAYOUT_PARAMS = 1;
	/**
	 * The handler processes messages in the order they were sent, so the tool bar is always built
	 * before the layouts are loaded and applied.
	 */
	private Handler mMainHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case OPEN_MAIN_CONTROLLER:
				loadMainController();
				break;
			case LOAD_LAYOUT_PARAMS:
				// The image count picks the file, for example three photos read
				// layouts/layout_3.xml.
				mLayoutParams = loadLayoutParamsFromXML(mData.size(), mDensity);
				if (mLayoutParams != null) {
					// The first parsed entry is the starting layout; onShake and the layout deck
					// can replace it later.
					initEditerView(mLayoutParams.get(0));
				}
				break;
			}
		}
	};

	/**
	 * 设置是否是 单图编辑 模式，
	 * 
	 * @param isSingle
	 */
	public EditerGrid(boolean isSingle) {
		this.mIsSingle = isSingle;
	}

	@Override
	public void init(EditerActivity activity, View parent,
			ArrayList<Uri> data, IMainController controller) {
		// 初始化参数
		mRootView = parent;
		this.mContext = activity;
		this.mData = data;
		this.mMainController = controller;
		this.mRes = mContext.getResources();

		// 加载gridiew布局
		activity.getLayoutInflater().inflate(R.layout.editer_grid_mode,
				(ViewGroup) mRootView, true);

		// 加载GroupView
		mDensity = mRes.getDisplayMetrics().density;
		// 下面这两个参数将确定ViewGroup的宽高即确定了Content的区域
		int groupViewWidth, groupViewHeight;
		// 开始计算GroupView的宽高
		groupViewWidth = mRes.getDisplayMetrics().widthPixels - mRes.getDimensionPixelSize(R.dimen.editer_gridview_marginLR);
		// Height equals width, so the content area is square, for example a 1080px-wide screen
		// with a 40px total margin gives 1040x1040.
		groupViewHeight = groupViewWidth;

		// The GroupView is built with the exact pixel size computed above and added with the same
		// size, so its children are laid out within that area.
		mGroupView = new GroupView(mContext, groupViewWidth, groupViewHeight);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(groupViewWidth, groupViewHeight, Gravity.CENTER_HORIZONTAL);
		lp.topMargin = mRes.getDimensionPixelSize(R.dimen.editer_gridview_marginTop);
		((ViewGroup) mRootView).addView(mGroupView, lp);

		// 设置LRUCache 捕获 bitmap
		mImageLoader = LruCacheLoadingImage.getInstance(mContext);
		// 给 主线程 发送消息打开主控制栏
		mMainHandler.sendEmptyMessage(OPEN_MAIN_CONTROLLER);
		// 给 主线程 发送消息 加载LayoutParams
		mMainHandler.sendEmptyMessage(LOAD_LAYOUT_PARAMS);
	}

	/**
	 * 加载底部主控制栏
	 * */
	private void loadMainController() {
		// 添加主控制Panel的BottomBox需要的数据
		List<Map<String, Object>> toolsList = new ArrayList<Map<String, Object>>();
		TypedArray toolsIcons;
		String[] toolsTitle;
		String[] toolsKey;
		if (mIsSingle) {
			toolsIcons = mRes.obtainTypedArray(R.array.editer_single_tools_box_icon);
			toolsTitle = mRes.getStringArray(R.array.editer_single_tools_box_str);
			toolsKey =  mRes.getStringArray(R.array.editer_single_tools_box_key);
		} else {
			toolsIcons = mRes.obtainTypedArray(R.array.editer_grid_tools_box_icon);
			toolsTitle = mRes.getStringArray(R.array.editer_grid_tools_box_title);
			toolsKey =  mRes.getStringArray(R.array.editer_grid_tools_box_key);
		}
		// The title and key arrays are read by the icon index, so each must hold at least as many
		// entries as the icon array.
		for (int i = 0; i < toolsIcons.length(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", toolsIcons.getResourceId(i, 0));
			map.put("title", toolsTitle[i]);
			map.put("key", toolsKey[i]);
			toolsList.add(map);
		}
		// The TypedArray is recycled only after every resource id has been copied into the maps.
		toolsIcons.recycle();
		mContext.inflateMainController(toolsList, mData.size());
	}

	/**
	 * 从Xml文件中加载出 List<LayoutParams>
	 * 
	 * @param imageCount
	 * @param density
	 * @return
	 */
	private List<LayoutParams> loadLayoutParamsFromXML(int imageCount,
			float density) {
		List<LayoutParams> layoutParamList = null;
		String file = "layouts/layout_" + imageCount + ".xml";
		// try-with-resources closes the asset stream; any exception leaves the result null.
		try (InputStream is = mContext.getAssets().open(file)) {
			LayoutXMLParser parser = new PullLayoutXMLParser();
			layoutParamList = parser.parse(is, density);
		} catch (Exception e) {
			e.printStackTrace(); // Assets下没有对应的xml文件导致的异常
		}
		return layoutParamList;
	}

	private void initEditerView(LayoutParams layout) {
		mGroupView.setChildrenLayoutParams(layout);
		mAdapter = new GroupViewAdapter(mContext, mData);
		mGroupView.setAdapter(mAdapter);
		mGroupView
				.setOnChildClickListener(new EditerView.OnChildClickListener() {
					@Override
					public void onEXImageViewClick(GroupView parent, View view,
							int position, long id, boolean isSwap) {
						// A swap exchanges the Uri at the previous selection with the clicked one,
						// for example selection 0 then a swap click on 2 turns [a,b,c] into
						// [c,b,a].
						if (isSwap) {
							Uri tempFirst = mData.get(mSelectionPos);
							Uri tempSecond = mData.get(position);
							mData.set(position, tempFirst);
							mData.set(mSelectionPos, tempSecond);
							mMainController.onSwapChanged();
						}
						// Set after the swap so that the swap still uses the old selection index.
						mSelectionPos = position;
						// 这里只负责调用MainController更改主控制栏
						mMainController.showSingleController(mGroupView,
								PhotoGridUtil.EditMode.GRID);
					}

					@Override
					public void onImageDrawableClick(ImageDrawable drawable) {
					}

					@Override
					public void onStickerClick(StickerDrawable drawable) {
						mMainController.statusToIdle();
					}

					@Override
					public void onTextClick(TextDrawable drawable) {
						mMainController.showTextControlPanel(drawable);
					}
				});

		mGroupView
				.setOnChildBeyondTheAbilityControlListener(new EditerView.OnChildBeyondTheAbilityControl() {
					@Override
					public void onChildFilter() {
						actionFilter();
					}
				});
	}

	@Override
	public void unRecoverableRemoveFromActivity() {
		mGroupView.onUnRecoverableRemoveFromActivity();
	}

	@Override
	public void afterSuperOnResume() {
	}

	@Override
	public void saveBitmap(String path, String size, Bitmap.CompressFormat format, boolean showWatermark,
			String watermarkText, Typeface watermarkFont,
			float watermarkSize, int watermarkColor, ContentResolver resolver) {
		// Capturing the bitmap draws the GroupView, so the work is posted to the UI thread.
		mContext.runOnUiThread(new CreateBitmapCacheFromView(
				mGroupView, mContext, path, size, true,
				format, showWatermark, watermarkText, watermarkFont,
				watermarkSize, watermarkColor, resolver, mContext));
	}

	@Override
	public void doAfterBitmapSaved() {
		mGroupView.setDrawingCacheEnabled(false); // 设置drawCache为false节省内存
	}

	@Override
	public boolean detectedTouchEvent(MotionEvent ev) {
		// 进行 cancelSelection 的操作前首先要 判断GroupView是否获得了 TouchEvent
		boolean isGotEvent = mGroupView.isGotEvent();
		// A null event is handled like a lifted or cancelled finger.
		if (ev == null || ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			if (isGotEvent == false) {
				mGroupView.cancelSelection();
				// Returns false only when a gesture ends without the GroupView having received it,
				// after the selection has been cleared; every other case returns true.
				return false;
			}
		}
		return true;
	}

	@Override
	public void onFilterResult(Bitmap result, Uri uri) {
		mGroupView.onFilterResult(result, uri);
		// The filtered Uri replaces the selected slot, so later swaps and filters use the edited
		// image.
		mData.set(mSelectionPos, uri);
	}

	private class GroupViewAdapter extends BaseAdapter {

		private final ArrayList<Uri> data;
		private LayoutInflater mInflater;

		public GroupViewAdapter(Context context, ArrayList<Uri> data) {
			this.data = data;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Uri getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, and they follow the list order after swaps.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on each call and given GroupView layout params so that the
			// GroupView can place it.
			View item = mInflater.inflate(R.layout.editer_grid_item, null);
			item.setLayoutParams(new GroupView.LayoutParams());
			// 创建bitmap
			Uri uri = getItem(position);
			String path = PhotoGridUtil.getRealFilePath(mContext, uri);
			// The cache is keyed by the real file path, not by the Uri; on a miss the path and
			// view are handed to the loader to fill the cell.
			Bitmap bitmap = mImageLoader.getBitmapFromMemCache(path);
			if (bitmap != null) {
				((ImageView) item).setImageBitmap(bitmap);
			} else {
				mImageLoader.loadBitmap(path, (ImageView) item, false);
			}
			return item; // mData得到的数据是path重新Bitmap
		}

	}

	@Override
	public void actionChangeLayout() {
		// Passes every layout parsed for this image count so that the deck can offer all of them.
		mMainController
				.showLayoutDeck(mData.size(), mGroupView, mLayoutParams);
	}

	@Override
	public void actionChangeRatio() {
		mMainController.showRatioDeck(mGroupView);
	}

	@Override
	public void actionChangeBackground() {
		mMainController.showBackgroundDeck(mGroupView);
	}

	@Override
	public void actionDraw() {
		// Draw mode is switched on before the draw bar is shown, so the GroupView takes strokes
		// while the bar is open.
		mGroupView.setDrawMode(true);
		mMainController.showDrawControlBar(mGroupView);
	}

	@Override
	public void actionText(TextControllerFragment.TEXT_EDITING_MODE mode) {
		mMainController.showTextControlPanel(mGroupView);
	}

	@Override
	public void actionFilter() {
		// Filtering works on a single cell, so nothing happens until a cell has been clicked.
		if (mSelectionPos == -1) {
			return;
		} else {
			Uri uri = mData.get(mSelectionPos);
			String path = uri.getPath();
			Intent intent = new Intent(mContext, FilterShowActivity.class);
			intent.setData(mData.get(mSelectionPos));
			// The request code routes the result back through the activity, which then calls
			// onFilterResult with the new bitmap and Uri.
			intent.setAction("fenvaro.intent.action.PhotoGrid2.EDIT_FILTER");
			mContext.startActivityForResult(intent, EditerActivity.REQUEST_CODE_FILTER_PICTURE);
		}
	}

	@Override
	public void actionChangeBorder() {
		mMainController.showFrameDeck(mGroupView);
	}

	@Override
	public void actionSticker() {
		mMainController.showStickerBox(mGroupView);
	}

	@Override
	public void editStatusChanged(PhotoGridUtil.EditStatus state) {
		mGroupView.setEditStatus(state);
	}

	@Override
	public void actionItemBorder(boolean hasBorder) {
	}

	@Override
	public void onShake() {
		// 使GridView变成一种随机 Layout
		// 随机数
		Random random = new Random();
		// nextInt(bound + 1) returns 0 to size-1, so any layout can be picked, the current one
		// too. With 1 layout nothing changes. This needs mLayoutParams to have loaded.
		int bound = mLayoutParams.size() - 1;
		// bound is 0 when only one layout exists, so the random pick is skipped.
		if (bound > 0) {
		     int index = random.nextInt(bound + 1);
		     LayoutParams layout = mLayoutParams.get(index);
			 mGroupView.setChildrenLayoutParams(layout);
		}
	}

	@Override
	public void actionHorizon() {

	}
}
