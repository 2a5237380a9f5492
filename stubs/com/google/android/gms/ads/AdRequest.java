package com.google.android.gms.ads;

/**
 * Stand-in for the Google ads request, which can't be had here. A plain value object built by
 * its Builder.
 */
public final class AdRequest
{

	private AdRequest()
	{
	}

	public static class Builder
	{

		public Builder()
		{
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
