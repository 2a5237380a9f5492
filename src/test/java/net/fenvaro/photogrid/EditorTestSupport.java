package net.fenvaro.photogrid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Photos made by the tests, and the editor started as the home screen starts it. */
public final class EditorTestSupport {

	/** One solid colour a photo, so the tests can tell the photos apart by their pixels. */
	public static final int[] PHOTO_COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
			Color.CYAN, Color.MAGENTA, Color.GRAY, Color.BLACK, 0xFFFF8800 };

	private EditorTestSupport() {
	}

	/** Writes count solid-colour JPEG photos (400x300) into the app's cache folder. */
	public static ArrayList<Uri> makePhotos(int count) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < count; i++) {
			Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			photo.eraseColor(PHOTO_COLORS[i % PHOTO_COLORS.length]);
			File file = new File(app.getCacheDir(), "photo_" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			uris.add(Uri.fromFile(file));
		}
		return uris;
	}

	/** Lets EditerActivity's bindService reach a real SaveService, as a device would. */
	public static SaveService bindSaveService() {
		Application app = RuntimeEnvironment.getApplication();
		SaveService service = Robolectric.setupService(SaveService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SaveService.class), service.onBind(null));
		return service;
	}

	/** The editor as home starts it from a picker result: "option" 1..4 and the picked photos. */
	public static ActivityController<EditerActivity> startEditor(int option, int photoCount)
			throws IOException {
		bindSaveService();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditerActivity.class);
		intent.putParcelableArrayListExtra("result_multi_pick", makePhotos(photoCount));
		intent.putExtra("option", option);
		ActivityController<EditerActivity> controller = Robolectric.buildActivity(
				EditerActivity.class, intent).setup().visible();
		idle();
		return controller;
	}

	/** Runs the main looper while the background work (photo decoding) finishes. */
	public static void idle() {
		for (int i = 0; i < 8; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** A picture of what the view shows now. */
	public static Bitmap snapshot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
