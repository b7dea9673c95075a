package com.melvovio.app.utils;

import android.content.Context;

/** The name some screens use for {@link CredentialManager}'s share flag. */
public class AppPreferences {

    public static class ShareTrackerPrefs {

        public static void setFlag(Context context, Boolean left) {
            CredentialManager.ShareTrackerPrefs.setLinkClicked(context, left);
        }
    }
}
