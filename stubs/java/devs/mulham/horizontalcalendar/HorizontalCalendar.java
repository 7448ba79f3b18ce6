package devs.mulham.horizontalcalendar;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.util.Calendar;
import java.util.List;

/**
 * STAND-IN: TODO
 */
public class HorizontalCalendar {

    public static class Builder {
        public Builder(Activity activity, int rootViewId) {
        }

        public Builder range(Calendar startDate, Calendar endDate) {
            return this;
        }

        public Builder datesNumberOnScreen(int number) {
            return this;
        }

        public ConfigBuilder configure() {
            return new ConfigBuilder(this);
        }

        public HorizontalCalendar build() {
            return new HorizontalCalendar();
        }
    }

    public static class ConfigBuilder {
        private final Builder builder;

        ConfigBuilder(Builder builder) {
            this.builder = builder;
        }

        public ConfigBuilder showTopText(boolean show) {
            return this;
        }

        public ConfigBuilder textColor(int textColor, int selectedTextColor) {
            return this;
        }

        public ConfigBuilder selectedDateBackground(Drawable background) {
            return this;
        }

        public ConfigBuilder selectTodayBackground(Drawable background) {
            return this;
        }

        public ConfigBuilder textSize(float topTextSize, float middleTextSize, float bottomTextSize) {
            return this;
        }

        public ConfigBuilder selectorColor(int color) {
            return this;
        }

        public Builder end() {
            return builder;
        }
    }

    public void setCalendarListener(HorizontalCalendarListener listener) {
    }

    public Calendar getSelectedDate() {
        return Calendar.getInstance();
    }

    public void selectDate(Calendar date, boolean immediate) {
    }

    public void update(List<Long> markedDays) {
    }
}
