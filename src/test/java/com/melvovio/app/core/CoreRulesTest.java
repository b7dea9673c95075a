/*
 * Checks DataStore, Localizer and ApiUrls through their static calls inside a Robolectric
 * application. The store test starts with lookups before any insert, so it depends on the events
 * table being empty at first. The localization test clears the cache after each batch of inserted
 * translations so that lookups see the new rows. The URL test compares each ApiUrls result with
 * string resources of the build.
 */
package com.melvovio.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;

import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.Logger;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DataStore;
import localization.Localizer;

/** The rules the core rests on: the store's lookups and updates, localization fall-backs, the URL environment switch. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Reads the arguments as alternating column and value pairs; row("id", "1", "name", "Summit")
     * gives id=1 and name=Summit, and an odd count reads past the array's end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ContentValues row(String... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put(kv[i], kv[i + 1]);
        return cv;
    }

    @Test
    public void storeLookupsGiveEmptyRowsAndUpdatesHitOnlyMatches() {
        // A missing row, an empty table and a null key are each expected to yield an empty
        // FeedItem, not null, so has() can be called on the result directly.
        FeedItem none = DataStore.findItem("events", "id", "404");
        assertFalse(none.has("id"));
        assertFalse(DataStore.getFirst("events").has("id"));
        assertFalse(DataStore.findItem("events", "id", null).has("id"));

        DataStore.insert("events", row("id", "1", "appid", "a", "name", "Summit"));
        DataStore.insert("events", row("id", "2", "appid", "a", "name", "Expo"));
        assertEquals("Expo", DataStore.findItem("events", "id", "2").get("name"));
        // Counting with a column and a value counts only matching rows; both inserted rows share
        // appid "a".
        assertEquals(2, DataStore.count("events", "appid", "a"));

        // update returns the number of rows changed: 1 for the matching id and 0 when nothing
        // matches, while the other row keeps its name.
        assertEquals(1, DataStore.update("events", row("name", "Summit 2026"), "id = '1'"));
        assertEquals(0, DataStore.update("events", row("name", "x"), "id = '9'"));
        assertEquals("Summit 2026", DataStore.findItem("events", "id", "1").get("name"));
        assertEquals("Expo", DataStore.findItem("events", "id", "2").get("name"));

        // Saving by the existing id 2 is expected to leave the row count at 2.
        DataStore.save("events", "id", "2");
        assertEquals(2, DataStore.count("events"));
    }

    @Test
    public void localizationFallsBackToKeyAppValueAndDefaultColour() {
        Context app = RuntimeEnvironment.getApplication();
        // An unknown key comes back as the key itself, or as the given default when one is passed.
        assertEquals("general_missing_key", Localizer.getString("general_missing_key"));
        assertEquals("fallback", Localizer.getString("general_missing_key", "fallback"));

        DataStore.insert("translations", row("appid", Logger.appId, "name", "hello", "value", "Hello"));
        DataStore.insert("translations", row("appid", Logger.appId, "eventid", "7", "name", "hello", "value", "Hi event"));
        // Clearing the cache after the inserts makes the next lookups read the new rows instead of
        // earlier cached results.
        Localizer.clearCache(Logger.sessionPrefs);
        assertEquals("Hello", Localizer.getString("hello"));
        // With event 7 selected, the event-specific row wins over the app-wide one; event 8 has no
        // row of its own, so the app-wide value returns.
        EventSession.getInstance().setEventId(app, "7");
        assertEquals("Hi event", Localizer.getString("hello"));
        EventSession.getInstance().setEventId(app, "8");
        assertEquals("Hello", Localizer.getString("hello"));

        DataStore.insert("translations", row("appid", Logger.appId, "name", "navbarColor", "value", "not a colour"));
        DataStore.insert("translations", row("appid", Logger.appId, "name", "textcolor", "value", "#FF0000"));
        Localizer.clearCache(Logger.sessionPrefs);
        // A value that can't be parsed falls back to a fixed default colour, while a name with no
        // row at all gives black.
        assertEquals(Color.parseColor("#1F4E79"), Localizer.getColor("navbarColor"));
        assertEquals(Color.RED, Localizer.getColor("textcolor"));
        assertEquals(Color.BLACK, Localizer.getColor("unknownColor"));
    }

    @Test
    public void releaseBuildUsesTheBuildEnvironmentsUrls() {
        Context app = RuntimeEnvironment.getApplication();
        // A release build reads the environment resource; it is none of the aws-* names, so the defaults apply.
        String base = app.getString(R.string.base_api_url);
        // A bare endpoint name is appended to base_api_url, while a full URL passes through
        // unchanged.
        assertEquals(base + "getApp", ApiUrls.getApiUrl("getApp"));
        assertEquals("https://other.example/x", ApiUrls.getApiUrl("https://other.example/x"));
        // The gateway URL is the API base with its gateway/call/1.5/ segment removed, followed by
        // the path.
        assertEquals(base.replace("gateway/call/1.5/", "") + "health", ApiUrls.getGatewayUrl("health"));
        assertEquals(app.getString(R.string.base_upload_url), ApiUrls.getUploadUrl());
        assertEquals(app.getString(R.string.analytics_url_dev), ApiUrls.getAnalyticsUrl());
        assertEquals(app.getString(R.string.loopd_global_service_prod), ApiUrls.getGlobalServiceBase());
        // The secret and the environment key are both expected to be empty strings, even when the
        // second argument is null.
        assertEquals("", ApiUrls.getApiSecret(app));
        assertEquals("", ApiUrls.getEnvironmentKey(app, null));

        DataStore.insert("app", row("id", Logger.appId, "cookiedomain", "events.example"));
        // buildUrl takes the host from the cookiedomain of the app row stored under Logger.appId
        // and prefixes it with https.
        assertEquals("https://events.example/login", ApiUrls.buildUrl(app, "login"));
        assertTrue(ApiUrls.isValidUrl("https://events.example/login"));
        assertFalse(ApiUrls.isValidUrl("events example"));
    }
}
