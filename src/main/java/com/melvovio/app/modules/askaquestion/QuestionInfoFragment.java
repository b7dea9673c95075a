/*
 * Builds the Q&A help text in code, a padded vertical column of localized lines inside a
 * ScrollView, choosing the lines from the fragment's arguments.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.StringKeys;

import localization.Localizer;

/**
 * The Q&A info screen (menu item 2362): what the list's actions do, for the role in the "screen"
 * argument; likes and dislikes are explained when the "showlike" / "dislike" arguments allow them.
 */
public class QuestionInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments the role falls back to attendee and both vote flags are false, so only
        // the general list line is shown.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String role = args.getString("screen", StringKeys.ROLE_ATTENDEE);
        LinearLayout lines = new LinearLayout(getContext());
        lines.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: at density 2 the padding is 32 pixels.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        lines.setPadding(padding, padding, padding, padding);
        addLine(lines, "qa_info_list");
        if (args.getBoolean("showlike")) {
            addLine(lines, "qa_info_like");
        }
        if (args.getBoolean("dislike")) {
            addLine(lines, "qa_info_dislike");
        }
        // Moderator and speaker each get one extra line; any other role, attendee included, gets
        // none.
        if (StringKeys.ROLE_MODERATOR.equalsIgnoreCase(role)) {
            addLine(lines, "qa_info_moderator");
        } else if (StringKeys.ROLE_SPEAKER.equalsIgnoreCase(role)) {
            addLine(lines, "qa_info_speaker");
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(lines);
        return scroll;
    }

    private void addLine(LinearLayout lines, String key) {
        TextView line = new TextView(getContext());
        line.setText(Localizer.getString(key));
        line.setTextSize(16);
        line.setTextColor(Localizer.getColor("textcolor"));
        // Only bottom padding, 12 dp, so the lines are spaced apart without a gap above the first.
        line.setPadding(0, 0, 0, (int) (12 * getResources().getDisplayMetrics().density));
        lines.addView(line);
    }
}
