/*
 * Shows one saved image in a zoomable, rotatable view with a share button, and tells the host
 * activity when the user comes back from sharing. One instance is kept in a static field and
 * reused, and getInstance replaces its arguments with the new image uri. The share button opens a
 * system chooser with an ACTION_SEND intent and sets a flag. The next onStop reports through
 * OnSharePageGoHomeListener, which the host activity must implement.
 */
package net.fenvaro.photogrid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;

public class SharePage extends Fragment implements View.OnClickListener {

    private static final String TAG = "SharePage";

    private static final String IMAGE_DATA_EXTRA = "extra_image_data";

    private View mContainer;

    private static SharePage sharePage;

    private ImageView mEditResult;

    private Button mShareBtn;

    private String mImageUri;

    private boolean mIsShared = false;

    private OnSharePageGoHomeListener mListener;

    /**
     * returns the unique instance of SharePage
     *
     * @param imageUri
     */
    public static SharePage getInstance(String imageUri) {
        // Only the first call creates the instance; every later call returns the same object with
        // a fresh bundle holding just the given uri.
        if (sharePage == null) {
            sharePage = new SharePage();
        }
        Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUri);
        sharePage.setArguments(args);
        return sharePage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uri is read once here, so it is null when no arguments were set, and initView then
        // skips loading an image.
        mImageUri = (getArguments() != null) ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container does not supply layout parameters for the
        // root; the fragment framework attaches the returned view itself.
        mContainer = inflater.inflate(R.layout.share_page, null);
        initView();
        return mContainer;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity has to implement the interface; any other activity fails here with
            // a ClassCastException that names it.
            mListener = (OnSharePageGoHomeListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Attach activity must implements OnSharePageGoHomeListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is set in onClick and cleared here, so each share reports to the host once,
        // when the chooser or target app hides this page; the only report this class sends passes
        // true.
        if (mIsShared) {
            mIsShared = false;
            if (mListener != null) {
                mListener.onSharePageReturn(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // The static instance outlives its activity, so it lets go of the views and the listener.
        mContainer = null;
        mEditResult = null;
        mShareBtn = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_btn) {
            // share
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // The stored string is parsed and sent as EXTRA_STREAM with a wildcard image type, so
            // any app that takes images can be offered in the chooser.
            Uri uri = Uri.parse(mImageUri);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getTag()));
            mIsShared = true;
        }
    }

    private void initView() {
        // Views are looked up only after inflation has set mContainer.
        if (mContainer != null) {
            mShareBtn = (Button) mContainer.findViewById(R.id.share_btn);
            mEditResult = (ImageView) mContainer.findViewById(R.id.edit_result);

            ((GestureImageView) mEditResult).getController().getSettings()
            .setMinZoom(0.05f).setMaxZoom(5f)
            .enableGestures()
            .setPanEnabled(true)
            .setZoomEnabled(true)
            .setDoubleTapEnabled(true)
            .setRotationEnabled(true)
            .setRestrictRotation(true)
            .setFillViewport(true);

            // Both views send clicks to onClick, but only share_btn has an effect; clicks on the
            // image do nothing there.
            mShareBtn.setOnClickListener(this);
            mEditResult.setOnClickListener(this);
            if (mImageUri != null) {
                // load mImageUri
                Glide.with(this)
                .load(mImageUri).into(mEditResult);
            }
        }
    }

    /**
     * Interface for host Activities.
     */
    public interface OnSharePageGoHomeListener {
        void onSharePageReturn(boolean canGoHome);
    }
}
