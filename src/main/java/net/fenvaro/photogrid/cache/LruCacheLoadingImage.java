package net.fenvaro.photogrid.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads photos by file path, sampled down to about the screen width, off the UI thread, and keeps
 * them in a memory cache keyed by path.
 */
public class LruCacheLoadingImage
{

	private static LruCacheLoadingImage sInstance;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final int mReqSize;

	private LruCacheLoadingImage(Context context)
	{
		// an eighth of the heap, counted in kilobytes
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				return bitmap.getByteCount() / 1024;
			}
		};
		mReqSize = context.getResources().getDisplayMetrics().widthPixels;
	}

	public static synchronized LruCacheLoadingImage getInstance(Context context)
	{
		if (sInstance == null) {
			sInstance = new LruCacheLoadingImage(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * The cached bitmap of path, or null on a miss.
	 */
	public Bitmap getBitmapFromMemCache(String path)
	{
		return path == null ? null : mMemoryCache.get(path);
	}

	/**
	 * Decodes path on a worker thread, caches it and sets it on target on the UI thread. A null
	 * path does nothing. The flag is not used.
	 */
	public void loadBitmap(String path, ImageView target, boolean b)
	{
		if (path == null) {
			return;
		}
		new LoadTask(target).execute(path);
	}

	/**
	 * Reads the bounds first, then decodes with the largest power-of-two sample size that keeps
	 * both sides at least reqW x reqH. Null on failure. The flag is not used.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqW, int reqH, boolean b)
	{
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		if (reqW > 0 && reqH > 0) {
			int halfWidth = options.outWidth / 2;
			int halfHeight = options.outHeight / 2;
			while (halfWidth / inSampleSize >= reqW && halfHeight / inSampleSize >= reqH) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private class LoadTask extends AsyncTask<String, Void, Bitmap>
	{

		private final ImageView target;
		private String path;

		LoadTask(ImageView target)
		{
			this.target = target;
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			path = params[0];
			return decodeSampledBitmapFromFile(path, mReqSize, mReqSize, false);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			if (bitmap != null) {
				mMemoryCache.put(path, bitmap);
				target.setImageBitmap(bitmap);
			}
		}
	}
}
