/*
 * Turns a loopdevents link into a Destination holding its type, id and opening intent. parse takes
 * the first launcher or event marker among host and path segments, then intentFor builds the
 * intent through LauncherUtils or EventLauncher, reading events from the local store. A link with
 * no marker or no intent gives null.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import database.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a loopdevents:// link: loopdevents://launcher/{launcherId} (or a path segment
 * launcherId:{launcherId}) opens that launcher's module, loopdevents://event/{eventId} opens the
 * event's home. Anything else resolves to null.
 */
public class DeepLinkParser {

    public static final String TYPE_LAUNCHER = "launcher";
    public static final String TYPE_EVENT = "event";

    public static ActivityNavigator.Destination parse(Context context, String url) {
        if (url == null || !url.trim().startsWith("loopdevents://")) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        List<String> parts = new ArrayList<>();
        if (uri.getHost() != null) parts.add(uri.getHost());
        parts.addAll(uri.getPathSegments());

        ActivityNavigator.Destination destination = new ActivityNavigator.Destination();
        for (int i = 0; i < parts.size() && destination.type == null; i++) {
            String part = parts.get(i);
            if (part.startsWith("launcherId:")) {
                destination.type = TYPE_LAUNCHER;
                destination.id = part.substring("launcherId:".length());
            } else if ((part.equals(TYPE_LAUNCHER) || part.equals(TYPE_EVENT)) && i + 1 < parts.size()) {
                destination.type = part;
                destination.id = parts.get(i + 1);
            }
        }
        if (destination.type == null) {
            return null;
        }
        destination.intent = intentFor(context, destination.type, destination.id);
        return destination.intent == null ? null : destination;
    }

    /** The intent that opens a destination, or null when there is nothing to open. */
    static Intent intentFor(Context context, String type, String id) {
        if (TYPE_LAUNCHER.equals(type)) {
            return LauncherUtils.createIntent(context, id);
        }
        if (TYPE_EVENT.equals(type)) {
            FeedItem event = DataStore.findItem("events", "id", id);
            // With no stored event of that id the record has no id, and this null makes parse
            // return null as well.
            if (!event.has("id")) return null;
            return EventLauncher.createLauncherIntent(context, event.getOrDefault("launcherview", ""), id);
        }
        return null;
    }
}
