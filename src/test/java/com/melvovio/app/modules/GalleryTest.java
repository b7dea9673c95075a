/*
 * Tests Gallery with three real PNG files written to the cache directory and passed as a
 * comma-separated "urls" list ending in a comma. The start index 5 lies past the last image and
 * must be clamped to page 2. The close button shows when showClose is set and finishes the
 * activity. Each loaded page's image view must end up holding a bitmap of the width that was
 * written.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.feed.FeedTestSupport;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The gallery: the images given in "urls", one a page. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Writes an RGB PNG that is 40 pixels high at the given width and returns its absolute path.
     * The widths 60, 70 and 80 make the three pages tell apart.
     */
    private static String image(String name, int width) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    @Test
    public void showsEachImageOnItsPageAndClampsTheStartIndex() throws Exception {
        // The trailing comma must not produce a fourth page, so the adapter count stays 3.
        String urls = image("g1.png", 60) + "," + image("g2.png", 70) + "," + image("g3.png", 80) + ",";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery.class)
                .putExtra("urls", urls).putExtra("index", 5).putExtra("showClose", true);
        Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();

        ViewPager pager = gallery.findViewById(R.id.ga);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 5 with three pages is clamped to 2, the last page.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.close).getVisibility());
        assertTrue(((Button) gallery.findViewById(R.id.close)).getText().length() > 0);

        // ViewPager keeps one page on each side by default, so with the middle page current all
        // three pages stay as children and can load their images.
        pager.setCurrentItem(1);
        FeedTestSupport.waitFor(() -> widths(pager).containsAll(Arrays.asList(60, 70, 80)));
        ((Button) gallery.findViewById(R.id.close)).performClick();
        assertTrue(gallery.isFinishing());
    }

    /** The widths of the images the pager's pages show (placeholders and loading pages left out). */
    private static Set<Integer> widths(ViewPager pager) {
        // Only icons that already hold a BitmapDrawable count, which leaves placeholders out. A
        // page without an icon view would throw here.
        Set<Integer> widths = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView icon = pager.getChildAt(i).findViewById(R.id.icon);
            if (icon.getDrawable() instanceof BitmapDrawable) {
                widths.add(((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
            }
        }
        return widths;
    }
}
