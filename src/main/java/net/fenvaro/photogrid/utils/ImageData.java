/*
 * Plain data holder for one image: an integer ID, a bucket name, the full-size path, a thumbnail
 * path and a flag saying whether a thumbnail exists. The values are only set and read through the
 * accessors, and toString prints every field except the thumbnail flag.
 */
package net.fenvaro.photogrid.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageData implements Parcelable
{

	private int imageID;
	private String bucket;
	private String realPath;
	private String thumbPath;
	private boolean hasThumb;

	public int getImageID()
	{
		return imageID;
	}

	public void setImageID(int imageID)
	{
		this.imageID = imageID;
	}

	public String getBucket()
	{
		return bucket;
	}

	public void setBucket(String bucket)
	{
		this.bucket = bucket;
	}

	public String getRealPath()
	{
		return realPath;
	}

	public void setRealPath(String realPath)
	{
		this.realPath = realPath;
	}

	public String getThumbPath()
	{
		return thumbPath;
	}

	public void setThumbPath(String thumbPath)
	{
		this.thumbPath = thumbPath;
	}
	
	/**
	 * The flag is stored on its own and is not derived from thumbPath.
	 */
	public void setThumb(boolean hasThumb){
		this.hasThumb = hasThumb;
	}
	
	public boolean hasThumb(){
		return hasThumb;
	}

	@Override
	public String toString()
	{
		return "Image [imageID=" + imageID + ", bucket=" + bucket
				+ ", realPath=" + realPath + ", thumbPath=" + thumbPath + "]";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		
	}


}
