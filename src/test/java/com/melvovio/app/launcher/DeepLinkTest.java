/*
 * Feeds two loopdevents links to Splash through an ACTION_VIEW intent and checks which screen
 * Splash starts before it finishes. Event 1001 has to be stored first, through
 * LauncherHomeTest.loadEvent, because both links are resolved against that event's data. A
 * launcher link lands in BaseActivity with the module's fragment class, and an event link lands in
 * LauncherListLeft.
 */
package com.melvovio.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.LauncherListLeft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A loopdevents:// link given to Splash opens the screen DeepLinkParser resolves. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Advances the main looper by three seconds of virtual time so posted or delayed work in
     * Splash runs first; the isFinishing check fails the test if Splash stays open, and the
     * returned intent is the first activity Splash started.
     */
    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Splash splash = Robolectric.buildActivity(Splash.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aLinkOpensTheLaunchersModuleOrTheEventsHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherHomeTest.loadEvent(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // launcher/2003 is resolved through the stored event to launcher 2003's module, whose
        // fragment class goes in the clazz extra for BaseActivity to show.
        Intent module = open("loopdevents://launcher/2003");
        assertEquals(BaseActivity.class.getName(), module.getComponent().getClassName());
        assertEquals("com.melvovio.app.modules.askaquestion.QuestionPagerFragment", module.getStringExtra("clazz"));
        assertEquals("2003", module.getStringExtra("launcherid"));

        Intent home = open("loopdevents://event/1001");
        assertEquals(LauncherListLeft.class.getName(), home.getComponent().getClassName());
        assertEquals("1001", home.getStringExtra("eventid"));
    }
}
