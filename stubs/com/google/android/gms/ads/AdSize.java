package com.google.android.gms.ads;

/**
 * Stand-in for the Google ads banner size, which can't be had here. A plain value object.
 */
public final class AdSize
{

	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
