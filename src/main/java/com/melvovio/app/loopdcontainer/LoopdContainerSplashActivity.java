/*
 * Shows the splash image that fits the device type and orientation, then finishes itself at the
 * end of onCreate.
 */
package com.melvovio.app.loopdcontainer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;

public class LoopdContainerSplashActivity extends TCActivity {

    public void updateSplashImage() {
        final ImageView imageView = findViewById(R.id.splash);
        // Tablets pick the landscape or portrait image by the current orientation, and phones use
        // one image for both.
        if (DeviceUtils.isTablet(getApplicationContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageView.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                imageView.setImageResource(R.drawable.splash_tablet_portrait);
            }
        } else {
            imageView.setImageResource(R.drawable.splash);
        }
    }

    public void finishSplash() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig ) {
        // Swaps the image when the configuration changes, for example on rotation.
        updateSplashImage();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before updateSplashImage, so that R.id.splash can be found. The
        // activity closes right after the loading style is reset.
        setContentView(R.layout.splash);
        updateSplashImage();
        super.onCreate(savedInstanceState);

        UiHelper.resetLoadingStyle(this);

        finishSplash();
    }

}
