package net.fenvaro.photogrid;

import static net.fenvaro.photogrid.DrawTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job E15: the sticker box, and a sticker moved, scaled, rotated and deleted with its handles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {

	private EditerActivity a;
	private View canvas;
	private int brown;

	@Test
	public void stickerBoxThemesPagesAndHandlesInGrid() throws Exception {
		a = EditorTestSupport.startEditor(2, 2).get();
		DrawTest.tool(a, R.array.editer_grid_tools_box_key, "Sticker");

		// Two themes from assets stickers/: "circles" is marked new by its tag file.
		RecyclerView themes = (RecyclerView) a.findViewById(R.id.theme_list);
		assertEquals(2, themes.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, newMark(themes, 0));
		assertEquals(View.INVISIBLE, newMark(themes, 1));
		// Its 9 stickers fill 2 pages of 8, one dot a page, the current one lit.
		ViewPager pager = (ViewPager) a.findViewById(R.id.sticker_box_viewpager);
		View dots = a.findViewById(R.id.indicator);
		assertEquals(2, pager.getAdapter().getCount());
		assertDots(dots, 0xFF33B5E5, 0xFFAAAAAA);
		pager.setCurrentItem(1);
		EditorTestSupport.idle();
		assertDots(dots, 0xFFAAAAAA, 0xFF33B5E5);

		// Opened once, the theme is no longer new.
		DrawTest.tap(themes, 0);
		assertEquals(View.INVISIBLE, newMark(themes, 0));
		assertFalse(a.getSharedPreferences("StickersTag", Context.MODE_PRIVATE)
				.getBoolean("stickers/circles", true));
		DrawTest.tap(themes, 1);
		assertEquals(1, ((ViewPager) a.findViewById(R.id.sticker_box_viewpager)).getAdapter().getCount());

		addMoveScaleRotateDelete();
	}

	@Test
	public void stickerMovesScalesRotatesAndIsDeletedInFreeAndFilmstripViews() throws Exception {
		// Free mode, the vertical strip and the horizontal strip (their scroll views must leave a
		// selected sticker's drags to it).
		for (int run = 0; run < 3; run++) {
			a = EditorTestSupport.startEditor(run == 0 ? 3 : 4, 2).get();
			int keys = run == 0 ? R.array.editer_free_tools_box_key
					: R.array.editer_filmstrip_tools_box_key;
			if (run == 2) {
				DrawTest.tool(a, keys, "Horizon");
			}
			DrawTest.tool(a, keys, "Sticker");
			DrawTest.tap((RecyclerView) a.findViewById(R.id.theme_list), 1);
			addMoveScaleRotateDelete();
		}
	}

	/** Adds the first "shapes" sticker (a brown square) and works it with a finger and its handles. */
	private void addMoveScaleRotateDelete() throws Exception {
		brown = BitmapFactory.decodeStream(a.getAssets().open("stickers/shapes/picture_01.png"))
				.getPixel(64, 64);
		canvas = DrawTest.findCanvas(a.findViewById(R.id.container));
		a.findViewById(R.id.sticker_1).performClick();
		EditorTestSupport.idle();
		a.findViewById(R.id.action_mode_close_button).performClick();
		EditorTestSupport.idle();
		// The sticker lies in the box (100,100)-(300,300).
		assertColor(brown, EditorTestSupport.snapshot(canvas).getPixel(200, 200));

		// A tap selects it, a finger moves it: its centre goes from (200,200) to (120,120).
		drag(200, 200, 200, 200);
		drag(200, 200, 120, 120);
		Bitmap shot = EditorTestSupport.snapshot(canvas);
		float[] c = centre(shot);
		assertEquals(120, c[0], 3);
		assertEquals(120, c[1], 3);
		float x = c[0];
		float y = c[1];

		// The rotate handle on the bottom right corner turned by 45 degrees about the centre.
		drag(x + 100, y + 100, x, y + 141.4f);
		shot = EditorTestSupport.snapshot(canvas);
		assertColor(brown, shot.getPixel((int) x, (int) y - 100));
		assertFalse(isBrown(shot.getPixel((int) x - 70, (int) y - 70)));
		// The same handle, now below the centre, pulled half way in: half the size.
		drag(x, y + 141.4f, x, y + 70.7f);
		shot = EditorTestSupport.snapshot(canvas);
		assertFalse(isBrown(shot.getPixel((int) x, (int) y - 90)));
		assertColor(brown, shot.getPixel((int) x, (int) y - 40));

		// The delete handle, on the turned top left corner above the centre, asks first.
		drag(x, y - 70.7f, x, y - 70.7f);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(a.getString(R.string.hint_to_delete), Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		EditorTestSupport.idle();
		assertColor(brown, EditorTestSupport.snapshot(canvas).getPixel((int) x, (int) y));
		drag(x, y - 70.7f, x, y - 70.7f);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestSupport.idle();
		assertFalse(isBrown(EditorTestSupport.snapshot(canvas).getPixel((int) x, (int) y)));
	}

	/** The centre of the brown pixels. */
	private float[] centre(Bitmap shot) {
		int left = shot.getWidth(), top = shot.getHeight(), right = 0, bottom = 0;
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				if (isBrown(shot.getPixel(x, y))) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		return new float[] { (left + right + 1) / 2f, (top + bottom + 1) / 2f };
	}

	private boolean isBrown(int pixel) {
		return DrawTest.near(brown, pixel);
	}

	private void drag(float x1, float y1, float x2, float y2) {
		EditorTestSupport.snapshot(canvas); // drawn as on screen: places the handles
		EditorTestSupport.drag(a, canvas, x1, y1, x2, y2);
	}

	private static int newMark(RecyclerView themes, int position) {
		return themes.findViewHolderForAdapterPosition(position).itemView
				.findViewById(R.id.tools_is_new).getVisibility();
	}

	private static void assertDots(View dots, int first, int second) {
		Bitmap shot = EditorTestSupport.snapshot(dots);
		int y = shot.getHeight() / 2;
		int x = shot.getWidth() / 2;
		float d = dots.getResources().getDisplayMetrics().density;
		assertEquals(first, shot.getPixel(Math.round(x - 7 * d), y));
		assertEquals(second, shot.getPixel(Math.round(x + 7 * d), y));
	}
}
