package cleanup;

import android.content.Context;

import com.melvovio.app.TCActivity;

import java.io.File;

/** Wipes the data kept for one run of the app: the screens' cache and the cached files. */
public class DataCleaner {

    public static void clear(Context context) {
        if (TCActivity.dataCache != null) {
            TCActivity.dataCache.clear();
        }
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }
}
