/*
 * Exercises SaveService both through its bound binder and through its static insert helper,
 * BucketHistoryDB across two connections, and ShareDialogFragment shown over a real HomeActivity.
 * Every test first registers MediaStandIn under the MediaStore authority, so inserted picture rows
 * get content Uris whose _data column leads back to files. Saves finish off the main thread and
 * report to Listener, so the tests poll with idleUntil until the expected callbacks have arrived.
 * SaveTest reuses registerMediaStandIn and idleUntil.
 */
package net.fenvaro.photogrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvaro.photogrid.data.BucketHistoryDB;
import net.fenvaro.photogrid.ui.ShareDialogFragment;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The parts callers use: SaveService (P1), BucketHistoryDB (P2), ShareDialogFragment (P3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {

	/**
	 * Test host: stands in for the system's media provider, which Robolectric lacks. It keeps the
	 * inserted rows, answers their columns and opens the file named by their _data column.
	 */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Row n, counted from 1, sits at index n - 1; rows are only appended, so an id stays tied
		 * to the same row for the life of the provider.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		private ContentValues row(Uri uri) {
			// Ids outside 1..size find no row, including the -1 that parseId gives for a Uri
			// without an id.
			int id = (int) ContentUris.parseId(uri);
			return id > 0 && id <= rows.size() ? rows.get(id - 1) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A copy is stored so later changes to the caller's values leave the row alone; the
			// answered id is the new size, so the first insert answers an id of 1.
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			ContentValues row = row(uri);
			// The projection must not be null, since its columns name the cursor's columns; an
			// unknown row answers an empty cursor rather than null.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (row != null) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Columns the row lacks come back as null.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = row(uri);
			// The MIME type comes from the row's own mime_type column, and is null for an unknown
			// row.
			return row == null ? null : row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			ContentValues row = row(uri);
			if (row == null || row.getAsString(MediaStore.Images.ImageColumns.DATA) == null) {
				throw new FileNotFoundException(uri.toString());
			}
			// The file named by _data is opened with the caller's mode string, for example "r" for
			// reading.
			return ParcelFileDescriptor.open(new File(row.getAsString(
					MediaStore.Images.ImageColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/** Registers the media provider stand-in; every test of a saved picture needs it. */
	public static void registerMediaStandIn() {
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
	}

	/** Runs the main looper until the background work has answered, at most about 20 s. */
	static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The condition is checked before each pass, so one already true costs no idle; after 60
		// passes it returns without failing and leaves the caller's assertions to report.
		for (int i = 0; i < 60 && !done.call(); i++) {
			EditorTestSupport.idle();
		}
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		registerMediaStandIn();
	}

	/**
	 * Records every callback in arrival order so tests can assert on the whole sequence, for
	 * example queue [true, false] for full and then free.
	 */
	private static class Listener implements SaveService.SaveServiceListener {
		final List<Uri> saved = new ArrayList<Uri>();
		final List<String> types = new ArrayList<String>();
		final List<Boolean> queue = new ArrayList<Boolean>();

		@Override
		public void onQueueStatus(boolean full) {
			queue.add(full);
		}

		@Override
		public void onBitmapSaved(Uri uri, String mimeType) {
			saved.add(uri);
			types.add(mimeType);
		}
	}

	private static byte[] head(File file, int n) throws Exception {
		byte[] bytes = new byte[n];
		FileInputStream in = new FileInputStream(file);
		// A single read must fill all n bytes, so a file shorter than n fails here.
		assertEquals(n, in.read(bytes));
		in.close();
		return bytes;
	}

	@Test
	public void boundSaveServiceWritesBitmapAndAnswersItsMediaStoreUri() throws Exception {
		EditorTestSupport.bindSaveService();
		// A one-element array lets the anonymous connection hand the service out; it is filled
		// only once the looper delivers the connection, hence the idle before the check.
		final SaveService[] bound = new SaveService[1];
		app.bindService(new Intent(app, SaveService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((SaveService.LocalBinder) binder).getSaveService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		EditorTestSupport.idle();
		assertNotNull(bound[0]);
		final Listener listener = new Listener();
		bound[0].setListener(listener);

		// A folder that does not exist yet, as on a fresh install.
		File dir = new File(app.getExternalFilesDir(null), "fresh/collages");
		assertFalse(dir.exists());
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// A 200 × 100 blue PNG goes to a folder that does not exist yet; the service must create
		// the folder, write one .png file there and report image/png.
		bound[0].addImage(picture, Bitmap.CompressFormat.PNG, 90, dir.getPath(),
				app.getContentResolver());
		idleUntil(() -> listener.saved.size() == 1);

		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".png"));
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head(files[0], 4));
		Bitmap written = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(200, written.getWidth());
		assertEquals(Color.BLUE, written.getPixel(100, 50));
		assertEquals("image/png", listener.types.get(0));
		// The answered Uri is the picture's MediaStore row: it maps back to the written file.
		Uri uri = listener.saved.get(0);
		assertEquals("content", uri.getScheme());
		// The content Uri must resolve back to the very path that was written.
		assertEquals(files[0].getPath(), PhotoGridUtil.getRealFilePath(app, uri));
	}

	@Test
	public void saveServiceRefusesWorkWhileItsQueueIsFull() throws Exception {
		SaveService service = EditorTestSupport.bindSaveService();
		final Listener listener = new Listener();
		service.setListener(listener);
		File dir = new File(app.getExternalFilesDir(null), "queue");

		// One bitmap over the 20 MB limit is still taken, and fills the queue.
		Bitmap big = Bitmap.createBitmap(2400, 2200, Bitmap.Config.ARGB_8888);
		// 2400 × 2200 × 4 bytes is 21,120,000 bytes, above the limit whether 20 MB means
		// 20,000,000 or 20,971,520 bytes; it is still accepted, and onQueueStatus(true) arrives
		// before addImage returns.
		service.addImage(big, Bitmap.CompressFormat.JPEG, 90, dir.getPath(),
				app.getContentResolver());
		assertEquals(Arrays.asList(true), listener.queue);
		Bitmap refused = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// This bitmap is offered while the queue is full and is refused: no second file or save
		// callback appears, and it is not recycled.
		service.addImage(refused, Bitmap.CompressFormat.JPEG, 90, dir.getPath(),
				app.getContentResolver());
		// Waits for both the single save and the second queue report.
		idleUntil(() -> listener.saved.size() == 1 && listener.queue.size() == 2);

		assertEquals(1, listener.saved.size());
		assertEquals("image/jpeg", listener.types.get(0));
		assertEquals(1, dir.listFiles().length);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(dir.listFiles()[0], 2));
		assertFalse(refused.isRecycled());
		// The accepted bitmap is recycled once written, so a caller must not reuse it after
		// addImage.
		assertTrue(big.isRecycled());
		// Once the save is done the queue is free again.
		assertEquals(Arrays.asList(true, false), listener.queue);
	}

	@Test
	public void bucketHistoryKeepsFolderNames() {
		BucketHistoryDB db = new BucketHistoryDB(app);
		db.open();
		// An empty table answers null, not an empty list.
		assertNull(db.getAllHistoryBuckets());
		assertTrue(db.insertBucket("/sdcard/A"));
		assertTrue(db.insertBucket("/sdcard/B"));
		assertEquals(Arrays.asList("/sdcard/A", "/sdcard/B"), db.getAllHistoryBuckets());
		// Ids follow insertion order here: id 1 is /sdcard/A, which becomes /sdcard/C, and id 2 is
		// /sdcard/B.
		db.updateBucket(1, "/sdcard/C");
		assertTrue(db.removeBucket(2));
		// Removing an id that is already gone answers false.
		assertFalse(db.removeBucket(2));
		db.close();

		// The names outlive the connection.
		db = new BucketHistoryDB(app);
		db.open();
		assertEquals(Arrays.asList("/sdcard/C"), db.getAllHistoryBuckets());
		db.removeAllBuckets();
		assertNull(db.getAllHistoryBuckets());
		db.close();
		// After close the query still answers null rather than throwing.
		assertNull(db.getAllHistoryBuckets());
	}

	@Test
	public void shareDialogShowsAndSharesTheImageItIsGiven() throws Exception {
		File file = new File(app.getExternalFilesDir(null), "shared.jpg");
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The row is inserted directly through the static helper, which answers the content Uri
		// from MediaStandIn.
		Uri uri = SaveService.addImage(app.getContentResolver(), "shared",
				Bitmap.CompressFormat.JPEG, 0, 0, (int) file.length(), file.getPath(), 400, 300);

		// setup without visible is enough to show a dialog fragment.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShareDialogFragment dialog = ShareDialogFragment.getInstance(uri);
		dialog.show(home.getSupportFragmentManager(), "share");
		EditorTestSupport.idle();

		ImageView thumb = (ImageView) dialog.getDialog().findViewById(R.id.thumb);
		Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// JPEG is lossy, so the centre pixel is checked against ranges rather than an exact green.
		assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50 && Color.blue(pixel) < 50);

		dialog.getDialog().findViewById(R.id.dialog_share).performClick();
		EditorTestSupport.idle();
		// Unlike home's share page, the dialog starts ACTION_SEND itself, with no chooser around
		// it.
		Intent sent = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// Sharing also dismisses the dialog, so its fragment is gone from the manager.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("share"));
	}
}
