/*
 * Runs the login screen where the user types or scans an access code. The code is looked up with a
 * GET to the global service, and the returned container entry is stored. The app and event from
 * that entry are then set for logging, session and localization, and after a delay the splash and
 * navbar images are preloaded before the splash screen opens. onResume picks the layout by whether
 * any recent events are stored, runs setupViews and registers an UpdateReceiver for "appUpdate",
 * which onPause unregisters. The window ignores touches from the start of the request until
 * stopLoading.
 */
package com.melvovio.app.loopdcontainer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import localization.Localizer;
import localization.TranslationLookup;
import com.melvovio.app.AventriEventsActivity;
import com.melvovio.app.utils.ApiUrls;
import com.melvovio.app.utils.AppInitTask;
import com.melvovio.app.utils.DeepLinkHelper;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.JsonCacheStore;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app300000914.R;

import constants.RequestCodes;
import database.DataStore;

import java.util.List;

import org.json.JSONArray;

public class LoopdAccessCodeActivity extends AventriEventsActivity {
    /**
     * Replaced by a new instance in onCreate and in each onResume. onPause and onDestroy
     * unregister whichever instance is current, and onDestroy ignores the IllegalArgumentException
     * thrown when that instance is not registered.
     */
    private UpdateReceiver receiver;

    private LoopdContainerButton qrButton;
    private LoopdContainerButton okButton;

    private List<FeedItem> recentEvents;
    /**
     * Only ever set to true, in onCreate and onResume, so the layout with recent events stays
     * chosen after the list empties. In that case RecentEventsListener hides the wrapper instead.
     */
    private boolean hasRecentEvents;
    private RecentEventsAdapter recentEventsAdapter;
    private RecyclerView recentEventsView;

    private TextView updateTextView;
    private Button updateButton;
    private LinearLayout updateBox;

    /**
     * Undoes what the request callback's onStart did: it stops the OK button spinner and clears
     * FLAG_NOT_TOUCHABLE. It is called on the invalid-code, error and splash-opening paths. A path
     * that leaves it out keeps the screen from reacting to touches.
     */
    private void stopLoading() {
        if (okButton != null)
            okButton.stopLoading();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void openLostAccessCode() {
        startActivity(new Intent(getApplicationContext(), LoopdLostAccessCodeActivity.class));
    }

    /**
     * Second step of the preload chain. It fetches the event's navbar title image if one is
     * configured, then opens the splash whether the load succeeds or fails, so a missing image
     * only skips the preload.
     */
    private void loadNavbarAndOpen(String appId, String eventId) {
        String navbarImageUrl = TranslationLookup.lookupForEvent("navbarTitleImage", appId, eventId);

        if (navbarImageUrl != null)
            ImageLoader.load(navbarImageUrl, new ImageLoader.Callback() {
                @Override
                public void onSuccess() {
                    openSplash(eventId);
                }

                @Override
                public void onError() {
                    openSplash(eventId);
                }
            });
        else
            openSplash(eventId);
    }

    /**
     * First step of the chain, which runs splash image, then navbar image, then openSplash.
     * Success and error both move on to loadNavbarAndOpen, and with no configured URL it moves on
     * at once.
     */
    private void loadSplashAndOpen(final String appId, final String eventId) {
        String splashUrl = TranslationLookup.lookupForEvent("splashscreeniPhone5", appId, eventId);

        if (splashUrl != null)
            ImageLoader.load(splashUrl, new ImageLoader.Callback() {
                @Override
                public void onSuccess() {
                    loadNavbarAndOpen(appId, eventId);
                }

                @Override
                public void onError() {
                    loadNavbarAndOpen(appId, eventId);
                }
            });
        else
            loadNavbarAndOpen(appId, eventId);
    }

    /**
     * Puts a scanned or deep-linked code into the input and submits it at once. A null code, or a
     * layout without the input field, does nothing.
     */
    private void fillAccessCode(String accessCode) {
        if (accessCode != null) {
            EditText editText = findViewById(R.id.access_code_input);

            if (editText != null) {
                editText.setText(accessCode);
                submitAccessCode();
            }
        }
    }

    /**
     * An empty input shows the invalid-code alert and sends no request. Otherwise the code is
     * URL-encoded into the containerapps query, and the callback decides from the returned array
     * whether the code is valid.
     */
    private void submitAccessCode() {
        EditText editText = findViewById(R.id.access_code_input);
        if (editText != null) {
            final String accessCode = editText.getText().toString();
            if (StringUtils.isEmpty(accessCode)) {
                String invalidAccessMessage = Localizer.getString("homescreen_error_invalid_code");
                DialogHelper.showAlert(LoopdAccessCodeActivity.this, false, null, invalidAccessMessage);
            } else {
                // Encoding keeps characters such as "&" or spaces in the code from breaking the
                // query string.
                String appContainersAppsUrl = ApiUrls.getGlobalServiceUrl("containerapps?accesscode=" + StringUtils.encode(accessCode));
                RequestBuilder requestBuilder = new RequestBuilder(LoopdAccessCodeActivity.this, appContainersAppsUrl, RequestBuilder.Method.GET);
                requestBuilder.setCallback(new RequestBuilder.ResponseCallback() {
                    @Override
                    protected void onSuccess(JSONArray result) {
                        super.onSuccess(result);
                        // A null or empty array means, like the null marker, that the code is unknown.
                        if (result != null && result.length() != 0) {
                            if (result.length() == 1) {
                                try {
                                    // a single "null" entry means the access code is unknown
                                    if (result.get(0) != null) {
                                        String json = result.get(0).toString();
                                        if (json.equals("null")) {
                                            DialogHelper.showAlert(LoopdAccessCodeActivity.this, false, "", Localizer.getString("homescreen_error_invalid_code"));
                                            stopLoading();
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception while reading the single element is only
                                    // printed. The result then goes on to be handled as a valid
                                    // container list.
                                    e.printStackTrace();
                                }
                            }
                            // The code is saved first so that findItem can find the matching
                            // container entry by it. The whole array is cached under
                            // "appcontainer".
                            DataStore.save("appcontainer", "accesscode", accessCode);
                            JsonCacheStore.put("appcontainer", result);
                            final FeedItem feedItem = DataStore.findItem("appcontainer", "accesscode", accessCode);
                            // The entry's app and event ids set the logger's app id, the session's
                            // event, the localization and the theme before the event is opened.
                            Logger.appId = feedItem.getString("tcappid");
                            EventSession.getInstance().setEventId(LoopdAccessCodeActivity.this, feedItem.getString("tceventid"));
                            Localizer.setAppEvent(feedItem.getString("tcappid"), feedItem.getString("tceventid"));
                            Localizer.loadTheme(feedItem.getString("tcappid"), feedItem.getString("tceventid"));

                            // The launch waits 2000 ms. The spinner keeps running and touches stay
                            // blocked until openSplash calls stopLoading.
                            new Handler().postDelayed(() -> launchEvent(feedItem), 2000);
                        } else {
                            DialogHelper.showAlert(LoopdAccessCodeActivity.this, false, "", Localizer.getString("homescreen_error_invalid_code"));
                            stopLoading();
                        }
                    }

                    @Override
                    public void onError(String s) {
                        super.onError(s);
                        // Here an error only restores the button and touch handling.
                        stopLoading();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (okButton != null)
                            okButton.startLoading();

                        // block touches while the request is running
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }

                    // Reads both ids from the stored entry and starts the splash-then-navbar image
                    // chain, which ends in openSplash.
                    private void launchEvent(FeedItem feedItem) {
                        final String eventId = feedItem.getString("tceventid");
                        final String appId = feedItem.getString("tcappid");

                        loadSplashAndOpen(appId, eventId);
                    }
                });
                requestBuilder.execute();
            }
        }
    }

    /**
     * Passes the event id as "eventid" to LoopdSplashActivity, then releases the loading state,
     * because this is the end of a successful submission.
     */
    private void openSplash(String eventId) {
        Intent splash = new Intent(LoopdAccessCodeActivity.this, LoopdSplashActivity.class);
        splash.putExtra("eventid", eventId);
        startActivity(splash);
        stopLoading();
    }

    /**
     * Only events stored from the get-event call count as recent. Rows are grouped by id so each
     * event appears once, and ordered by start date and then name.
     */
    private List<FeedItem> loadRecentEvents() {
        String recentEventsQuery = "SELECT * FROM events WHERE datafromgeteventcall = '1' GROUP BY id ORDER BY datefrom ASC, name ASC";
        return DataStore.queryList(recentEventsQuery);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan request's result is handled. A result without the access-code extra leaves
        // the input untouched.
        if (requestCode == RequestCodes.SCAN_ACCESS_CODE && data != null) {
            if (data.hasExtra(RequestCodes.EXTRA_ACCESS_CODE)) {
                fillAccessCode(data.getStringExtra(RequestCodes.EXTRA_ACCESS_CODE));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When UpdateChecker asks for a reset, a row with timestamp "0" is inserted into both the
        // events and app tables, and markReset then records that the reset was done.
        if (UpdateChecker.needsReset(this)) {
            ContentValues values = new ContentValues();
            values.put("timestamp", "0");
            DataStore.insert("events", values);
            DataStore.insert("app", values);
            UpdateChecker.markReset(this);
        }

        receiver = new UpdateReceiver();

        new AppInitTask(LoopdAccessCodeActivity.this).execute();

        recentEvents = loadRecentEvents();

        if (recentEvents.size() > 0) {
            hasRecentEvents = true;
        }

        // A notification tap opens its event only when recent events exist. onNewIntent runs the
        // same check for taps that reach an instance that is already running.
        if (getIntent().getBooleanExtra("notificationClicked", false) && hasRecentEvents) {
            String eventId = getIntent().getStringExtra("eventid");
            String conversationId = getIntent().getStringExtra("conversationId");

            EventLauncher.launchFromNotification(LoopdAccessCodeActivity.this, getIntent(), eventId, conversationId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            try {
                // Usually onPause has already unregistered this receiver. Unregistering it again
                // throws IllegalArgumentException, which is ignored here.
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("FRD_FROMURL", "LoopdAccessCodeActivity ON NEW INtent");
        // A "notification" extra shows its text in a plain dialog and marks the message read by
        // its id. Without a "messageid" extra the clause becomes id == 'null'.
        if(intent.hasExtra("notification")){
            final String notif = intent.getStringExtra("notification");
            String messageId = null;
            if(intent.hasExtra("messageid"))
                messageId = intent.getStringExtra("messageid");

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoopdAccessCodeActivity.this);
            alertDialog.setMessage(notif).setPositiveButton(android.R.string.ok, null).show();

            ContentValues values = new ContentValues();
            values.put("read","1");
            // escape quotes so the id cannot break out of the SQL literal
            String safeMessageId = messageId != null ? messageId.replace("'", "''") : null;
            DataStore.update("messages", values, "id == '"+safeMessageId+"'");
        }

        if (intent.getBooleanExtra("notificationClicked", false) && hasRecentEvents) {
            String eventId = intent.getStringExtra("eventid");
            String conversationId = intent.getStringExtra("conversationId");

            EventLauncher.launchFromNotification(LoopdAccessCodeActivity.this, intent, eventId, conversationId);
        }
    }

    /** The receiver that onResume registers goes again here, so each resume holds only one. */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recent events are reloaded on each resume, so new ones change the layout. setContentView
        // creates new views, which is why setupViews must run again and look up every view field
        // once more.
        recentEvents = loadRecentEvents();

        if (recentEvents.size() > 0) {
            hasRecentEvents = true;
        }

        if (hasRecentEvents) {
            setContentView(R.layout.layout_loopd_login_with_content);
        } else {
            setContentView(R.layout.layout_loopd_login);
        }
        setupViews();
        // A fresh receiver is made on each resume. From API 33 it is registered as not exported,
        // so broadcasts from other apps do not reach it.
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter("appUpdate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Runs after each setContentView and on every "appUpdate". It binds localized texts, click
     * handlers and the recent-events adapter to the current views. access_code_ok is looked up
     * twice, once for its text and once to store in okButton. The QR button shows an icon in the
     * layout with recent events and a text label otherwise.
     */
    public void setupViews() {
        TextView label = findViewById(R.id.access_code_label);
        ViewTextUtils.setLocalizedText(label, "homescreen_label_access_code");

        TextView or = findViewById(R.id.access_code_or);
        ViewTextUtils.setLocalizedText(or, "homescreen_label_or");

        LoopdContainerButton buttonOkay = findViewById(R.id.access_code_ok);
        ViewTextUtils.setLocalizedButtonText(buttonOkay, "homescreen_action_go");

        TextView lostCode = findViewById(R.id.access_code_lost);
        ViewTextUtils.setLocalizedText(lostCode, "homescreen_action_lost_access_code");

        qrButton = findViewById(R.id.access_code_qr);

        qrButton.setContentDescription(Localizer.getString("general_action_scan"));

        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scanIntent = new Intent(getApplicationContext(), LoopdScanAccessCodeActivity.class);
                startActivityForResult(scanIntent, RequestCodes.SCAN_ACCESS_CODE);
            }
        });

        if (hasRecentEvents) {
            qrButton.setText(null);
            qrButton.setImageResource(R.drawable.qr_scan);

            TextView recent = findViewById(R.id.access_code_recent_events);
            ViewTextUtils.setLocalizedText(recent, "homescreen_label_recent_events");
        } else {
            ViewTextUtils.setLocalizedButtonText(qrButton, "homescreen_action_scan_code");
        }

        findViewById(R.id.access_code_lost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLostAccessCode();
            }
        });

        okButton = findViewById(R.id.access_code_ok);

        okButton.setContentDescription(Localizer.getString("homescreen_action_go"));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAccessCode();
            }
        });

        if (hasRecentEvents) {
            recentEventsView = findViewById(R.id.recyclerView);
            recentEventsView.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

            recentEventsView.setLayoutManager(linearLayoutManager);

            recentEventsAdapter = new RecentEventsAdapter(this, recentEvents, new RecentEventsListener());
            recentEventsView.setAdapter(recentEventsAdapter);

            // Scrolls only when items exist, to the position the adapter reports.
            if (recentEventsAdapter.getItemCount() > 0) {
                recentEventsView.scrollToPosition(recentEventsAdapter.getScrollPosition());
            }

            TextView toggleEditMode = findViewById(R.id.access_code_recent_events_gear_done);
            toggleEditMode.setVisibility(View.GONE);
            ViewTextUtils.setLocalizedText(toggleEditMode, "general_action_done");

            View gearButton = findViewById(R.id.access_code_recent_events_gear);
            gearButton.setContentDescription(Localizer.getString("general_action_edit"));
            // The gear and done buttons swap visibility and switch the adapter into and out of
            // edit mode.
            gearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.GONE);
                    recentEventsAdapter.setEditMode();
                }
            });

            toggleEditMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.GONE);
                    recentEventsAdapter.exitEditMode();
                }
            });
        }

        Intent intent = getIntent();

        if (intent.hasExtra("accessCode")) {
            fillAccessCode(intent.getStringExtra("accessCode"));
            intent.removeExtra("accessCode");
        }

        // The extras are removed after use, so a later resume, which reruns setupViews, does not
        // submit the code or open the event again.
        if (intent.hasExtra("openEventId")) {
            String eventId = intent.getStringExtra("openEventId");
            boolean showSession = intent.getBooleanExtra(DeepLinkHelper.EXTRA_SHOW_SESSION, false);
            DeepLinkHelper.openEvent(LoopdAccessCodeActivity.this, eventId, showSession);
            intent.removeExtra("openEventId");
        }

        // The update box is set from UpdateChecker on every setup, so it stays correct after
        // setContentView replaces the views.
        updateTextView = findViewById(R.id.text_view_update_text);
        UiHelper.applyLatoFont(updateTextView);
        updateTextView.setText(Localizer.getString("update_app_label_update_available_android"));

        updateButton = findViewById(R.id.button_update_text);
        updateButton.setText(Localizer.getString("update_app_action_update"));

        updateBox = findViewById(R.id.linear_update_box);
        // Set here on each setup. UpdateReceiver updates it again when "appUpdate" arrives.
        if (UpdateChecker.isUpdateAvailable(this)) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            // By default don't show the update box
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = view.getContext().getPackageName();

                try {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName))
                    );
                } catch (ActivityNotFoundException anfe) {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                    );
                }
            }
        });
    }

    /**
     * When the adapter reports a change, events are reloaded from the store and the adapter gets
     * the new items. The whole recent-events wrapper is hidden once none remain and shown again
     * otherwise.
     */
    private class RecentEventsListener implements RecentEventsAdapter.Listener {
        public RecentEventsListener() {
        }

        @Override
        public void onRecentEventsUpdated() {
            recentEvents = loadRecentEvents();
            recentEventsAdapter.setItems(recentEvents);
            recentEventsAdapter.notifyDataSetChanged();
            // this is where the RecyclerView will no longer be displayed
            if (recentEvents.size() == 0) {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.GONE);
            } else {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles "appUpdate" (the start-up load is done) by setting the views up again with the loaded texts and
     * showing or hiding the update box. It relies on updateBox having been set by setupViews.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupViews();
            if (UpdateChecker.isUpdateAvailable(LoopdAccessCodeActivity.this)) {
                updateBox.setVisibility(View.VISIBLE);
            } else {
                updateBox.setVisibility(View.GONE);
            }
        }
    }
}
