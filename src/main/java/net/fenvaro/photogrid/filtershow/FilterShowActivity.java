/*
 * Loads the photo named by the intent data upright and at most MAX_SIDE_LENGTH on its longest
 * side, then builds the whole screen in code. The screen has the image, a row of filter buttons,
 * and a Cancel/Apply row. Each filter button calls setFilter, which stores one ColorMatrix in
 * mMatrix and previews it as a view colour filter. Apply draws the photo through that same matrix,
 * so the saved file matches the preview.
 */
package net.fenvaro.photogrid.filtershow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.filtershow.cache.ImageLoader;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * Shows the photo of the intent data with a row of colour filters. Apply writes the filtered photo
 * as a JPEG into the save folder and answers RESULT_OK with its file Uri; Cancel and Back answer
 * RESULT_CANCELED.
 */
public class FilterShowActivity extends ActionBarActivity {
	private static final String TAG = "FilterShowActivity";

	// Longest side of the photo that is shown, filtered and saved.
	private static final int MAX_SIDE_LENGTH = 1600;

	private static final int FILTER_NONE = 0;
	private static final int FILTER_GREY = 1;
	private static final int FILTER_SEPIA = 2;
	private static final int FILTER_WARM = 3;

	private ImageView mImageView;
	/**
	 * Stays null when there is no intent data or the photo cannot be read. The view then shows
	 * nothing, and apply() falls back to cancel().
	 */
	private Bitmap mBitmap;
	/**
	 * Null means no filter. Both the preview and apply() read it.
	 */
	private ColorMatrix mMatrix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.filtershow_title);

		Uri uri = getIntent().getData();
		if (uri != null) {
			// The EXIF rotation is read before decoding so that the loader can turn the bitmap
			// upright.
			int orientation = ImageLoader.getMetadataOrientation(this, uri);
			mBitmap = ImageLoader.loadOrientedConstrainedBitmap(uri, this, MAX_SIDE_LENGTH,
					orientation, new Rect());
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFF212226);

		mImageView = new ImageView(this);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setImageBitmap(mBitmap);
		// Zero height with weight 1 gives the image all the height left after the two button rows.
		root.addView(mImageView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout filters = new LinearLayout(this);
		filters.setOrientation(LinearLayout.HORIZONTAL);
		addFilterButton(filters, R.string.filtershow_none, FILTER_NONE);
		addFilterButton(filters, R.string.filtershow_grey, FILTER_GREY);
		addFilterButton(filters, R.string.filtershow_sepia, FILTER_SEPIA);
		addFilterButton(filters, R.string.filtershow_warm, FILTER_WARM);
		root.addView(filters);

		LinearLayout actions = new LinearLayout(this);
		actions.setOrientation(LinearLayout.HORIZONTAL);
		addButton(actions, R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		addButton(actions, R.string.filtershow_apply, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
			}
		});
		root.addView(actions);

		setContentView(root);
	}

	private void addFilterButton(LinearLayout row, int textId, final int filter) {
		addButton(row, textId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFilter(filter);
			}
		});
	}

	private void addButton(LinearLayout row, int textId, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(textId);
		button.setOnClickListener(listener);
		// Zero width with weight 1 makes every button in a row equally wide.
		row.addView(button, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Picks the colour matrix of the filter and previews it; FILTER_NONE clears it.
	 */
	private void setFilter(int filter) {
		switch (filter) {
			case FILTER_GREY:
				mMatrix = new ColorMatrix();
				// Saturation 0 turns every pixel grey.
				mMatrix.setSaturation(0);
				break;
			case FILTER_SEPIA:
				// Each output channel is a weighted sum of input R, G and B, clamped to 0–255.
				// White (255, 255, 255) gives R 344, clamped to 255, then G 307, clamped to 255,
				// and B 239, which is a warm off-white.
				mMatrix = new ColorMatrix(new float[] {
						0.393f, 0.769f, 0.189f, 0, 0,
						0.349f, 0.686f, 0.168f, 0, 0,
						0.272f, 0.534f, 0.131f, 0, 0,
						0, 0, 0, 1, 0
				});
				break;
			case FILTER_WARM:
				mMatrix = new ColorMatrix();
				// Red is raised and blue lowered. For example, (200, 200, 200) becomes (220, 200,
				// 170).
				mMatrix.setScale(1.1f, 1.0f, 0.85f, 1.0f);
				break;
			default:
				mMatrix = null;
				break;
		}
		// Only the view is tinted; mBitmap itself keeps its pixels.
		mImageView.setColorFilter(mMatrix == null ? null : new ColorMatrixColorFilter(mMatrix));
	}

	/**
	 * Writes the filtered photo into the save folder and answers its file Uri. Without a photo, or
	 * when the file cannot be written, it answers RESULT_CANCELED.
	 */
	private void apply() {
		if (mBitmap == null) {
			cancel();
			return;
		}
		// The filter is baked into a new ARGB_8888 copy, so mBitmap is left as it was.
		Bitmap result = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (mMatrix != null) {
			paint.setColorFilter(new ColorMatrixColorFilter(mMatrix));
		}
		canvas.drawBitmap(mBitmap, 0, 0, paint);

		String dirPath = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_key_save_path", PhotoGridUtil.DEFAULT_SAVE_PATH);
		File dir = new File(dirPath);
		// If the folder cannot be made, opening the stream throws. That IOException lands in the
		// catch and cancels.
		dir.mkdirs();
		// getMediaFileTitle returns a new name on each call, even within the same millisecond.
		File file = new File(dir, PhotoGridUtil.getMediaFileTitle() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			result.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.w(TAG, "cannot write " + file, e);
			cancel();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			// The copy is recycled in both the success and the failure paths, since it is not
			// needed once written or abandoned.
			result.recycle();
		}
		// This is reached only when no IOException was thrown.
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		finish();
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back answers RESULT_CANCELED instead of leaving the result unset.
		cancel();
	}
}
