package net.fenvaro.android.xmlparser;

import java.util.ArrayList;

/**
 * Stand-in for the maker's promotion SDK, which can't be had here: the callback that receives
 * the loaded list of promoted apps.
 */
public interface LoadAppInfoListener
{
	public void onAppInfoLoaded(ArrayList<GiftEntity> result);
}
