/*
 * Holds one list row with fixed id, text and image fields and a mutable info string. It also has
 * an ArrayAdapter that puts String section headers and other items in one list. Headers use view
 * type 0, cannot be clicked and get separator colours. All other items use type 1 and the normal
 * text colour.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import localization.Localizer;

/** A row of a list: title, two sub-lines, an image and its info string (e.g. "childcount:0"). */
public class TCObject {

    private final String id, title, sub1, sub2, imageUrl;
    public String info;

    public TCObject(String id, String title, String sub1, String sub2, String imageUrl, String info) {
        this.id = id;
        this.title = title;
        this.sub1 = sub1;
        this.sub2 = sub2;
        this.imageUrl = imageUrl;
        // A null info is stored as "", so getInfo returns null only if a caller later assigns null
        // to the public field.
        this.info = info == null ? "" : info;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getSub1() {
        return sub1;
    }

    public String getSub2() {
        return sub2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** A list of String section headers and rows (TCObjects, or anything shown by its text). */
    public static class ItemAdapter extends ArrayAdapter<Object> {

        @SuppressWarnings("unchecked")
        public ItemAdapter(Context context, List objects) {
            // Each row uses the platform's single-TextView layout, which is why getView can cast
            // the super result to TextView.
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The value must stay within 0 to getViewTypeCount()-1. Giving headers their own type
            // lets a recycled view be reused only for a row of the same kind.
            return getItem(position) instanceof String ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return !(getItem(position) instanceof String);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Object item = getItem(position);
            if (item instanceof String) {
                view.setBackgroundColor(Localizer.getColor("seperatorBackgroundColor"));
                view.setTextColor(Localizer.getColor("separatorTextColor"));
            } else {
                // The super call has already set the text from toString(). For a TCObject it is
                // replaced by the title; any other object keeps its toString() text.
                if (item instanceof TCObject)
                    view.setText(((TCObject) item).getTitle());
                // A colour of 0 is fully transparent, so item rows show the list's own background.
                view.setBackgroundColor(0);
                view.setTextColor(Localizer.getColor("textcolor"));
            }
            return view;
        }
    }
}
