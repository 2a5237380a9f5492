package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google ads full-screen ad, which can't be had here. It keeps the values it is
 * given, but no ad ever loads: isLoaded() is always false and show() does nothing.
 */
public class InterstitialAd
{

	private final Context context;
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context)
	{
		this.context = context;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request)
	{
	}

	public void setAdListener(AdListener listener)
	{
		this.adListener = listener;
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
