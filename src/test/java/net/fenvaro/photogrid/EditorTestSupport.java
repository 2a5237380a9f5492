package net.fenvaro.photogrid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

	/** A finger moved from (x1,y1) to (x2,y2) of the view, through the activity as a device does. */
	public static void drag(Activity a, View v, float x1, float y1, float x2, float y2) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1, at[1] + y1, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					at[0] + x1 + (x2 - x1) * i / 10, at[1] + y1 + (y2 - y1) * i / 10, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, at[0] + x2, at[1] + y2, 0));
		idle();
	}

	/** The first view of that type under root, with that text when text is not null. */
	public static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) root).getChildCount(); c++) {
				T found = find(((ViewGroup) root).getChildAt(c), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A picture of what the view shows now. */
	public static Bitmap snapshot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
