/*
 * Lets the user pick a year, month, day, hour and minute starting from now, with upper bounds
 * taken from a deadline Date, and reports either the formatted pick or "overtime". The constructor
 * splits the deadline and the current time into final fields. It sets each picker's range with a
 * lower bound from now and an upper bound from the deadline, but only while every larger unit of
 * now equals the deadline's. All five pickers share onValueChange, which recomputes the bounds of
 * the smaller units after a change. It then calls timeFromDeadline, which greys every picker and
 * records "overtime" when the pick lies after the deadline. onClick reads that state to choose
 * between reporting "overtime" and sending the formatted date.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import cn.org.bjca.signet.unify.app.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeSelectNumberPickerDialog extends AlertDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    /**
     * Compared against the pick in every overtime check; dateDeadline must be non-null because
     * Calendar.setTime reads it in the constructor.
     */
    private Date dateDeadline;

    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;
    private Button sure;
    private TimeSelectCallback mCallback;

    /**
     * The deadline split once into fields, with the month 1-based and the hour 0 to 23.
     */
    private final int yearDeadline,monthDeadline,dayDeadline,hoursDeadline,minutesDeadline;
    /**
     * A snapshot of the time the dialog was built; nothing in this class changes it, so
     * onValueChange's "now" stays fixed at that moment.
     */
    private Calendar calendar;
    /**
     * The same snapshot split into fields, used for the initial ranges and for the year comparison
     * in onValueChange.
     */
    private final int yearNow,monthNow,dayNow,hourNow,minuteNow;
    public TimeSelectNumberPickerDialog(Context context, Date dateDeadline, TimeSelectCallback callback) {
        super(context);
        mCallback = callback;
        this.dateDeadline = dateDeadline;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.activity_time_select, null);
        setView(customView);
        sure = customView.findViewById(R.id.timepicker_sure);
        sure.setOnClickListener(this);

        yearPicker = customView.findViewById(R.id.number_picker_year);
        monthPicker = customView.findViewById(R.id.number_picker_month);
        dayPicker = customView.findViewById(R.id.number_picker_day);
        hourPicker = customView.findViewById(R.id.number_picker_hour);
        minutePicker = customView.findViewById(R.id.number_picker_minute);

        Calendar deadlineTime = Calendar.getInstance();//日历对象
        deadlineTime.setTime(dateDeadline);//设置为截止日期
        yearDeadline = deadlineTime.get(java.util.Calendar.YEAR);//获取截止的年
        monthDeadline = deadlineTime.get(java.util.Calendar.MONTH) + 1;//获取截止月份，因为月份是从0开始的，所以获取月份的时候应该+1
        dayDeadline = deadlineTime.get(java.util.Calendar.DAY_OF_MONTH);//获取日
        hoursDeadline = deadlineTime.get(java.util.Calendar.HOUR_OF_DAY);//获取截止的小时（24小时制）
        minutesDeadline = deadlineTime.get(java.util.Calendar.MINUTE);//获取截止分钟

        calendar = Calendar.getInstance();//日历对象
        yearNow = calendar.get(java.util.Calendar.YEAR);//获取当前的年
        monthNow = calendar.get(java.util.Calendar.MONTH) + 1;//获取当前月份，因为月份是从0开始的，所以获取月份的时候应该+1
        dayNow = calendar.get(java.util.Calendar.DAY_OF_MONTH);//获取日
        hourNow = calendar.get(java.util.Calendar.HOUR_OF_DAY);//获取当前的小时（24小时制）
        minuteNow = calendar.get(java.util.Calendar.MINUTE);//获取当前分钟

        yearPicker.setMinValue(yearNow);//年份选择器的最小值
        // Years run from now to the deadline year; when both are the same year, the wheel holds a
        // single value.
        yearPicker.setMaxValue(yearDeadline);//年份选择器的最大值
        yearPicker.setValue(yearNow);//数字选择器默认选中的值
        yearPicker.setWrapSelectorWheel(false);//是否循环滚动

        // The month upper bound is the deadline month only when the deadline falls in the current
        // year; otherwise it is December.
        if (yearNow == yearDeadline){
            monthPicker.setMinValue(monthNow);
            monthPicker.setMaxValue(monthDeadline);
            monthPicker.setValue(monthNow);
            monthPicker.setWrapSelectorWheel(false);
        } else {
            monthPicker.setMinValue(monthNow);
            monthPicker.setMaxValue(12);
            monthPicker.setValue(monthNow);
            monthPicker.setWrapSelectorWheel(false);
        }

        // The day upper bound is the deadline day only in the deadline's own month; otherwise it
        // is the length of the current month, taken from the snapshot calendar.
        if (yearNow == yearDeadline && monthNow == monthDeadline){
            dayPicker.setMinValue(dayNow);
            dayPicker.setMaxValue(dayDeadline);
            dayPicker.setValue(dayNow);
            dayPicker.setWrapSelectorWheel(false);
        } else {
            // The lower bound is today's day in both branches; onValueChange lowers it to 1 once a
            // later month or year is picked.
            dayPicker.setMinValue(dayNow);
            dayPicker.setMaxValue(calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
            dayPicker.setValue(dayNow);
            dayPicker.setWrapSelectorWheel(false);
        }

        // The same rule continues down to hours (deadline hour or 23) and minutes (deadline minute
        // or 59); with now at 10:15 and a deadline later today at 14:30, hours run 10 to 14 and
        // minutes 15 to 59, because the hours differ.
        if (yearNow == yearDeadline && monthNow == monthDeadline && dayNow == dayDeadline){
            hourPicker.setMinValue(hourNow);
            hourPicker.setMaxValue(hoursDeadline);
            hourPicker.setValue(hourNow);
            hourPicker.setWrapSelectorWheel(false);
        } else {
            hourPicker.setMinValue(hourNow);
            hourPicker.setMaxValue(23);
            hourPicker.setValue(hourNow);
            hourPicker.setWrapSelectorWheel(false);
        }

        if (yearNow == yearDeadline && monthNow == monthDeadline && dayNow == dayDeadline && hourNow == hoursDeadline){
            minutePicker.setMinValue(minuteNow);
            minutePicker.setMaxValue(minutesDeadline);
            minutePicker.setValue(minuteNow);
            minutePicker.setWrapSelectorWheel(false);
        } else {
            minutePicker.setMinValue(minuteNow);
            minutePicker.setMaxValue(59);
            minutePicker.setValue(minuteNow);
            minutePicker.setWrapSelectorWheel(false);
        }

        // Listeners are attached only after the ranges are set, so setup does not reach
        // onValueChange; result stays null until the first change, and a confirm tap before any
        // change goes to the formatting branch.
        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        dayPicker.setOnValueChangedListener(this);
        hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // On a year change the smaller maxima are first reset to their full ranges, then narrowed
        // along the deadline chain for as long as each selected unit equals the deadline's.
        if (yearPicker.equals(picker)) {
            monthPicker.setMaxValue(12);
            // getCurrentPickerTime gives the length of the month currently selected within the new
            // year.
            dayPicker.setMaxValue(getCurrentPickerTime().getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
            hourPicker.setMaxValue(23);
            minutePicker.setMaxValue(59);

            // For example, with a deadline of month 3, day 10, hour 9: choosing the deadline year
            // while month 3 and day 10 are selected caps days at 10 and hours at 9.
            if(yearDeadline == yearPicker.getValue()) {
                monthPicker.setMaxValue(monthDeadline);
                if (monthDeadline == monthPicker.getValue()) {
                    dayPicker.setMaxValue(dayDeadline);
                    if (dayDeadline == dayPicker.getValue()) {
                        hourPicker.setMaxValue(hoursDeadline);
                        if (hoursDeadline == hourPicker.getValue()) {
                            minutePicker.setMaxValue(minutesDeadline);
                        }
                    }
                }
            }

            // Any year other than the current one starts at January with no lower bounds. The day,
            // hour and minute maxes are recomputed because the month was just forced to 1.
            if (newVal != yearNow ) {
                // Lower bounds are dropped to the start of each unit, because no part of a later
                // year lies before now.
                monthPicker.setMinValue(1);
                dayPicker.setMinValue(1);
                hourPicker.setMinValue(0);
                minutePicker.setMinValue(0);
                monthPicker.setValue(1);

                // The month was just set to 1, so this matches only a deadline in January of the
                // chosen year; hour and minute maxima then keep the values from the chain above.
                if (yearDeadline == yearPicker.getValue() && monthDeadline == monthPicker.getValue()){
                    dayPicker.setMaxValue(dayDeadline);
                } else {
                    dayPicker.setMaxValue(getCurrentPickerTime().getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
                    hourPicker.setMaxValue(23);
                    minutePicker.setMaxValue(59);
                }

            } else {
                // Back on the current year, the lower bounds return to the snapshot's fields and
                // the month returns to the current one.
                monthPicker.setMinValue(calendar.get(java.util.Calendar.MONTH)+1);
                dayPicker.setMinValue(calendar.get(java.util.Calendar.DAY_OF_MONTH));
                hourPicker.setMinValue(calendar.get(java.util.Calendar.HOUR_OF_DAY));
                minutePicker.setMinValue(calendar.get(java.util.Calendar.MINUTE));
                monthPicker.setValue(calendar.get(java.util.Calendar.MONTH)+1);
                // The day max follows the current month the picker is now back on.
                dayPicker.setMaxValue(getCurrentPickerTime().getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
            }
        } else if (monthPicker.equals(picker)) {
            // On a month change, the same reset-then-narrow pattern runs from the day down.
            dayPicker.setMaxValue(getCurrentPickerTime().getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
            hourPicker.setMaxValue(23);
            minutePicker.setMaxValue(59);
            if (yearDeadline == yearPicker.getValue() && monthDeadline == monthPicker.getValue()){
                dayPicker.setMaxValue(dayDeadline);

                if (dayDeadline == dayPicker.getValue()) {
                    hourPicker.setMaxValue(hoursDeadline);
                    if (hoursDeadline == hourPicker.getValue()) {
                        minutePicker.setMaxValue(minutesDeadline);
                    }
                }

            }


            // Lower bounds follow now only when both the current year and the current month are
            // selected; any other month opens at day 1, 00:00.
            if (newVal == calendar.get(java.util.Calendar.MONTH)+1 && yearPicker.getValue() == calendar.get(java.util.Calendar.YEAR))  {
                dayPicker.setMinValue(calendar.get(java.util.Calendar.DAY_OF_MONTH));
                hourPicker.setMinValue(calendar.get(java.util.Calendar.HOUR_OF_DAY));
                minutePicker.setMinValue(calendar.get(java.util.Calendar.MINUTE));
            } else {
                dayPicker.setMinValue(1);
                hourPicker.setMinValue(0);
                minutePicker.setMinValue(0);
            }

        } else if (dayPicker.equals(picker)) {
            // On a day change, only the hour and minute maxima are reset and then narrowed.
            hourPicker.setMaxValue(23);
            minutePicker.setMaxValue(59);
            if (yearDeadline == yearPicker.getValue() && monthDeadline == monthPicker.getValue() && dayDeadline == dayPicker.getValue()){
                hourPicker.setMaxValue(hoursDeadline);
                if (hoursDeadline == hourPicker.getValue()) {
                    minutePicker.setMaxValue(minutesDeadline);
                }
            }


            // Hour and minute lower bounds follow now only when today's full date is selected.
            if (newVal == calendar.get(java.util.Calendar.DAY_OF_MONTH) && monthPicker.getValue() == calendar.get(java.util.Calendar.MONTH)+1 && yearPicker.getValue() == calendar.get(java.util.Calendar.YEAR)){
                hourPicker.setMinValue(calendar.get(java.util.Calendar.HOUR_OF_DAY));
                minutePicker.setMinValue(calendar.get(java.util.Calendar.MINUTE));
            } else {
                hourPicker.setMinValue(0);
                minutePicker.setMinValue(0);
            }

        } else if (hourPicker.equals(picker)) {
            // An hour change affects only the minute bounds.
            minutePicker.setMaxValue(59);

            if (yearDeadline == yearPicker.getValue() && monthDeadline == monthPicker.getValue() && dayDeadline == dayPicker.getValue() && hoursDeadline == hourPicker.getValue()){
                minutePicker.setMaxValue(minutesDeadline);
            }

            // For example, with now at 10:15, picking hour 10 today sets the minute minimum to 15,
            // and picking hour 11 sets it to 0.
            if (newVal == calendar.get(java.util.Calendar.HOUR_OF_DAY) && dayPicker.getValue() == calendar.get(java.util.Calendar.DAY_OF_MONTH)&& monthPicker.getValue() == calendar.get(java.util.Calendar.MONTH)+1 && yearPicker.getValue() == calendar.get(java.util.Calendar.YEAR)){
                minutePicker.setMinValue(calendar.get(java.util.Calendar.MINUTE));
            } else {
                minutePicker.setMinValue(0);
            }

        }
        // Every change, whichever picker made it, re-evaluates the overtime state and the colours.
        timeFromDeadline();
    }

//更新月份时获取当前选择时间
    private Calendar getCurrentPickerTime(){
        // Returns a calendar at the first day of the selected year and month, used only to get
        // that month's length; if parsing fails, it keeps the current date.
        final Calendar c = Calendar.getInstance();
        // "%d-%d" gives a string such as "Y-2", which the yyyy-MM pattern reads as year Y, month
        // 2.
        final String sDate = String.format(Locale.CHINA, "%d-%d", yearPicker.getValue(), monthPicker.getValue());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        try {
            c.setTime(sdf.parse(sDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Null until the first timeFromDeadline call, then "overtime" or "", and overwritten with the
     * formatted date when confirm succeeds.
     */
    private String result;
//判断日期是否大于截止日期
    private void timeFromDeadline(){
        // The Date constructor takes years since 1900 and a zero-based month, hence -1900 and -1;
        // seconds are 0 and local time is used.
        Date dateNumberPicker = new Date(yearPicker.getValue() - 1900, monthPicker.getValue()-1, dayPicker.getValue(), hourPicker.getValue(), minutePicker.getValue(), 0);
        // Deadline minus pick, in seconds: with a deadline of 14:30:00 and a pick of 14:31, this
        // gives -60, which counts as overtime.
        long differentSecond = differBySecond(dateDeadline, dateNumberPicker);

        // Greying all five pickers is the visual overtime signal; a pick equal to or before the
        // deadline restores black.
        if (differentSecond < 0) {
            setNumberPickerTextColor(yearPicker,Color.GRAY);
            setNumberPickerTextColor(monthPicker,Color.GRAY);
            setNumberPickerTextColor(dayPicker,Color.GRAY);
            setNumberPickerTextColor(hourPicker,Color.GRAY);
            setNumberPickerTextColor(minutePicker,Color.GRAY);
            result = "overtime";
        } else {
            setNumberPickerTextColor(yearPicker, Color.BLACK);
            setNumberPickerTextColor(monthPicker,Color.BLACK);
            setNumberPickerTextColor(dayPicker,Color.BLACK);
            setNumberPickerTextColor(hourPicker,Color.BLACK);
            setNumberPickerTextColor(minutePicker,Color.BLACK);
            result = "";
        }
    }

    @Override
    public void onClick(View v) {
        // On overtime the caller receives "overtime" and the dialog stays open, so the user can
        // change the pick.
        if ("overtime".equalsIgnoreCase(result)) {
            mCallback.onResult("overtime");
        } else {
            // Built the same way as in timeFromDeadline; this constructor also sets seconds to 0.
            Date dateNumberPicker = new Date(yearPicker.getValue() - 1900, monthPicker.getValue()-1, dayPicker.getValue(), hourPicker.getValue(), minutePicker.getValue());
            // HH gives a zero-padded 24-hour time, so the result looks like "yyyy-MM-dd 09:05".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            result = sdf.format(dateNumberPicker);
            mCallback.onResult(result);
            dismiss();
        }
    }

    /**
     * 返回两个时间相差秒数
     */
    public static long differBySecond(Date startTime, Date endTime) {
        // Returns start minus end in whole seconds, truncated toward zero: a difference of 1500 ms
        // gives 1, and -1500 ms gives -1.
        long s1 = startTime.getTime();
        long s2 = endTime.getTime();
        return ((s1 - s2) / 1000);
    }

    /**
     * Recolours the selected-value EditText child and, through reflection on the private
     * mSelectorWheelPaint field, the paint used for the wheel; returns true when at least one
     * EditText child was recoloured.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker,int color) {
        boolean result = false;
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child =numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try {
                    // The field is looked up on the runtime class; if it is absent or
                    // inaccessible, the exception is printed and result stays false for that
                    // child.
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // invalidate makes the wheel redraw with the changed paint.
                    numberPicker.invalidate();
                    result = true;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Receives either "overtime" or the yyyy-MM-dd HH:mm string of the pick.
     */
    public interface TimeSelectCallback {
        void onResult(String time);
    }
}
