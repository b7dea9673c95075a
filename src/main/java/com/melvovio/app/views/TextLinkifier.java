package com.melvovio.app.views;

import android.text.util.Linkify;
import android.widget.TextView;

/** Turns the web addresses, e-mail addresses … of a text view into links (Linkify mask). */
public class TextLinkifier {

    public static boolean linkify(TextView textView, int mask) {
        return Linkify.addLinks(textView, mask);
    }
}
