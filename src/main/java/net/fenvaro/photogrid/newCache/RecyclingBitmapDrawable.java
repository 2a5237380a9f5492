package net.fenvaro.photogrid.newCache;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * A BitmapDrawable decoded from a stream, used for the sticker thumbnails.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable
{

	public RecyclingBitmapDrawable(Resources res, InputStream is)
	{
		super(res, is);
	}
}
