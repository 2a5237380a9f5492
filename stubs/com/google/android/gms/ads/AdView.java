package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google ads banner view, which can't be had here. It shows nothing, takes no
 * space and gets no touches: it stays GONE and never loads an ad.
 */
public class AdView extends View
{

	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context)
	{
		super(context);
		setVisibility(GONE);
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	/**
	 * No ad is ever loaded.
	 */
	public void loadAd(AdRequest request)
	{
	}
}
