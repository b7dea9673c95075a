package com.melvovio.app.utils;

import android.util.Log;

/** Bookkeeping of the app signature check (UiHelper.verifyAppSignatures). */
public class SecurityCheck {

    /** Called when the check has run through; a failed check ends the process before this. */
    public static void onFinished() {
        Log.d("AT", "signature check done");
    }
}
