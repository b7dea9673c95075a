/*
 * Inflates the shared tab layout into a centred horizontal container and toggles its badge child;
 * subclasses reveal the icon or text child of that same layout.
 */
package app.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app300000914.R;

public class TabBadgeView extends LinearLayout{

	View contentView;

	public TabBadgeView(Context context) {
		super(context);
		// Inflating with this as parent attaches the layout and returns this container, so
		// contentView is the tab itself.
		contentView = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
		setGravity(Gravity.CENTER);
	}

	public void hideBadge() {
		findViewById(R.id.badge).setVisibility(View.GONE);
	}

	public void showBadge() {
		findViewById(R.id.badge).setVisibility(View.VISIBLE);
	}
	
	public void setContentDescription(String description) {
		contentView.setContentDescription(description);
	}

}
