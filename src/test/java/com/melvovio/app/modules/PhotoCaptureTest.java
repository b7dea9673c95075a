/*
 * Tests gallery picking through PhotoCaptureFragment with a subclass, PickScreen, that records
 * what onImageReady hands over and exposes the inherited launch call. The first test grants
 * storage permissions and opens the screen. It checks the picker request, answers it with a real
 * 400×200 PNG, and waits for the scaled bitmap and the saved file. The second test calls the
 * private loadPickedImage by reflection on a fragment never attached to an activity and checks
 * that nothing was queued on the handler.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.feed.FeedTestSupport;
import com.melvovio.app.utils.PhotoCaptureFragment;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/** Photo capture: an image picked from the gallery comes back scaled (longer side 1500 px) and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCaptureTest {

    /** The screen a caller builds on PhotoCaptureFragment: it receives the image. */
    public static class PickScreen extends PhotoCaptureFragment {
        /**
         * Both fields stay null until onImageReady runs, so the first test polls bitmap to know
         * the load has finished.
         */
        File file;
        Bitmap bitmap;

        @Override
        public void onImageReady(File imageFile, Bitmap bitmap) {
            this.file = imageFile;
            this.bitmap = bitmap;
        }

        void pick() {
            // Both permissions are granted before this call, so it goes straight to the picker
            // request the test reads next.
            launchGalleryWithPermission();
        }
    }

    @Test
    public void pickedImageIsScaledSavedAndHandedOver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BaseActivity activity = FeedTestSupport.open(PickScreen.class.getName(), new Bundle());
        // Drains the main looper so the fragment added by open is attached before it is looked up
        // in contentbox1.
        shadowOf(Looper.getMainLooper()).idle();
        PickScreen screen = (PickScreen) activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);

        screen.pick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals(283, request.requestCode);

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // Writes a real PNG from the JVM side; with the native graphics mode the app decodes
        // actual pixels, so the scaled size can be checked.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
        Uri picked = Uri.fromFile(image);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        FeedTestSupport.waitFor(() -> screen.bitmap != null);
        // The longer side, 400, becomes 1500, a factor of 3.75, and 200 × 3.75 gives 750, so the
        // 2:1 aspect ratio is kept.
        assertEquals(1500, screen.bitmap.getWidth());
        assertEquals(750, screen.bitmap.getHeight());
        assertTrue(screen.file.length() > 0);
    }

    @Test
    public void aPickedImageLoadedAfterTheScreenLeftStopsQuietly() throws Exception {
        Method load = PhotoCaptureFragment.class.getDeclaredMethod("loadPickedImage", Intent.class, PhotoCaptureFragment.class, Handler.class);
        load.setAccessible(true);
        Handler handler = new Handler(Looper.getMainLooper());
        PickScreen detached = new PickScreen();
        // The fragment was never attached, and the Uri points to a file that was never created.
        load.invoke(detached, new Intent().setData(Uri.parse("file:///sdcard/late.png")), detached, handler);
        // Passing means the call returned without posting a message with what = 1 to the handler.
        assertFalse(handler.hasMessages(1));
    }
}
