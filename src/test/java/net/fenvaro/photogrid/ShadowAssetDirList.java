package net.fenvaro.photogrid;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Test host fix: Robolectric's asset listing of a resource APK names the files of sub-folders by
 * their nested paths ("circles/icon_01.png") where a device lists the sub-folder ("circles"), as
 * the app's sticker and background themes expect. This lists one level, as a device does.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetDirList extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
		if (names == null) {
			return null;
		}
		Set<String> level = new LinkedHashSet<String>();
		for (String name : names) {
			int slash = name.indexOf('/');
			level.add(slash < 0 ? name : name.substring(0, slash));
		}
		return level.toArray(new String[level.size()]);
	}
}
