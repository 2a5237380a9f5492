package net.fenvaro.photogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job H10: the share page home shows for the picture the editor saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void sharePageGoesHomeAfterShareAndClosesOnBackOrArrow() throws Exception {
		Uri saved = Uri.parse("content://media/external/images/media/7");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(
				HomeActivity.class).setup().visible();
		HomeActivity home = controller.get();
		Intent answer = new Intent().setData(saved);

		// A cancelled editor shows nothing.
		home.onActivityResult(102, Activity.RESULT_CANCELED, null);
		EditorTestSupport.idle();
		assertNull(home.findViewById(R.id.share_btn));

		// After a share, coming back from the chooser lands on home.
		home.onActivityResult(102, Activity.RESULT_OK, answer);
		EditorTestSupport.idle();
		home.findViewById(R.id.share_btn).performClick();
		controller.pause().stop();
		controller.restart().resume();
		EditorTestSupport.idle();
		assertNull(home.findViewById(R.id.share_btn));

		home.onActivityResult(102, Activity.RESULT_OK, answer);
		EditorTestSupport.idle();
		assertNotNull(home.findViewById(R.id.share_btn));
		home.onBackPressed();
		EditorTestSupport.idle();
		assertNull(home.findViewById(R.id.share_btn));
		assertFalse(home.isFinishing());

		home.onActivityResult(102, Activity.RESULT_OK, answer);
		EditorTestSupport.idle();
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		assertEquals(home.getString(R.string.action_share), toolbar.getTitle().toString());
		find(toolbar, ImageButton.class).performClick();
		EditorTestSupport.idle();
		assertNull(home.findViewById(R.id.share_btn));
		assertEquals(home.getTitle().toString(), toolbar.getTitle().toString());
	}
}
