/*
 * Shows a list dialog of report reasons taken from the app's resources. Once one is tapped, it
 * posts that reason with the signed-in attendee's id to the given report URL on a worker thread.
 * The outcome is shown as a toast on the main thread and, if a listener was given, passed on to
 * it; cancelling sends nothing.
 */
package com.melvovio.app.modules.activityFeed1;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app300000914.R;

import session.SessionManager;

/**
 * Asks why a post or comment is reported and posts the reason to the item's report URL.
 */
public class ReportDialog {

    /** Told whether the report reached the server. */
    public interface ReportListener {
        void onReported(boolean success);
    }

    private final FragmentActivity activity;
    private final String reportUrl;
    private final ReportListener listener;

    public ReportDialog(FragmentActivity activity, String reportUrl, ReportListener listener) {
        this.activity = activity;
        this.reportUrl = reportUrl;
        this.listener = listener;
    }

    public void show() {
        if (activity == null) {
            return;
        }
        // The tapped index points back into this same array, so the reason sent is exactly the
        // text the user saw.
        final String[] reasons = activity.getResources().getStringArray(R.array.feed_report_reasons);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.feed_report_title)
                .setItems(reasons, (dialog, which) -> send(reasons[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void send(final String reason) {
        final String userId = SessionManager.getAttendeeId(activity.getApplicationContext());
        new Thread(() -> {
            // Any non-null answer from the call counts as success; the response body itself is not
            // read.
            final boolean success = ActivityFeedRepository.call("POST", reportUrl,
                    ActivityFeedRepository.form("reason", reason, "registrantid", userId)) != null;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(activity, success ? R.string.feed_report_sent : R.string.feed_report_failed,
                        Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onReported(success);
                }
            });
        }).start();
    }
}
