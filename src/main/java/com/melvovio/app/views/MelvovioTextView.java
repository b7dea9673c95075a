/*
 * Keeps the plain text it was last given and rebuilds a SpannableString from it whenever the text,
 * the modes or the custom strings change. Each match becomes a clickable span that passes its
 * type, matched text and range to a single listener. Modes are tried in the order they were first
 * added. A later match that overlaps characters already marked is skipped, so earlier modes win.
 * With no modes the text passes through unchanged and no movement method is set.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view that marks parts of its text and reports taps on them with their type:
 * {@link #MODE_HASHTAG} (#tag), {@link #MODE_URL} (http(s) address), {@link #MODE_LINK}
 * (web address without scheme, e.g. www.example.com), {@link #MODE_MENTION} (the strings given by
 * {@link #setCustomPattern}).
 */
public class MelvovioTextView extends AppCompatTextView {

    /**
     * The mode values are not consecutive, and buildSpans tests them by equality. Any other int
     * passed to setModeType is stored but marks nothing.
     */
    public static final int MODE_HASHTAG = 0;
    public static final int MODE_URL = 2;
    public static final int MODE_LINK = 4;
    public static final int MODE_MENTION = 5;

    private static final Pattern HASHTAG = Pattern.compile("#\\w+");
    private static final Pattern URL = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    public interface ClickListener {
        void onTextClicked(Context context, int type, String text, int start, int end);
    }

    private final Set<Integer> modes = new LinkedHashSet<>();
    private final List<String> customPatterns = new ArrayList<>();
    private ClickListener clickListener;
    // No initializer: the super constructor may already have set it.
    private CharSequence plainText;

    public MelvovioTextView(Context context) {
        super(context);
    }

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the given types to the ones marked. */
    public void setModeType(int... types) {
        // Modes build up across calls and are never removed here. Each call marks the current text
        // again.
        for (int t : types) modes.add(t);
        applySpans();
    }

    public void setCustomPattern(List<String> patterns) {
        customPatterns.clear();
        if (patterns != null) customPatterns.addAll(patterns);
        applySpans();
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // plainText keeps the caller's unmarked text rather than the spannable, so each rebuild
        // starts from clean text.
        plainText = text == null ? "" : text;
        // Called by the super constructor before the fields exist.
        if (modes == null || modes.isEmpty()) {
            // Without modes, the caller's text and buffer type are used as given.
            super.setText(text, type);
            return;
        }
        // Whatever buffer type the caller chose is replaced by SPANNABLE, which clickable spans
        // need.
        super.setText(buildSpans(plainText), BufferType.SPANNABLE);
        // set once the text is spannable, so TextView does not set the text again (that recursed)
        if (!(getMovementMethod() instanceof LinkMovementMethod)) setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void applySpans() {
        // Sends the stored text back through setText so the new modes or strings are applied. If
        // no text was set yet, "" is used.
        setText(plainText == null ? "" : plainText);
    }

    private SpannableString buildSpans(CharSequence text) {
        SpannableString s = new SpannableString(text);
        String str = text.toString();
        // The single array of per-character flags is shared by every mode during one build, so
        // each character belongs to at most one span.
        boolean[] taken = new boolean[str.length()];
        for (int mode : modes) {
            if (mode == MODE_HASHTAG) mark(s, str, HASHTAG, mode, taken);
            else if (mode == MODE_URL) mark(s, str, URL, mode, taken);
            else if (mode == MODE_LINK) mark(s, str, Patterns.WEB_URL, mode, taken);
            else if (mode == MODE_MENTION) {
                for (String p : customPatterns) {
                    // Each string is quoted, so "a.b" matches only "a.b" and not "axb". Null and
                    // empty strings are skipped because an empty pattern would match at every
                    // position.
                    if (p != null && !p.isEmpty()) mark(s, str, Pattern.compile(Pattern.quote(p)), mode, taken);
                }
            }
        }
        return s;
    }

    private void mark(SpannableString s, String str, Pattern pattern, final int mode, boolean[] taken) {
        Matcher m = pattern.matcher(str);
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();
            boolean free = true;
            for (int i = start; i < end; i++) free &= !taken[i];
            if (!free) continue;
            for (int i = start; i < end; i++) taken[i] = true;
            // These values are captured per match, so each span reports its own text and range.
            final String match = m.group();
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (clickListener != null) {
                        clickListener.onTextClicked(widget.getContext(), mode, match, start, end);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The colour is read from the view's link colours at draw time. Only URL and
                    // LINK spans are underlined.
                    ds.setColor(getLinkTextColors().getDefaultColor());
                    ds.setUnderlineText(mode == MODE_URL || mode == MODE_LINK);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
