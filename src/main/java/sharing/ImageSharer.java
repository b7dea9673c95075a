package sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.ImageLoader;

import java.io.File;

import localization.Localizer;
import tracking.Tracker;

/**
 * Shares an image: fetches it into the image cache, renames the cached file to the URL's last path segment (so the
 * receiving app sees a real file name) and opens the share chooser for request code 454. Gallery renames the file
 * back to its cache path when the chooser returns.
 */
public class ImageSharer {

    public static final int REQUEST_SHARE = 454;

    public void share(final Activity activity, final String url, final String message, final Tracker tracker) {
        ImageLoader.load(url, new ImageLoader.Callback() {
            @Override
            public void onSuccess() {
                if (tracker.isReleased() || activity.isFinishing()) {
                    return;
                }
                File cached = new File(ImageLoader.getCachePath(url));
                File named = new File(cached.getParentFile(), url.substring(url.lastIndexOf('/') + 1));
                if (!cached.renameTo(named)) {
                    return;
                }
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", named);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                if (message != null) {
                    send.putExtra(Intent.EXTRA_TEXT, message);
                }
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                CredentialManager.ShareTrackerPrefs.setLinkClicked(activity, Boolean.TRUE);
                activity.startActivityForResult(Intent.createChooser(send, Localizer.getString("place_action_share")), REQUEST_SHARE);
            }
        });
    }
}
