/*
 * A horizontal strip of 50 color swatches built with a RecyclerView. It uses the same palette as
 * the watermark settings: five grays, white, then saturated hues. Tapping a swatch records its
 * color as selectedColor, reports it through RGBListener and rebinds every item, so only swatches
 * whose color equals selectedColor are marked selected. setInitColor only stores the color and is
 * shown on the next bind.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.fenvaro.photogrid.R;

public class ColorPicker extends RecyclerView {
	private static final int COLOR_COUNT = 50;

	private Context mContext;
	private LayoutInflater mInflater;

	// 彩色区相邻颜色的色相间隔
	private int hueStep = 0;
	// 被选中的color
	private int selectedColor = 0;

	private RGBListener listener;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayoutManager manager = new LinearLayoutManager(mContext);
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		setLayoutManager(manager);

		setItemViewCacheSize(5);
		setAdapter(new ColorPickerAdapter(COLOR_COUNT));

		hueStep = 8;
	}

	// 设置初始颜色
	public void setInitColor(int color) {
		// Does not rebind. Views already bound keep their selected state until the adapter
		// refreshes.
		this.selectedColor = color;
	}

	public void setRGBListener(RGBListener rgbListener) {
		listener = rgbListener;
	}

	private class ColorPickerAdapter extends RecyclerView.Adapter<ViewHolder> {
		private int itemCount = 0;

		public ColorPickerAdapter(int itemCount) {
			this.itemCount = itemCount;
		}

		@Override
		public int getItemCount() {
			return itemCount;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			int color = getColor(position);
			((PickerHolder) holder).item.setBackgroundColor(color);
			// Selection is matched by color value, so an initial color outside the 50 generated
			// ones leaves no swatch selected.
			if (color == selectedColor) {
				holder.itemView.setSelected(true);
			} else {
				holder.itemView.setSelected(false);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mInflater.inflate(
					R.layout.editer_color_picker_item, null,
					false);
			return new PickerHolder(view);
		}

		private class PickerHolder extends ViewHolder {
			private ImageView item;

			public PickerHolder(View itemView) {
				super(itemView);
				item = (ImageView) itemView.findViewById(R.id.color_item);
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The color is recomputed from the holder's position at click time, not
						// cached in the holder.
						int color = getColor(PickerHolder.this.getPosition());
						selectedColor = color;
						if (listener != null) {
							listener.setColor(color);
						}
						// A full refresh is needed to clear the selected state on the previously
						// chosen swatch.
						ColorPickerAdapter.this.notifyDataSetChanged();
					}
				});
			}

		}

	}

	/**
	 * k 0–4 are grays with value 0 to 0.4 and k 5 is white. k 6–49 are saturated hues from 8 to
	 * 352 degrees, e.g. k 10 gives (10-5)*8 = 40.
	 */
	private int getColor(int k) {
		// HSV三个值的范围是(0-255),(0-255),(0-255)
		// 有时变为(0-360),(0-100),(0-100),现转为(0-360),(0-1),(0-1)
		float[] hsv = new float[3];
		if (k > 5) {//彩色区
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

	public interface RGBListener {
		public void setColor(int color);
	}

}
