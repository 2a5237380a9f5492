/*
 * Dialog fragment that shows a MediaStore thumbnail of one image URI and offers Share or Cancel.
 * The URI travels in the arguments bundle set by getInstance and is read in onCreate.
 * onCreateDialog inflates the layout and sizes the window, and onActivityCreated fetches the
 * ContentResolver. onResume then binds the buttons and loads the thumbnail using both, so it
 * relies on those earlier callbacks. onDestroyView recycles the thumbnail bitmap.
 */
package net.fenvaro.photogrid.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvaro.photogrid.R;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	private View dialogContainer;
	private ImageButton mCancelBtn;
	private ImageView mThumb;
	private LayoutInflater mInflater;
	private TextView mShareBtn;
	private Uri mImageUrl;
	private ContentResolver cr;
	private Bitmap image;

	/**
	 * Storing the URI in the arguments bundle lets it survive the fragment being recreated by the
	 * system.
	 */
	public static ShareDialogFragment getInstance(Uri imageUrl) {
		ShareDialogFragment fragment = new ShareDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(IMAGE_DATA_EXTRA, imageUrl);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.HomeImageDialog);
		mInflater = getLayoutInflater(savedInstanceState);
		// The URI stays null when the fragment is built without getInstance.
		mImageUrl = getArguments() != null ? (Uri) getArguments().getParcelable(IMAGE_DATA_EXTRA) : null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Replaces the inflater taken in onCreate with the dialog's own inflater.
		this.mInflater = dialog.getLayoutInflater();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialogContainer = mInflater.inflate(R.layout.editer_share_dialog, null);
		// getDimension returns pixels as a float, and the cast drops the fraction.
		int width = (int) getResources().getDimension(R.dimen.save_dialog_width);
		int height = (int) getResources().getDimension(R.dimen.save_dialog_height);

		dialog.setContentView(dialogContainer);
		Window win = dialog.getWindow();
		WindowManager.LayoutParams windowLP = new WindowManager.LayoutParams();
		windowLP.width = width;
		windowLP.height = height;
		win.setAttributes(windowLP);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the listeners are rebound and the thumbnail is fetched again
		// each time the fragment returns.
		initView(dialogContainer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cr = getActivity().getContentResolver();
	}

	private void initView(View parent) {
		mCancelBtn = (ImageButton) parent.findViewById(R.id.dialog_cancel);
		mThumb = (ImageView) parent.findViewById(R.id.thumb);
		mShareBtn = (TextView) parent.findViewById(R.id.dialog_share);

		mCancelBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		// parseId reads the trailing numeric segment: for example, a URI ending in /media/42 gives
		// id 42.
		long imageId = ContentUris.parseId(mImageUrl);
		// MINI_KIND asks MediaStore for its small thumbnail rather than decoding the full image.
		image = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
		mThumb.setImageBitmap(image);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel: {
			this.dismiss();
			break;
		}
		case R.id.dialog_share: {
			// ACTION_SEND with EXTRA_STREAM hands the receiving app the content URI rather than
			// the bytes.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, mImageUrl);
			startActivity(shareIntent);
			// The dialog closes right after the share activity starts.
			dismiss();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The null check covers the case where onResume never ran, and isRecycled prevents a
		// second recycle.
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
	}

}
