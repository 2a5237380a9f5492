/*
 * Tests of the settings screen, run under Robolectric: each test starts HomeActivity, opens the
 * settings fragment from the toolbar menu, taps preference rows through the list adapter, works
 * the dialogs those rows open, and reads the results back from the default SharedPreferences.
 * openSettings creates the controller that tearDown pauses, stops and destroys. setUp and tearDown
 * set and clear the spinner-selection system property around every test.
 */
package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import net.fenvaro.photogrid.settings.StorageDialog;
import net.fenvaro.photogrid.settings.WatermarkDialogPreference;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job H9: the settings screen from the home menu, and what each row stores for the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Set only by openSettings; it stays null when a test fails before that, which tearDown
	 * checks.
	 */
	private ActivityController<HomeActivity> controller;

	private SharedPreferences prefs() {
		// The application's default preferences. The tests read stored values back from here, so a
		// missing key shows as the default passed to the getter.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Home started, then Settings picked from its menu. */
	private HomeActivity openSettings() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup().visible();
		HomeActivity home = controller.get();
		EditorTestSupport.idle();
		// clickMenuItem returns true only when the item is found and handled, so a missing
		// settings item fails here rather than at a later assertion.
		assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
		EditorTestSupport.idle();
		return home;
	}

	/**
	 * Host setting: Robolectric's spinner shadow otherwise calls onItemSelected at once for any
	 * setSelection, even -1 (no stored font), which a device never does; a device reports the
	 * selection when it lays the spinner out.
	 */
	@Before
	public void setUp() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		// Skipped when openSettings never ran, so no activity is torn down twice or without being
		// built.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Cleared so the property does not carry over to other test classes run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static PreferenceFragment settings(HomeActivity home) {
		// Returns null while no fragment is attached under R.id.settings; assertSettingsShown
		// counts that as not shown.
		return (PreferenceFragment) home.getFragmentManager().findFragmentById(R.id.settings);
	}

	/** Taps the settings row of the preference with this key, as a finger on the list does. */
	private static void tapRow(HomeActivity home, String key) {
		ListView list = (ListView) settings(home).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// A linear scan in which the first row with the key wins. A key with no row ends in the
		// AssertionError below, so a renamed key fails by name.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Passing the row's real view and id routes the tap through the list's item-click
				// path, which opens the row's dialog or toggles its checkbox.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				EditorTestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static void assertSettingsShown(HomeActivity home, boolean shown) {
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		assertEquals(shown, settings(home) != null && settings(home).isVisible());
		// The toolbar title is the settings label while settings show and the app name otherwise;
		// the settings menu item is hidden exactly while settings show.
		assertEquals(home.getString(shown ? R.string.action_settings : R.string.app_name),
				toolbar.getTitle());
		assertEquals(!shown, toolbar.getMenu().findItem(R.id.action_settings).isVisible());
	}

	@Test
	public void menuOpensSettingsAndBackOrArrowReturns() {
		HomeActivity home = openSettings();
		assertSettingsShown(home, true);
		home.onBackPressed();
		EditorTestSupport.idle();
		assertSettingsShown(home, false);
		// Back only pops the settings screen and leaves the home activity running.
		assertFalse(home.isFinishing());

		assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
		EditorTestSupport.idle();
		assertSettingsShown(home, true);
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		// Clicks each ImageButton child of the toolbar; the navigation arrow is one of them.
		for (int c = 0; c < toolbar.getChildCount(); c++) {
			if (toolbar.getChildAt(c) instanceof ImageButton) {
				toolbar.getChildAt(c).performClick();
			}
		}
		EditorTestSupport.idle();
		assertSettingsShown(home, false);
	}

	@Test
	public void rowsStoreTheKeysTheEditorReads() {
		HomeActivity home = openSettings();
		tapRow(home, "pref_key_output_resolution");
		// Entry index 2 of the resolution list is expected to store "1080P"; below, index 0 of the
		// format list is expected to store ".JPG".
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		tapRow(home, "pref_key_output_format");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		// Each checkbox row is tapped once. The asserts read with default false, so true proves a
		// value was written.
		tapRow(home, "pref_key_show_watermark");
		tapRow(home, "pref_key_shake_to_switch_layout");
		EditorTestSupport.idle();

		assertEquals("1080P", prefs().getString("pref_key_output_resolution", null));
		assertEquals(".JPG", prefs().getString("pref_key_output_format", null));
		assertTrue(prefs().getBoolean("pref_key_show_watermark", false));
		assertTrue(prefs().getBoolean("pref_key_shake_to_switch_layout", false));
	}


	@Test
	public void savePathIsChosenInStorageDialog() {
		File holiday = new File(PhotoGridUtil.DEFAULT_SAVE_PATH, "Holiday");
		// mkdirs returns false when the folder already exists, hence the isDirectory check first.
		// The dialog can only list Holiday if the folder exists before it opens.
		assertTrue(holiday.isDirectory() || holiday.mkdirs());
		HomeActivity home = openSettings();
		Preference row = settings(home).findPreference("pref_key_save_path");
		// With no stored path, the summary shows the default save path.
		assertEquals(PhotoGridUtil.DEFAULT_SAVE_PATH, row.getSummary());

		// Cancel keeps the stored path.
		tapRow(home, "pref_key_save_path");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof StorageDialog);
		View content = dialog.getWindow().getDecorView();
		EditorTestSupport.find(content, Button.class, home.getString(R.string.cancel)).performClick();
		assertFalse(dialog.isShowing());
		// Still null, so Cancel wrote nothing.
		assertNull(prefs().getString("pref_key_save_path", null));

		// A subfolder picked, then OK, is stored and shown.
		tapRow(home, "pref_key_save_path");
		dialog = ShadowDialog.getLatestDialog();
		content = dialog.getWindow().getDecorView();
		ListView folders = EditorTestSupport.find(content, ListView.class, null);
		// Stays -1 if Holiday is not listed; if it appears twice, the last match wins.
		int row1 = -1;
		for (int i = 0; i < folders.getCount(); i++) {
			if ("Holiday".equals(folders.getItemAtPosition(i))) {
				row1 = i;
			}
		}
		folders.performItemClick(null, row1, row1);
		EditorTestSupport.find(content, Button.class, home.getString(R.string.ok)).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(holiday.getAbsolutePath(), prefs().getString("pref_key_save_path", null));
		assertEquals(holiday.getAbsolutePath(), row.getSummary());
	}

	@Test
	public void watermarkDialogStoresTextFontSizeAndColour() {
		// A watermark text stored earlier; the settings screen is built anew.
		prefs().edit().putString("pref_key_watermark_text", "Mine").commit();
		HomeActivity home = openSettings();
		tapRow(home, "pref_key_watermark_text");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = (EditText) dialog.findViewById(R.id.watermark_edit);
		assertEquals("Mine", text.getText().toString());

		// Only the colour changed: OK keeps the stored text.
		Spinner colour = (Spinner) dialog.findViewById(R.id.watermark_color);
		// Position 5 is expected to be white, as asserted below.
		colour.setSelection(5);
		// With real spinner selection on, onItemSelected fires only when the spinner is laid out,
		// so this idle pass lets the dialog see the new colour before OK.
		EditorTestSupport.idle();
		dialog.findViewById(R.id.watermark_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Mine", prefs().getString("pref_key_watermark_text", null));
		// The default 0 differs from Color.WHITE, so the match proves a colour was written.
		assertEquals(Color.WHITE, prefs().getInt("pref_watemark_text_color", 0));

		tapRow(home, "pref_key_watermark_text");
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.watermark_edit)).setText("Summer 2026");
		Spinner font = (Spinner) dialog.findViewById(R.id.watermark_font);
		font.setSelection(1);
		((Spinner) dialog.findViewById(R.id.watermark_text_size)).setSelection(2);
		EditorTestSupport.idle();
		dialog.findViewById(R.id.watermark_ok).performClick();

		assertEquals("Summer 2026", prefs().getString("pref_key_watermark_text", null));
		assertEquals(font.getItemAtPosition(1), prefs().getString("pref_key_watermark_font", null));
		// Text-size entry 2 is expected to store 48; floats are compared within 0.01.
		assertEquals(48f, prefs().getFloat("pref_watermark_text_size", 0), 0.01f);
		// The colour was not touched in this round and keeps the white stored earlier.
		assertEquals(Color.WHITE, prefs().getInt("pref_watemark_text_color", 0));
		WatermarkDialogPreference row = (WatermarkDialogPreference) settings(home)
				.findPreference("pref_key_watermark_text");
		// The row summary is the stored text after a fixed "The Watermark: " prefix.
		assertEquals("The Watermark: Summer 2026", row.getSummary());

		// Return drops the edits.
		tapRow(home, "pref_key_watermark_text");
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.watermark_edit)).setText("Dropped");
		// Return closes the dialog without writing, so the earlier text stays stored.
		dialog.findViewById(R.id.watermark_return).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Summer 2026", prefs().getString("pref_key_watermark_text", null));
	}
}
