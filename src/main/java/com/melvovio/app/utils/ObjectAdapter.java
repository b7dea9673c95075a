/*
 * Backs a list view with a mixed list in which String entries render as section separator rows and
 * TCObject entries render as item rows, while any other type gets an empty View. The constructor
 * copies the given list into allItems, which the filter searches, while publishResults replaces
 * the adapter's displayed list with each filter result. Items whose info contains "childcount:0"
 * get a checkbox row. Toggling that checkbox updates the shared selectedIds list, tints the row
 * and passes the whole list to the SelectionListener. setSelectedIds replaces the list and
 * redraws.
 */
package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import localization.Localizer;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

public class ObjectAdapter extends ArrayAdapter<Object> {
    protected SelectionListener selectionListener;
    protected int layoutResId;
    protected int textColor = Localizer.getColor("textcolor");
    /**
     * 0 shows an item's icon; any other value shows the title's initials in its place when the
     * item has an image URL.
     */
    protected int initialsMode = 0;
    /**
     * setSelectedIds stores the caller's list itself, so later checkbox toggles add to and remove
     * from that same list in place.
     */
    protected List<String> selectedIds = new ArrayList<>();
    protected boolean compact;
    /**
     * The unfiltered copy, filled only in the constructor; filtering always starts from it, never
     * from the displayed list.
     */
    List<Object> allItems;

    public ObjectAdapter(Context context, List<Object> objects, SelectionListener selectionListener, boolean compact) {
        this(context, objects, 0, selectionListener, compact);
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * A null text hides the view; a present text is set and shown again.
     */
    protected void setTextOrHide(TextView view, String text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            @SuppressWarnings( "unchecked" )
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    constraint = constraint.toString().toLowerCase();
                }
                FilterResults result = new FilterResults();
                List<Object> realResults = new ArrayList<Object>();
                List<Object> tempResults = new ArrayList<Object>();
                if (constraint != null && constraint.toString().length() > 0) {
                    // If any constraint character is above 127, titles are matched as plain
                    // lowercase text without going through TextNormalizer.normalize.
                    boolean utf = false;
                    int constraintLength = constraint.length();
                    for (int indexOfString = 0; indexOfString < constraintLength; indexOfString++) {
                        if (constraint.charAt(indexOfString) > 127) {
                            utf = true;
                        }
                    }
                    int allItemsSize = allItems.size();
                    for (int i = 0; i < allItemsSize; i++) {
                        // An exact class check: instances of TCObject subclasses take the else
                        // branch and are kept whatever the constraint.
                        if (allItems.get(i).getClass() == TCObject.class) {
                            TCObject co = (TCObject) allItems.get(i);
                            String text = co.getTitle().toLowerCase();
                            if (!utf) {
                                text = TextNormalizer.normalize(text);
                            }
                            // Info is lowercased but never normalized; for example, the constraint
                            // "ann" matches the title "Joanna" by substring.
                            if (text.contains(constraint) || (co.getInfo() != null && co.getInfo().toLowerCase().contains(constraint))) {
                                tempResults.add(co);
                            }
                        } else {
                            tempResults.add(allItems.get(i));
                        }
                    }
                    int tempResultsSize = tempResults.size();

                    // If a section header has nothing after it, remove the section header.
                    for (int i = 0; i < tempResultsSize; i++) {
                        Object resultObject = tempResults.get(i);
                        if (resultObject.getClass() == String.class) {
                            // A header is kept only when the next entry is a TCObject, so headers
                            // that are last or followed by another header are dropped; for
                            // example, ["A", "B", item] becomes ["B", item].
                            if (i + 1 < tempResultsSize && tempResults.get(i + 1).getClass() == TCObject.class) {
                                realResults.add(resultObject);
                            }
                        } else {
                            realResults.add(resultObject);
                        }
                    }
                    result.count = realResults.size();
                    result.values = realResults;
                } else {
                    // A null or empty constraint restores the full allItems list.
                    result.count = allItems.size();
                    result.values = allItems;
                }
                return result;
            }

            @SuppressWarnings( "unchecked" )
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<Object> filteredList = (List<Object>) results.values;
                // clear() and addAll() change the adapter's backing list. allItems is a separate
                // copy, so clearing here never loses the unfiltered items.
                ObjectAdapter.this.clear();
                ObjectAdapter.this.addAll(filteredList);
                ObjectAdapter.this.notifyDataSetChanged();
            }

        };

    }


    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        // Row views are chosen by the item's runtime type: TCObject, String, or anything else.
        final Object item = getItem(i);
        if (item instanceof TCObject) {
            final TCObject tcObject = (TCObject) item;
            // Only views tagged "tlo" whose checkbox matches the item are reused. A separator view
            // ("sep") is always replaced.
            if (view == null || view.getTag() == null || !view.getTag().equals("tlo")
                    || (view.findViewById(R.id.checkbox) != null) != tcObject.info.contains("childcount:0")) {
                // Items without children get the selectable checkbox row.
                if (tcObject.info.contains("childcount:0")) {
                    layoutResId = R.layout.cell_tcobject_checkbox;
                } else {
                    layoutResId = R.layout.cell_tcobject;
                }
                LayoutInflater li = LayoutInflater.from(getContext());
                // Inflated with no parent, so the layout root's own layout parameters are not
                // applied from viewGroup.
                view = li.inflate(layoutResId, null);

                UiHelper.applyLatoFont((TextView) view.findViewById(R.id.text));
                UiHelper.applyLatoFont((TextView) view.findViewById(R.id.initial));
                UiHelper.applyLatoFont((TextView) view.findViewById(R.id.sub1));
                UiHelper.applyLatoFont((TextView) view.findViewById(R.id.sub2));
                // The "tlo" tag is how the reuse check above recognizes an item row on later
                // calls.
                view.setTag("tlo");
            }


            // The holder is rebuilt from findViewById on every call, because the view's tag holds
            // the "tlo" string, not a holder.
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.text);
            viewHolder.initials = (TextView) view.findViewById(R.id.initial);
            viewHolder.subtitle1 = (TextView) view.findViewById(R.id.sub1);
            viewHolder.subtitle2 = (TextView) view.findViewById(R.id.sub2);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            if (compact) {
                viewHolder.initials.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.subtitle1.setVisibility(View.GONE);
                viewHolder.subtitle2.setVisibility(View.GONE);
            }
            viewHolder.title.setTextColor(textColor);
            viewHolder.subtitle1.setTextColor(textColor);
            viewHolder.subtitle2.setTextColor(textColor);

            // Resets any highlight a reused view may still carry before the selection state is
            // applied below.
            view.setBackgroundColor(Color.TRANSPARENT);
            setTextOrHide(viewHolder.title, tcObject.getTitle());
            setTextOrHide(viewHolder.subtitle1, tcObject.getSub1());
            setTextOrHide(viewHolder.subtitle2, tcObject.getSub2());
            // The icon is hidden by default and is shown only when the item has an image URL.
            viewHolder.icon.setVisibility(View.GONE);

            if (tcObject.getImageUrl() != null) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                if (viewHolder.initials != null) {
                    viewHolder.initials.setVisibility(View.GONE);
                }
                if (initialsMode == 0) {
                    viewHolder.icon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.initials.setVisibility(View.VISIBLE);

                    // Splits on runs of spaces and takes the first letter of the first two words,
                    // upper-cased; for example, "ada  lovelace" gives "AL" and "Plato" gives "P".
                    String[] names = tcObject.getTitle().trim().split(" +");
                    viewHolder.initials.setText((names[0].charAt(0)
                            + (names.length > 1 ? names[1].substring(0, 1) : "")+"").toUpperCase());
                }
                // An empty URL keeps the icon slot but loads nothing. Otherwise, the image is
                // loaded at the size set in the icon's layout parameters.
                if (!tcObject.getImageUrl().equals("")) {
                    int height = viewHolder.icon.getLayoutParams().height;
                    int width = viewHolder.icon.getLayoutParams().width;
                    ImageLoader.loadResized(viewHolder.icon, tcObject.getImageUrl(), width, height);
                }
            }

            if (viewHolder.checkBox != null) {
                // The listener is installed before setChecked. If setChecked flips a reused box,
                // the callback runs for this item, finds selectedIds already matching, changes
                // nothing, but still notifies selectionListener.
                viewHolder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(tcObject.getId(), view));
                if (selectedIds.contains(tcObject.getId())) {
                    // This is the same highlight colour the checkbox listener applies on
                    // selection.
                    view.setBackgroundColor(Color.parseColor("#ff00ddff"));
                    viewHolder.checkBox.setChecked(true);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    viewHolder.checkBox.setChecked(false);
                }
            }

            return view;
        } else if (item.getClass() == String.class) {
            // NOTE: SEPARATOR
            LayoutInflater li = LayoutInflater.from(getContext());
            // Separator rows are always inflated fresh and never reused; the "sep" tag makes the
            // item branch replace them as well.
            view = li.inflate(R.layout.separator, viewGroup, false);
            TextView tv = (TextView) view.findViewById(R.id.text);
            view.setTag("sep");
            UiHelper.applyLatoFont(tv);
            tv.setBackgroundColor(Localizer.getColor("seperatorBackgroundColor"));
            tv.setTextColor(Localizer.getColor("separatorTextColor"));
            tv.setText((String) item);
            return view;
        } else {
            // Entries that are neither TCObject nor String get an empty placeholder view.
            return new View(getContext());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public ObjectAdapter(Context context, List<Object> objects, int initialsMode, SelectionListener selectionListener, boolean compact) {
        // Resource 0 is passed because getView inflates its own layouts. The objects list becomes
        // the adapter's displayed list, so filtering clears and refills it, while allItems keeps
        // its own copy.
        super(context, 0, objects);
        allItems = new ArrayList<>();
        this.initialsMode = initialsMode;
        this.selectionListener = selectionListener;
        this.compact = compact;
        this.allItems.addAll(objects);
    }

    /**
     * Receives the adapter's live selectedIds list, not a snapshot.
     */
    public interface SelectionListener {
        void onSelectionChanged(List<String> selectedIds);
    }

    private static class ViewHolder {
        TextView title;
        TextView initials;
        TextView subtitle1;
        TextView subtitle2;
        ImageView icon;
        CheckBox checkBox;
    }

    /**
     * Each instance is bound to one item id and the row view it tints, and is replaced whenever
     * getView rebinds that checkbox.
     */
    protected class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        String itemId;
        View itemView;

        public CheckedChangeListener(String itemId, View itemView) {
            this.itemId = itemId;
            this.itemView = itemView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // These guards keep selectedIds free of duplicates and make repeated callbacks with an
            // unchanged state leave the list and the colour as they are.
            if (isChecked && !selectedIds.contains(itemId)) {
                selectedIds.add(itemId);
                itemView.setBackgroundColor(Color.parseColor("#ff00ddff"));

            } else if (!isChecked && selectedIds.contains(itemId)) {
                selectedIds.remove(itemId);
                itemView.setBackgroundColor(Color.TRANSPARENT);

            }
            // The listener is called on every callback, even when nothing in selectedIds changed.
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedIds);
            }
        }
    }
}
