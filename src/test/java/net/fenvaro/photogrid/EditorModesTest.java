package net.fenvaro.photogrid;

import static net.fenvaro.photogrid.EditorGridTest.assertNear;
import static net.fenvaro.photogrid.EditorGridTest.clickRow;
import static net.fenvaro.photogrid.EditorGridTest.find;
import static net.fenvaro.photogrid.EditorGridTest.getString;
import static net.fenvaro.photogrid.EditorGridTest.near;
import static net.fenvaro.photogrid.EditorGridTest.panel;
import static net.fenvaro.photogrid.EditorGridTest.pixel;
import static net.fenvaro.photogrid.EditorGridTest.tap;
import static net.fenvaro.photogrid.EditorGridTest.tapCell;
import static net.fenvaro.photogrid.EditorGridTest.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fenvaro.photogrid.ui.ColorPicker;
import net.fenvaro.photogrid.ui.FilmstripHScrollView;
import net.fenvaro.photogrid.ui.FilmstripScrollView;
import net.fenvaro.photogrid.ui.FilmstripView;
import net.fenvaro.photogrid.ui.FreeView;
import net.fenvaro.photogrid.ui.GroupView;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/** Editor jobs of the free and filmstrip modes and the mode switch (E8-E10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorModesTest {


	static String toolTitle(EditerActivity a, int p) {
		RecyclerView tools = (RecyclerView) a.findViewById(R.id.tools_box);
		return ((TextView) tools.findViewHolderForAdapterPosition(p).itemView
				.findViewById(R.id.tools_title)).getText().toString();
	}

	/** Picks a mode in the title popup, as a user does. */
	static void switchMode(EditerActivity a, int position) {
		a.findViewById(R.id.action_title).performClick();
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = find(popup.getContentView(), ListView.class);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		EditorTestSupport.idle();
	}

	static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

	@Test
	public void freeModePlacesDragsScalesAndTogglesBorders() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(3, 2).get();
		FreeView free = find(a.findViewById(R.id.container), FreeView.class);
		assertEquals(getString(R.string.mode_free), ((TextView) a.findViewById(R.id.action_title)).getText());
		// free_layouts.xml, count 2: photo 0 in a half-size box at (0.05, 0.08), photo 1 at
		// (0.45, 0.42); the 4:3 photos fit the boxes' width.
		assertNear(RED, pixel(free, 90, 80));
		assertNear(GREEN, pixel(free, 210, 182));
		assertNear(Color.WHITE, pixel(free, 290, 10));
		assertNear(Color.WHITE, pixel(free, 90, 200));
		// A point just inside photo 1's top edge shows the white border, until "None". Photo 1
		// is 150x112 at (0.45, 0.42) of the 300 px canvas, turned 6 degrees.
		Rect photo1 = new Rect((int) (0.45f * 300), (int) (0.42f * 300), 0, 0);
		photo1.right = photo1.left + 150;
		photo1.bottom = photo1.top + 112;
		float[] sides = PhotoGridUtil.calculateBorderCoordinateSet(photo1, 6);
		float mx = (sides[0] + sides[2]) / 2, my = (sides[1] + sides[3]) / 2;
		double d = Math.hypot(photo1.exactCenterX() - mx, photo1.exactCenterY() - my);
		int[] edge = { Math.round(mx + (float) ((photo1.exactCenterX() - mx) / d)),
				Math.round(my + (float) ((photo1.exactCenterY() - my) / d)) };
		assertNear(Color.WHITE, pixel(free, edge[0], edge[1]));
		tool(a, 3);
		assertEquals(getString(R.string.tools_box_border), toolTitle(a, 3));
		assertNear(GREEN, pixel(free, edge[0], edge[1]));
		tool(a, 3);
		assertNear(Color.WHITE, pixel(free, edge[0], edge[1]));

		// Tap photo 0: the per-photo controller opens; Back closes it, another tap reopens it.
		tap(a, free, 90, 80);
		assertEquals(10, panel(a).getAdapter().getItemCount());
		a.onBackPressed();
		EditorTestSupport.idle();
		assertNull(panel(a));
		tap(a, free, 90, 80);
		assertNotNull(panel(a));

		EditorTestSupport.drag(a, free, 90, 80, 130, 80);
		assertNear(Color.WHITE, pixel(free, 30, 80));
		assertNear(RED, pixel(free, 190, 80));

		// The rotate handle on the bottom-right corner, pulled outward, enlarges the photo about
		// its centre (a plain drag would move it away from the top-left). Photo 0 is now 150x112
		// at (0.05, 0.08) moved 40 px right, turned -8 degrees.
		Rect photo0 = new Rect((int) (0.05f * 300) + 40, (int) (0.08f * 300), 0, 0);
		photo0.right = photo0.left + 150;
		photo0.bottom = photo0.top + 112;
		float[] corners = PhotoGridUtil.calculateBorderCoordinateSet(photo0, -8);
		float cx = photo0.exactCenterX(), cy = photo0.exactCenterY();
		int px = (int) (cx + 1.3f * (corners[0] - cx)), py = (int) (cy + 1.3f * (corners[1] - cy));
		assertNear(Color.WHITE, pixel(free, px, py));
		EditorTestSupport.drag(a, free, corners[14], corners[15], cx + 1.6f * (corners[14] - cx), cy + 1.6f * (corners[15] - cy));
		assertNear(RED, pixel(free, px, py));

		// Ratio deck: 4:3.
		tool(a, 0);
		clickRow(panel(a), 1);
		assertEquals(300, free.getWidth());
		assertEquals(225, free.getHeight());
	}

	@Test
	public void filmstripIsVerticalAndHorizonTogglesItHorizontal() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(4, 3).get();
		View container = a.findViewById(R.id.container);
		FilmstripView strip = find(container, FilmstripView.class);
		assertNotNull(find(container, FilmstripScrollView.class));
		View c0 = strip.getChildAt(0), c1 = strip.getChildAt(1);
		assertEquals(c0.getLeft(), c1.getLeft());
		assertTrue(c1.getTop() > c0.getBottom());
		Bitmap shot = EditorTestSupport.snapshot(strip);
		assertNear(RED, shot.getPixel(c0.getLeft() + c0.getWidth() / 2, c0.getTop() + c0.getHeight() / 2));
		assertNear(GREEN, shot.getPixel(c1.getLeft() + c1.getWidth() / 2, c1.getTop() + c1.getHeight() / 2));
		assertNear(BLUE, shot.getPixel(c1.getLeft() + 5, strip.getChildAt(2).getTop() + 5));

		// Mirror: a photo turned 10 degrees shows its uncovered corner on the other side.
		tapCell(a, c0);
		clickRow(panel(a), 10);
		int top = c0.getTop() + 5;
		int left = pixel(strip, c0.getLeft() + 5, top), right = pixel(strip, c0.getRight() - 5, top);
		assertTrue(near(Color.WHITE, left) != near(Color.WHITE, right));
		clickRow(panel(a), 4);
		assertNear(right, pixel(strip, c0.getLeft() + 5, top));
		assertNear(left, pixel(strip, c0.getRight() - 5, top));
		a.onBackPressed();
		EditorTestSupport.idle();

		// Lace and background are drawn on screen, as the scroll view draws the strip.
		View scroller = find(container, FilmstripScrollView.class);
		tool(a, 2);
		clickRow(panel(a), 1);
		Bitmap lace = BitmapFactory.decodeResource(a.getResources(), R.drawable.lace_red_top);
		assertNear(lace.getPixel(lace.getWidth() / 2, 0), pixel(scroller, scroller.getWidth() / 2, 0));
		clickRow(panel(a), 0);
		assertNear(Color.WHITE, pixel(scroller, scroller.getWidth() / 2, 0));
		a.onBackPressed();
		EditorTestSupport.idle();
		tool(a, 1);
		clickRow(panel(a), 1);
		ColorPicker colours = find(a.findViewById(R.id.frament_container), ColorPicker.class);
		clickRow(colours, 20);
		View swatch = colours.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.color_item);
		assertNear(((ColorDrawable) swatch.getBackground()).getColor(), pixel(scroller, 2, 150));
		a.onBackPressed();
		EditorTestSupport.idle();

		tool(a, 0);
		strip = find(container, FilmstripView.class);
		assertNotNull(find(container, FilmstripHScrollView.class));
		c0 = strip.getChildAt(0);
		c1 = strip.getChildAt(1);
		assertEquals(c0.getTop(), c1.getTop());
		assertTrue(c1.getLeft() > c0.getRight());
		assertEquals(getString(R.string.tools_box_vertical), toolTitle(a, 0));
		// Swap in the horizontal strip.
		tapCell(a, c0);
		clickRow(panel(a), 6);
		tap(a, strip, c1.getLeft() + 10, c1.getTop() + 100);
		shot = EditorTestSupport.snapshot(strip);
		assertNear(GREEN, shot.getPixel(c0.getLeft() + 100, c0.getTop() + 100));
		assertNear(RED, shot.getPixel(c1.getLeft() + 100, c1.getTop() + 100));

		tool(a, 0);
		strip = find(container, FilmstripView.class);
		assertNotNull(find(container, FilmstripScrollView.class));
		assertTrue(strip.getChildAt(1).getTop() > strip.getChildAt(0).getBottom());
		assertEquals(getString(R.string.tools_box_horizontal), toolTitle(a, 0));
	}

	@Test
	public void filmstripStickerGoesOnTheNewStripAndPhotosStaySelectableAfterItsDeletion()
			throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(4, 2).get();
		View container = a.findViewById(R.id.container);
		// The sticker box and the per-photo controller are first built for the vertical strip.
		FilmstripView vertical = find(container, FilmstripView.class);
		tapCell(a, vertical.getChildAt(0));
		a.onBackPressed();
		EditorTestSupport.idle();
		tool(a, 5);
		a.onBackPressed();
		EditorTestSupport.idle();
		tool(a, 0);
		FilmstripView strip = find(container, FilmstripView.class);
		View c0 = strip.getChildAt(0);
		int x = (c0.getLeft() + c0.getRight()) / 2;

		// Per-photo commands act on the horizontal strip.
		tapCell(a, c0);
		clickRow(panel(a), 0);
		assertNear(Color.WHITE, pixel(strip, x, c0.getTop() + 5));
		clickRow(panel(a), 3);
		assertNear(RED, pixel(strip, x, c0.getTop() + 5));
		a.onBackPressed();
		EditorTestSupport.idle();

		// A sticker from the box lands on the horizontal strip, in its 200 px box at (100, 100).
		tool(a, 5);
		find(a.findViewById(R.id.frament_container), ViewPager.class)
				.findViewById(R.id.sticker_1).performClick();
		EditorTestSupport.idle();
		a.onBackPressed();
		EditorTestSupport.idle();
		Bitmap sticker = BitmapFactory.decodeStream(a.getAssets().open("stickers/circles/picture_01.png"));
		int centre = sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2);
		assertNear(centre, pixel(strip, 200, 200));

		// Tap the sticker, then its delete handle (top-left corner) and confirm.
		tap(a, strip, 200, 200);
		EditorTestSupport.snapshot(strip);
		tap(a, strip, 101, 101);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestSupport.idle();
		assertNear(RED, pixel(strip, 200, 200));
		// Photos are still selectable.
		tapCell(a, c0);
		assertNotNull(panel(a));
	}

	@Test
	public void titlePopupSwitchesModeKeepingThePhotos() throws Exception {
		EditerActivity a = EditorTestSupport.startEditor(2, 2).get();
		View container = a.findViewById(R.id.container);
		TextView title = (TextView) a.findViewById(R.id.action_title);
		// The per-photo controller is open when the mode changes.
		tapCell(a, find(container, GroupView.class).getChildAt(0));
		assertNotNull(panel(a));
		// Popup rows: grid, free, filmstrip.
		switchMode(a, 1);
		assertEquals(getString(R.string.mode_free), title.getText());
		assertNull(find(container, GroupView.class));
		assertNull(panel(a));
		FreeView free = find(container, FreeView.class);
		assertNear(RED, pixel(free, 90, 80));
		assertNear(GREEN, pixel(free, 210, 182));
		// The status was reset: a tap on a photo opens the controller for the free photos.
		tap(a, free, 90, 80);
		clickRow(panel(a), 0);
		assertNear(Color.WHITE, pixel(free, 90, 30));
		switchMode(a, 2);
		assertEquals(getString(R.string.mode_filmstrip), title.getText());
		FilmstripView strip = find(container, FilmstripView.class);
		assertNear(GREEN, pixel(strip, 140, strip.getChildAt(1).getTop() + 100));
		switchMode(a, 0);
		assertEquals(getString(R.string.mode_grid), title.getText());
		GroupView g = find(container, GroupView.class);
		assertNear(RED, pixel(g, 75, 150));
		assertNear(GREEN, pixel(g, 225, 150));
	}
}
