package net.fenvaro.photogrid.filtershow.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * Loads photos for the filter screen and the editor: EXIF orientation, and a sampled, rotated
 * decode within a size bound.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private ImageLoader() {
	}

	/**
	 * The EXIF rotation of the photo in degrees (0, 90, 180 or 270); 0 when unknown.
	 */
	public static int getMetadataOrientation(Context context, Uri uri) {
		String path = PhotoGridUtil.getRealFilePath(context, uri);
		if (path == null) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			Log.w(TAG, "no orientation for " + uri, e);
			return 0;
		}
	}

	/**
	 * Fills originalBounds with the photo's full size and decodes it with a power-of-two sample
	 * size, scaled so that its longest side is at most maxSideLength, then rotated by orientation
	 * degrees. Null when the photo cannot be read.
	 */
	public static Bitmap loadOrientedConstrainedBitmap(Uri uri, Context context,
			int maxSideLength, int orientation, Rect originalBounds) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, uri, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}
		if (originalBounds != null) {
			originalBounds.set(0, 0, width, height);
		}

		// The largest power-of-two sample size that keeps the longest side at least maxSideLength;
		// the rest is scaled down exactly, together with the rotation.
		int longest = Math.max(width, height);
		int sampleSize = 1;
		while (longest / (sampleSize * 2) >= maxSideLength) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decode(context, uri, options);
		if (bitmap == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		int decodedLongest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (decodedLongest > maxSideLength) {
			float scale = (float) maxSideLength / decodedLongest;
			matrix.postScale(scale, scale);
		}
		if (orientation % 360 != 0) {
			matrix.postRotate(orientation);
		}
		if (!matrix.isIdentity()) {
			Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			if (transformed != bitmap) {
				bitmap.recycle();
			}
			bitmap = transformed;
		}
		return bitmap;
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + uri, e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
