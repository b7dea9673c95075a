package config;

import android.app.Activity;
import android.graphics.Bitmap;

import com.melvovio.app.utils.UiHelper;

import localization.Localizer;

/** The navigation bar's background: a bitmap as wide as the display, in the theme's navbar colour. */
public class BackgroundFactory {

    public Bitmap create(Activity activity) {
        int width = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels);
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, UiHelper.dpToPx(56)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Localizer.getColor("navbarColor"));
        return bitmap;
    }
}
