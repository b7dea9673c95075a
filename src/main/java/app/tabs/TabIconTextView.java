/*
 * Builds a tab that shows a title in the shared layout's text view, with the badge shown or hidden
 * by a flag.
 */
package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app300000914.R;

public class TabIconTextView extends TabBadgeView {

	public TabIconTextView(Context context, String title) {
		this(context, title, false, title);
	}
	
	public ImageView getImageView(){
		return (ImageView) findViewById(R.id.icon);
	}
	
	public TextView getTextView(){
		return (TextView) findViewById(R.id.textView);
	}
	

	public TabIconTextView(Context context, String title, boolean hasBadge, String contentDescription) {
		super(context);
		findViewById(R.id.textView).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.textView)).setText(title);
		
		// Without a badge the title serves as description and the contentDescription argument is
		// ignored; the two-argument constructor passes the title for both anyway.
		if (!hasBadge){
			setContentDescription(title);
		} else {
			setContentDescription(contentDescription);
		}

		if (hasBadge)
			showBadge();
		else
			hideBadge();
	}
	
}
