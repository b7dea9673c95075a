/*
 * Warms the image cache for one event. download takes the logo URL from the event's row, then
 * looks up each IMAGE_KEYS entry as the event's value, falling back to the app's. It hands every
 * absolute http or https URL to ImageLoader with an empty callback, only so the image is fetched
 * and cached.
 */
package resources;

import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;

import database.DataStore;
import localization.TranslationLookup;

/** Prefetches an event's images (logo and splash images) into the image cache after its data was loaded. */
public class ImageDownloader {
    private static final String[] IMAGE_KEYS = {"splashscreeniPhone5", "splashscreenipadlandscape",
            "splashscreenipadportrait", "navbarTitleImage"};

    public void download(String eventId) {
        prefetch(DataStore.findItem("events", "id", eventId).get("eventlogo"));
        for (String key : IMAGE_KEYS) {
            prefetch(TranslationLookup.lookupForEvent(key, Logger.appId, eventId));
        }
    }

    private void prefetch(String url) {
        // Null, empty and relative values, and URLs with any other scheme, are skipped.
        if (!StringUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            ImageLoader.load(url, new ImageLoader.Callback() {
            });
        }
    }
}
