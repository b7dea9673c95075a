package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Sharing of feed posts.
 */
public class ShareHelper {

    /**
     * Shares a post's text and link through the share chooser. When an image is given (a URL, or "Image exist" for a
     * local picture) the shown post view is saved to the pictures store (the storage permission the callers ask for)
     * and attached.
     */
    public static class PostShareTask extends AsyncTask<String, Void, Uri> {
        private final WeakReference<Fragment> fragmentRef;
        private final Context context;
        private final String postUrl;
        private final FeedItem post;
        private final Bitmap snapshot;

        public PostShareTask(Fragment fragment, String postUrl, View postView, FeedItem post) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.context = fragment.getContext() == null ? null : fragment.getContext().getApplicationContext();
            this.postUrl = postUrl;
            this.post = post;
            this.snapshot = snapshot(postView);
        }

        /** The view as drawn now, or null when it has no size yet. */
        private static Bitmap snapshot(View view) {
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        }

        @Override
        protected Uri doInBackground(String... imageUrl) {
            if (context == null || snapshot == null || imageUrl.length == 0 || StringUtils.isEmpty(imageUrl[0])) {
                return null;
            }
            try {
                String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), snapshot, "post", null);
                return saved == null ? null : Uri.parse(saved);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri image) {
            Fragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            String text = post == null ? null : post.get("PostText");
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, StringUtils.isEmpty(text) ? postUrl : text + "\n" + postUrl);
            if (image == null) {
                share.setType("text/plain");
            } else {
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, image);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            fragment.startActivity(Intent.createChooser(share, null));
        }
    }
}
