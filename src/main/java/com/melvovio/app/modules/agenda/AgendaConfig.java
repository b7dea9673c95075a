package com.melvovio.app.modules.agenda;

import android.content.Context;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.StringUtils;

import database.DataStore;
import session.SessionManager;

/** The current event's agenda settings (table agendasettings) and whether it has meetings. */
public class AgendaConfig {
    private static final AgendaConfig instance = new AgendaConfig();

    public static AgendaConfig getInstance() {
        return instance;
    }

    private FeedItem settings() {
        return DataStore.findItem("agendasettings", "eventid", EventSession.getInstance().getEventId());
    }

    /** "agenda", "myagenda" or "both" (the default when the event names none). */
    public String getDisplayType() {
        String type = settings().get("displaytype");
        return StringUtils.isEmpty(type) ? "both" : type;
    }

    /** The filter the agenda opens with, from the event's initialfilteroption. */
    AgendaFragment.FilterType getDefaultFilterType() {
        String option = settings().getOrDefault("initialfilteroption", "");
        switch (option.toUpperCase()) {
            case "AGENDA_FILTER_BYALPHA":
                return AgendaFragment.FilterType.Alpha;
            case "AGENDA_FILTER_BYLOCATION":
                return AgendaFragment.FilterType.Location;
            case "AGENDA_FILTER_TIMELINE":
                return AgendaFragment.FilterType.TimeLine;
            case "AGENDA_FILTER_BYTOPIC":
                return AgendaFragment.FilterType.Topic;
            case "AGENDA_FILTER_BYTRACK":
                return AgendaFragment.FilterType.Track;
            default:
                return AgendaFragment.FilterType.Day;
        }
    }

    /** The current event holds meetings (sessions marked meeting = '1'). */
    public static boolean hasMeetings() {
        return DataStore.queryFirst("sessions", "eventid = ? AND meeting = '1'",
                new String[]{EventSession.getInstance().getEventId()}).has("id");
    }

    /** Meetings are personal: only a signed-in attendee has any. */
    public static boolean isMeetingAllowed(Context context) {
        return SessionManager.isLoggedIn(context) && !StringUtils.isEmpty(SessionManager.getAttendeeId(context));
    }
}
