package net.fenvaro.android.xmlparser;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Stand-in for the maker's promotion SDK, which can't be had here. There is no server: loading
 * hands the listener an empty list. The list, count and flag calls only keep their values,
 * onResume and onDes do nothing, and exitWithRate() finishes the Activity of the last init.
 */
public class PromotionSDK
{

	private static LoadAppInfoListener sListener;
	private static Activity sActivity;
	private static String sUrl;
	private static ArrayList<GiftEntity> sAppInfoList = new ArrayList<GiftEntity>();
	private static int sNewCount;
	private static boolean sShowGiftIconWhenNoNew;

	/**
	 * The listener may be null.
	 */
	public static void init(LoadAppInfoListener listener, Activity activity, String url)
	{
		sListener = listener;
		sActivity = activity;
		sUrl = url;
	}

	public static void startAppInfoLoadTask()
	{
		if (sListener != null) {
			sListener.onAppInfoLoaded(new ArrayList<GiftEntity>());
		}
	}

	public static void set_Is_Show_Gift_Icon_When_No_New(boolean show)
	{
		sShowGiftIconWhenNoNew = show;
	}

	public static void InitAppInfoList(ArrayList<GiftEntity> list)
	{
		sAppInfoList = list;
	}

	public static void UpdateNewcount()
	{
		sNewCount = sAppInfoList == null ? 0 : sAppInfoList.size();
	}

	public static void onResume()
	{
	}

	public static void onDes()
	{
	}

	public static void exitWithRate()
	{
		if (sActivity != null) {
			sActivity.finish();
		}
	}

	/**
	 * The known entries, for GiftActivity; may be null.
	 */
	static ArrayList<GiftEntity> getAppInfoList()
	{
		return sAppInfoList;
	}
}
