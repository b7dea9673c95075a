/*
 * Opens ShareFragment and the profile screen inside BaseActivity and checks three things: the
 * share intent's text, the profile screen's name and initials or its closing, and that a shared
 * image on disk is reduced at the first creation but not again when the activity is recreated.
 */
package com.melvovio.app.feed;

import static com.melvovio.app.feed.FeedTestSupport.open;
import static com.melvovio.app.feed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.activityFeed1.ShareFragment;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareAndProfileTest {

    /** Share previews the text and shares it with the post's link on the app's cookie domain. */
    @Test
    public void shareSendsTextWithPostLink() throws Exception {
        FeedTestSupport.signIn(true);
        Bundle extras = new Bundle();
        extras.putString("KEY_TEXT", "See you at the summit");
        extras.putString("id", "p1");
        // open only puts the name in "clazz", so any fragment class name can be hosted this way.
        BaseActivity activity = open(ShareFragment.class.getName(), extras);
        assertEquals("See you at the summit", ((TextView) activity.findViewById(R.id.tv_text)).getText().toString());
        // The hosted fragment's menu handler is called directly with a RoboMenuItem, so no toolbar
        // menu has to be inflated.
        activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1).onOptionsItemSelected(new RoboMenuItem(77));
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still receives it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser intent wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the preview text, a newline, and then a link built from the event id
        // 1001 and the post id p1.
        assertEquals("See you at the summit\nhttps://127.0.0.1:18080/activityfeed2/event/1001/post/p1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The full-screen image shows the author's name; without an image the screen closes. */
    @Test
    public void profileImageShowsNameOrCloses() throws Exception {
        FeedTestSupport.signIn(true);
        Bundle extras = new Bundle();
        extras.putString("KEY_FIRST_NAME", "Ben");
        extras.putString("KEY_LAST_NAME", "Claes");
        extras.putString("KEY_IMAGE_URL", "http://127.0.0.1:18080/none.png");
        BaseActivity activity = open(ActivityNavigator.PROFILE, extras);
        // The name is built from KEY_FIRST_NAME and KEY_LAST_NAME joined by a space.
        assertEquals("Ben Claes", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        // without a profile picture the avatar shows the initials
        assertEquals("BC", ((TextView) activity.findViewById(R.id.tv_initial)).getText().toString());

        // With the same extras minus the image URL, the screen is already finishing when setup
        // returns.
        extras.remove("KEY_IMAGE_URL");
        assertTrue(open(ActivityNavigator.PROFILE, extras).isFinishing());
    }

    /** The shared photo is reduced once: turning the screen keeps its size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedImageIsReducedOnce() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        // This writes a 400×200 PNG that the share screen will reduce.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
        Intent intent = new Intent().putExtra("KEY_IMAGE_PATH", image.getPath())
                .putExtra("clazz", ShareFragment.class.getName()).putExtra("title", "");
        intent.setClassName(RuntimeEnvironment.getApplication(), BaseActivity.class.getName());
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        // After setup, the file on disk has been rewritten 400 → 100 pixels wide.
        assertEquals(100, BitmapFactory.decodeFile(image.getPath()).getWidth());
        controller.recreate();
        // A width still at 100 after recreation shows the file was not reduced a second time.
        assertEquals(100, BitmapFactory.decodeFile(image.getPath()).getWidth());
    }
}
