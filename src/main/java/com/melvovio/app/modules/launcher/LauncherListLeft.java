/*
 * Activity that lists the visible launcher entries from DataStore in a ListView and opens the
 * tapped entry through LauncherUtils. onCreate builds the list with loadLaunchers and then opens
 * the first entry straight away. The options menu adds a settings entry that onOptionsItemSelected
 * opens.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import database.DataStore;
import localization.Localizer;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherListLeft extends BaseLauncher implements AdapterView.OnItemClickListener{

	private ListView listView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Settings is offered only when more than one language exists or at least one launcher has
		// moduletypeid "49", and the settingsDisabled flag is not set.
		if(DataStore.count("languages")>1||DataStore.count("launchers", "moduletypeid","49")>0){
			int flags = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
			if(!FeatureFlags.hasModule(FeatureFlags.settingsDisabled)) {
				// Item id 415 is the one onOptionsItemSelected matches.
				menu.add(Menu.NONE,415,Menu.NONE, Localizer.getString("settings_title_page")).setShowAsAction(flags);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_list_left);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setBackgroundColor(Localizer.getColor("launcherBackgroundColor"));

		// The adapter must be set before the next call, because onItemClick reads the list's count
		// and items; with position 0 it opens the first visible entry, and with an empty list
		// nothing opens.
		loadLaunchers();
		onItemClick(null, null, 0, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (415):{
				Intent intent = new Intent();
				ActivityNavigator.openScreen(this, intent, ActivityNavigator.settingsType, Localizer.getString("settings_title_page"));
				break;
			}
		}
		// Every selection also falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	public void loadLaunchers() {
		List<FeedItem> launchers = DataStore.query("launchers", appId, pageId, "order_value +0 DESC, id"); //ID puur om gegarandeerd consistente volgorde te hebben...
		// Hidden items are collected first and removed in a second loop, because removing from the
		// list inside its own for-each usually throws ConcurrentModificationException.
		List<FeedItem> toRemove = new ArrayList<FeedItem>();

		for (FeedItem item : launchers)
			if (LauncherUtils.isHidden(item))
				toRemove.add(item);

		for (FeedItem item : toRemove)
			launchers.remove(item);

		// Each call replaces the adapter with a fresh one.
		listView.setAdapter(new LauncherAdapter(this, launchers));
	}

	private class LauncherAdapter extends ArrayAdapter<FeedItem> {

		private LayoutInflater inflater;

		public LauncherAdapter(Context context, List<FeedItem> objects) {
			// Resource 0 is passed because getView inflates its own layout.
			super(context, 0, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FeedItem item = getItem(position);

			// A recycled view is reused and only inflated when none is given.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.cell_tcobject_square, parent, false);

			// The square cell's two sub views are hidden on every bind, so only the icon and title
			// show.
			View sub1 = convertView.findViewById(R.id.sub1);
			sub1.setVisibility(View.GONE);
			View	sub2 = convertView.findViewById(R.id.sub2);
			sub2.setVisibility(View.GONE);

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView title = (TextView) convertView.findViewById(R.id.text);

			ImageLoader.load(icon, item.getString("icon"));
			title.setText(item.getString("title"));
			title.setTextColor(Localizer.getColor("launcherTextColor"));

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only acts when position is below the list's item count. The back stack is popped before
		// the item opens.
		if (listView.getCount() > position) {
			// A null name with POP_BACK_STACK_INCLUSIVE clears every back stack entry.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			LauncherUtils.openItem(this, ((FeedItem) listView.getItemAtPosition(position)).getString("id"), ActivityNavigator.ActivityType.ContextBox, true);
		}
	}
}
