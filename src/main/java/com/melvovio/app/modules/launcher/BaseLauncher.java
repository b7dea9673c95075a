package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Logger;

/**
 * Base of the event home screens: the launchers shown are those of app appId and page pageId
 * (the event, from the extra "typeid" or "eventid", else the current event).
 */
public class BaseLauncher extends TCActivity {

    public String appId;
    public String pageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appId = Logger.appId;
        pageId = getIntent().getStringExtra("typeid");
        if (pageId == null) pageId = getIntent().getStringExtra("eventid");
        if (pageId == null) pageId = EventSession.getInstance().getEventId();
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("title")) setTitle(getIntent().getStringExtra("title"));
    }
}
