/*
 * Builds the attendee screen on each view creation. The registrant row is looked up in the local
 * store by the "id" argument, then each UiHelper call appends its block to the inflated layout, so
 * the order of the calls is the order of the blocks on screen.
 */
package com.melvovio.app.modules.attendees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;

import database.DataStore;

/**
 * An attendee's detail screen (ActivityNavigator.SCREEN_ATTENDEE, argument "id" = registrant id): name and company,
 * then the detail rows UiHelper builds from the attendee's meta values, answers and images.
 */
public class AttendeeDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attendee_detail, container, false);
        // Without arguments the id stays null and is passed as is to the lookup and to every
        // UiHelper call below.
        String id = getArguments() == null ? null : getArguments().getString("id");
        FeedItem registrant = DataStore.findItem("registrant", "id", id);
        UiHelper.addSeparator(StringUtils.getFullName(registrant.get("firstname"), registrant.get("name")), view);
        UiHelper.addPlainCell(view, registrant.get("company"));
        UiHelper.addMetaValues(this, "attendees", id, view, false);
        UiHelper.addRegistrantAnswers(this, id, view);
        UiHelper.addSponsorImages(this, "attendees", id, view);
        // Runs after every block has been added, so the app fonts also reach the rows the calls
        // above inserted.
        UiHelper.applyFontsRecursive((ViewGroup) view);
        return view;
    }
}
