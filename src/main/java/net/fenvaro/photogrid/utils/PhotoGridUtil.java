package net.fenvaro.photogrid.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Xml;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.DrawableObject;
import net.fenvaro.photogrid.xml.LayoutXMLParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared helpers: edit modes and states, the save folder, camera and media scanner calls, Uri to
 * file path, asset listings for the decks, and the geometry of rotated items.
 */
public class PhotoGridUtil
{

	/**
	 * The kind of collage being edited.
	 */
	public enum EditMode
	{
		GRID, SINGLE, FREE, FILMSTRIP
	}

	/**
	 * The tool that is open in the editor. getState() is the key used in the tools box arrays.
	 */
	public enum EditStatus
	{
		IDLE("Idle"), LAYOUT("Layout"), RATIO("Ratio"), BACKGROUND("Background"), BORDER("Border"),
		TEXT("Text"), STICKER("Sticker"), SINGLE("Single"), DRAW("Draw");

		private final String state;

		EditStatus(String state)
		{
			this.state = state;
		}

		public String getState()
		{
			return state;
		}
	}

	public static final String DEFAULT_SAVE_PATH = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Collages";

	private static final int REQUEST_TAKE_PHOTO = 100;

	/**
	 * Ratio deck rows: title and {width, height}, in deck order.
	 */
	private static final String[] RATIO_TITLES = {"1:1", "4:3", "3:4", "16:9", "9:16"};
	private static final int[][] RATIOS = {{1, 1}, {4, 3}, {3, 4}, {16, 9}, {9, 16}};

	private static long sLastTitleTime = 0;

	/**
	 * Starts the camera writing into a new file in DEFAULT_SAVE_PATH and returns that file's
	 * absolute path, or null (and starts nothing) when no camera app is there.
	 */
	public static String takePhoto(Activity activity)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return null;
		}
		File dir = new File(DEFAULT_SAVE_PATH);
		dir.mkdirs();
		File file = new File(dir, getMediaFileTitle() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		return file.getAbsolutePath();
	}

	public static void addCameraPicToGallery(Context context, Uri fileUri)
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
		context.sendBroadcast(intent);
	}

	/**
	 * A content:// string already has its MediaStore row, so only file paths are scanned.
	 */
	public static void scanPhotos(String path, Context context)
	{
		if (path == null || path.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
			return;
		}
		if (path.startsWith(ContentResolver.SCHEME_FILE + "://")) {
			path = Uri.parse(path).getPath();
		}
		MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}

	public static void broadcastNewPicture(Context context, Uri uri)
	{
		Intent intent = new Intent("android.hardware.action.NEW_PICTURE", uri);
		context.sendBroadcast(intent);
	}

	/**
	 * file:// or no scheme gives the Uri's path; content:// gives the MediaStore _data column.
	 * Anything else, or a content Uri without _data, is copied into the cache folder and that
	 * copy's path is returned. Null if the Uri can't be read.
	 */
	public static String getRealFilePath(Context context, Uri uri)
	{
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String path = queryDataColumn(context, uri);
			if (path != null) {
				return path;
			}
		}
		return copyToCache(context, uri);
	}

	private static String queryDataColumn(Context context, Uri uri)
	{
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// a provider without the _data column: the stream is copied instead
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri)
	{
		File file = new File(context.getCacheDir(), "picked_"
				+ Integer.toHexString(uri.toString().hashCode()) + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c)
	{
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	public static int dpiToPixel(float density, float dip)
	{
		return Math.round(dip * density);
	}

	/**
	 * The label's leading number: "720P" gives 720. 720 when there is none.
	 */
	public static int getResolution(String label)
	{
		int end = 0;
		while (label != null && end < label.length() && Character.isDigit(label.charAt(end))) {
			end++;
		}
		return end == 0 ? 720 : Integer.parseInt(label.substring(0, end));
	}

	/**
	 * A unique, time based file name without extension, e.g. IMG_20240131_235959_123.
	 */
	public static synchronized String getMediaFileTitle()
	{
		long time = System.currentTimeMillis();
		if (time <= sLastTitleTime) {
			time = sLastTitleTime + 1;
		}
		sLastTitleTime = time;
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
	}

	/**
	 * File names under the assets folder fonts/; never null.
	 */
	public static String[] getLocalFontList(Context context)
	{
		try {
			String[] list = context.getAssets().list("fonts");
			if (list != null) {
				return list;
			}
		} catch (IOException e) {
		}
		return new String[0];
	}

	/**
	 * One entry per layout in assets/layouts/layout_<photoCount>.xml, in file order; empty if
	 * there is no such file.
	 */
	public static List<Map<String, Object>> getLayoutData(Resources res, int photoCount)
	{
		int count = 0;
		InputStream is = null;
		try {
			is = res.getAssets().open("layouts/layout_" + photoCount + ".xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& LayoutXMLParser.TAG_LAYOUT.equals(parser.getName())) {
					count++;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// no file (or a broken one): the layouts counted so far
		} finally {
			closeQuietly(is);
		}
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < count; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.layout_icon);
			map.put("title", String.valueOf(i + 1));
			data.add(map);
		}
		return data;
	}

	public static List<Map<String, Object>> getRatioData(Resources res)
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String title : RATIO_TITLES) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", R.drawable.ratio_icon);
			map.put("title", title);
			data.add(map);
		}
		return data;
	}

	/**
	 * {width, height} of the ratio deck row at position.
	 */
	public static int[] getRatio(int position)
	{
		return RATIOS[position].clone();
	}

	/**
	 * One entry per folder under assets backgrounds/; the list may be changed by the caller.
	 */
	public static List<Map<String, Object>> getBackgroundThemes(Context context)
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		try {
			String[] themes = context.getAssets().list("backgrounds");
			if (themes != null) {
				for (String theme : themes) {
					String dir = "backgrounds/" + theme;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("path", dir);
					map.put("icon_only", dir + "/summary.jpg");
					data.add(map);
				}
			}
		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * "icons": thumbnails (icon*) as {"icon_only": path}; "pictures": the matching picture*
	 * paths. Paired by listing order and cut to the same length; never null.
	 */
	public static Map<String, Object> getBackgroundIcons(Context context, String dir)
	{
		List<Map<String, Object>> icons = new ArrayList<Map<String, Object>>();
		List<String> pictures = new ArrayList<String>();
		try {
			String[] names = context.getAssets().list(dir);
			if (names != null) {
				for (String name : names) {
					String path = dir + "/" + name;
					if (name.startsWith("icon")) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("icon_only", path);
						icons.add(map);
					} else if (name.startsWith("picture")) {
						pictures.add(path);
					}
				}
			}
		} catch (IOException e) {
		}
		int size = Math.min(icons.size(), pictures.size());
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("icons", new ArrayList<Map<String, Object>>(icons.subList(0, size)));
		data.put("pictures", new ArrayList<String>(pictures.subList(0, size)));
		return data;
	}

	/**
	 * The signed turn, in degrees, from line (x1,y1)-(x2,y2) to line (x3,y3)-(x4,y4); clockwise
	 * on screen is positive, as for Canvas.rotate. In (-180, 180]; 0 if a line has no length.
	 */
	public static float calculateRotateDegrees(float x1, float y1, float x2, float y2, float x3,
			float y3, float x4, float y4)
	{
		if ((x1 == x2 && y1 == y2) || (x3 == x4 && y3 == y4)) {
			return 0;
		}
		double degrees = Math.toDegrees(Math.atan2(y4 - y3, x4 - x3) - Math.atan2(y2 - y1, x2 - x1));
		while (degrees > 180) {
			degrees -= 360;
		}
		while (degrees <= -180) {
			degrees += 360;
		}
		return (float) degrees;
	}

	/**
	 * The four sides of r turned by degrees about its centre, as drawLines segments:
	 * TL-TR, TL-BL, BL-BR, TR-BR. [0,1] is the top-left corner, [14,15] the bottom-right one.
	 */
	public static float[] calculateBorderCoordinateSet(Rect r, float degrees)
	{
		float cx = r.exactCenterX();
		float cy = r.exactCenterY();
		double rad = Math.toRadians(degrees);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);

		float[] corners = {r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom};
		for (int i = 0; i < corners.length; i += 2) {
			float dx = corners[i] - cx;
			float dy = corners[i + 1] - cy;
			corners[i] = cx + dx * cos - dy * sin;
			corners[i + 1] = cy + dx * sin + dy * cos;
		}
		return new float[] {
				corners[0], corners[1], corners[2], corners[3], // TL-TR
				corners[0], corners[1], corners[4], corners[5], // TL-BL
				corners[4], corners[5], corners[6], corners[7], // BL-BR
				corners[2], corners[3], corners[6], corners[7]  // TR-BR
		};
	}

	/**
	 * Moves item to the end of list, so it is drawn last and hit first.
	 */
	public static void drawableMoveToForeground(List<DrawableObject> list, DrawableObject item)
	{
		if (list.remove(item)) {
			list.add(item);
		}
	}
}
