package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import net.fenvaro.photogrid.filtershow.FilterShowActivity;
import net.fenvaro.photogrid.ui.ColorPicker;
import net.fenvaro.photogrid.ui.GroupView;
import net.fenvaro.photogrid.ui.HListView;

/** Editor jobs on the grid canvas (E1-E7, E11, E12, E17), driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorGridTest {

	/** The last shown view of that class under root. */
	static <T extends View> T find(View root, Class<T> cls) {
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				T found = find(g.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return cls.isInstance(root) && root.isShown() ? cls.cast(root) : null;
	}

	/** A finger tap at (x, y) of v, through the activity as the window hands it on. */
	static void tap(EditerActivity a, View v, float x, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		EditorTestSupport.idle();
	}

	/** A finger held still on the middle of the cell for two seconds, then lifted. */
	static void hold(EditerActivity a, View cell) {
		int[] at = new int[2];
		cell.getLocationInWindow(at);
		float x = at[0] + cell.getWidth() / 2f, y = at[1] + cell.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
		EditorTestSupport.idle();
	}

	static void tapCell(EditerActivity a, View cell) {
		tap(a, (View) cell.getParent(), (cell.getLeft() + cell.getRight()) / 2f,
				(cell.getTop() + cell.getBottom()) / 2f);
	}

	/** Clicks row p of a horizontal list (tool box, deck, controller, colour strip). */
	static void clickRow(RecyclerView list, int p) {
		list.scrollToPosition(p);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		list.findViewHolderForAdapterPosition(p).itemView.performClick();
		EditorTestSupport.idle();
	}

	static void tool(EditerActivity a, int p) {
		clickRow((RecyclerView) a.findViewById(R.id.tools_box), p);
	}

	/** The list of the panel now shown above the tool box (deck or per-photo controller). */
	static HListView panel(EditerActivity a) {
		return find(a.findViewById(R.id.frament_container), HListView.class);
	}

	static int pixel(View v, int x, int y) {
		return EditorTestSupport.snapshot(v).getPixel(x, y);
	}

	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 30
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 30
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
	}

	static void assertNear(int expected, int actual) {
		assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
				near(expected, actual));
	}

	static GroupView grid(EditerActivity a) {
		return find(a.findViewById(R.id.container), GroupView.class);
	}

	/** Colour at a fraction of the canvas: which photo a template puts there. */
	static int at(GroupView g, float fx, float fy) {
		return pixel(g, (int) (g.getWidth() * fx), (int) (g.getHeight() * fy));
	}

	private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

	@Test
	public void gridPhotosFillTheCellsOfTheFirstTemplate() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 3).get();
		GroupView g = grid(a);
		assertEquals(getString(R.string.mode_grid), ((TextView) a.findViewById(R.id.action_title)).getText());
		// layout_3.xml, first template: three columns, photo i in column i.
		assertNear(RED, at(g, 1 / 6f, 0.5f));
		assertNear(GREEN, at(g, 3 / 6f, 0.5f));
		assertNear(BLUE, at(g, 5 / 6f, 0.5f));
		assertNear(Color.WHITE, pixel(g, 1, g.getHeight() / 2));
	}

	@Test
	public void layoutDeckPicksTemplateRandomAndRatio() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 3).get();
		GroupView g = grid(a);
		tool(a, 0);
		// Deck rows: Ratio, Random, then the four templates of layout_3.xml.
		assertEquals(6, panel(a).getAdapter().getItemCount());
		clickRow(panel(a), 5);
		// Template 3: photo 0 across the top, photos 1 and 2 below.
		assertNear(RED, at(g, 5 / 6f, 0.25f));
		assertNear(GREEN, at(g, 1 / 6f, 0.75f));
		// Random picks any of the four templates, template 3 too (the only one with photo 1 at the
		// bottom left), so it is tapped until it leaves template 3.
		for (int i = 0; i < 40 && near(GREEN, at(g, 1 / 6f, 0.75f)); i++) {
			clickRow(panel(a), 1);
		}
		assertFalse(near(GREEN, at(g, 1 / 6f, 0.75f)));
		clickRow(panel(a), 0);
		clickRow(panel(a), 1);
		assertEquals(300, g.getWidth());
		assertEquals(225, g.getHeight());
		// Back closes the deck; one tap on Layout opens it again.
		a.onBackPressed();
		EditorTestSupport.idle();
		assertNull(panel(a));
		tool(a, 0);
		assertNotNull(panel(a));
	}

	@Test
	public void shakeSwitchesToAnotherTemplateWhenTheSettingIsOn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_shake_to_switch_layout", true).commit();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Shadows.shadowOf(sensors).addSensor(accelerometer);
		EditerActivity a = EditorTestSupport.startEditor(2, 3).get();
		GroupView g = grid(a);
		tool(a, 0);
		clickRow(panel(a), 5);
		a.onBackPressed();
		EditorTestSupport.idle();
		// A gentle move is no shake.
		Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 9.8f, 0 }).build());
		EditorTestSupport.idle();
		assertNear(GREEN, at(g, 1 / 6f, 0.75f));
		// A shake picks any template, the current one too: shakes a second apart leave it.
		for (int i = 0; i < 20 && near(GREEN, at(g, 1 / 6f, 0.75f)); i++) {
			ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
			Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 30, 20, 9.8f }).build());
			EditorTestSupport.idle();
		}
		assertFalse(near(GREEN, at(g, 1 / 6f, 0.75f)));
	}

	@Test
	public void ratioDeckReshapesTheCanvas() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 2).get();
		GroupView g = grid(a);
		tool(a, 1);
		// Rows 1:1, 4:3, 3:4, 16:9, 9:16.
		clickRow(panel(a), 1);
		assertEquals(300, g.getWidth());
		assertEquals(225, g.getHeight());
		clickRow(panel(a), 2);
		assertEquals(225, g.getWidth());
		assertEquals(300, g.getHeight());
		assertNear(GREEN, at(g, 0.75f, 0.5f));
		clickRow(panel(a), 0);
		assertEquals(300, g.getHeight());
		assertEquals(300, g.getWidth());
	}

	@Test
	public void backgroundDeckSetsNoneColourOrTiledPicture() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 2).get();
		GroupView g = grid(a);
		tool(a, 2);
		// Rows: None, Colour, then the themes of assets backgrounds/ (blocks, dots).
		clickRow(panel(a), 2);
		clickRow(panel(a), 0);
		Bitmap tile = BitmapFactory.decodeStream(a.getAssets().open("backgrounds/blocks/picture_01.png"));
		Bitmap shot = EditorTestSupport.snapshot(g);
		// The picture repeats down the gap between the two cells.
		int gap = g.getWidth() / 2;
		for (int y = 0; y < shot.getHeight(); y += 3) {
			assertNear(tile.getPixel(gap % tile.getWidth(), y % tile.getHeight()), shot.getPixel(gap, y));
		}
		a.onBackPressed();
		EditorTestSupport.idle();
		tool(a, 2);
		clickRow(panel(a), 1);
		ColorPicker colours = find(a.findViewById(R.id.frament_container), ColorPicker.class);
		clickRow(colours, 20);
		View swatch = colours.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.color_item);
		assertNear(((ColorDrawable) swatch.getBackground()).getColor(), pixel(g, 1, 150));
		a.onBackPressed();
		EditorTestSupport.idle();
		tool(a, 2);
		clickRow(panel(a), 0);
		assertNear(Color.WHITE, pixel(g, 1, 150));
	}

	@Test
	public void borderDeckDrawsLaceOrNone() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 2).get();
		GroupView g = grid(a);
		tool(a, 3);
		clickRow(panel(a), 1);
		Bitmap lace = BitmapFactory.decodeResource(a.getResources(), R.drawable.lace_red_top);
		assertNear(lace.getPixel(lace.getWidth() / 2, 0), pixel(g, 150, 0));
		clickRow(panel(a), 0);
		assertNear(Color.WHITE, pixel(g, 150, 0));
	}

	@Test
	public void singleModeShowsOnePhotoUnderTheFilterTitle() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(1, 1).get();
		GroupView g = grid(a);
		TextView title = (TextView) a.findViewById(R.id.action_title);
		assertEquals(getString(R.string.mode_filter), title.getText());
		assertFalse(title.isEnabled());
		assertEquals(1, g.getChildCount());
		assertNear(RED, at(g, 0.1f, 0.1f));
		assertNear(RED, at(g, 0.9f, 0.9f));
		// The second template of layout_1.xml clips the photo to a diamond.
		tool(a, 0);
		clickRow(panel(a), 3);
		assertNear(Color.WHITE, at(g, 0.1f, 0.1f));
		assertNear(RED, at(g, 0.5f, 0.1f));
		assertNear(RED, at(g, 0.5f, 0.5f));
		// A grid pick of one photo is opened the same way.
		a = EditorTestSupport.startEditor(2, 1).get();
		assertEquals(getString(R.string.mode_filter),
				((TextView) a.findViewById(R.id.action_title)).getText());
	}

	@Test
	public void perPhotoControllerMovesZoomsRotatesMirrorsAndSwaps() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 3).get();
		GroupView g = grid(a);
		View c0 = g.getChildAt(0), c1 = g.getChildAt(1);
		int x = (c0.getLeft() + c0.getRight()) / 2, top = c0.getTop(), w = c0.getWidth();
		tapCell(a, c0);
		// Held still for two seconds, a touch is no tap: the photo keeps its controller.
		hold(a, c0);
		HListView commands = panel(a);
		assertNotNull(commands);
		// Rows: down left right up horizontal rotate90 swap filter zoom_out zoom_in rotateP10 rotateN10.
		assertEquals(12, commands.getAdapter().getItemCount());
		clickRow(commands, 0);
		assertNear(Color.WHITE, pixel(g, x, top + 4));
		clickRow(commands, 3);
		assertNear(RED, pixel(g, x, top + 4));
		clickRow(commands, 9);
		assertNear(Color.WHITE, pixel(g, x, top + 6));
		clickRow(commands, 8);
		assertNear(RED, pixel(g, x, top + 6));
		clickRow(commands, 10);
		int left = pixel(g, c0.getLeft() + 3, top + 3), right = pixel(g, c0.getRight() - 3, top + 3);
		assertTrue(near(Color.WHITE, left) != near(Color.WHITE, right));
		clickRow(commands, 4);
		assertNear(right, pixel(g, c0.getLeft() + 3, top + 3));
		assertNear(left, pixel(g, c0.getRight() - 3, top + 3));
		clickRow(commands, 10);
		assertNear(RED, pixel(g, c0.getLeft() + 3, top + 3));
		assertNear(RED, pixel(g, c0.getRight() - 3, top + 3));
		clickRow(commands, 11);
		clickRow(commands, 11);
		assertTrue(near(Color.WHITE, pixel(g, c0.getLeft() + 3, top + 3))
				!= near(Color.WHITE, pixel(g, c0.getRight() - 3, top + 3)));
		clickRow(commands, 9);
		clickRow(commands, 5);
		// Turned a quarter, the zoomed photo covers the tall cell again.
		assertNear(RED, pixel(g, x, top + 6));
		clickRow(commands, 6);
		tapCell(a, c1);
		assertNear(GREEN, at(g, 1 / 6f, 0.5f));
		assertNear(RED, at(g, 3 / 6f, 0.5f));
	}

	@Test
	public void openPanelsComeBackWhenTheEditorIsRecreated() throws Exception {
		// The system rebuilds an open panel (a setting change, a restored process): the background
		// deck with its colour panel, the per-photo controller, and the draw, sticker and text panels
		// with their inner pages. Back closes each.
		ActivityController<EditerActivity> c = EditorTestSupport.startEditor(2, 2);
		tool(c.get(), 2);
		clickRow(panel(c.get()), 1);
		recreateThenBack(c, R.id.deck_content);
		tapCell(c.get(), grid(c.get()).getChildAt(0));
		recreateThenBack(c, R.id.edit_single_item_controller_list);
		String[] tools = { "Draw", "Sticker", "Text" };
		int[] shown = { R.id.brush_panel, R.id.sticker_box_viewpager, R.id.edit_text };
		for (int i = 0; i < tools.length; i++) {
			DrawTest.tool(c.get(), R.array.editer_grid_tools_box_key, tools[i]);
			recreateThenBack(c, shown[i]);
		}
	}

	private static void recreateThenBack(ActivityController<EditerActivity> c, int shown) {
		EditerActivity a = c.recreate().get();
		EditorTestSupport.idle();
		assertNotNull("shown", a.findViewById(shown));
		a.onBackPressed();
		EditorTestSupport.idle();
		assertNull("gone", a.findViewById(shown));
	}

	@Test
	public void filterRoundTripReplacesThePhoto() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 2).get();
		GroupView g = grid(a);
		tapCell(a, g.getChildAt(0));
		clickRow(panel(a), 7);
		Intent started = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(FilterShowActivity.class.getName(), started.getComponent().getClassName());
		FilterShowActivity filter = Robolectric.buildActivity(FilterShowActivity.class, started)
				.setup().get();
		clickButton(filter.getWindow().getDecorView(), getString(R.string.filtershow_grey));
		clickButton(filter.getWindow().getDecorView(), getString(R.string.filtershow_apply));
		assertEquals(EditerActivity.RESULT_OK, Shadows.shadowOf(filter).getResultCode());
		Shadows.shadowOf(a).receiveResult(started, EditerActivity.RESULT_OK,
				Shadows.shadowOf(filter).getResultIntent());
		EditorTestSupport.idle();
		int grey = at(g, 0.25f, 0.5f);
		assertTrue(Math.abs(Color.red(grey) - Color.green(grey)) < 8 && Color.red(grey) < 120);
		assertNear(GREEN, at(g, 0.75f, 0.5f));
	}

	@Test
	public void backAndHomeArrowAskBeforeLeaving() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 2).get();
		// An open panel is closed first, without asking.
		tapCell(a, grid(a).getChildAt(0));
		assertNotNull(panel(a));
		a.onBackPressed();
		EditorTestSupport.idle();
		assertNull(panel(a));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		a.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(getString(R.string.hint_for_back), Shadows.shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		EditorTestSupport.idle();
		assertFalse(a.isFinishing());
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(getString(R.string.hint_for_back), Shadows.shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestSupport.idle();
		assertTrue(a.isFinishing());
	}

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void clickButton(View root, String text) {
		if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				clickButton(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}
}
