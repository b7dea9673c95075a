package com.melvovio.app.utils;

import android.app.Activity;

/** The "user left for another app" flag of {@link CredentialManager.ShareTrackerPrefs}. */
public class ShareTrackerPrefs {

    public static void markExternalLaunch(Activity activity) {
        if (activity != null)
            CredentialManager.ShareTrackerPrefs.setLinkClicked(activity, Boolean.TRUE);
    }
}
