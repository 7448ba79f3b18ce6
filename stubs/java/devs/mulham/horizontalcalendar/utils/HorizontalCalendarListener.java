package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

/**
 * STAND-IN for the horizontal calendar library's listener: told of every selected day.
 */
public interface HorizontalCalendarListener {
    void onDateSelected(Calendar date, int position);
}
