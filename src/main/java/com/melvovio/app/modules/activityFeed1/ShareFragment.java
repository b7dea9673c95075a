/*
 * Shows a preview of a post made from text, a local image file and an image URL passed as fragment
 * arguments, and sends it through ShareHelper.PostShareTask. onCreate reads the arguments and
 * closes the host activity when they are missing or all three are empty. onViewCreated fills the
 * preview and shrinks a local image on disk. Both the menu item and a click on the share view call
 * sharePost, which builds a FeedItem and the request URL from the same fields.
 */
package com.melvovio.app.modules.activityFeed1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;

import java.io.FileOutputStream;

import localization.Localizer;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    private String shareText;
    private String imagePath;
    private String imageUrl;
    /**
     * The most recent share task; sharePost cancels and replaces it, so the field refers to at
     * most one task.
     */
    private ShareHelper.PostShareTask shareTask;
    private String postId;

    public ShareFragment() {
    }

    /**
     * Does nothing once the view is gone, because the task is given the post view taken from it.
     */
    private void sharePost() {
        if (getView() == null) return;
        View postView = getView().findViewById(R.id.view_post_share);

        // Cancels a share already in progress before starting the next, so repeated taps leave
        // only the newest task referenced.
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        FeedItem feedItem = new FeedItem();
        feedItem.data.put("PostText", shareText);
        // When only a local file was given, imageUrl is set to a fixed marker so PostImage is not
        // empty. The field keeps this value for later calls.
        if (!StringUtils.isEmpty(imagePath) && StringUtils.isEmpty(imageUrl)) {
            imageUrl = "Image exist";
        }
        feedItem.data.put("PostImage", imageUrl);

        // The event id fills %1$s and postId fills %2$s in the path template built for this
        // context.
        String postUrlFormat = ApiUrls.buildUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        final String url = String.format(postUrlFormat,
                EventSession.getInstance().getEventId(), postId, "");
        shareTask = new ShareHelper.PostShareTask(this, url, postView, feedItem);
        // imageUrl, possibly the marker set above, is the task's single execute argument.
        shareTask.execute(imageUrl);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScreenTracker.trackScreen(this,
                ScreenTracker.getScreenName("103", "detail", postId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so the argument fields read below
        // are kept instead of being read again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // With no arguments the host activity is closed and the method returns, so every field
        // stays null.
        if (getArguments() == null) {
            Log.e("TC : Share UI", "Data not set");
            getActivity().finish();
            return;
        }
        shareText = getArguments().getString("KEY_TEXT", "");
        imagePath = getArguments().getString("KEY_IMAGE_PATH", "");
        imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
        postId = getArguments().getString("id", "");

        // Missing text, image path and image URL all together close the host activity. Any one of
        // them is enough to show a preview.
        if (StringUtils.isEmpty(shareText) && StringUtils.isEmpty(imagePath) && StringUtils.isEmpty(imageUrl)) {
            Log.e("TC : Share UI", "Data not found");
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 77 is the value onOptionsItemSelected checks to start the share.
        MenuItem menuItem = menu.add(Menu.NONE, 77, 0,
                Localizer.getString("general_action_sort"));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem.setIcon(UiHelper.getTintedDrawable(getActivity(), R.drawable.ic_holo_share,
                Localizer.getColor("navigationColor")));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the view with this id starts a share; clicks on other views are ignored.
        if (viewId == R.id.view_share_on_facebook) {
            sharePost();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_share, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 77) {
            sharePost();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        rootView.setBackgroundColor(Color.parseColor("#eeeeee"));

        int textColor = Localizer.getColor("textcolor");

        if (!StringUtils.isEmpty(shareText)) {
            TextView postText = (TextView) rootView.findViewById(R.id.tv_text);
            postText.setText(shareText);
            postText.setTextColor(textColor);
        }

        if (!StringUtils.isEmpty(imagePath)) {
            ImageView postImage = (ImageView) rootView.findViewById(R.id.iv_picture);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height, which is 1/16 of
            // the pixels. For example, 4000×3000 becomes 1000×750. Once the reduced image is written
            // back, a view created again for this screen, e.g. after rotation, decodes it at full size.
            options.inSampleSize = getActivity().getIntent().getBooleanExtra("KEY_IMAGE_REDUCED", false) ? 1 : 4;
            Bitmap bitmap = BitmapFactory.decodeFile(this.imagePath, options);

            // Overwrites the source file with the decoded bitmap as a PNG, then sets the intent
            // extra so later decodes use a sample size of 1. If decodeFile returned null, compress
            // throws, the error is logged, and the image view is shown with no bitmap.
            try (FileOutputStream out = new FileOutputStream(this.imagePath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                getActivity().getIntent().putExtra("KEY_IMAGE_REDUCED", true);
            } catch (Exception e) {
                Log.e("TC : ActivityFeed",
                        "Error while processing captured image data : " + e.getMessage());
            }

            postImage.setVisibility(View.VISIBLE);
            postImage.setImageBitmap(bitmap);
        }

        // Runs after the file branch and uses the same ImageView, so when both are set the URL
        // load is applied to that view last.
        if (!StringUtils.isEmpty(imageUrl)) {
            ImageView postImage = (ImageView) rootView.findViewById(R.id.iv_picture);
            postImage.setVisibility(View.VISIBLE);
            ImageLoader.load(postImage, this.imageUrl);
        }

        UiHelper.applyFontsRecursive((ViewGroup) rootView);
    }
}
