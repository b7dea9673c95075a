package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text helpers: emptiness, names and initials, and the encoding of texts sent to and read from the server. */
public class StringUtils {

    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

    /** Nothing to prepare: the helpers need no context. */
    public static void init(Context context) {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** The non-empty parts joined by separator. */
    public static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null)
            for (String part : parts) {
                if (isEmpty(part))
                    continue;
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(part);
            }
        return sb.toString();
    }

    public static String getFullName(String firstName, String lastName) {
        return join(" ", firstName, lastName);
    }

    /** First letter of the name, upper case; "" for an empty name. */
    public static String getInitial(String name) {
        if (name == null)
            return "";
        name = name.trim();
        return name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
    }

    public static String getInitials(String firstName, String lastName) {
        return getInitial(firstName) + getInitial(lastName);
    }

    /** Initials of the first two words of name. */
    public static String getInitials(String name) {
        if (name == null)
            return "";
        String[] words = name.trim().split("\\s+");
        return getInitial(words[0]) + (words.length > 1 ? getInitial(words[1]) : "");
    }

    /** A name for display: trimmed, inner white space as single spaces. */
    public static String normalizeText(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /** Shows the initials of text in the TextView id of root. */
    public static void showInitial(View root, int id, String text) {
        TextView view = (TextView) root.findViewById(id);
        if (view != null) {
            view.setText(getInitials(text));
            view.setVisibility(View.VISIBLE);
        }
    }

    /** A text as the server takes it (URL-encoded). */
    public static String encode(String text) {
        if (text == null)
            return "";
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** A server text for display: URL-decoded, HTML entities replaced. */
    public static String cleanText(String text) {
        if (text == null)
            return "";
        try {
            text = URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // not URL-encoded: kept as it is
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#x") || e.startsWith("#X"))
                r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            else if (e.startsWith("#"))
                r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            else
                r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : " ";
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
