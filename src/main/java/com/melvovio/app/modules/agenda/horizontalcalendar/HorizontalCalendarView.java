/*
 * Supplies HorizontalCalendar's RecyclerView and gives it a horizontal linear layout manager at
 * construction, so the day cells run left to right in list order.
 */
package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The strip of days that HorizontalCalendar fills: a horizontal list. */
public class HorizontalCalendarView extends RecyclerView {
    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }
}
