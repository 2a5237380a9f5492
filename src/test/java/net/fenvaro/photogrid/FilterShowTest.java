/*
 * Drives the filter screen through Robolectric with a solid red photo from EditorTestSupport. The
 * shown image must turn grey when Grey is pressed, and Apply must write a full-size grey photo
 * into the folder named by the save-path preference and return its Uri with RESULT_OK. Cancel,
 * Back and an unreadable photo must each finish with RESULT_CANCELED. Every start builds a fresh
 * activity and idles so decoding finishes before pixels are read.
 */
package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;

import net.fenvaro.photogrid.filtershow.FilterShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Job F1: the filter screen shows the photo, filters it and answers the saved result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterShowTest {

	private static final String ACTION_EDIT_FILTER = "fenvaro.intent.action.PhotoGrid2.EDIT_FILTER";

	/**
	 * Opens the screen with the edit action and the photo Uri as data; the idle step lets the
	 * photo decode before the caller reads the view.
	 */
	private static FilterShowActivity start(Uri photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterShowActivity.class)
				.setAction(ACTION_EDIT_FILTER).setData(photo);
		FilterShowActivity activity = Robolectric.buildActivity(FilterShowActivity.class, intent)
				.setup().visible().get();
		EditorTestSupport.idle();
		return activity;
	}


	/**
	 * Grey means the three channels lie within 8 of each other; red under 120 also rules out the
	 * source red, whose red channel is above 200.
	 */
	private static void assertGrey(int pixel) {
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.green(pixel)) < 8
				&& Math.abs(Color.blue(pixel) - Color.green(pixel)) < 8 && Color.red(pixel) < 120);
	}

	@Test
	public void appliesChosenFilterAndAnswersTheSavedResult() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(app.getExternalFilesDir(null), "filtered");
		// The screen writes into the folder kept under this key, and the saved file's parent is
		// checked against it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_key_save_path", folder.getPath()).commit();
		FilterShowActivity activity = start(EditorTestSupport.makePhotos(1).get(0));
		View root = activity.findViewById(android.R.id.content);

		ImageView image = EditorTestSupport.find(root, ImageView.class, null);
		Bitmap shown = EditorTestSupport.snapshot(image);
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
		// Buttons are found by their label text, so a changed label breaks the lookup.
		EditorTestSupport.find(root, Button.class, "Grey").performClick();
		shown = EditorTestSupport.snapshot(image);
		assertGrey(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		EditorTestSupport.find(root, Button.class, "Apply").performClick();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Uri result = shadow.getResultIntent().getData();
		File saved = new File(result.getPath());
		assertEquals(folder, saved.getParentFile());
		InputStream in = app.getContentResolver().openInputStream(result);
		Bitmap written = BitmapFactory.decodeStream(in);
		in.close();
		// 400 is the width makePhotos gives each photo, so the file keeps full size; (200, 150) is
		// its centre.
		assertEquals(400, written.getWidth());
		assertGrey(written.getPixel(200, 150));
	}

	@Test
	public void cancelBackAndUnreadablePhotoAnswerCanceled() throws Exception {
		Uri photo = EditorTestSupport.makePhotos(1).get(0);
		FilterShowActivity activity = start(photo);
		EditorTestSupport.find(activity.findViewById(android.R.id.content), Button.class, "Cancel").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());

		activity = start(photo);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());

		// A photo that cannot be read: Apply writes nothing and answers RESULT_CANCELED.
		activity = start(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(),
				"missing.jpg")));
		// No such file exists in the cache folder, so the screen has no photo to filter.
		EditorTestSupport.find(activity.findViewById(android.R.id.content), Button.class, "Apply").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
		// This failing Apply sets no result data, unlike the success path.
		assertNull(Shadows.shadowOf(activity).getResultIntent());
	}
}
