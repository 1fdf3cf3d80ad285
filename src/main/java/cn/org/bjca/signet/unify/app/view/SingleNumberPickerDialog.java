/*
 * Reuses the time-select layout but leaves only the hour picker visible, and reports the chosen
 * hour as a string. The constructor inflates the layout and hides the year, month, day and minute
 * containers. It still sets ranges on all five pickers from the current date. onValueChange is
 * registered on the year and month pickers only, and keeps the day picker's maximum in step with
 * the selected month. A confirm tap sends the hour to the callback and dismisses.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import cn.org.bjca.signet.unify.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SingleNumberPickerDialog extends AlertDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    /**
     * All five pickers are looked up so each one can be configured, although only the hour
     * container stays visible.
     */
    private NumberPicker yearPicker, monthPicker, datePicker, hourPicker, minutePicker;
    /**
     * The hour container is not looked up, so it keeps the visibility set in the layout.
     */
    private LinearLayout ll_number_picker_year, ll_number_picker_month,ll_number_picker_day, ll_number_picker_minute;
    private Button sure;
    private TimeSelectCallback mCallback;

    public SingleNumberPickerDialog(Context context, TimeSelectCallback callback) {
        super(context);
        mCallback = callback;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent and then handed to the AlertDialog through setView.
        View customView = inflater.inflate(R.layout.activity_time_select, null);
        setView(customView);
        sure = customView.findViewById(R.id.timepicker_sure);
        sure.setOnClickListener(this);

        Calendar now = java.util.Calendar.getInstance();

        yearPicker = customView.findViewById(R.id.number_picker_year);
        monthPicker = customView.findViewById(R.id.number_picker_month);
        datePicker = customView.findViewById(R.id.number_picker_day);
        hourPicker = customView.findViewById(R.id.number_picker_hour);
        minutePicker = customView.findViewById(R.id.number_picker_minute);

        ll_number_picker_year = customView.findViewById(R.id.ll_number_picker_year);
        // GONE removes these containers from the layout, so they take no space.
        ll_number_picker_year.setVisibility(View.GONE);
        ll_number_picker_month = customView.findViewById(R.id.ll_number_picker_month);
        ll_number_picker_month.setVisibility(View.GONE);
        ll_number_picker_day = customView.findViewById(R.id.ll_number_picker_day);
        ll_number_picker_day.setVisibility(View.GONE);
        ll_number_picker_minute = customView.findViewById(R.id.ll_number_picker_minute);
        ll_number_picker_minute.setVisibility(View.GONE);
        int yearNow = now.get(java.util.Calendar.YEAR);


        yearPicker.setMinValue(yearNow);
        // Years run from the current year to three years later; for a current year Y the wheel
        // shows Y to Y+3.
        yearPicker.setMaxValue(yearNow + 3);
        yearPicker.setValue(yearNow);
        yearPicker.setWrapSelectorWheel(false);

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH is zero-based, so +1 gives the 1 to 12 range the picker uses.
        monthPicker.setValue(now.get(java.util.Calendar.MONTH) + 1);
        monthPicker.setWrapSelectorWheel(false);

        datePicker.setMinValue(1);
        // The day maximum is the length of the current month, for example 30 in a 30-day month.
        datePicker.setMaxValue(now.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        datePicker.setValue(now.get(java.util.Calendar.DAY_OF_MONTH));
        datePicker.setWrapSelectorWheel(false);

        // Hours run 1 to 24 and start at 12; wrapping means scrolling past 24 comes back to 1.
        hourPicker.setMinValue(1);
        hourPicker.setMaxValue(24);
        hourPicker.setValue(12);
        hourPicker.setWrapSelectorWheel(true);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(now.get(java.util.Calendar.MINUTE));
        minutePicker.setWrapSelectorWheel(false);
        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Builds a year-month string such as "Y-2", which the yyyy-MM pattern parses to the first
        // day of that month.
        final String sDate = String.format(Locale.CHINA, "%d-%d", yearPicker.getValue(), monthPicker.getValue());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(sDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int selectedDay = datePicker.getValue();
        // For example, February in a non-leap year gives 28, and a selected day of 31 is brought
        // down to 28.
        int day = calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        datePicker.setMaxValue(day);
        // The chosen day is kept if it still fits the month; otherwise it becomes the last day.
        datePicker.setValue(Math.min(selectedDay, day));
    }

    @Override
    public void onClick(View v) {
        // Only the hour is reported, as a decimal string such as "12", and the other pickers are
        // ignored.
        mCallback.onResult(hourPicker.getValue() + "");
        dismiss();
    }

    /**
     * Called once per confirm tap with the hour text.
     */
    public interface TimeSelectCallback {
        void onResult(String time);
    }
}
