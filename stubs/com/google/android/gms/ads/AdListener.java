package com.google.android.gms.ads;

/**
 * Stand-in for the Google ads listener, which can't be had here. Since no ad ever loads, it is
 * never called; its method is empty.
 */
public class AdListener
{

	public AdListener()
	{
	}

	public void onAdClosed()
	{
	}
}
