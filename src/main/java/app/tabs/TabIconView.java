/*
 * Builds an icon-only tab by revealing the shared layout's icon view and setting it to the given
 * image resource.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app300000914.R;

public class TabIconView extends TabBadgeView {

	public TabIconView(Context context, int res) {
		super(context);
		findViewById(R.id.icon).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.icon)).setImageResource(res);
	}

}
