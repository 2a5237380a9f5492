package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics agent, which can't be had here. It reports nothing: both
 * calls do nothing.
 */
public class MobclickAgent
{

	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}
}
