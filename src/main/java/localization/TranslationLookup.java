package localization;

import com.melvovio.app.utils.Logger;

/** Image URLs and texts of the app and its events, from the same data as {@link Localizer}. */
public class TranslationLookup {

    /** The app's value for key (e.g. a splash image URL), or null. */
    public static String lookup(String key) {
        return Localizer.lookupValue(key, Logger.appId, null);
    }

    /** The event's value for key, else the app's, or null. */
    public static String lookupForEvent(String key, String appId, String eventId) {
        return Localizer.lookupValue(key, appId, eventId);
    }

    /** The event's text for key; a missing text gives the key. */
    public static String getEventString(String eventId, String key) {
        String value = Localizer.lookupValue(key, Logger.appId, eventId);
        return value == null ? key : value;
    }
}
