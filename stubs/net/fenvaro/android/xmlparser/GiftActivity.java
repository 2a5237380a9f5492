package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's promotion SDK, which can't be had here: the screen of promoted apps.
 * A plain Activity, its UI built in code, listing the entries PromotionSDK knows (none, since
 * there is no server).
 */
public class GiftActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		List<String> names = new ArrayList<String>();
		ArrayList<GiftEntity> entries = PromotionSDK.getAppInfoList();
		if (entries != null) {
			for (GiftEntity entry : entries) {
				names.add(entry.name);
			}
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		TextView empty = new TextView(this);
		empty.setText("No apps to show.");
		empty.setPadding(32, 32, 32, 32);

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

		root.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		list.setEmptyView(empty);

		setContentView(root);
	}
}
