package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.utils.BroadcastUtils;

/**
 * Picks the start screen for an entry from a notification or from the sign-in flow: the container's splash in
 * test builds, else Splash; the extras go with it.
 */
public class SplashPicker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = new Intent();
        next.setClassName(this, BroadcastUtils.isTestBuild()
                ? "com.melvovio.app.loopdcontainer.LoopdContainerSplashActivity" : "com.melvovio.app.Splash");
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        startActivity(next);
        finish();
    }
}
