package picture.image.photo.gallery.folder;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Stand-in for the maker's gallery library, which can't be had here. It hands on to the system
 * pickers: several photos through the photo picker, one photo through ACTION_PICK on the images
 * collection, browsing through ACTION_VIEW on that collection.
 */
public class CCGallery
{

	private static final String EXTRA_RESULT_MULTI_PICK = "result_multi_pick";

	/**
	 * Up to max photos; the picker answers with ClipData Uris (or getData() for one).
	 */
	public static void pickImageMultiFromGallery(Activity activity, int requestCode, int max)
	{
		Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
		intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * One photo; the result holds it in getData().
	 */
	public static void pickImageFromGallery(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openGalleyOnly(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The list under "result_multi_pick", else the ClipData Uris, else getData() as a one-item
	 * list, else null.
	 */
	public static ArrayList<Uri> getMultiPickedResult(Intent intent)
	{
		if (intent == null) {
			return null;
		}
		ArrayList<Uri> list = intent.getParcelableArrayListExtra(EXTRA_RESULT_MULTI_PICK);
		if (list != null) {
			return list;
		}
		ClipData clip = intent.getClipData();
		if (clip != null && clip.getItemCount() > 0) {
			list = new ArrayList<Uri>();
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null) {
					list.add(uri);
				}
			}
			if (!list.isEmpty()) {
				return list;
			}
		}
		Uri data = intent.getData();
		if (data != null) {
			list = new ArrayList<Uri>();
			list.add(data);
			return list;
		}
		return null;
	}
}
