/*
 * Sets up the free collage mode, a square FreeView on which each photo is an ImageDrawable, and
 * forwards tool actions to it. init adds the view, wires the click listeners, hands the tool table
 * to the activity, then shows a progress dialog. An AsyncTask decodes every photo and places it
 * using a starting layout read from an XML resource. Most actions pass the FreeView to the main
 * controller. The last tapped ImageDrawable is kept in mSelection for the filter action, and
 * filter results go to the view only, leaving mData unchanged.
 */
package net.fenvaro.photogrid;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.cache.LruCacheLoadingImage;
import net.fenvaro.photogrid.filtershow.FilterShowActivity;
import net.fenvaro.photogrid.ui.DrawableObject;
import net.fenvaro.photogrid.ui.EditerView;
import net.fenvaro.photogrid.ui.FreeView;
import net.fenvaro.photogrid.ui.GroupView;
import net.fenvaro.photogrid.ui.ImageDrawable;
import net.fenvaro.photogrid.ui.MainController.IMainController;
import net.fenvaro.photogrid.ui.MainController.TextControllerFragment;
import net.fenvaro.photogrid.ui.ProgressDialog;
import net.fenvaro.photogrid.ui.StickerDrawable;
import net.fenvaro.photogrid.ui.TextDrawable;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.xml.FreeLayoutParams;
import net.fenvaro.photogrid.xml.PullLayoutXMLParser;

/**
 * 自由拼作模式
 */
public class EditerFree implements EditerBase {
    private EditerActivity mContext;
    private View mRootView;
    private FreeView mFreeView;
    private ArrayList<Uri> mData;
    private IMainController mController;

    private Resources mRes;
    private List<Map<String, Object>> toolsList = null;
    private ProgressDialog mProgressDialog;

    /**
     * Last image drawable the user tapped; it stays null until then, and actionFilter does nothing
     * while it is null.
     */
    private ImageDrawable mSelection;

    @Override
    public void init(EditerActivity context, View rootView,
                     ArrayList<Uri> data, IMainController controller) {
        this.mContext = context;
        this.mController = controller;
        this.mRootView = rootView;
        this.mData = data;

        mRes = context.getResources();
        mContext.getLayoutInflater().inflate(R.layout.editer_free_mode,
                (ViewGroup) mRootView, true);

        // Side of the square canvas: screen width minus the left and right margin, for example
        // 1080 − 40 = 1040 px for both width and height.
        int cellWidth = (mRes.getDisplayMetrics().widthPixels - mRes
                .getDimensionPixelSize(R.dimen.editer_gridview_marginLR));
        int cellHight = cellWidth;
        mFreeView = new FreeView(mContext, cellWidth, cellHight);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(cellWidth,
                cellHight, Gravity.CENTER_HORIZONTAL);
        flp.topMargin = mRes
                .getDimensionPixelSize(R.dimen.editer_gridview_marginTop);
        ((ViewGroup) mRootView).addView(mFreeView, flp);
        mFreeView.setOnChildClickListener(new EditerView.OnChildClickListener() {

            @Override
            public void onTextClick(TextDrawable text) {
                mController.showTextControlPanel(text);
            }

            @Override
            public void onStickerClick(StickerDrawable sticker) {
                Log.d("AFASF", "onStickerClick statusToIdle");
                mController.statusToIdle();
            }

            // Tapping an image opens the single-image controller and stores the image as the
            // filter target.
            @Override
            public void onImageDrawableClick(ImageDrawable image) {
                mController.showSingleController(mFreeView, PhotoGridUtil.EditMode.FREE);
                mSelection = image;
            }

            @Override
            public void onEXImageViewClick(GroupView parent,
                                           View view, int position, long id, boolean isSwap) {

            }
        });

        mFreeView
                .setOnChildBeyondTheAbilityControlListener(new EditerView.OnChildBeyondTheAbilityControl() {

                    @Override
                    public void onChildFilter() {
                        actionFilter();
                    }
                });

        /** 控制面板功能表 **/
        toolsList = new ArrayList<Map<String, Object>>();
        TypedArray toolsIcons = mRes
                .obtainTypedArray(R.array.editer_free_tools_box_icon);
        String[] toolsTitle = mRes
                .getStringArray(R.array.editer_free_tools_box_str);
        String[] toolsKey = mRes.getStringArray(R.array.editer_free_tools_box_key);
        // Title and key are read at the icon index, so the three arrays must match in length and
        // order.
        for (int i = 0; i < toolsIcons.length(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("icon", toolsIcons.getResourceId(i, 0));
            map.put("title", toolsTitle[i]);
            map.put("key", toolsKey[i]);
            toolsList.add(map);
        }
        toolsIcons.recycle();
        // Passes the tool table and the photo count so the activity can build its panel.
        mContext.inflateMainController(toolsList, data.size());

        /** 初始化图片并展示 **/
        mProgressDialog = new ProgressDialog(mContext);
        // The dialog stays up until onPostExecute dismisses it.
        mProgressDialog.show();
        ImageLoadingTask task = new ImageLoadingTask();
        // Runs on the shared thread pool executor instead of the default serial AsyncTask
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    @Override
    public void unRecoverableRemoveFromActivity() {
        mFreeView.onUnRecoverableRemoveFromActivity();
    }

    @Override
    public void afterSuperOnResume() {

    }

    @Override
    public void saveBitmap(String path, String size, Bitmap.CompressFormat format,
                           boolean showWatermark, String watermarkText, Typeface font, float textSize, int color, ContentResolver resolver) {

        // The save runnable is handed to runOnUiThread; when called from the UI thread, it runs
        // immediately.
        mContext.runOnUiThread(new CreateBitmapCacheFromView(mFreeView,
                mContext, path, size, true, format, showWatermark, watermarkText, font, textSize,
                color, resolver, mContext));

    }

    @Override
    public void doAfterBitmapSaved() {
        mFreeView.setDrawingCacheEnabled(false);
    }

    @Override
    public boolean detectedTouchEvent(MotionEvent ev) {
        boolean gotEvent = mFreeView.isGotEvent();
        // The selection is cleared only when the gesture ends (up, cancel or a null event) and the
        // FreeView did not take it; every other case returns true.
        if ((ev == null || ev.getActionMasked() == MotionEvent.ACTION_UP || ev
                .getActionMasked() == MotionEvent.ACTION_CANCEL)
                && !gotEvent) {
            mFreeView.cancelSelection();
            return false;
        }
        return true;
    }

    @Override
    public void onFilterResult(Bitmap result, Uri uri) {
        // Only the view is updated; mData keeps the original Uri.
        mFreeView.onFilterResult(result, uri);
    }

    @Override
    public void actionChangeLayout() {
    }

    @Override
    public void actionChangeRatio() {
        mController.showRatioDeck(mFreeView);
    }

    @Override
    public void actionChangeBackground() {
        mController.showBackgroundDeck(mFreeView);
    }

    @Override
    public void actionFilter() {
        // Needs both a tapped image and a stored path; the path is turned into a file Uri for the
        // filter screen.
        if (mSelection != null) {
            String path = mSelection.getPath();
            if (path != null) {
                Intent intent = new Intent(mContext, FilterShowActivity.class);
                intent.setData(Uri.fromFile(new File(path)));
                // 动作标识
                intent.setAction("fenvaro.intent.action.PhotoGrid2.EDIT_FILTER");
                // 启动Activity
                mContext.startActivityForResult(intent, EditerActivity.REQUEST_CODE_FILTER_PICTURE);
            }
        }
    }

    @Override
    public void actionDraw() {
        mFreeView.setDrawMode(true);
        mController.showDrawControlBar(mFreeView);
    }

    @Override
    public void actionText(TextControllerFragment.TEXT_EDITING_MODE mode) {
        mController.showTextControlPanel(mFreeView);
    }

    @Override
    public void actionChangeBorder() {
        mController.showFrameDeck(mFreeView);
    }

    @Override
    public void actionSticker() {
        mController.showStickerBox(mFreeView);
    }

    @Override
    public void editStatusChanged(PhotoGridUtil.EditStatus status) {
        mFreeView.setEditStatus(status);
    }

    @Override
    public void actionHorizon() {
        // do nothing
    }

    @Override
    public void actionItemBorder(boolean has) {
        // Forwards the item border flag to the FreeView.
        mFreeView.setHasItemBorder(has);
    }

    @Override
    public void onShake() {
        // do nothing
    }

    /**
     * Decodes every photo off the UI thread and hands the drawables to the FreeView in
     * onPostExecute.
     */
    private class ImageLoadingTask extends
            AsyncTask<List<Uri>, Void, Boolean> {
        List<Uri> data;
        List<DrawableObject> adapter = null;

        @Override
        protected Boolean doInBackground(List<Uri>... params) {
            data = params[0];
            // Starting positions come from the XML layout that matches the photo count;
            // findInitLayout returns null if parsing throws.
            FreeLayoutParams initLayout = findInitLayout(data.size());
            adapter = new ArrayList<DrawableObject>();
            for (int i = 0; i < data.size(); i++) {
                Uri uri = data.get(i);
                String path = PhotoGridUtil.getRealFilePath(mContext,
                        uri);
                // Each photo is decoded sampled toward 400 × 400 px rather than at full size.
                int w = 400;
                int h = w;
                Bitmap bitmap = LruCacheLoadingImage
                        .decodeSampledBitmapFromFile(path, w, h,
                                false);
                // Item i takes the i-th parameter set of the chosen layout, so that layout must
                // define an entry for each photo.
                ImageDrawable image = new ImageDrawable(mRes, bitmap,
                        initLayout.getItemParam(i));
                image.setPath(path);
                adapter.add(image);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // doInBackground returns true on completion; the dialog is dismissed in every case.
            if (result)
                mFreeView.setAdapter(adapter);
            mProgressDialog.dismiss();
        }

        /**
         * 获取初始布局
         */
        private FreeLayoutParams findInitLayout(int layoutSize) {
            // Parses free_layouts for the entry matching layoutSize. The parser is closed in
            // finally whether or not parsing fails, and null is returned on failure.
            XmlResourceParser parser = mRes.getXml(R.xml.free_layouts);

            PullLayoutXMLParser layoutParser = new PullLayoutXMLParser();
            FreeLayoutParams initFlp = null;
            try {
                initFlp = layoutParser.parse(parser, layoutSize);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parser.close();
            }
            return initFlp;
        }
    }
}
