/*
 * Shows a horizontal strip of option items from a list of maps, with the keys below as field
 * names. Each bind takes one of two shapes. If ICON_ONLY is present it gives a single image, from
 * a resource id or an asset path, plus an optional new badge. Otherwise the row gets an ICON
 * resource and a TITLE text, which setDataMustChanged can override at one position. mSelected
 * marks one row as selected, and a click reports the row's position to the listener.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.R;

public class HListView extends RecyclerView {
    /**
     * Map keys read in onBindViewHolder; whether ICON_ONLY is present picks the row shape.
     */
    public static final String KEY = "key";

    public static final String TITLE = "title";

    public static final String ICON = "icon";

    public static final String ICON_ONLY = "icon_only";

    public static final String IS_NEW = "isNew";

    private List<? extends Map<String, Object>> mData;

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Index of the row shown as selected; -1 marks none.
     */
    private int mSelected = -1;

    private HListViewAdapter adapter;

    /**
     * Row whose ICON and TITLE are replaced by mMustChangeData at bind time; -1 marks none.
     */
    private int mMustChangePosition = -1;

    private Map<String,Object> mMustChangeData = null;

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.setLayoutManager(layoutManager);
        // Up to five off-screen rows are kept bound, so they can come back without
        // onBindViewHolder running again.
        this.setItemViewCacheSize(5);
    }

    public void setAdapter(List<? extends Map<String, Object>> data, int layout, OnHListViewItemClickedListener listener) {
        // New data clears any override left from the previous list.
        mMustChangePosition = -1;
        mMustChangeData = null;
        mData = data;
        // The adapter keeps a reference to this list, so after the list is changed,
        // notifyDataSetChanged rebinds the rows from it.
        adapter = new HListViewAdapter(mContext, mData, layout, listener);
        this.setAdapter(adapter);
    }

    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelected(int selected) {
        // Every row is rebound, so the old selection is cleared and the new one is marked.
        this.mSelected = selected;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    @Deprecated
    public void setDataMustChanged(int position,Map<String,Object> data){
        // Nothing is rebound here; the override appears only when that row is next bound, for
        // example after notifyDataSetChanged.
        this.mMustChangePosition = position;
        this.mMustChangeData = data;
    }

    private class HListViewAdapter extends Adapter<RecyclerView.ViewHolder> {
        private List<? extends Map<String, Object>> data;
        private int layout;
        private OnHListViewItemClickedListener listener;

        public HListViewAdapter(Context context, List<? extends Map<String, Object>> data, int layout, OnHListViewItemClickedListener listener) {
            this.data = data;
            this.layout = layout;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return data == null ? 0 : data.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Map<String, Object> map = data.get(position);
            Object iconOnly = map.get(ICON_ONLY);
            if (iconOnly != null) {
                // An Integer is taken as a drawable resource id and a String as a path inside the
                // app's assets.
                if (iconOnly instanceof Integer) {
                    ((HListViewHolder) holder).icon_only.setImageResource((int) iconOnly);
                } else if (iconOnly instanceof String) {
                    try {
                        // The bitmap is decoded while the drawable is built, so the stream is
                        // closed right after. On IOException the image view keeps whatever it
                        // showed before.
                        InputStream iconStream = mContext.getAssets().open((String) iconOnly);
                        ((HListViewHolder) holder).icon_only.setImageDrawable(new
                                BitmapDrawable(getResources(), iconStream));
                        iconStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The badge view is optional in the item layout; findViewById gives null when the
                // layout lacks it.
                if (((HListViewHolder) holder).isNew != null) {
                    Object isNewValue = map.get(IS_NEW);
                    // IS_NEW, if present, must be a Boolean; a missing value hides the badge.
                    if (isNewValue != null && (boolean) isNewValue) {
                        ((HListViewHolder) holder).isNew.setVisibility(VISIBLE);
                    } else {
                        ((HListViewHolder) holder).isNew.setVisibility(INVISIBLE);
                    }
                }

                if (position == mSelected) {
                    holder.itemView.setSelected(true);
                } else {
                    holder.itemView.setSelected(false);
                }
            } else {
                // In this shape ICON must be a non-null Integer, or unboxing throws.
                int icon = (int) map.get(ICON);
                String text = (String) map.get(TITLE);
                ((HListViewHolder) holder).icon.setImageResource(icon);
                ((HListViewHolder) holder).text.setText(text);
                // The override replaces only the icon and title; the selection state below is
                // still set as usual.
                if (position == mMustChangePosition){
                    if (mMustChangeData != null){
                        int overrideIcon = (int)mMustChangeData.get(ICON);
                        String overrideTitle = (String)mMustChangeData.get(TITLE);
                        ((HListViewHolder) holder).icon.setImageResource(overrideIcon);
                        ((HListViewHolder) holder).text.setText(overrideTitle);
                    }
                }
                if (position == mSelected) {
                    holder.itemView.setSelected(true);
                } else {
                    holder.itemView.setSelected(false);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent the root's layout_ attributes are ignored and the RecyclerView
            // supplies default params.
            View view = mInflater.inflate(this.layout, null, false);
            return new HListViewHolder(view);
        }
        private class HListViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon_only;

            private ImageView icon;

            private TextView text;

            private View isNew;

            public HListViewHolder(View itemView) {
                super(itemView);
                // Each id may be missing from a given layout, leaving its field null; the bind
                // branch in use must only touch views that exist.
                icon = (ImageView) itemView.findViewById(R.id.tools_icon);
                text = (TextView) itemView.findViewById(R.id.tools_title);
                icon_only = (ImageView) itemView.findViewById(R.id.tools_icon_only);
                isNew = itemView.findViewById(R.id.tools_is_new);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // getPosition gives the position of the holder's latest bind, so a
                            // recycled view reports its current row.
                            listener.onItemClick(v, getPosition());
                        }
                    }
                });
            }
        }

    }
}
