/*
 * Builds a horizontal strip with one cell for each calendar day between a start and an end date,
 * draws each cell as a text view and reports taps on enabled days. HorizontalCalendarBuilder
 * gathers the range, formats, colours and enabled dates; build() finds the HorizontalCalendarView
 * and passes both to the private constructor, which lists the days once, attaches the adapter and
 * applies any first selection. The strip keeps the builder as its settings and reads formats,
 * colours and enabled dates from it on every bind, while the list of days stays as built. The
 * selected index is shared by selectDate() and cell taps, and each change redraws the whole strip.
 */
package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import listeners.DateSelectionListener;

/**
 * A horizontal strip of days in a HorizontalCalendarView. Each day shows its weekday and number; a tap selects
 * it and tells the listener. Only the dates given to setEnabledDates() can be chosen (the agenda gives the days
 * that hold sessions); the others are drawn in the disabled colour, or left out after hideDisabledDates().
 */
public class HorizontalCalendar {
    private final HorizontalCalendarView view;
    private final HorizontalCalendarBuilder settings;
    /**
     * Filled once in the constructor, with each day at midnight; positions in this list are the
     * ones the adapter and the listener use, so after hideDisabledDates() they count shown days
     * only.
     */
    private final List<Calendar> days = new ArrayList<>();
    /**
     * Index into days, or -1 while nothing is selected, in which case no cell is framed.
     */
    private int selected = -1;
    private DateSelectionListener listener;

    private HorizontalCalendar(HorizontalCalendarView view, HorizontalCalendarBuilder settings) {
        this.view = view;
        this.settings = settings;
        // Both ends are cut to midnight so the inclusive loop counts whole days: a start of Monday
        // 15:30 and an end of Wednesday 09:00 give Monday, Tuesday and Wednesday. An end before
        // the start gives an empty strip.
        Calendar day = startOfDay(settings.start);
        Calendar end = startOfDay(settings.end);
        for (; !day.after(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
            // With hideDisabled set and no enabled dates given, no day passes this test and the
            // strip is empty.
            if (!settings.hideDisabled || settings.isEnabled(day)) {
                // A clone is stored because day itself is advanced on each pass of the loop.
                days.add((Calendar) day.clone());
            }
        }
        // The adapter has to be attached before any selection, since selectDate() calls
        // getAdapter() on the view.
        view.setAdapter(new DayAdapter());
        // Today wins over an explicit selected date when both are set; if the chosen day is not in
        // the strip, nothing is selected.
        if (settings.todaySelected) {
            setTodaySelected(true);
        } else if (settings.selectedDate != null) {
            selectDate(settings.selectedDate, true);
        }
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Compares year and day of year, each read in its calendar's own time zone, so the time of day
     * is ignored.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Selects the day (if the strip shows it) and scrolls to it; the listener is not told. */
    public void selectDate(Calendar date, boolean immediate) {
        // A date that is not in the strip leaves the earlier selection unchanged. A shown but
        // disabled day can be selected here even though a tap cannot select it.
        for (int i = 0; i < days.size(); i++) {
            if (sameDay(days.get(i), date)) {
                selected = i;
                view.getAdapter().notifyDataSetChanged();
                view.scrollToPosition(i);
                return;
            }
        }
    }

    public void setTodaySelected(boolean todaySelected) {
        if (todaySelected) {
            selectDate(Calendar.getInstance(), true);
        }
    }

    public void setCalendarListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    private class DayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView day = new TextView(parent.getContext());
            // Splits the list's width evenly: a 700-pixel strip with the default 7 visible days
            // gives 100-pixel cells. Before the list is measured its width is 0, and the cell
            // wraps its text instead.
            int width = parent.getWidth() > 0 ? parent.getWidth() / settings.visibleDays : ViewGroup.LayoutParams.WRAP_CONTENT;
            day.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            day.setGravity(Gravity.CENTER);
            day.setPadding(12, 8, 12, 8);
            return new RecyclerView.ViewHolder(day) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            TextView day = (TextView) holder.itemView;
            Calendar date = days.get(position);
            // The lines are month (only with the top bar), weekday and day number; with the
            // default formats in an English locale that is, for example, Mar, Tue and 5.
            day.setText((settings.showTopBar ? DateFormat.format(settings.monthFormat, date) + "\n" : "")
                    + DateFormat.format(settings.weekdayFormat, date) + "\n" + DateFormat.format(settings.dayNumberFormat, date));
            boolean isSelected = position == selected;
            boolean enabled = settings.isEnabled(date);
            // Selection outranks the enabled state for the text colour, and disabled days fall
            // back to the disabled colour.
            day.setTextColor(isSelected ? settings.selectedTextColor : enabled ? settings.textColor : settings.disabledColor);
            // the selected colour frames the selected day, leaving its text on the strip's background
            GradientDrawable marker = new GradientDrawable();
            marker.setStroke(4, settings.selectedColor);
            // Background and click listener are set on every bind, null included, because cells
            // are recycled and would otherwise keep the frame or listener of the day they showed
            // before.
            day.setBackground(isSelected ? marker : null);
            // Disabled days get no listener, so a tap cannot select them.
            day.setOnClickListener(!enabled ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's position is read when the tap happens rather than the position
                    // captured at bind.
                    int at = holder.getAdapterPosition();
                    selected = at;
                    // A full redraw moves the frame off the old cell and onto the new one.
                    notifyDataSetChanged();
                    if (listener != null) {
                        // The listener gets a copy, so changing it leaves the strip's own day
                        // untouched.
                        listener.onDateSelected((Calendar) days.get(at).clone(), at);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    }

    /** Collects the strip's settings; build() draws it in the view found by id under the root. */
    public static class HorizontalCalendarBuilder {
        private final View root;
        private final int viewId;
        /**
         * Both ends default to the moment the builder is made, which gives a one-day strip.
         */
        private Calendar start = Calendar.getInstance();
        private Calendar end = Calendar.getInstance();
        private int visibleDays = 7;
        private String weekdayFormat = "EEE";
        private String dayNumberFormat = "d";
        private String monthFormat = "MMM";
        private boolean showTopBar = true;
        private boolean todaySelected;
        private int textColor = Color.BLACK;
        private int selectedColor = Color.DKGRAY;
        private int selectedTextColor = Color.WHITE;
        private int disabledColor = Color.LTGRAY;
        private boolean hideDisabled;
        private Calendar selectedDate;
        /**
         * Empty by default, so every day counts as disabled until setEnabledDates() is called.
         */
        private Calendar[] enabledDates = new Calendar[0];

        public HorizontalCalendarBuilder(View root, int viewId) {
            this.root = root;
            this.viewId = viewId;
        }

        /**
         * Linear search over the enabled dates, run on every bind and, with hideDisabled set, once
         * for every day of the range.
         */
        boolean isEnabled(Calendar day) {
            for (Calendar enabledDay : enabledDates) {
                if (sameDay(enabledDay, day)) {
                    return true;
                }
            }
            return false;
        }

        public HorizontalCalendarBuilder setRange(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public HorizontalCalendarBuilder setVisibleDays(int visibleDays) {
            this.visibleDays = visibleDays;
            return this;
        }

        /** Keeps the defaults set above. */
        public HorizontalCalendarBuilder useDefaults() {
            return this;
        }

        public HorizontalCalendarBuilder setWeekdayFormat(String format) {
            weekdayFormat = format;
            return this;
        }

        public HorizontalCalendarBuilder setDayNumberFormat(String format) {
            dayNumberFormat = format;
            return this;
        }

        public HorizontalCalendarBuilder setMonthFormat(String format) {
            monthFormat = format;
            return this;
        }

        public HorizontalCalendarBuilder setShowTopBar(boolean showTopBar) {
            this.showTopBar = showTopBar;
            return this;
        }

        public HorizontalCalendarBuilder setTodaySelected(boolean todaySelected) {
            this.todaySelected = todaySelected;
            return this;
        }

        public HorizontalCalendarBuilder setTextColors(int textColor, int unusedSecondColor) {
            this.textColor = textColor;
            return this;
        }

        public HorizontalCalendarBuilder setSelectedColor(int color) {
            selectedColor = color;
            return this;
        }

        public HorizontalCalendarBuilder setSelectedTextColor(int color) {
            selectedTextColor = color;
            return this;
        }

        public HorizontalCalendarBuilder hideDisabledDates() {
            hideDisabled = true;
            return this;
        }

        public HorizontalCalendarBuilder setSelectedDate(Calendar date) {
            selectedDate = date;
            return this;
        }

        public HorizontalCalendarBuilder setEnabledDates(Calendar[] dates) {
            enabledDates = dates;
            return this;
        }

        public HorizontalCalendarBuilder setDisabledColor(int color) {
            disabledColor = color;
            return this;
        }

        public HorizontalCalendar build() {
            // The view found under this id must be a HorizontalCalendarView, or the cast throws.
            return new HorizontalCalendar((HorizontalCalendarView) root.findViewById(viewId), this);
        }
    }
}
