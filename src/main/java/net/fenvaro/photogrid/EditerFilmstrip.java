/*
 * Shows the chosen photos as one scrolling strip, vertical or horizontal, and passes tool actions
 * from the main controller to that strip. init builds the tool table from three parallel resource
 * arrays and hands it to the activity, then builds the vertical strip. actionHorizon rebuilds the
 * whole view tree in the other orientation. The shared mData list is the adapter's backing data
 * and is also where swaps and filter results are written. mSelectionItem holds the index of the
 * last clicked item, which the swap logic and the filter action both use.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.cache.LruCacheLoadingImage;
import net.fenvaro.photogrid.filtershow.FilterShowActivity;
import net.fenvaro.photogrid.ui.EditerView;
import net.fenvaro.photogrid.ui.FilmstripHScrollView;
import net.fenvaro.photogrid.ui.FilmstripScrollView;
import net.fenvaro.photogrid.ui.FilmstripView;
import net.fenvaro.photogrid.ui.GroupView;
import net.fenvaro.photogrid.ui.IScrollView;
import net.fenvaro.photogrid.ui.ImageDrawable;
import net.fenvaro.photogrid.ui.MainController.IMainController;
import net.fenvaro.photogrid.ui.MainController.TextControllerFragment;
import net.fenvaro.photogrid.ui.StickerDrawable;
import net.fenvaro.photogrid.ui.TextDrawable;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * 胶片模式
 */
public class EditerFilmstrip implements EditerBase {
    /**
     * Orientation of the strip; mCurrentMode holds the active one so that actionHorizon can flip
     * it.
     */
    private static enum HVmode {
        HORIZONTAL, VERTICAL
    }

    private EditerActivity mContext;
    private View mRootView;
    private IScrollView mScrollView;
    /**
     * Photo list shared with the activity and the adapter; swaps and filter results overwrite its
     * entries in place.
     */
    private ArrayList<Uri> mData;
    private IMainController mController;
    private LruCacheLoadingImage mImageLoader;

    /**
     * Index into mData of the last clicked item; -1 means nothing has been clicked yet, and
     * actionFilter checks for that before opening the filter screen.
     */
    private int mSelectionItem = -1;

    private Resources mRes;
    private LayoutInflater mInflater;
    /**
     * One map per tool, each with the keys icon, title and key, filled in init.
     */
    private List<Map<String, Object>> toolsList = null;

    /**
     * Cross-axis size of the strip in both orientations, and the base for the square item size in
     * the adapter.
     */
    private int mFsViewWidth;
    private HVmode mCurrentMode;
    private FilmstripView mFilmstripView;

    @Override
    public void init(EditerActivity context, View rootView,
                     ArrayList<Uri> data, IMainController controller) {
        this.mRootView = rootView;
        this.mContext = context;
        this.mData = data;
        this.mController = controller;
        mImageLoader = LruCacheLoadingImage.getInstance(mContext);

        mRes = context.getResources();
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Screen width minus the left and right margin; for example, a 1080 px screen with a 40 px
        // margin gives 1040 px.
        mFsViewWidth = mRes.getDisplayMetrics().widthPixels
                - mRes.getDimensionPixelSize(R.dimen.editer_filmstrip_marginLR);

        /** 控制面板功能表 **/
        toolsList = new ArrayList<Map<String, Object>>();
        TypedArray toolsIcons = mRes
                .obtainTypedArray(R.array.editer_filmstrip_tools_box_icon);
        String[] toolsTitle = mRes
                .getStringArray(R.array.editer_filmstrip_tools_box_str);
        String[] toolsKey = mRes.getStringArray(R.array.editer_filmstrip_tools_box_key);
        // The loop runs over the icon array's length and reads the title and key arrays at the
        // same index, so all three arrays must match in length and order.
        for (int i = 0; i < toolsIcons.length(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("icon", toolsIcons.getResourceId(i, 0));
            map.put("title", toolsTitle[i]);
            map.put("key", toolsKey[i]);
            toolsList.add(map);
        }
        // The TypedArray is recycled only after every resource id has been copied into the maps.
        toolsIcons.recycle();
        // Passes the tool table and the photo count to the activity so it can build its controller
        // panel.
        mContext.inflateMainController(toolsList, data.size());

        switchHVMode(HVmode.VERTICAL);
    }

    /**
     * Clears the root and inflates the mode layout again, then adds a new scroll view for the
     * chosen orientation. The listeners and a fresh adapter are attached to the newly inflated
     * filmstrip view on every call.
     */
    private void switchHVMode(HVmode mode) {
        ((ViewGroup) mRootView).removeAllViews();
        mInflater.inflate(R.layout.editer_filmstrip_mode,
                (ViewGroup) mRootView, true);

        if (mode == HVmode.HORIZONTAL) {
            // Horizontal strip: full width, with a height equal to the strip width.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, mFsViewWidth, Gravity.CENTER_HORIZONTAL);
            flp.topMargin = mRes
                    .getDimensionPixelSize(R.dimen.editer_gridview_marginTop);
            mScrollView = new FilmstripHScrollView(mContext);
            ((ViewGroup) mRootView).addView(
                    (FilmstripHScrollView) mScrollView, flp);
        } else if (mode == HVmode.VERTICAL) {
            // Vertical strip: width equal to the strip width, full height, centred horizontally.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mFsViewWidth,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
            flp.topMargin = mRes
                    .getDimensionPixelSize(R.dimen.editer_gridview_marginTop);
            mScrollView = new FilmstripScrollView(mContext);
            ((ViewGroup) mRootView).addView(
                    (FilmstripScrollView) mScrollView, flp);
        }
        // Looked up in the layout that was just inflated, so the casts and calls below depend on
        // editer_filmstrip_mode containing filmstrip_l.
        mFilmstripView = (FilmstripView) mRootView
                .findViewById(R.id.filmstrip_l);
        mFilmstripView.setOnChildClickListener(new EditerView.OnChildClickListener() {

            @Override
            public void onEXImageViewClick(GroupView parent,
                                           View view, int position, long id, boolean isSwap) {
                // On a swap, the previously selected photo and the clicked one trade places in
                // mData. For example, with mSelectionItem 0 and position 2, the Uris at 0 and 2
                // are exchanged, then the controller is told. mSelectionItem is updated only
                // afterwards because the swap needs the old index.
                if (isSwap) {
                    Uri tempFirst = mData.get(mSelectionItem);
                    Uri tempSecond = mData.get(position);
                    mData.set(position, tempFirst);
                    mData.set(mSelectionItem, tempSecond);
                    mController.onSwapChanged();
                }

                mSelectionItem = position;

                mController.showSingleController(mFilmstripView,
                        PhotoGridUtil.EditMode.FILMSTRIP);

                // Scrolling stays locked while a child is being edited; detectedTouchEvent unlocks
                // it once nothing is selected.
                mScrollView.setCanScroll(false, false);
            }

            @Override
            public void onTextClick(TextDrawable text) {
                mController.showTextControlPanel(text);
                mScrollView.setCanScroll(false, false);
            }

            @Override
            public void onStickerClick(StickerDrawable sticker) {
                // A sticker click locks scrolling and returns the controller to idle instead of
                // opening a panel.
                mScrollView.setCanScroll(false, false);
                mController.statusToIdle();
            }

            @Override
            public void onImageDrawableClick(ImageDrawable image) {
            }
        });

        mFilmstripView
                .setOnChildBeyondTheAbilityControlListener(new EditerView.OnChildBeyondTheAbilityControl() {

                    @Override
                    public void onChildFilter() {
                        actionFilter();
                    }
                });

        // The filmstrip view receives the scroll view's scroll callbacks.
        mScrollView.setOnScrollViewListener(mFilmstripView);
        // The adapter reads mData directly, so later swaps and filter results in the list show
        // through it.
        mFilmstripView.setAdapter(new FilmstripAdapter(mContext, mData));

        // The mode is recorded last, once the new views are wired.
        mCurrentMode = mode;
    }

    @Override
    public void afterSuperOnResume() {

    }

    @Override
    public void unRecoverableRemoveFromActivity() {
        mFilmstripView.onUnRecoverableRemoveFromActivity();
    }

    @Override
    public void saveBitmap(String path, String size, Bitmap.CompressFormat format,
                           boolean showWatermark, String text, Typeface font, float textSize, int color,
                           ContentResolver resolver) {
        Thread saveTask = new Thread(new CreateBitmapCacheFromView(
                mFilmstripView, mContext, path, size,
                false, format, showWatermark, text, font, textSize,
                color, resolver, mContext));

        // run() executes the save on the calling thread without starting a new one, so the bitmap
        // is written before saveBitmap returns.
        saveTask.run();
    }

    @Override
    public void doAfterBitmapSaved() {
        // Turns the drawing cache off again once the save is done.
        mFilmstripView.setDrawingCacheEnabled(false);
    }

    @Override
    public boolean detectedTouchEvent(MotionEvent ev) {
        // When the filmstrip view did not take the event, any selection is cleared and false is
        // returned. Scrolling is re-enabled only if no child is still selected and draw mode is
        // off.
        if (!mFilmstripView.isGotEvent()) {
            mFilmstripView.cancelSelection();

            if (!mFilmstripView.isChildSelected()
                    && !mFilmstripView.isDrawMode()) { // 子项非选中状态

                mScrollView.setCanScroll(true, false);
            }

            return false;
        }
        return true;
    }

    @Override
    public void onFilterResult(Bitmap result, Uri uri) {
        // The view updates its own image first. The Uri at the selected index is then replaced, so
        // the adapter and later filter runs use the filtered file.
        mFilmstripView.onFilterResult(result, uri);
        Uri previousUri = mData.get(mSelectionItem);
        mData.set(mSelectionItem, uri);
    }

    @Override
    public void actionChangeLayout() {
    }

    @Override
    public void actionChangeRatio() {
    }

    @Override
    public void actionChangeBackground() {
        mController.showBackgroundDeck(mFilmstripView);
    }

    @Override
    public void actionFilter() {
        // Acts only after an item has been clicked; the selected Uri goes to the filter screen,
        // whose result comes back through onFilterResult.
        if (mSelectionItem != -1) {
            String path = mData.get(mSelectionItem).getPath();
            Intent intent = new Intent(mContext, FilterShowActivity.class);
            intent.setData(mData.get(mSelectionItem));
            // 动作标识
            intent.setAction("fenvaro.intent.action.PhotoGrid2.EDIT_FILTER");
            // 启动Activity
            mContext.startActivityForResult(intent, EditerActivity.REQUEST_CODE_FILTER_PICTURE);
        }
    }

    @Override
    public void actionDraw() {
        mFilmstripView.setDrawMode(true);
        mController.showDrawControlBar(mFilmstripView);
    }

    @Override
    public void actionText(TextControllerFragment.TEXT_EDITING_MODE mode) {
        mController.showTextControlPanel(mFilmstripView);
    }

    @Override
    public void actionChangeBorder() {
        mController.showFrameDeck(mFilmstripView);
    }

    @Override
    public void actionSticker() {
        mController.showStickerBox(mFilmstripView);
    }

    @Override
    public void editStatusChanged(PhotoGridUtil.EditStatus status) {
        mFilmstripView.setEditStatus(status);
    }

    @Override
    public void actionHorizon() {
        // Flips the orientation by rebuilding the whole layout.
        if (mCurrentMode == HVmode.HORIZONTAL) {
            switchHVMode(HVmode.VERTICAL);
        } else if (mCurrentMode == HVmode.VERTICAL) {
            switchHVMode(HVmode.HORIZONTAL);
        }
    }

    @Override
    public void actionItemBorder(boolean has) {
    }

    @Override
    public void onShake() {
    }

    /**
     * Adapter over the shared Uri list; each item's id is its position.
     */
    private class FilmstripAdapter extends BaseAdapter {
        private final ArrayList<Uri> data;
        private Context context;
        private LayoutInflater inflater;
        private Resources res;

        public FilmstripAdapter(Context context, ArrayList<Uri> data) {
            this.context = context;
            this.data = data;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            res = this.context.getResources();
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item is inflated on every call, without using convertView. Its root is cast to
            // ImageView below, so the item layout's root must be an ImageView.
            View item = inflater.inflate(R.layout.editer_filmstrip_item, null);

            int edge = res
                    .getDimensionPixelSize(R.dimen.editer_filmstrip_item_margin);

            // Items are square and fill the strip width minus a margin on each side; for example,
            // a 1040 px strip with a 10 px margin gives 1020 × 1020 px items.
            int w = mFsViewWidth - (edge * 2);
            int h = w;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
            lp.topMargin = edge;
            lp.bottomMargin = edge;
            lp.leftMargin = edge;
            lp.rightMargin = edge;

            item.setLayoutParams(lp);

            Uri uri = getItem(position);
            String path = PhotoGridUtil.getRealFilePath(
                    EditerFilmstrip.this.mContext, uri);

            // A bitmap already in the memory cache is shown at once; otherwise the path and view
            // are handed to the loader to fill in.
            Bitmap bitmap = mImageLoader.getBitmapFromMemCache(path);
            if (bitmap != null) {
                ((ImageView) item).setImageBitmap(bitmap);
            } else {
                mImageLoader.loadBitmap(path, ((ImageView) item), false);
            }

            return item;
        }

    }
}
