/*
 * Builds one list row by inflating the cell_info layout into itself, then filling a text line, an
 * optional title, a right image (icon), a left image (left_icon) and a separator. Each constructor
 * inflates only when its text is non-null and not empty, so an empty text leaves a bare
 * LinearLayout whose view fields stay null. The public setters after construction assume the
 * layout exists. One Spanned constructor swaps the text's URLSpans for DefensiveURLSpan, which
 * records the tap through CredentialManager before opening the address with a VIEW intent.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app300000914.R;

import localization.Localizer;

public class Cell extends LinearLayout {
    /**
     * These three fields are set only by initViews, so they stay null when the constructor got
     * null or empty text.
     */
    public ImageView iconView;
    public TextView unreadCountView;
    public TextView textView;

    public Cell(Context context, String text) {
        super(context);

        // A null or empty text skips inflation entirely, and setText or setMaxLines on such a cell
        // would then fail on the null textView.
        if (text != null && !text.equals("")) {
            initViews();
            textView.setText(text);

            findViewById(R.id.icon).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates with this as the root so the layout's views become children of the cell; fonts are
     * applied before any lookup so every inflated TextView gets them.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.cell_info, this);
        UiHelper.applyFontsRecursive(this);

        textView = (TextView) findViewById(R.id.text);
        textView.setTextColor(Localizer.getColor("textcolor"));

        findViewById(R.id.innerwrapper).setBackgroundDrawable(UiHelper.getDefaultCellBackground());

        iconView = (ImageView) findViewById(R.id.icon);

        unreadCountView = (TextView) findViewById(R.id.txtvwUnreadCount);
    }

    /**
     * Returns this so calls can be chained; any exception, such as a missing separator view in an
     * uninflated cell, is swallowed and the cell keeps its colour.
     */
    public Cell setSeparatorColor() {
        try {
            findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
        } catch (Exception x) {
        }

        return this;
    }

    /**
     * Zero means no limit, so nothing is set and no listener is added.
     */
    public void setMaxLines(final int maxLines) {
        if (maxLines == 0) return;

        this.textView.setMaxLines(maxLines);

        // After layout, overflowing text is cut at the end of the last allowed line and three
        // characters are swapped for "...". For example, with maxLines 2 and line index 1 ending
        // at offset 40, characters 0 to 36 are kept and "..." is added. Math.max keeps the cut at
        // 0 when that offset is below 3.
        this.textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (textView.getLineCount() > maxLines) {
                    // Getting the end of the last visible line
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);

                    // Leaving room for the ellipsis
                    String text = textView.getText().subSequence(0, Math.max(0, lineEndIndex - 3)) + "...";

                    // Setting the text :
                    textView.setText(text);
                }
            }
        });
    }

    /**
     * Along with the click listener, the cell reports itself to accessibility services as an
     * enabled Button, so screen readers announce it as clickable.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);

        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setEnabled(true);
            }
        });
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * The title view is made visible only here and takes the same localized text colour as the
     * main text.
     */
    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setVisibility(VISIBLE);
        titleView.setTextColor(Localizer.getColor("textcolor"));
        titleView.setText(title);
    }

    /**
     * Showing the left image leaves the right image's visibility untouched. Showing the right
     * image always hides the left one.
     */
    public void setIconDrawable(Drawable icon, boolean leftIcon) {
        if (leftIcon) {
            ImageView leftIconView = (ImageView) findViewById(R.id.left_icon);
            leftIconView.setImageDrawable(icon);
            findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) findViewById(R.id.icon)).setImageDrawable(icon);
            findViewById(R.id.icon).setVisibility(View.VISIBLE);
            findViewById(R.id.left_icon).setVisibility(View.GONE);
        }
    }

    /**
     * Like setSeparatorColor, any failure is ignored and the cell is returned for chaining.
     */
    public Cell hideSeparator() {
        try {
            findViewById(R.id.sep).setVisibility(View.GONE);
        } catch (Exception x) {
        }

        return this;
    }

    /**
     * Unlike the two-argument String constructor, this one leaves the right icon at the layout's
     * default visibility.
     */
    public Cell(Context context, String text, boolean noIcon) {
        super(context);

        if (text != null && !text.equals("")) {
            initViews();

            textView.setText(text);
        }
    }

    /**
     * The icon is set without changing visibility; a null icon just clears the image.
     */
    public Cell(Context context, String text, Drawable icon) {
        super(context);

        if (text != null && !text.equals("")) {
            initViews();

            textView.setText(text);
            textView.setTextColor(Localizer.getColor("textcolor"));
            ((ImageView) findViewById(R.id.icon)).setImageDrawable(icon);
        }
    }

    /**
     * With isLeftIcon the right slot is hidden and the left one shows the drawable. Otherwise a
     * null icon hides the right slot and returns early.
     */
    public Cell(Context context, String text, Drawable icon, boolean isLeftIcon) {
        super(context);

        if (text != null && !text.equals("")) {
            initViews();

            textView.setText(text);
            textView.setTextColor(Localizer.getColor("textcolor"));
            if (isLeftIcon) {
                findViewById(R.id.icon).setVisibility(View.GONE);
                ImageView rightIcon = ((ImageView) findViewById(R.id.left_icon));
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageDrawable(icon);
            } else {
                if (icon == null) {
                    findViewById(R.id.icon).setVisibility(View.GONE);
                    return;
                }

                ImageView rightIcon = ((ImageView) findViewById(R.id.icon));
                rightIcon.setImageDrawable(icon);
            }
        }
    }

    /**
     * Each slot is shown only when its own drawable is non-null and hidden otherwise, so both, one
     * or neither image can appear.
     */
    public Cell(Context context, String text, Drawable leftIcon, Drawable rightIcon) {
        super(context);

        if (text != null && !text.equals("")) {
            initViews();

            textView.setText(text);
            textView.setTextColor(Localizer.getColor("textcolor"));

            if (leftIcon != null) {
                ImageView img = (ImageView) findViewById(R.id.left_icon);
                img.setVisibility(VISIBLE);
                img.setImageDrawable(leftIcon);
            } else {
                findViewById(R.id.left_icon).setVisibility(GONE);
            }

            if (rightIcon != null) {
                ImageView img = (ImageView) findViewById(R.id.icon);
                img.setVisibility(VISIBLE);
                img.setImageDrawable(rightIcon);
            } else {
                findViewById(R.id.icon).setVisibility(GONE);
            }
        }
    }

    /**
     * The text is flattened with String.valueOf and parsed as HTML, with flag 0 (legacy mode) on
     * API 24 and up and the one-argument overload below that.
     */
    public Cell(Context context, final Spanned text) {
        super(context);

        if (text != null && !text.equals("")) {
            initViews();
            Spanned htmlAsSpanned;
            if (Build.VERSION.SDK_INT >= 24) {
                htmlAsSpanned = Html.fromHtml(String.valueOf(text), 0);
            } else {
                htmlAsSpanned = Html.fromHtml(String.valueOf(text));
            }

            findViewById(R.id.icon).setVisibility(View.GONE);
            // Text whose plain form has no "</a>" gets the parsed HTML. Otherwise the original
            // Spanned is shown with clickable links.
            if (!text.toString().contains("</a>")) {
                textView.setText(htmlAsSpanned);
                textView.setTextColor(Localizer.getColor("textcolor"));
            } else {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(text);
                textView.setTextColor(Localizer.getColor("textcolor"));
                textView.setLinkTextColor(Color.BLUE);
                textView.setLinksClickable(true);

                // With a movement method set, TextView keeps its text as a SpannableString, so the
                // cast holds and span edits apply to the shown text.
                SpannableString current = (SpannableString) textView.getText();
                URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);

                // Each URLSpan is removed and a DefensiveURLSpan with the same URL is set over the
                // same start and end, so the link range stays the same while the click behaviour
                // changes.
                for (URLSpan span : spans) {
                    int start = current.getSpanStart(span);
                    int end = current.getSpanEnd(span);
                    current.removeSpan(span);
                    current.setSpan(new DefensiveURLSpan(context, span.getURL()), start, end, 0);
                }
            }
        }
    }

    /**
     * Keeps the Context so a click can start an activity, and its own copy of the URL so it can be
     * cleaned before parsing.
     */
    @SuppressLint("ParcelCreator")
    private static class DefensiveURLSpan extends URLSpan {
        Context c;
        String url;

        public DefensiveURLSpan(Context c, String url) {
            super(url);
            this.c = c;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            try {
                // The click is recorded, then the link opens once. With no app to open it,
                // ActivityNotFoundException is ignored.
                CredentialManager.ShareTrackerPrefs.setLinkClicked(c, Boolean.TRUE);
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                // Every double-quote character is stripped, such as quotes left around an href
                // value, so Uri.parse gets the bare address.
                url = url.replace("\"", "");
                viewIntent.setData(Uri.parse(url)); //Set the url here
                c.startActivity(viewIntent);
            } catch (ActivityNotFoundException ex) {

            }
        }
    }

    /**
     * Same as the String and Drawable constructor, except that the Spanned styling is shown as
     * given, with no HTML parsing.
     */
    public Cell(Context context, Spanned text, Drawable icon) {
        super(context);

        if (text != null && !text.equals("")) {
            initViews();

            textView.setText(text);
            textView.setTextColor(Localizer.getColor("textcolor"));
            ((ImageView) findViewById(R.id.icon)).setImageDrawable(icon);
        }
    }

    /**
     * Same slot rules as the String version: left hides the right image, and a null right icon
     * hides that slot and returns.
     */
    public Cell(Context context, Spanned text, Drawable icon, boolean isLeftIcon) {
        super(context);

        if (text != null && !text.equals("")) {
            initViews();

            textView.setText(text);
            textView.setTextColor(Localizer.getColor("textcolor"));
            if (isLeftIcon) {
                findViewById(R.id.icon).setVisibility(View.GONE);
                ImageView rightIcon = ((ImageView) findViewById(R.id.left_icon));
                rightIcon.setVisibility(VISIBLE);
                rightIcon.setImageDrawable(icon);
            } else {
                if (icon == null) {
                    findViewById(R.id.icon).setVisibility(View.GONE);
                    return;
                }
                ImageView rightIcon = ((ImageView) findViewById(R.id.icon));
                rightIcon.setImageDrawable(icon);

            }

        }
    }
}
