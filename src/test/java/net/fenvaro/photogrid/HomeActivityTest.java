/*
 * Drives HomeActivity under Robolectric through its real views and checks the intents each tap
 * starts. Results from the screens it starts are fed back through ShadowActivity.receiveResult.
 * Each test builds a fresh home with startHome, which keeps the controller so tearDown can destroy
 * it and the recreate and pause/resume checks can reuse it. The picker, editor and camera round
 * trips use request codes 102 and 100, and the share page tests reuse
 * answerEditorWithSavedPicture, which replays the grid pick and the editor's answer.
 * MediaScanAnswer is registered under the MediaStore authority only by the camera test, which
 * reads the file path it records.
 */
package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fenvaro.android.xmlparser.GiftActivity;
import net.fenvaro.photogrid.filtershow.FilterShowActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The home screen jobs H2-H8, H10-H12: each started from the real views of HomeActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

	/**
	 * Set by startHome and null only if a test never starts home, which tearDown checks before
	 * driving the lifecycle.
	 */
	private ActivityController<HomeActivity> controller;

	/**
	 * setup brings the activity to resumed and visible() attaches its window, so views are laid
	 * out and can take clicks before the activity is handed back.
	 */
	private HomeActivity startHome() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup().visible();
		EditorTestSupport.idle();
		return controller.get();
	}

	@After
	public void tearDown() {
		// SharePage keeps one static instance: the activity must let it go.
		if (controller != null) {
			// Walks the same pause, stop and destroy steps a closing screen takes, so onDestroy
			// runs for every home a test started.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void bannerTapOpensStorePageOfThatBanner() {
		HomeActivity home = startHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.main_pager);
		Set<String> pages = new HashSet<String>();
		// Only the first three pages are visited; each must give its own store link, so three
		// distinct data strings in the set prove no two banners share one.
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i, false);
			EditorTestSupport.idle();
			View shown = null;
			for (int c = 0; c < pager.getChildCount(); c++) {
				// The page in view is the child whose left edge equals the pager's scroll offset;
				// the last such child is kept.
				if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
					shown = pager.getChildAt(c);
				}
			}
			assertTrue(shown.performClick());
			Intent store = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
			pages.add(store.getDataString());
		}
		assertEquals(3, pages.size());
	}

	@Test
	public void modeButtonsPickPhotosThenOpenEditorInThatMode() throws Exception {
		HomeActivity home = startHome();
		ShadowActivity shadow = shadowOf(home);
		// button, photos picked, "option" the editor gets
		int[][] modes = { { R.id.grid_btn, 3, 2 }, { R.id.filter_btn, 1, 1 }, { R.id.free_btn, 2, 3 },
				{ R.id.filmstrip_btn, 4, 4 } };
		// Each row is button id, number of photos picked and expected option; for example the
		// filter row {filter_btn, 1, 1} takes the single-pick branch and expects option 1 on the
		// editor intent.
		for (int[] mode : modes) {
			assertTrue(home.findViewById(mode[0]).performClick());
			ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
			ArrayList<Uri> photos = EditorTestSupport.makePhotos(mode[1]);
			Intent answer = new Intent();
			// Option 1 is the only single-photo mode: its picker uses ACTION_PICK and answers one
			// Uri as data, while the others use the system photo picker capped at 9 and answer a
			// list under result_multi_pick.
			if (mode[2] == 1) {
				assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
				answer.setData(photos.get(0));
			} else {
				assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
				assertEquals(9, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
				answer.putParcelableArrayListExtra("result_multi_pick", photos);
			}
			shadow.receiveResult(picker.intent, Activity.RESULT_OK, answer);

			ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
			assertEquals(EditerActivity.class.getName(), editor.intent.getComponent().getClassName());
			assertEquals(mode[2], editor.intent.getIntExtra("option", 0));
			assertEquals(photos, editor.intent.getParcelableArrayListExtra("result_multi_pick"));
			// All four modes share request code 102; only the option extra tells them apart.
			assertEquals(102, editor.requestCode);
		}
		// A picker left without a pick opens nothing.
		home.findViewById(R.id.grid_btn).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
				null);
		// A cancelled pick must start nothing at all, not even an editor with an empty list.
		assertNull(shadow.getNextStartedActivityForResult());
		// A picker that answers OK without photos: the editor has nothing to edit and closes.
		home.findViewById(R.id.grid_btn).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent());
		// The intent home started for the empty answer is replayed into a real EditerActivity,
		// which must already be finishing after create; destroy then releases it.
		ActivityController<EditerActivity> empty = Robolectric.buildActivity(EditerActivity.class,
				shadow.getNextStartedActivityForResult().intent).create();
		assertTrue(empty.get().isFinishing());
		empty.destroy();
	}

	/**
	 * Host setting: the device's media provider, as far as starting the camera asks it. For apps
	 * targeting below R the framework scans a file:// EXTRA_OUTPUT on start and hands the camera
	 * the content Uri of that file instead.
	 */
	public static class MediaScanAnswer extends ContentProvider {
		/**
		 * Static because the test never holds the provider instance that setupContentProvider
		 * creates; each camera start overwrites it and nothing resets it between tests.
		 */
		static String scannedPath;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The call's arg is kept as the path being scanned; the camera test later writes its
			// photo to that path.
			scannedPath = arg;
			Bundle out = new Bundle();
			// The answered Uri is fixed; the camera test checks that home still passes the file
			// Uri, not this one, to the scan broadcast and the filter screen.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Starting the camera only exercises call, so the other operations answer nothing.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoGoesToGalleryAndFilterScreen() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Without this resolve entry nothing answers ACTION_IMAGE_CAPTURE and the camera button
		// starts nothing, as the next test checks.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Registered before home starts, so the scan made when the camera starts reaches this
		// provider and fills scannedPath.
		Robolectric.setupContentProvider(MediaScanAnswer.class, MediaStore.AUTHORITY);
		HomeActivity home = startHome();
		ShadowActivity shadow = shadowOf(home);

		assertTrue(home.findViewById(R.id.camera_btn).performClick());
		ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(100, capture.requestCode);
		assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera writes its photo into the file behind EXTRA_OUTPUT.
		File photo = new File(MediaScanAnswer.scannedPath);
		// The file Uri of the scanned path is what home must use afterwards, both for the scan
		// broadcast and for the filter screen.
		Uri output = Uri.fromFile(photo);
		Bitmap taken = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		taken.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The camera answers with no data, so home has to find the photo from the output it chose,
		// not from the result intent.
		shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked: it must be the scan request for the photo just
		// taken.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(output, scan.getData());
		ShadowActivity.IntentForResult filter = shadow.getNextStartedActivityForResult();
		assertEquals(FilterShowActivity.class.getName(), filter.intent.getComponent().getClassName());
		assertEquals(output, filter.intent.getData());

		// The camera left without a photo opens nothing.
		home.findViewById(R.id.camera_btn).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
				null);
		assertNull(shadow.getNextStartedActivityForResult());

		// Home is recreated while the camera is open: the photo still reaches the filter screen.
		home.findViewById(R.id.camera_btn).performClick();
		shadow.getNextStartedActivityForResult();
		// recreate swaps in a new HomeActivity, so the output path must survive the old instance
		// for the filter screen to get it.
		home = controller.recreate().get();
		// The result goes straight to the new instance with request code 100 and no data, as the
		// camera answered above.
		home.onActivityResult(100, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(new File(MediaScanAnswer.scannedPath)),
				shadowOf(home).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void cameraButtonWithoutCameraAppStartsNothing() {
		HomeActivity home = startHome();
		assertTrue(home.findViewById(R.id.camera_btn).performClick());
		// No camera app is registered in this test, so the tap must neither start a capture nor
		// close home.
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		assertFalse(home.isFinishing());
	}

	@Test
	public void galleryButtonOpensGalleryToBrowse() {
		HomeActivity home = startHome();
		assertTrue(home.findViewById(R.id.gallery_btn).performClick());
		Intent gallery = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
	}

	/** Shows the share page as home does when the editor answers request 102 with its saved picture. */
	private Uri answerEditorWithSavedPicture(HomeActivity home) throws Exception {
		Bitmap saved = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		saved.eraseColor(Color.BLUE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		saved.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
		final byte[] jpeg = bytes.toByteArray();
		Uri savedUri = Uri.parse("content://media/external/images/media/7");
		// The supplier builds a fresh stream for each open, so every read of the Uri, however
		// many, gets the whole JPEG.
		shadowOf(home.getContentResolver()).registerInputStreamSupplier(savedUri,
				() -> new ByteArrayInputStream(jpeg));

		// The grid mode is replayed with two photos to reach an editor request 102, whose answer
		// then carries the saved Uri as data.
		home.findViewById(R.id.grid_btn).performClick();
		ShadowActivity shadow = shadowOf(home);
		Intent answer = new Intent();
		answer.putParcelableArrayListExtra("result_multi_pick", EditorTestSupport.makePhotos(2));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		Intent editor = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().setData(savedUri));
		EditorTestSupport.idle();
		return savedUri;
	}

	private static void assertSharePageShown(HomeActivity home, boolean shown) {
		// The share page is recognised by three signs together: its share button exists, the
		// toolbar title switches from the app name to the share label, and the settings item is
		// hidden.
		assertEquals(shown, home.findViewById(R.id.share_btn) != null);
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		assertEquals(home.getString(shown ? R.string.action_share : R.string.app_name), toolbar.getTitle());
		assertEquals(!shown, toolbar.getMenu().findItem(R.id.action_settings).isVisible());
	}

	@Test
	public void savedPictureShowsSharePageThatSharesThenGoesHome() throws Exception {
		HomeActivity home = startHome();
		Uri saved = answerEditorWithSavedPicture(home);
		assertSharePageShown(home, true);
		View picture = home.findViewById(R.id.edit_result);
		// Glide decodes in the background: a busy machine may need more than one idle pass.
		int centre = 0;
		// centre starts at 0, so at least one pass runs; the loop stops as soon as the blue
		// channel passes 200, after at most 50 passes.
		for (int pass = 0; pass < 50 && Color.blue(centre) <= 200; pass++) {
			EditorTestSupport.idle();
			Bitmap shown = EditorTestSupport.snapshot(picture);
			centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		}
		assertTrue(Integer.toHexString(centre), Color.blue(centre) > 200 && Color.red(centre) < 50);

		assertTrue(home.findViewById(R.id.share_btn).performClick());
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The chooser covers home; coming back from it, home is home again.
		controller.pause().saveInstanceState(new Bundle()).stop();
		// Stopping and restarting home as the chooser would must leave it back on the plain home
		// screen, because the share was made.
		controller.restart().start().resume();
		EditorTestSupport.idle();
		assertSharePageShown(home, false);
	}

	@Test
	public void backOrArrowClosesSharePage() throws Exception {
		HomeActivity home = startHome();
		answerEditorWithSavedPicture(home);
		// Back on the share page closes only the page; the activity stays open, unlike back on
		// home itself.
		home.onBackPressed();
		EditorTestSupport.idle();
		assertSharePageShown(home, false);
		assertFalse(home.isFinishing());

		answerEditorWithSavedPicture(home);
		assertSharePageShown(home, true);
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		ImageButton arrow = null;
		// The toolbar's up arrow is found by type, not id: the last ImageButton child is taken.
		for (int c = 0; c < toolbar.getChildCount(); c++) {
			if (toolbar.getChildAt(c) instanceof ImageButton) {
				arrow = (ImageButton) toolbar.getChildAt(c);
			}
		}
		assertTrue(arrow.performClick());
		EditorTestSupport.idle();
		assertSharePageShown(home, false);

		// Only a share sends home back: leaving the page open and coming back keeps it.
		answerEditorWithSavedPicture(home);
		// Same pause and restart as after a share, but without a share the page must still be
		// shown afterwards.
		controller.pause().saveInstanceState(new Bundle()).stop();
		controller.restart().start().resume();
		EditorTestSupport.idle();
		assertSharePageShown(home, true);
	}

	@Test
	public void backOnHomeLeavesApp() {
		HomeActivity home = startHome();
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void promotionIconOpensGiftActivity() {
		HomeActivity home = startHome();
		assertTrue(home.findViewById(R.id.promotion_icon).performClick());
		// Only the component is compared: the promotion icon must start GiftActivity by explicit
		// class.
		assertEquals(new ComponentName(home, GiftActivity.class),
				shadowOf(home).getNextStartedActivity().getComponent());
	}
}
