/*
 * Drives BaseActivity as a fragment host that keeps one screen in contentbox1, using a test
 * fragment, Screen, that records what reaches it. start builds the activity with a clazz extra
 * naming Screen, push stacks further Screens through ActivityNavigator with a request code, and
 * shown idles the main looper and reads whatever sits in the container. The first test walks back
 * presses and result delivery across pops. The second checks that result codes 415 and 555 from a
 * started activity finish BaseActivity.
 */
package com.melvovio.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BaseActivity as the fragment host: the screen named by clazz, back presses, results after a pop, result codes. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostTest {

    /**
     * Records the last onActivityResult call, and resultRequest starts at -1 so a test can tell
     * that nothing arrived; keepBack is returned from onBackPressed, so setting it makes the
     * screen consume the back press.
     */
    public static class Screen extends BaseFragment {
        boolean keepBack;
        int resultRequest = -1;
        int resultCode;
        Intent resultData;

        @Override
        public boolean onBackPressed() {
            return keepBack;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            this.resultRequest = requestCode;
            this.resultCode = resultCode;
            this.resultData = data;
        }
    }

    private BaseActivity activity;

    private Screen shown() {
        // Fragment transactions are committed through the main looper, so it is idled before the
        // lookup; without this the previous screen would still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return (Screen) activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    private Screen push(int requestCode) {
        // The requestCode extra is the code the host later hands to the lower screen's
        // onActivityResult, for example 7 in the first test.
        Intent intent = new Intent().putExtra("requestCode", requestCode);
        // With the ContextBox type the new Screen goes into this activity's contentbox1 rather
        // than into a new activity, which is where shown() looks for it.
        ActivityNavigator.navigate(activity, intent, Screen.class.getName(), "next",
                ActivityNavigator.ActivityType.ContextBox, false, true);
        return shown();
    }

    private Screen start() {
        // The x extra checks that intent extras become the fragment's arguments, and title becomes
        // the activity title.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("clazz", Screen.class.getName()).putExtra("title", "Home").putExtra("x", "1");
        activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        return shown();
    }

    @Test
    public void showsTheNamedFragmentAndHandsResultsBackAfterAPop() {
        Screen first = start();
        assertEquals("1", first.getArguments().getString("x"));
        assertEquals("Home", activity.getTitle().toString());

        // a pop with no result set delivers nothing
        Screen second = push(7);
        // No result was set before this pop, so first.resultRequest stays at -1.
        activity.onBackPressed();
        assertSame(first, shown());
        assertEquals(-1, first.resultRequest);

        // a result set on the shown screen reaches the screen under it, with its request code, once
        second = push(7);
        Intent data = new Intent().putExtra("answer", "42");
        second.setResult(Activity.RESULT_OK, data);
        activity.onBackPressed();
        assertSame(first, shown());
        assertEquals(7, first.resultRequest);
        assertEquals("42", first.resultData.getStringExtra("answer"));

        // two deep: the pop to the middle screen delivers too
        second = push(8);
        push(9);
        // The pending result is set on the activity rather than on the fragment, and it still
        // reaches second on the pop with request 9, RESULT_CANCELED and null data.
        activity.setPendingResult(Activity.RESULT_CANCELED, null);
        activity.onBackPressed();
        assertSame(second, shown());
        assertEquals(9, second.resultRequest);
        assertEquals(Activity.RESULT_CANCELED, second.resultCode);

        // a screen that consumes back stays
        second.keepBack = true;
        // keepBack makes onBackPressed return true, so the host neither pops the screen nor
        // finishes.
        activity.onBackPressed();
        assertSame(second, shown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resultCodes415And555CloseTheScreen() {
        start();
        Intent request = new Intent(activity, BaseActivity.class);
        activity.startActivityForResult(request, 3);
        Intent data = new Intent().putExtra("linktomodule", "/launcherId:2004");
        // receiveResult feeds 415 back as if the started activity had returned it; BaseActivity
        // then finishes and passes the same code and data on as its own result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 415, data);
        assertTrue(activity.isFinishing());
        assertEquals(415, shadowOf(activity).getResultCode());
        assertEquals("/launcherId:2004", shadowOf(activity).getResultIntent().getStringExtra("linktomodule"));

        // A fresh activity is built so the 555 case does not run on the one that has already
        // finished; with null data it finishes without a result intent.
        start();
        activity.startActivityForResult(request, 3);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 555, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
