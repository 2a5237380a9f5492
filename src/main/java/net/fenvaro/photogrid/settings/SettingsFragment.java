package net.fenvaro.photogrid.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * The settings screen from R.xml.preferences. The save path row opens a StorageDialog and stores
 * the chosen folder. The view is opaque and takes every touch, since it lies over the home screen.
 */
public class SettingsFragment extends PreferenceFragment {

	private SharedPreferences mSharedPref;
	private Preference mSavePathPref;

	public SettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		mSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mSavePathPref = findPreference("pref_key_save_path");
		mSavePathPref.setSummary(mSharedPref.getString("pref_key_save_path",
				PhotoGridUtil.DEFAULT_SAVE_PATH));
		mSavePathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new StorageDialog(getActivity(), new StorageDialog.OnStoragePathChangedListener() {
					@Override
					public void onStoragePathChanged(String path) {
						mSharedPref.edit().putString("pref_key_save_path", path).apply();
						mSavePathPref.setSummary(path);
					}
				}).show();
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.setBackgroundColor(Color.WHITE);
		// Touches on empty parts must not reach the home screen below.
		v.setClickable(true);
		return v;
	}
}
