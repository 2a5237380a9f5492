/*
 * Shows one theme's stickers as ViewPager pages of up to eight thumbnails, with a dot indicator
 * tied to the pager. The data map from the constructor holds "icons", a list of maps with
 * "icon_only" thumbnail paths, and "pictures", a list of full image paths matched by index.
 * StickerBoxPageAdapter computes the page count and fills each page's slots from these lists.
 * Tapping a thumbnail starts LoadingStickerTask, which decodes the paired picture off the main
 * thread and passes the StickerDrawable to OnStickerAddListener.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.newCache.RecyclingBitmapDrawable;
import net.fenvaro.photogrid.ui.PageDotIndicator;
import net.fenvaro.photogrid.ui.StickerDrawable;

@SuppressLint("ValidFragment")
public class StickerBoxThemeFragment extends Fragment implements ViewPager.OnPageChangeListener {
    public interface OnStickerAddListener {
        void onStickerAdd(StickerDrawable sticker);

        void onStickerApply(boolean apply);
    }

    private ViewPager mViewPager;
    private Resources mRes;
    private Context mContext;
    private Map<String, Object> mData;
    private OnStickerAddListener mListener;

    public StickerBoxThemeFragment() {
    }

    /**
     * The context must be non-null because resources are read at once; null data yields a pager
     * with zero pages.
     */
    public StickerBoxThemeFragment(Context context, Map<String, Object> data, OnStickerAddListener listener) {
        this.mContext = context;
        this.mData = data;
        this.mListener = listener;
        mRes = mContext.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is inflated and the pager is never set up.
        View v = (container == null) ? null : inflater.inflate(R.layout.editer_sticker_box_fragment, container, false);
        if (v == null) {
            return null;
        }
        mViewPager = (ViewPager) v.findViewById(R.id.sticker_box_viewpager);
        // The page-change callbacks below are empty, so registering this has no visible effect.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(new StickerBoxPageAdapter(mData));
        PageDotIndicator dotIndicator = (PageDotIndicator) v.findViewById(R.id.indicator);
        dotIndicator.setViewPager(mViewPager);
        return v;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class StickerBoxPageAdapter extends PagerAdapter {
        /**
         * Has to equal the number of entries in stickersId, because slot indices 0 to 7 index that
         * array.
         */
        private static final int PAGE_MAX_ICON_COUNT = 8;
        private Map<String, Object> data = null;
        private LayoutInflater mLayoutInflater;
        private int pageCount = 0;
        private int iconCount = 0;
        private int[] stickersId = {R.id.sticker_1, R.id.sticker_2, R.id.sticker_3, R.id.sticker_4, R.id.sticker_5, R.id.sticker_6, R.id.sticker_7, R.id.sticker_8,};
        List<Map<String, Object>> icons = null;
        List<String> pictures = null;

        /**
         * Null data means zero pages. Non-null data with no icons, or with unequal icon and
         * picture counts, throws during onCreateView. Pages round up: 17 icons give 17/8 = 2 plus
         * 1 for the remainder, so 3 pages, while 16 give exactly 2.
         */
        public StickerBoxPageAdapter(Map<String, Object> data) {
            this.data = data;
            if (this.data != null) {
                icons = (List<Map<String, Object>>) data.get("icons");
                pictures = (List<String>) data.get("pictures");
                if (!icons.isEmpty() && icons.size() == pictures.size()) {
                    iconCount = icons.size();
                    if (iconCount % PAGE_MAX_ICON_COUNT != 0) {
                        pageCount = iconCount / PAGE_MAX_ICON_COUNT + 1;
                    } else {
                        pageCount = iconCount / PAGE_MAX_ICON_COUNT;
                    }
                } else {
                    throw new IllegalArgumentException("Please checked the count of icons and pictures is equal");
                }
            }
            // Uses the outer fragment's mContext, which the constructor must have set.
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the root view that instantiateItem returns.
            return view == object;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // First global sticker index on this page; page 2 starts at 16.
            int pos = position * PAGE_MAX_ICON_COUNT;
            // Inflate a page holding up to PAGE_MAX_ICON_COUNT stickers
            View page = mLayoutInflater.inflate(R.layout.editer_sticker_box_fragment_page, null);
            // On the last page the loop stops at iconCount and leaves the remaining slots empty,
            // so 9 icons put one sticker on page 1.
            for (int i = 0; i < PAGE_MAX_ICON_COUNT; i++) {
                if (pos + i >= iconCount) {
                    break;
                } else {
                    setPageIcon(page, i, pos + i);
                }
            }

            // Add view to pager
            container.addView(page);
            return page;
        }

        /**
         * indexInPage picks the ImageView slot, and pos picks both the icon and its paired
         * picture. An icon map without "icon_only" leaves the slot as laid out. If the thumbnail
         * cannot be opened, the slot gets no click handler.
         */
        private void setPageIcon(View page, int indexInPage, int pos) {
            Object icon = icons.get(pos).get("icon_only");
            if (icon != null) {
                String path = (String) icon;
                final String picturePath = pictures.get(pos);
                ImageView sticker = (ImageView) page.findViewById(stickersId[indexInPage]);
                try {
                    sticker.setImageDrawable(new RecyclingBitmapDrawable(mRes, mContext.getAssets().open(path)));
                    Log.d("setPageIcon ", "setPageIcon picturePath " + picturePath);
                    sticker.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Log.d("setPageIcon ", "setPageIcon picturePath " + picturePath);
                            LoadingStickerTask task = new LoadingStickerTask();
                            // Each tap starts a new task, so repeated taps each add their own
                            // sticker.
                            task.execute(picturePath);

                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        @Deprecated
        private void addSticker(String path) {

            try {
                InputStream is = mContext.getAssets().open(path);
                StickerDrawable sticker = new StickerDrawable(mContext.getResources(), is, new Rect(100, 100, 300, 300));
                if (mListener != null) {
                    mListener.onStickerAdd(sticker);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page root returned by instantiateItem.
            container.removeView((View) object);
        }
    }


    private class LoadingStickerTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Assigned on the worker thread and read on the main thread in onPostExecute.
         */
        StickerDrawable sticker;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                InputStream is = mContext.getAssets().open(params[0]);
                sticker = new StickerDrawable(mContext.getResources(), is, new Rect(100, 100, 300, 300));
            } catch (IOException e) {
                // A failed open only returns false, and the listener is not called.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The listener is checked when the result arrives, so a missing listener drops the
            // sticker.
            if (result) {
                if (mListener != null) {
                    mListener.onStickerAdd(sticker);
                }
            }
        }
    }
}
