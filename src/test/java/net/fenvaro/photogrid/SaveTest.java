package net.fenvaro.photogrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import com.alexvasilkov.gestures.views.GestureImageView;

import net.fenvaro.photogrid.utils.PhotoGridUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job E16: the editor's save dialog writes the collage into the save folder and answers it to
 * home, which shows the share page (job H10). Grid, free and filmstrip each build their own bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ServicesTest.registerMediaStandIn();
	}

	/** Taps the editor's save action and answers the save options dialog it shows. */
	private static Dialog openSaveDialog(EditerActivity editor) {
		editor.findViewById(R.id.action_save).performClick();
		EditorTestSupport.idle();
		return ((DialogFragment) editor.getSupportFragmentManager()
				.findFragmentByTag("SaveDialogFragment")).getDialog();
	}

	/** Taps the dialog's save word and waits until the editor has answered. */
	private static void save(final EditerActivity editor, Dialog dialog) throws Exception {
		dialog.findViewById(R.id.dialog_save).performClick();
		ServicesTest.idleUntil(() -> editor.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
	}

	/**
	 * The picture the editor answered, after checking that it lies in the folder and that its
	 * first bytes give its file type.
	 */
	private Bitmap written(EditerActivity editor, File folder, byte[] magic) throws Exception {
		Uri saved = Shadows.shadowOf(editor).getResultIntent().getData();
		File file = new File(PhotoGridUtil.getRealFilePath(app, saved));
		assertEquals(folder.getPath(), file.getParent());
		byte[] head = new byte[magic.length];
		FileInputStream in = new FileInputStream(file);
		in.read(head);
		in.close();
		assertArrayEquals(magic, head);
		return BitmapFactory.decodeFile(file.getPath());
	}

	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8 };

	/** Pixels of the collage in a part of the picture that are green at half strength. */
	private static int halfGreen(Bitmap picture, int top, int bottom) {
		int count = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = picture.getWidth() / 2; x < picture.getWidth(); x++) {
				int p = picture.getPixel(x, y);
				if (Color.green(p) > 90 && Color.green(p) < 170 && Color.red(p) < 50) {
					count++;
				}
			}
		}
		return count;
	}

	private static boolean near(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) < 24
				&& Math.abs(Color.green(pixel) - Color.green(color)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
	}


	@Test
	public void gridSaveWritesChosenPictureAndHomeSharesIt() throws Exception {
		// A save folder that does not exist yet, as on a fresh install; the folder browser opens
		// at the stored path and its up row and OK choose the parent.
		File folder = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "Fresh");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_save_path",
				new File(folder, "Collages").getPath()).commit();
		EditerActivity editor = EditorTestSupport.startEditor(2, 2).get();
		Dialog dialog = openSaveDialog(editor);
		dialog.findViewById(R.id.dialog_save_path).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		ListView rows = EditorTestSupport.find(browser.getWindow().getDecorView(), ListView.class, null);
		rows.performItemClick(null, 0, 0);
		clickText(browser.getWindow().getDecorView(), app.getString(R.string.ok));
		assertEquals(folder.getPath(), ((TextView) dialog.findViewById(
				R.id.dialog_save_option_summary)).getText().toString());
		assertFalse(folder.exists());

		((Spinner) dialog.findViewById(R.id.dialog_quality)).setSelection(2); // 1080P
		((Spinner) dialog.findViewById(R.id.dialog_format)).setSelection(0); // .JPG
		CheckBox watermark = (CheckBox) dialog.findViewById(R.id.dialog_watermark);
		assertFalse(watermark.isChecked());
		watermark.performClick();
		EditorTestSupport.idle();
		save(editor, dialog);

		Bitmap picture = written(editor, folder, JPEG);
		assertEquals(1080, picture.getWidth());
		// The half-transparent black watermark lies over the green photo at the bottom right.
		assertTrue(halfGreen(picture, picture.getHeight() * 3 / 4, picture.getHeight()) > 500);
		assertEquals(0, halfGreen(picture, 0, picture.getHeight() / 2));
		// The answer is the picture's MediaStore row.
		Intent answer = Shadows.shadowOf(editor).getResultIntent();
		Uri saved = answer.getData();
		Cursor row = app.getContentResolver().query(saved,
				new String[] { MediaStore.Images.ImageColumns.MIME_TYPE }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("image/jpeg", row.getString(0));
		row.close();
		boolean announced = false;
		for (Intent news : Shadows.shadowOf(app).getBroadcastIntents()) {
			announced |= "android.hardware.action.NEW_PICTURE".equals(news.getAction())
					&& saved.equals(news.getData());
		}
		assertTrue(announced);

		// Home shows the share page with the saved picture; its button shares it.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(
				HomeActivity.class).setup().visible();
		final HomeActivity home = controller.get();
		home.onActivityResult(102, Activity.RESULT_OK, answer);
		ServicesTest.idleUntil(() -> home.findViewById(R.id.edit_result) != null
				&& ((GestureImageView) home.findViewById(R.id.edit_result)).getDrawable() != null);
		GestureImageView image = (GestureImageView) home.findViewById(R.id.edit_result);
		assertTrue(image.getController().getSettings().isZoomEnabled());
		Drawable shown = image.getDrawable();
		Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		shown.setBounds(0, 0, 100, 100);
		shown.draw(new Canvas(page));
		assertTrue(near(page.getPixel(25, 50), Color.RED));
		assertTrue(near(page.getPixel(75, 25), Color.GREEN));
		home.findViewById(R.id.share_btn).performClick();
		Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
		controller.pause().stop().destroy();
	}

	private static void clickText(View view, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void saveThatCannotWriteKeepsTheEditorOpen() throws Exception {
		// The save path lies under a file, so no folder and no picture can be made there.
		File blocked = new File(app.getExternalFilesDir(null), "blocked");
		assertTrue(blocked.createNewFile());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_save_path",
				new File(blocked, "Collages").getPath()).commit();
		EditerActivity editor = EditorTestSupport.startEditor(2, 2).get();
		openSaveDialog(editor).findViewById(R.id.dialog_save).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		ServicesTest.idleUntil(() -> !progress.isShowing());
		assertFalse(progress.isShowing());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void freeSaveWritesTheFreeCollage() throws Exception {
		EditerActivity editor = EditorTestSupport.startEditor(3, 2).get();
		Dialog dialog = openSaveDialog(editor);
		assertEquals(PhotoGridUtil.DEFAULT_SAVE_PATH, ((TextView) dialog.findViewById(
				R.id.dialog_save_option_summary)).getText().toString());
		save(editor, dialog);

		// Stored defaults: 720P, PNG, no watermark.
		Bitmap picture = written(editor, new File(PhotoGridUtil.DEFAULT_SAVE_PATH), PNG);
		assertEquals(720, picture.getWidth());
		boolean red = false;
		boolean green = false;
		for (int y = 0; y < picture.getHeight(); y += 8) {
			for (int x = 0; x < picture.getWidth(); x += 8) {
				red |= near(picture.getPixel(x, y), Color.RED);
				green |= near(picture.getPixel(x, y), Color.GREEN);
			}
		}
		assertTrue(red && green);
	}

	@Test
	public void filmstripSaveOffersLowResolutionsOnly() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_key_output_resolution", "1080P")
				.putBoolean("pref_key_show_watermark", true).commit();
		EditerActivity editor = EditorTestSupport.startEditor(4, 2).get();
		Dialog dialog = openSaveDialog(editor);
		Spinner resolution = (Spinner) dialog.findViewById(R.id.dialog_quality);
		assertEquals(2, resolution.getAdapter().getCount());
		assertEquals("480P", resolution.getSelectedItem().toString());
		assertEquals(".PNG", ((Spinner) dialog.findViewById(R.id.dialog_format))
				.getSelectedItem().toString());
		assertTrue(((CheckBox) dialog.findViewById(R.id.dialog_watermark)).isChecked());
		save(editor, dialog);

		// The strip of two square photos, one below the other, at the chosen 480 wide.
		Bitmap picture = written(editor, new File(PhotoGridUtil.DEFAULT_SAVE_PATH), PNG);
		assertEquals(480, picture.getWidth());
		assertTrue(picture.getHeight() > 900);
		assertTrue(near(picture.getPixel(240, picture.getHeight() / 4), Color.RED));
		assertTrue(near(picture.getPixel(240, picture.getHeight() * 3 / 5), Color.GREEN));
		assertTrue(halfGreen(picture, picture.getHeight() * 7 / 8, picture.getHeight()) > 100);
	}
}
