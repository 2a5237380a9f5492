/*
 * Lets the user walk the folder tree and pick a save folder for the settings screen. It starts at
 * the stored save path. openDir fills two parallel lists, mRowDirs and the adapter, in the same
 * order, so a row's position maps straight to the File it opens. Nothing is created or stored
 * here. OK only passes the current absolute path to the listener.
 */
package net.fenvaro.photogrid.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

/**
 * Folder browser for the save path. It opens at the stored save path and lists an up row and the
 * subfolders of the current folder. OK hands the current folder's absolute path to the listener.
 */
public class StorageDialog extends Dialog {

	public interface OnStoragePathChangedListener {
		void onStoragePathChanged(String path);
	}

	private OnStoragePathChangedListener mListener;
	private File mCurrentDir;
	private TextView mPathText;
	private ArrayAdapter<String> mAdapter;
	// The folder each list row opens, in row order.
	private List<File> mRowDirs = new ArrayList<File>();

	public StorageDialog(Context context, OnStoragePathChangedListener listener) {
		super(context);
		mListener = listener;
		// The starting folder may not exist yet. openDir copes with that.
		mCurrentDir = new File(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_key_save_path", PhotoGridUtil.DEFAULT_SAVE_PATH));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView below, or the window feature request is refused.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		// 8 dp in pixels. At density 2 that is 16 px, and the list height of pad × 40 becomes 640
		// px.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(context);
		title.setText(R.string.storage_dialog_title);
		title.setTextSize(18);
		root.addView(title);

		mPathText = new TextView(context);
		mPathText.setPadding(0, pad, 0, pad);
		root.addView(mPathText);

		ListView list = new ListView(context);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This is valid because openDir adds each row to mRowDirs and the adapter
				// together.
				openDir(mRowDirs.get(position));
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, pad * 40));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The folder being shown is passed even if it does not exist. The caller saves
					// it as given.
					mListener.onStoragePathChanged(mCurrentDir.getAbsolutePath());
				}
				dismiss();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);

		setContentView(root);
		// The first fill comes after the views exist, because openDir writes to mPathText and
		// mAdapter.
		openDir(mCurrentDir);
	}

	/**
	 * Shows dir: its path, an up row when it has a parent, then its visible subfolders by name.
	 * A folder that does not exist yet shows no subfolders.
	 */
	private void openDir(File dir) {
		mCurrentDir = dir;
		mPathText.setText(dir.getAbsolutePath());
		mRowDirs.clear();
		// Both lists are cleared together to keep row positions aligned.
		mAdapter.clear();
		File parent = dir.getParentFile();
		// The file system root has no parent, so it gets no up row.
		if (parent != null) {
			mRowDirs.add(parent);
			mAdapter.add(getContext().getString(R.string.storage_dialog_up));
		}
		// This is null for a missing or unreadable folder, and then only the up row is shown.
		File[] files = dir.listFiles();
		if (files != null) {
			// File ordering compares path strings. The entries share a parent, so this sorts by
			// name, case-sensitively.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden()) {
					mRowDirs.add(f);
					mAdapter.add(f.getName());
				}
			}
		}
	}
}
