package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/** Screen views (sent through Analytics) and whether the ad area is used. */
public class ScreenTracker {

    /** Name of a module's screen: module type, kind (list/detail) and, for a detail, the item id. */
    public static String getScreenName(String module, String kind, String id) {
        return StringUtils.join("/", module, kind, id);
    }

    public static void trackScreen(Fragment fragment, String screenName) {
        Analytics.instance.trackEvent("view", "screen", screenName);
    }

    /** The screens keep an ad area. */
    public static boolean shouldShowAds() {
        return true;
    }

    /** There is no ad service, so ads are always blocked and the ad area is hidden. */
    public static boolean isAdsBlocked() {
        return true;
    }
}
