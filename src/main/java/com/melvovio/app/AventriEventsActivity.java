package com.melvovio.app;

import android.content.Context;

/**
 * Base of the screens that reach an event without a launcher (splash, access code pages).
 */
public class AventriEventsActivity extends TCActivity {

    public Context getContext() {
        return this;
    }
}
