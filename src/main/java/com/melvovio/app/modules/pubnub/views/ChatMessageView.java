/*
 * Fills one chat or inbox row from message data. bindMessage hands the raw message to
 * MessageParser and uses the parsed title, text, image, icon and type to set the bold title, body,
 * image or initial badge, tinted icon and forward arrow. It then installs a click handler that
 * opens the deep link carried in the message. loadImage, setSender, setText and setTime each
 * update a single child view and can be called on their own. setTime reads the body view's current
 * visibility, so it should run after bindMessage or setText if the time is to be added to the
 * body's accessibility description. Child views are looked up by id on every call, and several of
 * those lookups tolerate a layout that lacks the view.
 */
package com.melvovio.app.modules.pubnub.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.DeepLinkParser;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app300000914.R;

import localization.Localizer;

import messaging.MessageParser;

public class ChatMessageView extends RelativeLayout{

    public ChatMessageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Hides the image view when the path is null or empty. Otherwise it loads the image 600 px
     * wide and 600 px high, or at the full display width in pixels when includeAdditionalSettings
     * is true. It returns at once if the layout has no image view.
     */
    public void loadImage(String imagePath, boolean includeAdditionalSettings){
        ImageView imageView = findViewById(R.id.image);

        if (imageView == null) return;

        if (imagePath == null || imagePath.equals("")){
            imageView.setVisibility(GONE);
        }
        else{
            int width = 600;
            if (includeAdditionalSettings){
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                width = outMetrics.widthPixels;
            }

            ImageLoader.displayImage(imageView, imagePath, width, 600, 8, 0);
            imageView.setContentDescription(Localizer.getString("general_label_image"));
        }
    }


    /**
     * Does nothing when message is null or activity is null. Title and body come from
     * MessageParser.MessageInfo, not from the raw string. A null info.type puts the no-permission
     * text in the bold view and returns before the other views or the click listener are set.
     * includeAdditionalSettings switches title, body and icon to the navigationColor tint.
     */
    public void bindMessage(final FragmentActivity activity, String message_isread, final String message, boolean includeAdditionalSettings) {
        if (message == null)
            return;

        // The click handler parses this copy, with every "path:" removed, while MessageInfo
        // receives the unmodified message.
        final String text = message.replace("path:","");

        if (activity != null) {
            MessageParser.MessageInfo info = new MessageParser.MessageInfo(activity, message_isread, message);
            // Made final so the click listener can read it. A restricted message shows the
            // no-permission title, hides the body and ignores clicks.
            final boolean restricted = info.restricted;

            TextView tvBold = (TextView) findViewById(R.id.text_bold);

            if(info.type == null){
                if (tvBold != null) tvBold.setText(Localizer.getString("inbox_error_no_permission"));
                return;
            }

            if (tvBold != null){
                // With no title, the bold view is shown only to carry the no-permission notice for
                // restricted messages.
                if (StringUtils.isEmpty(info.title)){
                    if (restricted){
                        tvBold.setText(Localizer.getString("inbox_error_no_permission"));
                        tvBold.setVisibility(VISIBLE);
                    }
                    else {
                        tvBold.setVisibility(GONE);
                    }
                }
                else{
                    tvBold.setText(info.title);
                    if (includeAdditionalSettings) tvBold.setTextColor(Localizer.getColor("navigationColor"));
                    tvBold.setVisibility(VISIBLE);
                }
            }

            final TextView tvText = findViewById(R.id.text);
            if (tvText != null){
                if (StringUtils.isEmpty(info.text) || restricted ){
                    tvText.setVisibility(GONE);

                    //Restore full opacity of the text color
                    tvText.setTextColor(tvText.getTextColors().withAlpha(255));
                }
                else{
                    tvText.setText(info.text);
                    // This colour is set before the alpha change below, so the navigationColor
                    // keeps its hue but is drawn at alpha 180 of 255.
                    if (includeAdditionalSettings) tvText.setTextColor(Localizer.getColor("navigationColor"));
                    tvText.setVisibility(VISIBLE);

                    //Show the text color with lower alpha
                    tvText.setTextColor(tvText.getTextColors().withAlpha(180));
                }
            }

            ImageView imageView = findViewById(R.id.image);

            if (imageView != null){
                if (info.imageUrl == null || info.imageUrl.equals("")){
                    imageView.setVisibility(GONE);
                        if (info.type == null)
                    return;
                    // Sessions modules and types 102 and 70 hide the initial badge. Any other type
                    // without an image shows an initial built from the title in its place.
                    if (info.type.equals(FeatureFlags.moduleTypes.get("sessions")) ||
                        info.type.equals("102") ||
                            info.type.equals("70")

                    ) {
                        findViewById(R.id.initial).setVisibility(GONE);
                    }
                    else
                    StringUtils.showInitial(this, R.id.initial, info.title);
                }
                else{
                    // An image replaces the initial badge and is loaded resized to 100 by 100.
                    ImageLoader.loadResized(imageView, info.imageUrl, 100, 100);
                    imageView.setVisibility(VISIBLE);
                    imageView.setContentDescription(Localizer.getString("general_label_image"));
                    findViewById(R.id.initial).setVisibility(GONE);
                }
            }

            ImageView icon = (ImageView)findViewById(R.id.icon);

            if (icon != null){
               // The icon drawable is tinted navigationColor with additional settings and
               // navbarColor otherwise.
               if (includeAdditionalSettings){
                   icon.setBackgroundDrawable(UiHelper.getTintedDrawable(activity, info.iconResId, Localizer.getColor("navigationColor")));
               }
               else{
                   icon.setBackgroundDrawable(UiHelper.getTintedDrawable(activity, info.iconResId, Localizer.getColor("navbarColor")));
               }
            }

            // Type 102 also gets a forward arrow tinted black. This branch only ever makes the
            // arrow visible.
            if (info.type.equals("102")){
                ImageView iconForward = (ImageView)findViewById(R.id.icon_forward);

                if (iconForward != null){
                    iconForward.setVisibility(VISIBLE);
                    iconForward.setImageDrawable(UiHelper.getTintedDrawable(activity, R.drawable.icon_menu_forward, Color.BLACK));
                }
            }

            // Each bind replaces any earlier click listener on this row.
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        if (restricted) return;

                        // A null destination means the click opens nothing.
                        ActivityNavigator.Destination item = DeepLinkParser.parse(activity, text);

                        if (item != null)
                            ActivityNavigator.open(activity, item.type, item.id, item.extras);
                    }
                }
            });
        }
    }

    /**
     * Needs the layout to contain the text view, because the lookup is cast and used without a
     * null check.
     */
    public void setLinkTextColor(int color) {
        ((TextView)findViewById(R.id.text)).setLinkTextColor(color);
    }

    /**
     * A null or empty sender leaves the sender view as it was, so an earlier name stays.
     */
    public void setSender(String sender) {
        if (sender == null || sender.equals(""))
            return;

        TextView text = (TextView)findViewById(R.id.sender);
        if (text != null){
            text.setText(sender);
            text.setTextColor(Localizer.getColor("navbarColor"));
        }
    }

    /**
     * A null or empty string hides the body view and skips link setup entirely.
     */
    public void setText(String str) {
        if (str == null || str.equals("")){
            findViewById(R.id.text).setVisibility(GONE);
            return;
        }

        findViewById(R.id.text).setVisibility(VISIBLE);


        TextView text = (TextView)findViewById(R.id.text);
        text.setText(str);
        text.setTypeface(Typeface.DEFAULT);
        // Mask 3 is Linkify.WEB_URLS (1) plus Linkify.EMAIL_ADDRESSES (2), so web addresses and
        // email addresses become blue links.
        text.setAutoLinkMask(3);
        text.setLinkTextColor(Color.BLUE);

        Linkify.addLinks(text, 3);
        text.setLinkTextColor(Color.BLUE);
    }

    /**
     * Treats str as seconds since the epoch, so "12.5" becomes 12500 ms before formatting. Text
     * that does not parse as a number has its exception printed and is shown unchanged.
     */
    public void setTime(String str) {
        if (str == null)
            str = "";

        try {
            Double time = Double.valueOf(str) * 1000.0;
            str = TimeFormatter.format(time.longValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvTime = (TextView)findViewById(R.id.timestamp);

        if (tvTime != null){
            tvTime.setText(str);
        }

        TextView tvText = (TextView)findViewById(R.id.text);

        // When the body is visible, the time is appended to its content description and the
        // timestamp is hidden from accessibility. A screen reader then reads body and time
        // together, once.
        if (tvText.getVisibility() == VISIBLE) {
            tvText.setContentDescription(tvText.getText().toString().trim() + " " + str);

            if (tvTime != null)
                tvTime.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }
}
