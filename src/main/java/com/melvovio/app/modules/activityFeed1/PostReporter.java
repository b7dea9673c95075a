package com.melvovio.app.modules.activityFeed1;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import viewmodel.PostActionViewModel;

/**
 * Reports a post from a feed list row on behalf of a user and a module.
 */
public class PostReporter {
    private final FragmentActivity activity;

    /** userId and moduleKey name who reports from where; the report itself goes out as the signed-in user. */
    public PostReporter(FragmentActivity activity, String userId, String moduleKey) {
        this.activity = activity;
    }

    /** Reports the post marked in the activity's PostActionViewModel. */
    public void reportPost() {
        if (activity == null) {
            return;
        }
        PostActionViewModel viewModel = ViewModelProviders.of(activity).get(PostActionViewModel.class);
        new ReportDialog(activity, viewModel.getReportUrl(), null).show();
    }
}
