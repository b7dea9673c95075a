package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.activityFeed1.ReportDialog;
import com.melvovio.app.views.DialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import localization.Localizer;

/**
 * Base of the app's fragments. A fragment's arguments are the extras of the intent that opened
 * its screen.
 */
public class BaseFragment extends Fragment {

    public static final String EXTRA_MULTIPLE_EVENTS = "multipleEvents";
    public static final String EXTRA_TOOLBAR = "toolbar";
    public static final String EXTRA_ANIMATE = "animate";

    /** A document to open once the permission asked with {@code code} is granted. */
    public static class PendingItem {
        public final int code;
        public final String uri;

        public PendingItem(int code, String uri) {
            this.code = code;
            this.uri = uri;
        }
    }

    /** The view kept across view recreation by the fragments that reuse it. */
    protected View rootView;
    protected View cachedView;
    /** Set when onCreateView hands back the kept view instead of a new one. */
    protected boolean viewReused;
    protected String moduleKey;
    public final List<PendingItem> pendingItems = new ArrayList<>();

    /** A successful report reloads the content, so the reported item goes. */
    protected ReportDialog.ReportListener reportListener = new ReportDialog.ReportListener() {
        @Override
        public void onReported(boolean success) {
            if (success && isAdded()) {
                load();
            }
        }
    };

    public BaseFragment() {
    }

    /** Loads the fragment's content; fragments with content override it. */
    public void load() {
    }

    /** Returns true when the fragment handled the back press. */
    public boolean onBackPressed() {
        return false;
    }

    /** Hands a result to the host activity; BaseActivity also gives it to the screen shown after a pop. */
    public void setResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setPendingResult(resultCode, data);
        } else if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    /** The screen's title (may hold HTML), from the opening intent's "title", else the activity's. */
    public String getHtmlTitle() {
        Bundle args = getArguments();
        String title = args != null ? args.getString("title") : null;
        if (title == null && getActivity() != null && getActivity().getTitle() != null) {
            title = getActivity().getTitle().toString();
        }
        return title != null ? title : "";
    }

    /** Tells the user that this action needs a logged-in attendee. */
    public void showLoginRequired() {
        if (getActivity() == null) return;
        DialogHelper.showAlert(getActivity(), true, "",
                Localizer.getString("general_alert_message_login_required"));
    }

    /** Opens the documents that waited for the permission just granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Iterator<PendingItem> it = pendingItems.iterator();
        while (it.hasNext()) {
            PendingItem item = it.next();
            if (item.code != requestCode) continue;
            it.remove();
            if (granted && getActivity() != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.uri));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }
    }
}
