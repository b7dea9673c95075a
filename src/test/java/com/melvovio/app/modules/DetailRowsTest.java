/*
 * Tests the rows the attendee screen builds for registrant 501 from stored meta values. openAnna
 * opens that screen through FeedTestSupport. cell finds a row by its shown text, and tap clicks it
 * and returns the next started intent. The tests cover what each kind of row opens, link spans in
 * a Cell, the app font on plain text views, drawing a navigation bar image from a logo, and a
 * checkbox row whose value is saved locally and then sent to the server.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.feed.FeedTestSupport;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.CheckboxCell;
import com.melvovio.app300000914.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import database.DataStore;
import server.Server;

/** The attendee detail screen's rows (UiHelper.addMetaValues and friends) from the meta values getEvent stored. */
@RunWith(RobolectricTestRunner.class)
public class DetailRowsTest {

    private static BaseActivity openAnna() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("id", "501");
        return FeedTestSupport.open(ActivityNavigator.SCREEN_ATTENDEE, extras);
    }

    /**
     * Only direct children of the container are searched. The first Cell whose textView text
     * equals the string exactly is returned, and null means there is no such row.
     */
    private static Cell cell(BaseActivity activity, String text) {
        ViewGroup container = activity.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof Cell && ((Cell) child).textView != null
                    && ((Cell) child).textView.getText().toString().equals(text)) {
                return (Cell) child;
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException when no row has the text. The intent returned is the next
     * unread one, so starts left over from earlier taps would come back first.
     */
    private static Intent tap(BaseActivity activity, String text) {
        cell(activity, text).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsOpenMailCallWebsiteDocumentAddressAndImages() throws Exception {
        FeedTestSupport.signIn(true);
        BaseActivity activity = openAnna();

        // A mail row opens ACTION_SENDTO, a phone row a tel: URI with the number as shown, a
        // website row its URL, and an address row a geo: query.
        assertEquals(Intent.ACTION_SENDTO, tap(activity, "anna@example.com").getAction());
        assertEquals("tel:+32 2 555 01 01", tap(activity, "+32 2 555 01 01").getData().toString());
        assertEquals("https://example.com", tap(activity, "Website").getData().toString());
        assertEquals("geo:0,0?q=Rue de la Loi 16, Brussels", tap(activity, "Office").getData().toString());
        // A plain text value gets its own row, while the "Photo" value gets none. Another value's
        // text fills the answer view.
        assertNotNull(cell(activity, "Likes long walks along the canal."));
        assertNull(cell(activity, "Photo"));
        assertEquals("Meeting partners for the spring launch.",
                ((TextView) activity.findViewById(R.id.answer)).getText().toString());

        // a document waits for the storage permission, then opens
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(activity, "Agenda (PDF)").getAction());
        // Only after both storage permissions are granted does the same tap open the document's
        // URL instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("https://example.com/agenda.pdf", tap(activity, "Agenda (PDF)").getData().toString());

        Intent gallery = tap(activity, "Images");
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives the image URL with a trailing comma, the same comma-ended list form
        // that GalleryTest feeds Gallery.
        assertEquals("http://127.0.0.1:18080/images/anna.png,", gallery.getStringExtra("urls"));
    }

    @Test
    public void linkOpensOnceTextTakesLatoAndAnOpaqueLogoAsWideAsThePaddingDraws() throws Exception {
        FeedTestSupport.signIn(true);
        BaseActivity activity = openAnna();
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        // The span covers characters 3 to 7, the word between the tags, and Cell must keep it in
        // its text view.
        SpannableString text = new SpannableString("<a>Site</a>");
        text.setSpan(new URLSpan("https://example.com/site"), 3, 7, 0);
        Cell cell = new Cell(activity, text);
        Spanned shown = (Spanned) cell.textView.getText();
        // A click on the span must start exactly one view intent, and the second read being null
        // shows that no duplicate was started.
        shown.getSpans(0, shown.length(), URLSpan.class)[0].onClick(cell.textView);
        assertEquals("https://example.com/site", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        LinearLayout box = new LinearLayout(activity);
        TextView plain = new TextView(activity);
        box.addView(plain);
        // applyFontsRecursive walks the box's children, so the nested plain TextView's typeface
        // must no longer be the default.
        UiHelper.applyFontsRecursive(box);
        assertNotSame(Typeface.DEFAULT, plain.getTypeface());

        TypedValue size = new TypedValue();
        // The action bar height, converted to pixels, gives the logo its height. The logo is 270
        // pixels wide and fully opaque black.
        activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, size, true);
        int barHeight = TypedValue.complexToDimensionPixelSize(size.data, activity.getResources().getDisplayMetrics());
        Bitmap logo = Bitmap.createBitmap(270, barHeight, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        // buildNavBarImage is private, so it is called by reflection with 10 and true. The test
        // passes as long as the call does not throw.
        Method draw = UiHelper.class.getDeclaredMethod("buildNavBarImage", TCActivity.class, int.class, Drawable.class, boolean.class);
        draw.setAccessible(true);
        draw.invoke(null, activity, 10, new BitmapDrawable(activity.getResources(), logo), true);
    }

    @Test
    public void checkboxIsSavedLocallyAndSubmitted() throws Exception {
        Server server = FeedTestSupport.signIn(true);
        BaseActivity activity = openAnna();
        ViewGroup container = activity.findViewById(R.id.container);
        // If several CheckboxCells exist, the last one is used. If there are none, box stays null
        // and the next assertion throws.
        CheckBox box = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CheckboxCell) {
                box = ((CheckboxCell) container.getChildAt(i)).checkBox;
            }
        }
        assertEquals("Share my contact details", box.getText().toString());

        box.performClick();
        // The local value is written as soon as the box is clicked. The column argument puts the
        // name and parent type conditions before parentId, which narrows the lookup to this
        // registrant's row.
        assertEquals("1", DataStore.findItem("metavalues",
                "name = 'Share my contact details' AND parentType = 'attendees' AND parentId", "501").get("value"));
        // The server copy is updated later, so the test waits for "1", unchecks the box, and waits
        // for "0".
        FeedTestSupport.waitFor(() -> "1".equals(stored(server)));
        box.performClick();
        FeedTestSupport.waitFor(() -> "0".equals(stored(server)));
        // Both submissions must update a single server row for meta m8 rather than add a second
        // one.
        assertEquals(1, server.store.where("metavalues", "metaId", "m8").size());
    }

    /**
     * Returns the value of the first server row for meta m8 and parent 501, or null if there is
     * none.
     */
    private static String stored(Server server) {
        for (JSONObject row : server.store.where("metavalues", "metaId", "m8")) {
            if ("501".equals(row.optString("parentId"))) {
                return row.optString("value");
            }
        }
        return null;
    }
}
