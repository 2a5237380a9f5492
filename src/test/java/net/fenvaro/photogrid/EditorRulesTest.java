/*
 * Checks, without starting the editor, the rules the canvas is built from: layout XML parsed into
 * cells that GroupView lays out, the template and free-place assets for each photo count and their
 * deck rows, the corner array used for handles, the signed turn between two drags, and the ratio
 * deck. Each test builds its input directly, from an inline string, bundled assets or plain
 * coordinates, and shares no state with the others.
 */
package net.fenvaro.photogrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenvaro.photogrid.ui.GroupView;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.xml.FixedItemParam;
import net.fenvaro.photogrid.xml.FreeLayoutParams;
import net.fenvaro.photogrid.xml.LayoutParams;
import net.fenvaro.photogrid.xml.PullLayoutXMLParser;

/** Rules the editor canvas rests on: templates, cell geometry, handle corners, turns, decks. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

	/**
	 * Two layouts: layout 0 has two half-width cells, the second clipped by a triangle with mode
	 * inner; layout 1 is one full cell with no padding or margin.
	 */
	private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<layouts>"
			+ "<layout id=\"0\" padding=\"4\" margin=\"2\">"
			+ "<item margin=\"1\"><coordinate x=\"0\" y=\"0\"/><measure width=\"0.5\" height=\"1\"/></item>"
			+ "<item margin=\"0\"><coordinate x=\"0.5\" y=\"0\"/>"
			+ "<clipShader shader=\"polygon\" vertex=\"3\"><coordinate x=\"0.5\" y=\"0\"/>"
			+ "<coordinate x=\"1\" y=\"1\"/><coordinate x=\"0\" y=\"1\"/></clipShader>"
			+ "<clipMode mode=\"inner\"/><measure width=\"0.5\" height=\"1\"/></item>"
			+ "</layout><layout id=\"1\" padding=\"0\" margin=\"0\">"
			+ "<item margin=\"0\"><coordinate x=\"0\" y=\"0\"/><measure width=\"1\" height=\"1\"/></item>"
			+ "</layout></layouts>";

	@Test
	public void templatesParseIntoCellsThatGroupViewLaysOut() throws Exception {
		// Parsed at density 2, so padding 4 becomes 8, layout margin 2 becomes 4 and item margin 1
		// becomes 2.
		List<LayoutParams> layouts = new PullLayoutXMLParser().parse(
				new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")), 2f);
		assertEquals(2, layouts.size());
		LayoutParams first = layouts.get(0);
		// dip values become pixels at the given density.
		assertEquals(8, first.getPadding());
		assertEquals(4, first.getMargin());
		assertEquals(2, first.getItemParam(0).getMargin());
		assertNull(first.getItemParam(2));
		// Polygon vertices don't replace the cell's start; clipMode inner cuts the polygon out.
		FixedItemParam clipped = first.getItemParam(1);
		// Coordinate (0.5, 0) and measure 0.5x1 scaled to 100x100 give 50..100 across and the full
		// height.
		assertEquals(new Rect(50, 0, 100, 100), clipped.getRect(100, 100));
		assertEquals("polygon", clipped.getShader());
		assertEquals(3, clipped.getVertex());
		assertEquals(3, clipped.getShaderCoordinate().size());
		assertTrue(clipped.isModeInner());
		assertFalse(first.getItemParam(0).isModeInner());

		// Cell = fractions of the padded canvas, shifted by the padding, inset by the margin.
		GroupView grid = new GroupView(RuntimeEnvironment.getApplication(), 208, 208);
		for (int i = 0; i < 2; i++) {
			grid.addView(new View(RuntimeEnvironment.getApplication()), new GroupView.LayoutParams());
		}
		grid.setChildrenLayoutParams(first);
		int exactly = View.MeasureSpec.makeMeasureSpec(208, View.MeasureSpec.EXACTLY);
		grid.measure(exactly, exactly);
		grid.layout(0, 0, 208, 208);
		// The padded canvas is 208 - 2*8 = 192 px, so cell 0 spans 8 to 8 + 0.5*192 = 104 across
		// and 8 to 200 down. Both cells end 4 px inside those bounds on every side, although their
		// item margins differ (2 and 0).
		assertEquals(new Rect(12, 12, 100, 196), bounds(grid.getChildAt(0)));
		assertEquals(new Rect(108, 12, 196, 196), bounds(grid.getChildAt(1)));
		grid.removeViewAt(1);
		// Layout 1 has one cell, hence the removal; with zero padding and margin it fills the
		// whole 208 px canvas.
		grid.setChildrenLayoutParams(layouts.get(1));
		grid.measure(exactly, exactly);
		grid.layout(0, 0, 208, 208);
		assertEquals(new Rect(0, 0, 208, 208), bounds(grid.getChildAt(0)));
	}

	private static Rect bounds(View v) {
		return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	@Test
	public void everyPhotoCountHasTemplatesAndFreePlacesThatTheDecksCount() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (int n = 1; n <= 9; n++) {
			List<LayoutParams> templates = new PullLayoutXMLParser().parse(
					res.getAssets().open("layouts/layout_" + n + ".xml"), 1f);
			List<Map<String, Object>> rows = PhotoGridUtil.getLayoutData(res, n);
			// Deck row p (after Ratio and Random) shows template p - 2.
			assertEquals(templates.size(), rows.size());
			assertTrue(templates.size() >= 2);
			assertEquals("1", rows.get(0).get("title"));
			for (LayoutParams t : templates) {
				// Item n - 1 is the last photo, so each template has a cell for every picked
				// photo.
				assertNotNull(t.getItemParam(n - 1).getRect(100, 100));
			}
			FreeLayoutParams free = new PullLayoutXMLParser().parse(res.getXml(R.xml.free_layouts), n);
			for (int i = 0; i < n; i++) {
				assertNotNull(free.getItemParam(i).getStartVertex());
				assertTrue(free.getItemParam(i).getWidth(100) > 0);
				// Start x plus width on a 100 px canvas stays within it, so each free photo fits
				// across the canvas.
				assertTrue(free.getItemParam(i).getStartVertex().getX(100) + free.getItemParam(i).getWidth(100) <= 100);
			}
		}
		// Ten photos is past the last asset count, so no deck rows come back.
		assertTrue(PhotoGridUtil.getLayoutData(res, 10).isEmpty());
	}

	@Test
	public void borderCornersComeInDrawOrderAndTurnAboutTheCentre() {
		// Sixteen floats make four segments as start and end pairs (top, left, bottom, right
		// edges), so indices 0-1 hold the top-left corner and 14-15 the bottom-right one.
		assertArrayEquals(new float[] { 0, 0, 100, 0, 0, 0, 0, 50, 0, 50, 100, 50, 100, 0, 100, 50 },
				PhotoGridUtil.calculateBorderCoordinateSet(new Rect(0, 0, 100, 50), 0), 0.001f);
		// Turned 90 degrees clockwise about (50, 25): the top-left corner (delete handle) goes to
		// the top right, the bottom-right one (rotate handle) to the bottom left.
		assertArrayEquals(new float[] { 75, -25, 75, 75, 75, -25, 25, -25, 25, -25, 25, 75, 75, 75, 25, 75 },
				PhotoGridUtil.calculateBorderCoordinateSet(new Rect(0, 0, 100, 50), 90), 0.001f);
	}

	@Test
	public void rotateDegreesAreSignedClockwiseAndWrapped() {
		// From (10, 0) to (0, 10) is a quarter turn clockwise on the y-down screen, which comes
		// back as positive 90.
		assertEquals(90f, PhotoGridUtil.calculateRotateDegrees(0, 0, 10, 0, 0, 0, 0, 10), 0.001f);
		assertEquals(-90f, PhotoGridUtil.calculateRotateDegrees(0, 0, 10, 0, 0, 0, 0, -10), 0.001f);
		// From 170 to -170 degrees is a 20 degree turn, not -340.
		double a = Math.toRadians(170), b = Math.toRadians(-170);
		assertEquals(20f, PhotoGridUtil.calculateRotateDegrees(0, 0, (float) Math.cos(a),
				(float) Math.sin(a), 0, 0, (float) Math.cos(b), (float) Math.sin(b)), 0.01f);
		// A half turn comes back as +180; a zero-length first segment gives 0.
		assertEquals(180f, PhotoGridUtil.calculateRotateDegrees(0, 0, -1, 0, 0, 0, 1, 0), 0.001f);
		assertEquals(0f, PhotoGridUtil.calculateRotateDegrees(5, 5, 5, 5, 0, 0, 1, 1), 0f);
	}

	@Test
	public void ratioRowsMatchTheRatiosTheyApply() {
		List<Map<String, Object>> rows = PhotoGridUtil.getRatioData(
				RuntimeEnvironment.getApplication().getResources());
		assertEquals(5, rows.size());
		for (int p = 0; p < rows.size(); p++) {
			// Each row's title is built from the ratio that row applies, so the deck and getRatio
			// keep one order.
			int[] ratio = PhotoGridUtil.getRatio(p);
			assertEquals(ratio[0] + ":" + ratio[1], rows.get(p).get("title"));
		}
		assertArrayEquals(new int[] { 4, 3 }, PhotoGridUtil.getRatio(1));
		assertArrayEquals(new int[] { 9, 16 }, PhotoGridUtil.getRatio(4));
	}
}
