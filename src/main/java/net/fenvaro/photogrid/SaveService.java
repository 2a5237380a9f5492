package net.fenvaro.photogrid;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * A service that asynchronously saves images.
 *
 */
public class SaveService extends Service {

    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_PNG = "image/png";
    private static final String TAG = SaveService.class.getSimpleName();
    // 20 MB
    private static final int SAVE_TASK_MEMORY_LIMIT = 20 * 1024 * 1024;
    private SaveServiceListener mListener;
    /**
     * Bytes of bitmaps accepted by addImage whose save task has not yet posted its result. It is
     * raised in addImage, lowered in onPostExecute, and compared against SAVE_TASK_MEMORY_LIMIT.
     */
    private long mMemoryUse;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed. Any save
        // tasks still running at that point are not restarted.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMemoryUse = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The binder hands out the service object itself, so it can only be used by clients in the
     * same process.
     */
    class LocalBinder extends Binder {
        public SaveService getSaveService() {
            return SaveService.this;
        }
    }

    /**
     * Interface called on bitmap save completion or queue status change.
     */
    public interface SaveServiceListener {
        /**
         * Called when queue status change.
         *
         * @param full if full
         */
        void onQueueStatus(boolean full);

        /**
         * Called when bitmap save done.
         *
         * @param uri uri of the saved bitmap, or null when it was not saved
         * @param mimeType bitmap mime type
         */
        void onBitmapSaved(Uri uri, String mimeType);
    }

    /**
     * Class with the sole purpose of saving a Bitmap.
     */
    private class BitmapSaveTask extends AsyncTask<Void, Void, Uri> {

        private Bitmap data;
        private CompressFormat compressFormat;
        private int quality;
        private String dir;
        private String title;
        private String path;
        private ContentResolver resolver;
        private int length = 0;
        private int width = 0;
        private int height = 0;
        private String mimeType;

        /**
         * Constructor of <code>BitmapSaveTask</code>.
         *
         * @param data image data
         * @param dir image dir
         * @param compressFormat image compress format
         * @param quality image quality
         * @param resolver the ContentResolver to use
         */
        public BitmapSaveTask(final Bitmap data, final CompressFormat compressFormat, final int quality, final String dir, final ContentResolver resolver) {
            this.data = data;
            this.dir = dir;
            this.compressFormat = compressFormat;
            this.quality = quality;
            this.resolver = resolver;
            this.title = PhotoGridUtil.getMediaFileTitle();
            // Only JPEG and PNG get a path and MIME type. Any other format leaves both null.
            if (compressFormat == Bitmap.CompressFormat.JPEG) {
                this.path = dir + File.separator + this.title + ".jpg";
                this.mimeType = MIME_TYPE_JPEG;
            }
            else if (compressFormat == Bitmap.CompressFormat.PNG) {
                this.path = dir + File.separator + this.title + ".png";
                this.mimeType = MIME_TYPE_PNG;
            }
            // These values are read here because the bitmap is recycled in doInBackground. SIZE
            // therefore records the in-memory byte count, not the file length. For example, a
            // 1000x1000 ARGB_8888 bitmap gives 4,000,000.
            this.length = this.data.getByteCount();
            this.width = this.data.getWidth();
            this.height = this.data.getHeight();
        }

        @SuppressWarnings("null")
        @Override
        protected Uri doInBackground(final Void... none) {
            Bitmap bitmap = this.data;
            boolean written = false;
            new File(dir).mkdirs();
            // The file is created or truncated here, before compression, and closed however the
            // write ends. The image is encoded into memory first and copied to the file only if
            // compress succeeds.
            try (FileOutputStream out = new FileOutputStream(this.path)) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Bitmap.Config config = bitmap.getConfig();
                // These branches only log the bitmap config and do not change how it is
                // compressed.
                if (Bitmap.Config.ALPHA_8 == config) {
                    Log.d(TAG, "compress ALPHA_8");
                }
                else if (Bitmap.Config.ARGB_4444 == config) {
                    Log.d(TAG, "compress ARGB_4444");
                }
                else if (Bitmap.Config.ARGB_8888 == config) {
                    Log.d(TAG, "compress ARGB_8888");
                }
                else if (Bitmap.Config.RGB_565 == config) {
                    Log.d(TAG, "compress RGB_565");
                }
                if (bitmap.compress(this.compressFormat, this.quality, os)) {
                    os.writeTo(out);
                    out.flush();
                    out.close();
                    written = true;
                }
                else {
                    Log.d(TAG, "compress Failed");
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // The bitmap is recycled whether or not the write worked. Callers must not touch it
            // after passing it to addImage.
            bitmap.recycle();
            System.gc();
            // A failed write adds no MediaStore row and answers null. Orientation is always 0, and
            // the date is the current time in milliseconds.
            if (!written) {
                return null;
            }
            return addImage(this.resolver, this.title, this.compressFormat, Calendar.getInstance().getTime().getTime(), 0, this.length, this.path, this.width, this.height);
        }

        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            Log.d(TAG, "BitmapSaveTask compress success.");
            if (SaveService.this.mListener != null) {
                SaveService.this.mListener.onBitmapSaved(result, this.mimeType);
            }
            // The full state is sampled before the release, so onQueueAvailable fires only on the
            // change from full to not full.
            boolean previouslyFull = isQueueFull();
            // data is recycled by now and reports 0 bytes; length holds its size.
            SaveService.this.mMemoryUse -= this.length;
            if (isQueueFull() != previouslyFull) {
                onQueueAvailable();
            }
        }
    }

    /**
     * Set the SaveServiceListener for status changes listening.
     *
     * @param listener SaveService listener
     */
    public void setListener(final SaveServiceListener listener) {
        this.mListener = listener;
    }

    /**
     * @return <code>true</code> if the save queue is full and cannot accept new
     *         jobs.
     */
    private boolean isQueueFull() {
        // The limit is 20 * 1024 * 1024 = 20,971,520 bytes. Five 4,000,000-byte bitmaps
        // (20,000,000) stay below it, and a sixth makes the queue full.
        return mMemoryUse >= SAVE_TASK_MEMORY_LIMIT;
    }

    /**
     * Spawns a new background thread to save this Bitmap to the given path.
     * When the Bitmap is saved, it will be recycled automatically.
     *
     * @param data image data
     * @param compressFormat image compress format
     * @param quality image quality
     * @param dir image dir
     * @param resolver the ContentResolver to use
     */
    public void addImage(final Bitmap data, final CompressFormat compressFormat, final int quality, final String dir, final ContentResolver resolver) {
        // A refused bitmap is neither saved nor recycled. Because the check runs before the bitmap
        // is counted, a non-full queue still accepts a bitmap larger than the whole limit.
        if (this.isQueueFull()) {
            Log.e(TAG, "Cannot add image when the queue is full");
            return;
        }

        // The bytes are counted before the task runs, so onQueueFull fires on the call that
        // crosses the limit.
        mMemoryUse += data.getByteCount();
        BitmapSaveTask task = new BitmapSaveTask(data, compressFormat, quality, dir, resolver);
        if (isQueueFull()) {
            onQueueFull();
        }
        task.execute();
    }

    /**
     * Inserts a MediaStore row for an already written file and returns its uri, or null if the
     * insert fails. Any Throwable from the insert or the thumbnail step is logged, not thrown.
     */
    public static Uri addImage(final ContentResolver resolver, final String title, final CompressFormat compressFormat, final long date, final int orientation, final int pictureLength, final String path, final int width, final int height) {
        // Insert into MediaStore.
        ContentValues values = new ContentValues(9);
        values.put(Images.ImageColumns.TITLE, title);
        if (compressFormat == Bitmap.CompressFormat.JPEG) {
            values.put(Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
            values.put(Images.ImageColumns.MIME_TYPE, MIME_TYPE_JPEG);
        }
        else if (compressFormat == Bitmap.CompressFormat.PNG) {
            values.put(Images.ImageColumns.DISPLAY_NAME, title + ".png");
            values.put(Images.ImageColumns.MIME_TYPE, MIME_TYPE_PNG);
        }
        values.put(Images.ImageColumns.DATE_TAKEN, date);
        values.put(Images.ImageColumns.ORIENTATION, orientation);
        values.put(Images.ImageColumns.DATA, path);
        values.put(Images.ImageColumns.SIZE, pictureLength);
        // The WIDTH and HEIGHT columns are written only on JELLY_BEAN and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            values.put(Images.ImageColumns.WIDTH, width);
            values.put(Images.ImageColumns.HEIGHT, height);
        }

        Uri uri = null;
        try {
            uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            long imageId = ContentUris.parseId(uri);

            // Save the thumbnail along with the image
            Bitmap miniThumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            StoreThumbnail(resolver, miniThumb, imageId, 50F, 50F, MediaStore.Images.Thumbnails.MICRO_KIND, compressFormat);
        }
        catch (Throwable th) {
            Log.e(TAG, "Failed to write MediaStore" + th);
        }
        return uri;
    }

    /**
     * Scales the source to exactly width x height, ignoring aspect ratio. For example, a 512x384
     * source gets scales of 0.0977 and 0.1302 and comes out 50x50. Returns null if the output
     * stream cannot be opened.
     */
    private static final Bitmap StoreThumbnail(final ContentResolver cr, final Bitmap source, final long id, final float width, final float height, final int kind, final CompressFormat compressFormat) {
        // create the matrix to scale it
        Matrix matrix = new Matrix();

        float scaleX = width / source.getWidth();
        float scaleY = height / source.getHeight();

        matrix.setScale(scaleX, scaleY);

        Bitmap thumb = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, kind);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) id);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.getWidth());

        Uri url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream thumbOut = cr.openOutputStream(url);
            // The thumbnail is encoded in the same format as the image, at quality 100. PNG
            // encoding ignores the quality value.
            if (compressFormat == Bitmap.CompressFormat.JPEG) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
            }
            else if (compressFormat == Bitmap.CompressFormat.PNG) {
                thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbOut);
            }
            thumbOut.close();
        }
        catch (FileNotFoundException ex) {
            return null;
        }
        catch (IOException ex) {
            return null;
        }

        return thumb;
    }

    /**
     * Called when the save queue reaches capacity. Calls the listener to update
     * the interface if the listener is not null.
     */
    private void onQueueFull() {
        // Both queue callbacks run only while a listener is set. Status changes made while none is
        // set are not replayed later.
        if (this.mListener != null)
            this.mListener.onQueueStatus(true);
    }

    /**
     * Called when the save queue has slots available. Calls the listener to
     * update the interface if the listener is not null.
     */
    private void onQueueAvailable() {
        if (this.mListener != null)
            this.mListener.onQueueStatus(false);
    }
}
