package net.fenvaro.photogrid;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test host fix: Robolectric's own TabHost shadow keeps tabs in a list, builds no tab views and
 * finds the TabWidget only through the activity, so the text panel's font tabs (a FragmentTabHost
 * in a layout not yet attached) would see none. This shadow leaves TabHost's real code in place.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/**
	 * Robolectric's TabSpec shadow keeps the indicator label without making the real indicator,
	 * so the real TabHost refuses the tabs. This shadow leaves TabSpec's real code in place.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
