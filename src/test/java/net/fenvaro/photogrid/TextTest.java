package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job E14: text added through the text panel, edited and styled with every option. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {

	private static final int EDIT = 0, FONT = 1, COLOUR = 2, BORDER = 4, SHADOW = 5, INLINE = 6,
			OPACITY = 7;
	private static final int GREEN = Color.HSVToColor(new float[] { 120, 1, 1 });
	private static final int PURPLE = Color.HSVToColor(new float[] { 280, 1, 1 });

	private EditerActivity a;
	private View canvas;

	@Test
	public void addEditAndStyleTextInGrid() throws Exception {
		a = EditorTestSupport.startEditor(2, 2).get();
		canvas = DrawTest.findCanvas(a.findViewById(R.id.container));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// The Text tool opens the input bar; OK puts white text on the red photo at (30,90).
		DrawTest.tool(a, R.array.editer_grid_tools_box_key, "Text");
		type("HEY");
		assertTrue(count(Color.WHITE, 30, 60, 100, 95) > 100);

		// Closed, then tapped on the canvas, the text opens for editing with its words.
		a.findViewById(R.id.action_mode_close_button).performClick();
		EditorTestSupport.idle();
		EditorTestSupport.drag(a, canvas, 60, 80, 60, 80);
		option(EDIT);
		assertEquals("HEY", ((EditText) a.findViewById(R.id.edit_text)).getText().toString());
		assertEquals(0, count(Color.WHITE, 110, 60, 146, 95));
		type("HEY YOU");
		assertTrue(count(Color.WHITE, 110, 60, 146, 95) > 20);

		Bitmap before = EditorTestSupport.snapshot(canvas);
		option(FONT);
		// The local fonts are the files of assets fonts/.
		assertEquals(a.getAssets().list("fonts").length,
				((ListView) a.findViewById(R.id.editer_font_list)).getCount());
		pickFont("DejaVuSansMono.ttf");
		assertEquals("fonts/DejaVuSansMono.ttf", prefs.getString("pref_text_font", null));
		assertFalse(before.sameAs(EditorTestSupport.snapshot(canvas)));

		option(COLOUR);
		DrawTest.tap((RecyclerView) a.findViewById(R.id.color_picker), 0);
		assertTrue(count(Color.BLACK, 30, 60, 146, 95) > 100);
		assertEquals(Color.BLACK, prefs.getInt("pref_text_color", 0));

		// A green border, 10 px wide.
		option(BORDER);
		DrawTest.tap((RecyclerView) a.findViewById(R.id.color_picker), 20);
		int thin = count(GREEN, 20, 50, 146, 100);
		slide(10);
		assertTrue(count(GREEN, 20, 50, 146, 100) > thin + 50);
		assertEquals(10f, prefs.getFloat("pref_text_border_width", 0), 0);

		// A purple shadow, 20 px right and down: it shows below the baseline.
		option(SHADOW);
		DrawTest.tap((RecyclerView) a.findViewById(R.id.color_picker), 40);
		assertEquals(0, count(PURPLE, 40, 100, 160, 115));
		slide(40);
		assertTrue(count(PURPLE, 40, 100, 160, 115) > 50);
		assertEquals(20f, prefs.getFloat("pref_text_shadow_disitance", 0), 0);

		// Skewed: the tops of the letters lean right of their feet.
		option(INLINE);
		assertTrue(Math.abs(leftmostBlack(66) - leftmostBlack(86)) < 4);
		slide(20);
		assertTrue(leftmostBlack(66) - leftmostBlack(86) > 15);
		assertEquals(-1f, prefs.getFloat("pref_text_inline", 0), 1e-4);

		// All but transparent: no black is left.
		option(OPACITY);
		slide(0);
		assertEquals(0, count(Color.BLACK, 20, 50, 200, 120));
		assertEquals(5, prefs.getInt("pref_text_opacity", 0));
	}

	@Test
	public void opacitySurvivesColourAndBorderWidthIsKept() throws Exception {
		a = EditorTestSupport.startEditor(2, 2).get();
		canvas = DrawTest.findCanvas(a.findViewById(R.id.container));
		DrawTest.tool(a, R.array.editer_grid_tools_box_key, "Text");
		type("HEY");

		// The border width is stored, and its slider reopens where it was left.
		option(BORDER);
		slide(7);
		assertEquals(7f, PreferenceManager.getDefaultSharedPreferences(a)
				.getFloat("pref_text_border_width", 0), 0);
		option(COLOUR);
		option(BORDER);
		assertEquals(7, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());

		// A colour picked after the opacity keeps the opacity: black shows see-through.
		option(OPACITY);
		assertEquals(slide(100) + 5, PreferenceManager.getDefaultSharedPreferences(a)
				.getInt("pref_text_opacity", 0));
		option(COLOUR);
		Bitmap white = EditorTestSupport.snapshot(canvas);
		DrawTest.tap((RecyclerView) a.findViewById(R.id.color_picker), 0);
		assertTrue(changed(white, 20, 50, 146, 100) > 50);
		assertEquals(0, count(Color.BLACK, 20, 50, 146, 100));
		// New text takes the stored opacity too.
		a.findViewById(R.id.action_mode_close_button).performClick();
		EditorTestSupport.idle();
		DrawTest.tool(a, R.array.editer_grid_tools_box_key, "Text");
		type("HEY");
		assertEquals(0, count(Color.BLACK, 20, 50, 146, 100));
	}

	@Test
	public void anotherFontMovesTheTextsHitArea() throws Exception {
		a = EditorTestSupport.startEditor(2, 2).get();
		canvas = DrawTest.findCanvas(a.findViewById(R.id.container));
		DrawTest.tool(a, R.array.editer_grid_tools_box_key, "Text");
		type("HEY YOU");
		option(FONT);
		pickFont("DejaVuSerif.ttf");
		a.findViewById(R.id.action_mode_close_button).performClick();
		EditorTestSupport.idle();
		// Serif text is wider: a tap at x = 200, past the first font's hit area (185), opens it.
		EditorTestSupport.drag(a, canvas, 200, 80, 200, 80);
		assertTrue(a.findViewById(R.id.text_option_list) != null);
	}

	@Test
	public void textIsAddedAndEditedInFreeAndFilmstripViews() throws Exception {
		for (int mode : new int[] { 3, 4 }) {
			a = EditorTestSupport.startEditor(mode, 2).get();
			canvas = DrawTest.findCanvas(a.findViewById(R.id.container));
			int keys = mode == 3 ? R.array.editer_free_tools_box_key : R.array.editer_filmstrip_tools_box_key;
			Bitmap blank = EditorTestSupport.snapshot(canvas);
			DrawTest.tool(a, keys, "Text");
			type("HEY");
			assertTrue(changed(blank, 30, 60, 100, 95) > 100);
			assertEquals(0, changed(blank, 120, 60, 160, 95));

			a.findViewById(R.id.action_mode_close_button).performClick();
			EditorTestSupport.idle();
			EditorTestSupport.drag(a, canvas, 60, 80, 60, 80);
			option(EDIT);
			assertEquals("HEY", ((EditText) a.findViewById(R.id.edit_text)).getText().toString());
			type("HEY YOU");
			assertTrue(changed(blank, 120, 60, 160, 95) > 20);
		}
	}

	/** Picks that file in the open font list. */
	private void pickFont(String file) {
		ListView fonts = (ListView) a.findViewById(R.id.editer_font_list);
		int p = 0;
		while (!file.equals(fonts.getItemAtPosition(p))) {
			p++;
		}
		fonts.performItemClick(fonts.getChildAt(p), p, p);
		EditorTestSupport.idle();
	}

	private void type(String text) {
		((EditText) a.findViewById(R.id.edit_text)).setText(text);
		a.findViewById(R.id.edit_ok).performClick();
		EditorTestSupport.idle();
	}

	private void option(int option) {
		DrawTest.tap((RecyclerView) a.findViewById(R.id.text_option_list), option);
	}

	/** Moves the open panel's slider to about that progress with a finger; returns where it is. */
	private int slide(int progress) {
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* progress / (float) bar.getMax();
		EditorTestSupport.drag(a, bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
		assertEquals(progress, bar.getProgress(), bar.getMax() / 100);
		return bar.getProgress();
	}

	private int leftmostBlack(int y) {
		Bitmap shot = EditorTestSupport.snapshot(canvas);
		int x = 0;
		while (Color.red(shot.getPixel(x, y)) + Color.green(shot.getPixel(x, y))
				+ Color.blue(shot.getPixel(x, y)) > 120) {
			x++;
		}
		return x;
	}

	/** How many pixels of the canvas in (left,top)-(right,bottom) differ from before. */
	private int changed(Bitmap before, int left, int top, int right, int bottom) {
		Bitmap shot = EditorTestSupport.snapshot(canvas);
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				n += shot.getPixel(x, y) == before.getPixel(x, y) ? 0 : 1;
			}
		}
		return n;
	}

	/** How many pixels of the canvas in (left,top)-(right,bottom) show that colour. */
	private int count(int colour, int left, int top, int right, int bottom) {
		Bitmap shot = EditorTestSupport.snapshot(canvas);
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = shot.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
						+ Math.abs(Color.blue(p) - Color.blue(colour)) < 40) {
					n++;
				}
			}
		}
		return n;
	}
}
