/*
 * Loads the accounts that liked one post on a worker thread and lists each one's name in a plain
 * one-line list. onCreateView builds the list and starts load(). The repository result is posted
 * back to the main thread into showLikes, which fills a new adapter, or shows an error toast when
 * the result is null.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

import localization.Localizer;

/** The liked-by screen (ActivityNavigator.SCREEN_LIKED_BY): names of those who liked the post KEY_EXTRA_DATA. */
public class FeedLikedByFragment extends BaseFragment {
    private String postId;
    private ListView list;

    public FeedLikedByFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields an empty id rather than null.
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_liked_by, container, false);
        list = view.findViewById(R.id.lv_liked_by);
        // Loading starts only after the list view exists, because showLikes sets its adapter
        // directly.
        load();
        return view;
    }

    @Override
    public void load() {
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<FeedItem> likes = new ActivityFeedRepository().fetchLikes(context, postId);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showLikes(likes);
                    }
                });
            }
        }).start();
    }

    private void showLikes(List<FeedItem> likes) {
        // Skips the update when the fragment was detached while the request ran.
        if (!isAdded()) {
            return;
        }
        if (likes == null) {
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        List<String> names = new ArrayList<>();
        for (FeedItem like : likes) {
            // A like without a name still takes a row, shown empty, so the list keeps one row per
            // like.
            names.add(like.getOrDefault("name", ""));
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }
}
