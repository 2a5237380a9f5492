/*
 * Starts the app the way a launcher would and checks its home screen. The package manager gives
 * the package's single launcher activity, and Robolectric builds that activity with native
 * graphics. The test then checks the three-page banner pager, nine visible controls, and the
 * carousel's timing on the simulated main looper clock. Last, it draws the window into a bitmap
 * and saves it as a PNG.
 */
package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the activity that the manifest names as launcher, as a device would, checks
 * the home screen (job H1) and writes a picture of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherStartsHomeScreen() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// Exactly one match is required, so the index 0 reads below cannot pick an arbitrary
		// entry.
		assertEquals(1, found.size());
		launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		// setup() drives create, start, resume and visible, so views are laid out before they are
		// queried.
		Activity home = Robolectric.buildActivity(cls, launcher).setup().get();
		assertTrue(home instanceof HomeActivity);

		ViewPager pager = (ViewPager) home.findViewById(R.id.main_pager);
		assertEquals(3, pager.getAdapter().getCount());
		for (int id : new int[] { R.id.toolbar, R.id.indicator, R.id.promotion_icon, R.id.camera_btn,
				R.id.gallery_btn, R.id.grid_btn, R.id.filter_btn, R.id.free_btn, R.id.filmstrip_btn }) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		// The banner carousel advances every 6 s and wraps to the first.
		assertEquals(0, pager.getCurrentItem());
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
		// From page 1, twelve seconds give two steps: 1 to 2, then 2 wraps to 0.
		ShadowLooper.idleMainLooper(12, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, pager.getCurrentItem());

		View root = home.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size from setup().
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The relative path resolves against the working directory, and the stream throws if
		// target/ is absent.
		File out = new File("target/home.png");
		FileOutputStream stream = new FileOutputStream(out);
		picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		assertNotNull(out.exists() ? out : null);
	}
}
