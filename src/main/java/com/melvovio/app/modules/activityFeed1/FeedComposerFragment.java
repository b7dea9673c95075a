/*
 * Sends the text typed on the composer screen to the server as a comment or as a post, chosen by
 * the screen type, and closes the screen with the stored item once the server answers. The click
 * handler reads the text, disables the send button and runs the repository call on a new thread.
 * The answer is posted back to the main thread into onSent, which either re-enables the button
 * after a failure or sets the result and finishes the activity.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app300000914.R;

import localization.Localizer;

/**
 * The post screen (ActivityNavigator.POST_SCREEN): KEY_SCREEN_TYPE 1 writes a comment on the post KEY_EXTRA_DATA,
 * 2 a new post in the topic KEY_EXTRA_DATA. Once the server has stored it the caller gets RESULT_OK with type
 * KEY_COMMENT_SUCCESS or KEY_POST_SUCCESS and the server's JSON of the stored comment or post in KEY_EXTRA_DATA.
 */
public class FeedComposerFragment extends BaseFragment implements View.OnClickListener {
    private int screenType;
    private String extraData;
    private EditText textBox;
    private Button sendButton;

    public FeedComposerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to 2 (post) when the key is absent; without any arguments screenType stays
            // 0, which every check here also treats as a post since only 1 selects a comment.
            screenType = getArguments().getInt("KEY_SCREEN_TYPE", 2);
            extraData = getArguments().getString("KEY_EXTRA_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_composer, container, false);
        textBox = view.findViewById(R.id.et_feed_text);
        if (screenType == 1) {
            textBox.setHint(R.string.feed_comment_hint);
        } else {
            textBox.setHint(Localizer.getString("activityfeed_label_on_your_mind"));
        }
        sendButton = view.findViewById(R.id.btn_feed_send);
        sendButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        final String text = textBox.getText().toString();
        // The worker thread gets the application context rather than the fragment's own, since the
        // fragment may be gone before the request ends.
        final Context context = getContext().getApplicationContext();
        // Stays disabled until the answer arrives so a second tap cannot send the same text twice;
        // only a failed send enables it again.
        sendButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedRepository repository = new ActivityFeedRepository();
                final String answer = screenType == 1 ? repository.sendComment(context, extraData, text)
                        : repository.sendPost(context, extraData, text);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onSent(answer);
                    }
                });
            }
        }).start();
    }

    private void onSent(String answer) {
        // The request can outlive the fragment; once it is detached there is no view or activity
        // to update, so the answer is dropped.
        if (!isAdded()) {
            return;
        }
        // A null answer from the repository counts as failure: the user keeps the text and may
        // press send again.
        if (answer == null) {
            sendButton.setEnabled(true);
            Toast.makeText(getContext(), Localizer.getString("general_alert_message_something_wrong"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("type", screenType == 1 ? "KEY_COMMENT_SUCCESS" : "KEY_POST_SUCCESS");
        data.putExtra("KEY_EXTRA_DATA", answer);
        setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
