package listeners;

import java.util.Calendar;

/** Told when a day of the horizontal calendar is chosen. */
public interface DateSelectionListener {
    void onCalendarEvent();

    void onDateSelected(Calendar date, int position);
}
