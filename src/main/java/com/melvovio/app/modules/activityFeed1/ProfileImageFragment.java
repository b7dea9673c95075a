/*
 * Shows a full-screen image on a black background, along with the poster's name and either their
 * profile picture or their initials. The name, image URL and profile URL come from the fragment
 * arguments read in onCreate. If the image URL is empty, the host activity is finished straight
 * away. Otherwise onViewCreated hides the action bar (when the host is a BaseActivity that has
 * one), fills in the views, and makes the close button finish the host activity.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;

import localization.Localizer;

public class ProfileImageFragment extends BaseFragment {
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String profileUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Without an arguments bundle all four fields stay null. The "" defaults only cover keys
        // missing from a bundle that does exist, so later checks must handle null as well as
        // empty.
        if (args != null) {
            firstName = args.getString("KEY_FIRST_NAME", "");
            lastName = args.getString("KEY_LAST_NAME", "");
            imageUrl = args.getString("KEY_IMAGE_URL", "");
            profileUrl = args.getString("KEY_PROFILE_URL", "");
        }

        // Without an image URL there is nothing to show, so getActivity().finish() is called.
        if (StringUtils.isEmpty(imageUrl)) {
            // Close this as there is nothing to display
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_image,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The instanceof check guards the cast, so a host that is not a BaseActivity keeps its
        // action bar.
        if (getActivity() instanceof BaseActivity) {
            AppCompatActivity activity = (BaseActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        }
        // Display an opaque overlay behind
        view.setBackgroundColor(Color.BLACK);

        // Set detail
        ImageView profileView = view.findViewById(R.id.iv_profile_picture);
        TextView initialView = view.findViewById(R.id.tv_initial);
        TextView nameView = view.findViewById(R.id.tv_name);
        nameView.setTextColor(Color.WHITE);

        ImageView photoView = view.findViewById(R.id.iv_image);

        // getActivity() is checked again inside the listener because a click can arrive after the
        // fragment has been detached, when it returns null.
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close this screen
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // Without a profile URL, the initials from StringUtils.getInitials stand in for the picture.
        if (StringUtils.isEmpty(profileUrl)) {

            profileView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);

            initialView.setText(StringUtils.getInitials(firstName, lastName));

        } else {

            profileView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);

            ImageLoader.load(profileView, profileUrl, R.drawable.icon_exhibitors);
        }

        // Set name
        StringBuilder name = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            name.append(firstName);
            name.append(" ");
        }
        if (!StringUtils.isEmpty(lastName)) {
            name.append(lastName);
        }
        nameView.setText(name);

        // The full-screen photo is loaded on every path, because onCreate has already finished the
        // activity when imageUrl is empty.
        ImageLoader.load(photoView, imageUrl);

        UiHelper.applyFontsRecursive((ViewGroup) view);

        // The initials use the localized "textcolor", while the name keeps the white set above.
        initialView.setTextColor(Localizer.getColor("textcolor"));
    }
}
