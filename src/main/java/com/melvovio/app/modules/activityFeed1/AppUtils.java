package com.melvovio.app.modules.activityFeed1;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import viewmodel.PostActionViewModel;

/**
 * Feed actions started from a list row on behalf of a user and a module.
 */
public class AppUtils {
    private final FragmentActivity activity;
    private final String userId;
    private final String moduleKey;

    public AppUtils(FragmentActivity activity, String userId, String moduleKey) {
        this.activity = activity;
        this.userId = userId;
        this.moduleKey = moduleKey;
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
