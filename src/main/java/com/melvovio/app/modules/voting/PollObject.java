/*
 * Turns cursor rows into poll values. fromCursor walks the cursor from its current position to the
 * end, wraps each row in a FeedItem and copies four columns, and the getters read them back.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;

import com.melvovio.app.utils.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One poll of the votingpolls table.
 */
public class PollObject {
    private String id;
    private String name;
    private String startTime;
    private String endTime;

    /** The polls of every row of the cursor. */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        // moveToNext returns false after the last row, which ends the loop. The cursor is left
        // open for the caller.
        while (cursor.moveToNext()) {
            FeedItem row = new FeedItem(cursor);
            PollObject poll = new PollObject();
            poll.id = row.get("id");
            // The name and both times fall back to the given defaults through getOrDefault, while
            // the id is taken with a plain get.
            poll.name = row.getOrDefault("name", "");
            poll.startTime = row.getOrDefault("starttime", "0000-00-00 00:00:00");
            poll.endTime = row.getOrDefault("endtime", "0000-00-00 00:00:00");
            polls.add(poll);
        }
        return polls;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
