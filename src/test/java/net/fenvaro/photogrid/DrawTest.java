package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.fenvaro.photogrid.ui.EditerView;

/** Job E13: draw with brush and eraser, widths, colour, undo, redo and clean, in every view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {

	private EditerActivity a;

	@Test
	public void brushColourWidthEraserUndoRedoAndCleanInGrid() throws Exception {
		a = EditorTestSupport.startEditor(2, 2).get();
		View canvas = startDraw(R.array.editer_grid_tools_box_key);
		View undo = a.findViewById(R.id.editer_draw_undo);
		View redo = a.findViewById(R.id.editer_draw_redo);
		assertFalse(undo.isEnabled());
		assertFalse(redo.isEnabled());

		// Black from the colour strip, the widest brush (20 px), one stroke over the red photo.
		tap((RecyclerView) a.findViewById(R.id.color_picker), 0);
		a.findViewById(R.id.brush_stroke_5).performClick();
		drag(canvas, 20, 100, 140, 100);
		Bitmap shot = EditorTestSupport.snapshot(canvas);
		assertColor(Color.BLACK, shot.getPixel(80, 100));
		assertColor(Color.BLACK, shot.getPixel(80, 107));
		assertColor(Color.RED, shot.getPixel(80, 114));
		assertTrue(undo.isEnabled());
		assertEquals(Color.BLACK, PreferenceManager.getDefaultSharedPreferences(a)
				.getInt("pref_brush_color", 0));

		// The eraser wipes the stroke where it passes and shows the photo again.
		a.findViewById(R.id.eraser).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.eraser_panel).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.brush_panel).getVisibility());
		a.findViewById(R.id.eraser_stroke_4).performClick();
		drag(canvas, 20, 100, 60, 100);
		shot = EditorTestSupport.snapshot(canvas);
		assertColor(Color.RED, shot.getPixel(40, 100));
		assertColor(Color.BLACK, shot.getPixel(100, 100));

		undo.performClick();
		assertColor(Color.BLACK, EditorTestSupport.snapshot(canvas).getPixel(40, 100));
		assertTrue(redo.isEnabled());
		redo.performClick();
		assertColor(Color.RED, EditorTestSupport.snapshot(canvas).getPixel(40, 100));
		assertFalse(redo.isEnabled());

		// Clean wipes every stroke and leaves nothing to undo: undo must not crash.
		a.findViewById(R.id.clean).performClick();
		assertColor(Color.RED, EditorTestSupport.snapshot(canvas).getPixel(100, 100));
		assertFalse(undo.isEnabled());
		assertFalse(redo.isEnabled());
		undo.performClick();
		redo.performClick();
		assertColor(Color.RED, EditorTestSupport.snapshot(canvas).getPixel(100, 100));
	}

	@Test
	public void strokesUndoRedoAndCleanInFreeAndFilmstripViews() throws Exception {
		for (int option : new int[] { 3, 4 }) {
			a = EditorTestSupport.startEditor(option, 2).get();
			View canvas = findCanvas(a.findViewById(R.id.container));
			if (option == 4) {
				// The strip is scrolled first: strokes must still land under the finger.
				drag(canvas, 100, 250, 100, 50);
				assertTrue(((View) canvas.getParent()).getScrollY() > 50);
			}
			startDraw(option == 3 ? R.array.editer_free_tools_box_key
					: R.array.editer_filmstrip_tools_box_key);
			View undo = a.findViewById(R.id.editer_draw_undo);
			View redo = a.findViewById(R.id.editer_draw_redo);
			int y = 100 + ((View) canvas.getParent()).getScrollY();
			drag(canvas, 20, y, 140, y);
			assertColor(Color.BLUE, EditorTestSupport.snapshot(canvas).getPixel(80, y));

			undo.performClick();
			assertFalse(near(Color.BLUE, EditorTestSupport.snapshot(canvas).getPixel(80, y)));
			redo.performClick();
			assertColor(Color.BLUE, EditorTestSupport.snapshot(canvas).getPixel(80, y));

			// After clean nothing is left to undo or redo, and undo does not crash.
			a.findViewById(R.id.clean).performClick();
			assertFalse(undo.isEnabled());
			assertFalse(redo.isEnabled());
			undo.performClick();
			redo.performClick();
			assertFalse(near(Color.BLUE, EditorTestSupport.snapshot(canvas).getPixel(80, y)));
		}
	}

	@Test
	public void brushAndEraserWidthsAreStoredUnderTheirOwnKeys() throws Exception {
		// Picking the eraser must not overwrite the brush width, nor the other way.
		a = EditorTestSupport.startEditor(2, 2).get();
		View canvas = startDraw(R.array.editer_grid_tools_box_key);
		a.findViewById(R.id.brush_stroke_4).performClick();
		a.findViewById(R.id.eraser).performClick();
		a.findViewById(R.id.eraser_stroke_2).performClick();
		a.findViewById(R.id.brush).performClick();

		assertEquals(R.id.brush_stroke_4,
				((RadioGroup) a.findViewById(R.id.brush_panel)).getCheckedRadioButtonId());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		Resources res = a.getResources();
		assertEquals(res.getDimension(R.dimen.editer_draw_stroke_width4),
				prefs.getFloat("pref_brush_stroke_width", 0), 0);
		assertEquals(res.getDimension(R.dimen.editer_draw_stroke_width3),
				prefs.getFloat("pref_eraser_stroke_width", 0), 0);
		// The brush draws 15 px wide again.
		drag(canvas, 20, 100, 140, 100);
		Bitmap shot = EditorTestSupport.snapshot(canvas);
		assertColor(Color.BLUE, shot.getPixel(80, 106));
		assertColor(Color.RED, shot.getPixel(80, 111));

		// Opened again, the draw panel shows both widths where they were left.
		a.findViewById(R.id.action_mode_close_button).performClick();
		EditorTestSupport.idle();
		startDraw(R.array.editer_grid_tools_box_key);
		assertEquals(R.id.brush_stroke_4,
				((RadioGroup) a.findViewById(R.id.brush_panel)).getCheckedRadioButtonId());
		a.findViewById(R.id.eraser).performClick();
		assertEquals(R.id.eraser_stroke_2,
				((RadioGroup) a.findViewById(R.id.eraser_stroke_group)).getCheckedRadioButtonId());
	}

	/** Colours as seen on screen: the photos are JPEGs, so a channel may be off a little. */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual))
				+ Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
	}

	static void assertColor(int expected, int actual) {
		assertTrue(String.format("expected %08x, was %08x", expected, actual), near(expected, actual));
	}

	private View startDraw(int keys) {
		tool(a, keys, "Draw");
		return findCanvas(a.findViewById(R.id.container));
	}

	/** Taps the tool of that key in the editor's tool box. */
	static void tool(EditerActivity a, int keys, String key) {
		tap((RecyclerView) a.findViewById(R.id.tools_box),
				Arrays.asList(a.getResources().getStringArray(keys)).indexOf(key));
	}

	/** The mode's canvas: GroupView, FreeView or FilmstripView. */
	static View findCanvas(View v) {
		if (v instanceof EditerView) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findCanvas(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the row at position of a list (tool box, colour strip, themes, text options). */
	static void tap(RecyclerView list, int position) {
		list.scrollToPosition(position);
		EditorTestSupport.idle();
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		EditorTestSupport.idle();
	}

	private void drag(View v, float x1, float y1, float x2, float y2) {
		EditorTestSupport.drag(a, v, x1, y1, x2, y2);
	}

}
