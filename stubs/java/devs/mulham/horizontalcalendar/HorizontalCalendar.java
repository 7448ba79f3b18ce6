/*
 * Builds a fixed row of day cells that re-centres on the selected day each time it is redrawn:
 * selectDate, update and the constructor all redraw, and a tapped cell's tag holds its day. Unlike
 * the library, whose strip scrolls, this row cannot be scrolled, so days come into view only by
 * selecting a nearby day.
 */
package devs.mulham.horizontalcalendar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the open-source horizontal calendar library (devs.mulham.horizontalcalendar), with
 * the update(list) of marked days that the app's copy adds. A strip of day cells (TextViews of
 * equal weight) in the given LinearLayout, centred on the selected day: each cell shows the day of
 * month and the weekday (and the month on top unless hidden), the selected day on its background,
 * today on its own, and a dot under marked days. A tap selects a day.
 */
public class HorizontalCalendar {

    public static class Builder {
        private final Activity activity;
        private final LinearLayout rootView;
        private Calendar startDate;
        private Calendar endDate;
        private int datesNumberOnScreen = 5;
        private boolean showTopText = true;
        private int textColor = Color.LTGRAY;
        private int selectedTextColor = Color.BLACK;
        private Drawable selectedDateBackground;
        private Drawable todayBackground;
        private float topTextSize = 14f;
        private float middleTextSize = 24f;
        private float bottomTextSize = 14f;

        public Builder(Activity activity, int rootViewId) {
            this.activity = activity;
            this.rootView = (LinearLayout) activity.findViewById(rootViewId);
        }

        public Builder range(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int number) {
            this.datesNumberOnScreen = number;
            return this;
        }

        public ConfigBuilder configure() {
            return new ConfigBuilder(this);
        }

        public HorizontalCalendar build() {
            return new HorizontalCalendar(this);
        }
    }

    public static class ConfigBuilder {
        private final Builder builder;

        ConfigBuilder(Builder builder) {
            this.builder = builder;
        }

        public ConfigBuilder showTopText(boolean show) {
            builder.showTopText = show;
            return this;
        }

        public ConfigBuilder textColor(int textColor, int selectedTextColor) {
            builder.textColor = textColor;
            builder.selectedTextColor = selectedTextColor;
            return this;
        }

        public ConfigBuilder selectedDateBackground(Drawable background) {
            builder.selectedDateBackground = background;
            return this;
        }

        public ConfigBuilder selectTodayBackground(Drawable background) {
            builder.todayBackground = background;
            return this;
        }

        /** Sizes in sp of the month (top), the day of month (middle) and the weekday (bottom). */
        public ConfigBuilder textSize(float topTextSize, float middleTextSize, float bottomTextSize) {
            builder.topTextSize = topTextSize;
            builder.middleTextSize = middleTextSize;
            builder.bottomTextSize = bottomTextSize;
            return this;
        }

        /** The strip draws no selector line, so its colour is not used. */
        public ConfigBuilder selectorColor(int color) {
            return this;
        }

        public Builder end() {
            return builder;
        }
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Builder config;
    private final Calendar startDate;
    private final Calendar endDate;
    private final TextView[] cells;
    private final Set<Integer> markedDays = new HashSet<Integer>();
    private Calendar selectedDate;
    private HorizontalCalendarListener listener;

    private HorizontalCalendar(Builder builder) {
        config = builder;
        Calendar today = midnight(Calendar.getInstance());
        if (builder.startDate != null) {
            startDate = midnight(builder.startDate);
        } else {
            startDate = (Calendar) today.clone();
            startDate.add(Calendar.MONTH, -1);
        }
        if (builder.endDate != null) {
            endDate = midnight(builder.endDate);
        } else {
            endDate = (Calendar) today.clone();
            endDate.add(Calendar.MONTH, 1);
        }
        selectedDate = clamp(today);

        builder.rootView.removeAllViews();
        cells = new TextView[builder.datesNumberOnScreen];
        for (int i = 0; i < cells.length; i++) {
            TextView cell = new TextView(builder.activity);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object day = view.getTag();
                    if (day instanceof Calendar) {
                        selectDate((Calendar) day, true);
                    }
                }
            });
            builder.rootView.addView(cell);
            cells[i] = cell;
        }
        redraw();
    }

    public void setCalendarListener(HorizontalCalendarListener listener) {
        this.listener = listener;
    }

    public Calendar getSelectedDate() {
        return (Calendar) selectedDate.clone();
    }

    /** Selects the day of date (kept within the range); immediate makes no difference here. */
    public void selectDate(Calendar date, boolean immediate) {
        selectedDate = clamp(midnight(date));
        redraw();
        if (listener != null) {
            int position = (int) Math.round((selectedDate.getTimeInMillis() - startDate.getTimeInMillis()) / (double) DAY_MS);
            listener.onDateSelected(getSelectedDate(), position);
        }
    }

    /** Marks the given days (any time within each day counts) in place of the marked ones. */
    public void update(List<Long> markedDays) {
        this.markedDays.clear();
        Calendar day = Calendar.getInstance();
        for (Long millis : markedDays) {
            day.setTimeInMillis(millis);
            this.markedDays.add(dayKey(day));
        }
        redraw();
    }

    private void redraw() {
        int todayKey = dayKey(Calendar.getInstance());
        int selectedKey = dayKey(selectedDate);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar day = (Calendar) selectedDate.clone();
        day.add(Calendar.DATE, -(cells.length / 2));
        for (TextView cell : cells) {
            if (day.before(startDate) || day.after(endDate)) {
                cell.setTag(null);
                cell.setText("");
                cell.setBackground(null);
                cell.setClickable(false);
            } else {
                int key = dayKey(day);
                boolean selected = key == selectedKey;
                int color = selected ? config.selectedTextColor : config.textColor;
                SpannableStringBuilder text = new SpannableStringBuilder();
                if (config.showTopText) {
                    append(text, monthFormat.format(day.getTime()), config.topTextSize, color);
                    text.append('\n');
                }
                append(text, String.valueOf(day.get(Calendar.DAY_OF_MONTH)), config.middleTextSize, color);
                text.append('\n');
                append(text, weekdayFormat.format(day.getTime()), config.bottomTextSize, color);
                if (markedDays.contains(key)) {
                    text.append('\n');
                    append(text, "\u2022", config.bottomTextSize, selected ? config.selectedTextColor : Color.RED);
                }
                cell.setText(text);
                cell.setTextColor(color);
                cell.setBackground(selected ? copy(config.selectedDateBackground) : key == todayKey ? copy(config.todayBackground) : null);
                cell.setTag(day.clone());
                cell.setClickable(true);
            }
            day.add(Calendar.DATE, 1);
        }
    }

    private void append(SpannableStringBuilder text, String part, float sizeSp, int color) {
        int start = text.length();
        text.append(part);
        int sizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                config.activity.getResources().getDisplayMetrics()));
        text.setSpan(new AbsoluteSizeSpan(sizePx), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** A drawable can belong to one view only, so each cell gets its own copy. */
    private Drawable copy(Drawable drawable) {
        if (drawable == null || drawable.getConstantState() == null) {
            return drawable;
        }
        return drawable.getConstantState().newDrawable(config.activity.getResources()).mutate();
    }

    private Calendar clamp(Calendar day) {
        if (day.before(startDate)) {
            return (Calendar) startDate.clone();
        }
        if (day.after(endDate)) {
            return (Calendar) endDate.clone();
        }
        return day;
    }

    private static Calendar midnight(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static int dayKey(Calendar day) {
        return day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR);
    }
}
