// Stand-in for Android-PickerView 3.x's com.bigkoo.pickerview.TimePickerView: a plain dialog with the
// platform date and time pickers, bounded by setRangDate and starting at setDate (moved into the
// range); its confirm button reports the picked time, moved into the range, with seconds 0 (there is
// no seconds picker) to onTimeSelect.
// The looks (labels, centre label, divider colour, text size, decor view) are taken and not used.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Builder builder;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final AlertDialog dialog;

    private TimePickerView(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        Calendar date = clamp(builder.date != null ? (Calendar) builder.date.clone() : Calendar.getInstance());
        datePicker = new DatePicker(context);
        if (builder.startDate != null) {
            datePicker.setMinDate(builder.startDate.getTimeInMillis());
        }
        if (builder.endDate != null) {
            datePicker.setMaxDate(builder.endDate.getTimeInMillis());
        }
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(date.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(date.get(Calendar.MINUTE));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The type array only decides whether the whole date picker and the whole time picker are
        // shown, so a type of year and month still shows a day here; the library shows or hides
        // each of its six wheels (year, month, day, hour, minute, second) on its own.
        if (builder.type[0] || builder.type[1] || builder.type[2]) {
            content.addView(datePicker);
        }
        if (builder.type[3] || builder.type[4]) {
            content.addView(timePicker);
        }
        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", this::onConfirm)
                .create();
    }

    private void onConfirm(DialogInterface dialogInterface, int which) {
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute());
        // The listener gets the confirm button as its view, while the library passes the view
        // given to show(View), which is null after a plain show().
        builder.listener.onTimeSelect(clamp(picked).getTime(), dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private Calendar clamp(Calendar date) {
        if (builder.startDate != null && date.before(builder.startDate)) {
            return (Calendar) builder.startDate.clone();
        }
        if (builder.endDate != null && date.after(builder.endDate)) {
            return (Calendar) builder.endDate.clone();
        }
        return date;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String minutes, String seconds) {
            return this;
        }

        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setDividerColor(int dividerColor) {
            return this;
        }

        public Builder setContentSize(int contentSize) {
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setDecorView(ViewGroup decorView) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
