/*
 * Builds a horizontal strip of transform actions for one selected photo and passes each tapped
 * action to an OnSingleControlListener. onCreateView inflates the layout, wires the return button
 * and starts LoadDataTask. That task reads the icon, title and key resource arrays for the current
 * mMode on a pool thread, then gives the list to the HListView on the main thread. Each tapped
 * item's key string is matched against the string constants to choose the listener call. The swap
 * action puts the view into a hint state, tracked by mIsShowSwapHint, which changes what the
 * return button reports; setMode has to run before onCreateView for the FREE arrays to be used.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.HListView;
import net.fenvaro.photogrid.ui.OnHListViewItemClickedListener;
import net.fenvaro.photogrid.utils.PhotoGridUtil.EditMode;

/**
 * The listeners arrive only through the two-argument constructor, so the lint check for fragment
 * constructors is silenced.
 */
@SuppressLint("ValidFragment")
public class SingleControllerFragment extends Fragment {
    /**
     * Called when the return button is pressed outside the swap-hint state, just before
     * onSingleControllerReturn(true).
     */
    public interface OnSingleControllerBack {
        void onSingleControllerBack();
    }

    /**
     * Receives one call per tapped action; onSingleControllerReturn gets false when the return
     * cancels a pending swap and true otherwise.
     */
    public interface OnSingleControlListener {
        void onSingleControllerReturn(boolean apply);

        void onSingleZoomIn();

        void onSingleZoomOut();

        void onSingleLeft();

        void onSingleRight();

        void onSingleUp();

        void onSingleDown();

        void onSingleRotateTenDegrees();

        void onSingleRotateNTenDegrees();

        void onSingleRotateNinetyDegrees();

        void onSingleHorizontal();

        void onSingleSwap();

        void onSingleFilter();
    }

    private Context mContext;
    private HListView mHListView;
    private Resources mResource;

    private TextView mSwapHint;

    private OnSingleControlListener mListener;
    /**
     * LoadDataTask reads this when it runs; every mode other than FREE falls through to the
     * standard arrays.
     */
    private EditMode mMode = EditMode.GRID;

    /**
     * True from showSwapHint until hideSwapHint, and decides which branch the return button takes.
     */
    private boolean mIsShowSwapHint = false;

    private OnSingleControllerBack mBackListener;

    /**
     * Leaves both listeners null, so every callback in this class is skipped.
     */
    public SingleControllerFragment() {
    }

    public SingleControllerFragment(OnSingleControlListener listener, OnSingleControllerBack backListener) {
        mListener = listener;
        mBackListener = backListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.editer_single_item_controller, null);
        mContext = v.getContext();
        mResource = mContext.getResources();

        mSwapHint = (TextView) v.findViewById(R.id.edit_single_item_hint);

        mHListView = (HListView) v.findViewById(R.id.edit_single_item_controller_list);

        ImageButton returnButton = (ImageButton) v.findViewById(R.id.edit_single_item_controller_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the hint state, return only cancels the swap: it restores the strip and
                // reports false without calling the back listener.
                if (mIsShowSwapHint) {
                    hideSwapHint();
                    if (mListener != null) {
                        mListener.onSingleControllerReturn(false);
                    }
                } else {
                    // Outside the hint state, the back listener runs first and then the return is
                    // reported as applied.
                    if (mBackListener != null) {
                        mBackListener.onSingleControllerBack();
                    }

                    if (mListener != null) {
                        mListener.onSingleControllerReturn(true);
                    }
                }
            }
        });

        // Uses the shared thread pool instead of the serial default executor, and the result still
        // arrives on the main thread in onPostExecute.
        new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Each value must match an entry of the key resource arrays; an item whose key matches none of
     * them does nothing when tapped.
     */
    private static final String DOWN = "down";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String UP = "up";
    private static final String HORIZONTAL = "horizontal";
    private static final String ROTATE_90 = "rotate90";
    private static final String SWAP = "swap";
    private static final String FILTER = "filter";
    private static final String ZOOM_OUT = "zoom_out";
    private static final String ZOOM_IN = "zoom_in";
    private static final String ROTATE_10 = "rotateP10";
    private static final String ROTATE_N_10 = "rotateN10";



    /**
     * Produces one map per icon, holding "icon", "title" and "key" at the same index, so 12 icons
     * give 12 maps. The loop count comes from icons, so the title and key arrays need at least as
     * many entries or the indexing throws ArrayIndexOutOfBoundsException. An icon entry that is
     * not a resource gives id 0.
     */
    private List<Map<String, Object>> getItemTransformData(EditMode mode) {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        TypedArray icons;
        String[] titles;
        String[] keys;
        if (mode == EditMode.FREE) {
            icons = mResource.obtainTypedArray(R.array.editer_single_item_controller_free_icons);
            titles = mResource.getStringArray(R.array.editer_single_item_controller_free_title);
            keys = mResource.getStringArray(R.array.editer_single_item_controller_free_key);
        } else {
            icons = mResource.obtainTypedArray(R.array.editer_single_item_controller_icons);
            titles = mResource.getStringArray(R.array.editer_single_item_controller_title);
            keys = mResource.getStringArray(R.array.editer_single_item_controller_key);
        }

        for (int i = 0; i < icons.length(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("icon", icons.getResourceId(i, 0));
            map.put("title", titles[i]);
            map.put("key", keys[i]);
            data.add(map);
        }

        return data;
    }

    /**
     * Only affects lists loaded afterwards, because mMode is read when LoadDataTask runs.
     */
    public void setMode(EditMode mode) {
        mMode = mode;
    }

    /**
     * Needs onCreateView to have run first, since mSwapHint and mHListView are null before.
     * INVISIBLE keeps the strip's space, so the layout does not jump.
     */
    public void showSwapHint() {
        mSwapHint.setVisibility(View.VISIBLE);
        mHListView.setVisibility(View.INVISIBLE);
        mIsShowSwapHint = true;
    }

    public void hideSwapHint() {
        mSwapHint.setVisibility(View.INVISIBLE);
        mHListView.setVisibility(View.VISIBLE);
        mIsShowSwapHint = false;
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written on the worker thread and read on the main thread in onPostExecute and in later
         * clicks.
         */
        List<Map<String, Object>> data;

        @Override
        protected Boolean doInBackground(Void... params) {
            data = getItemTransformData(mMode);
            // An empty list leaves the adapter unset, so the strip shows nothing and no clicks
            // arrive.
            if (data.isEmpty()) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mHListView.setAdapter(data, R.layout.editer_single_item_contorller_item, new OnHListViewItemClickedListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        if (mListener != null) {
                            // The position indexes the same list that was handed to the adapter,
                            // so it maps straight to that item's key.
                            String key = (String) data.get(position).get("key");
                            if (FILTER.equals(key)) {
                                mListener.onSingleFilter();

                            } else if (ROTATE_90.equals(key)) {
                                mListener.onSingleRotateNinetyDegrees();
                            } else if (HORIZONTAL.equals(key)) {
                                mListener.onSingleHorizontal();
                            } else if (SWAP.equals(key)) {
                                // After the listener call the view switches to the hint state, so
                                // the next return press reports false.
                                mListener.onSingleSwap();
                                showSwapHint();
                            } else if (ZOOM_OUT.equals(key)) {
                                mListener.onSingleZoomOut();
                            } else if (ZOOM_IN.equals(key)) {
                                mListener.onSingleZoomIn();
                            } else if (LEFT.equals(key)) {
                                mListener.onSingleLeft();
                            } else if (RIGHT.equals(key)) {
                                mListener.onSingleRight();
                            } else if (UP.equals(key)) {
                                mListener.onSingleUp();
                            } else if (DOWN.equals(key)) {
                                mListener.onSingleDown();
                            } else if (ROTATE_10.equals(key)) {
                                mListener.onSingleRotateTenDegrees();
                            } else if (ROTATE_N_10.equals(key)) {
                                mListener.onSingleRotateNTenDegrees();
                            }
                        }
                    }
                });
            }
        }
    }
}
