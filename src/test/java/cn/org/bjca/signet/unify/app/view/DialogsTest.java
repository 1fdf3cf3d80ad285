/*
 * Tests the app's picker and selection dialogs: the date-time picker bounded by a deadline, the
 * single hour picker, the ID-type list sheet and the authorizer list. Picker tests move a
 * NumberPicker with setValue and then call onValueChange themselves, the same pair a swipe would
 * report, so the dialog re-bounds the smaller fields. Answers come back through callbacks into
 * results. The range helper renders a picker as its bounds and value so that several fields can be
 * checked in one string.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListResponse;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

    private Activity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Renders a picker as [min..max]=value; for example, a month picker held to January prints
     * [1..1]=1.
     */
    private static String range(NumberPicker picker) {
        return "[" + picker.getMinValue() + ".." + picker.getMaxValue() + "]=" + picker.getValue();
    }

    /**
     * clear() wipes every field, milliseconds included, so the result is exactly midnight at the
     * start of the year.
     */
    private static Calendar firstOfJanuary(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        return calendar;
    }

    @Test
    public void timePickerRunsFromNowToTheDeadline() {
        // Seconds and milliseconds are zeroed because the picker's finest field is minutes, and
        // the opened time, cut to the minute, must not fall before this.
        Calendar before = Calendar.getInstance();
        before.set(Calendar.SECOND, 0);
        before.set(Calendar.MILLISECOND, 0);
        int year = before.get(Calendar.YEAR);
        TimeSelectNumberPickerDialog dialog = new TimeSelectNumberPickerDialog(activity,
                firstOfJanuary(year + 2).getTime(), results::add);
        dialog.show();
        NumberPicker y = dialog.findViewById(R.id.number_picker_year);
        NumberPicker m = dialog.findViewById(R.id.number_picker_month);
        NumberPicker d = dialog.findViewById(R.id.number_picker_day);
        NumberPicker h = dialog.findViewById(R.id.number_picker_hour);
        NumberPicker min = dialog.findViewById(R.id.number_picker_minute);

        // it opens on now, and now is each field's lower bound
        Calendar shown = new GregorianCalendar(y.getValue(), m.getValue() - 1, d.getValue(), h.getValue(), min.getValue());
        // The opened time must lie between before and the moment of this check, which still holds
        // if the minute rolls over while the dialog opens.
        assertFalse(shown.before(before) || shown.after(Calendar.getInstance()));
        for (NumberPicker picker : new NumberPicker[]{y, m, d, h, min}) {
            assertEquals(picker.getMinValue(), picker.getValue());
        }
        // With a deadline of January 1 two years ahead, the year picker stops at year + 2 while
        // the fields of the current year keep their full upper bounds.
        assertEquals(year + 2, y.getMaxValue());
        assertEquals(12, m.getMaxValue());
        // The day maximum follows the length of the shown month, for example 30 in April.
        assertEquals(shown.getActualMaximum(Calendar.DAY_OF_MONTH), d.getMaxValue());
        assertEquals(23, h.getMaxValue());
        assertEquals(59, min.getMaxValue());

        // scrolling to the deadline's year pins every smaller field to the deadline
        y.setValue(year + 2);
        // Called by hand because setValue does not notify listeners; the old value is year, the
        // year the picker opened on.
        dialog.onValueChange(y, year, year + 2);
        // A deadline of 00:00 on January 1 pins each smaller field to one value: month 1, day 1,
        // hour 0, minute 0.
        assertEquals("[1..1]=1 [1..1]=1 [0..0]=0 [0..0]=0",
                range(m) + " " + range(d) + " " + range(h) + " " + range(min));
        dialog.findViewById(R.id.timepicker_sure).performClick();
        // Confirm reports the selection as year-month-day hours:minutes and closes the dialog.
        assertEquals(Arrays.asList((year + 2) + "-01-01 00:00"), results);
        assertFalse(dialog.isShowing());
    }

    /** Scrolls the picker to value, as a swipe would, and tells the dialog. */
    private static void scroll(TimeSelectNumberPickerDialog dialog, int id, int value) {
        NumberPicker picker = dialog.findViewById(id);
        // The old value is read before setting, so onValueChange gets the same old and new pair a
        // real listener would.
        int old = picker.getValue();
        picker.setValue(value);
        dialog.onValueChange(picker, old, value);
    }

    @Test
    public void timePickerOffersJanuaryWholeAfterTheDeadlineYearNarrowedALaterMonth() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar deadline = firstOfJanuary(year + 1);
        // The deadline becomes November 1 of next year.
        deadline.set(Calendar.MONTH, Calendar.NOVEMBER);
        TimeSelectNumberPickerDialog dialog = new TimeSelectNumberPickerDialog(activity, deadline.getTime(), results::add);
        dialog.show();
        // December is chosen first, while still in the current year, so the year change that
        // follows has to bring the month back inside the deadline year's range.
        scroll(dialog, R.id.number_picker_month, 12);
        scroll(dialog, R.id.number_picker_year, year + 1);
        // The month comes back at 1 within [1..11], and because January is before the deadline
        // month, days, hours and minutes open to their full ranges.
        assertEquals("[1..11]=1 [1..31]=1 [0..23]=0 [0..59]=0", range(dialog.findViewById(R.id.number_picker_month)) + " "
                + range(dialog.findViewById(R.id.number_picker_day)) + " " + range(dialog.findViewById(R.id.number_picker_hour))
                + " " + range(dialog.findViewById(R.id.number_picker_minute)));
    }

    @Test
    public void timePickerBackOnThisYearEndsTheDaysWithThisMonth() {
        Calendar now = Calendar.getInstance();
        // days is the length of the current month, which the day picker must end with after the
        // return to this year.
        int year = now.get(Calendar.YEAR), days = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        TimeSelectNumberPickerDialog dialog = new TimeSelectNumberPickerDialog(activity,
                firstOfJanuary(year + 2).getTime(), results::add);
        dialog.show();
        scroll(dialog, R.id.number_picker_year, year + 1);
        // Picks a month whose length differs from the current one: February when this month has 31
        // days, otherwise December, so any day range left over from it would be caught.
        scroll(dialog, R.id.number_picker_month, days == 31 ? 2 : 12);
        scroll(dialog, R.id.number_picker_year, year);
        // Back in the current year, the day maximum must match this month again and not the month
        // chosen in the later year.
        assertEquals(days, ((NumberPicker) dialog.findViewById(R.id.number_picker_day)).getMaxValue());
    }

    @Test
    public void timePickerAnswersOvertimeAfterTheDeadline() {
        // a deadline already gone (January 1st last year): the pickers cannot hold the selection to it
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A deadline already in the past, so no value the pickers hold can meet it.
        TimeSelectNumberPickerDialog dialog = new TimeSelectNumberPickerDialog(activity,
                firstOfJanuary(year - 1).getTime(), results::add);
        dialog.show();
        NumberPicker min = dialog.findViewById(R.id.number_picker_minute);
        int old = min.getValue();
        min.setValue(59);
        // Reported by hand as a swipe would be, so the dialog processes a change before confirm is
        // pressed.
        dialog.onValueChange(min, old, 59);

        dialog.findViewById(R.id.timepicker_sure).performClick();
        // Confirm reports the string "overtime" instead of a date and leaves the dialog open.
        assertEquals(Arrays.asList("overtime"), results);
        assertTrue(dialog.isShowing());
        EditText text = null;
        // The NumberPicker shows its value in an inner EditText; the loop finds it so its text
        // colour can be read.
        for (int i = 0; i < min.getChildCount(); i++) {
            if (min.getChildAt(i) instanceof EditText) {
                text = (EditText) min.getChildAt(i);
            }
        }
        // After the overtime answer, the minute text is drawn gray.
        assertEquals(Color.GRAY, text.getCurrentTextColor());
    }

    @Test
    public void hourPickerOffersOneToTwentyFourAndReturnsTheHour() {
        SingleNumberPickerDialog dialog = new SingleNumberPickerDialog(activity, results::add);
        dialog.show();
        // Only the hour column stays visible; the year, month, day and minute containers are gone.
        for (int id : new int[]{R.id.ll_number_picker_year, R.id.ll_number_picker_month,
                R.id.ll_number_picker_day, R.id.ll_number_picker_minute}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        NumberPicker hour = dialog.findViewById(R.id.number_picker_hour);
        // Hours here run from 1 to 24, unlike the 0 to 23 of the date-time picker, and open on 12.
        assertEquals("[1..24]=12", range(hour));

        // No onValueChange call is needed because confirm reads the picker's current value.
        hour.setValue(7);
        dialog.findViewById(R.id.timepicker_sure).performClick();
        // The hour comes back as its decimal string.
        assertEquals(Arrays.asList("7"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void idTypeSheetWritesTheChosenTypeIntoTheCallersView() {
        // The sheet writes into this view owned by the caller, and its starting text shows that
        // cancel leaves it unchanged.
        TextView idType = new TextView(activity);
        idType.setText("身份证");
        IDCardSelectDialog dialog = new IDCardSelectDialog(activity, idType,
                Arrays.asList("身份证", "护照", "港澳台身份证", "其他"));
        dialog.show();
        dialog.findViewById(R.id.btn_select_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("身份证", idType.getText().toString());

        // The same dialog instance can be shown again after cancel.
        dialog.show();
        ListView list = dialog.findViewById(R.id.lv_select_data);
        // Position 1 picks the second entry of the list passed to the constructor.
        list.performItemClick(null, 1, 1);
        assertEquals("护照", idType.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void authorizerListReportsNameBusinessIdAndEndTime() {
        // Parsed with Gson the way a server reply would be; the second entry has no
        // authorizerPhone.
        QueryAuthorListResponse response = new Gson().fromJson("{\"status\":200,\"data\":{\"dataList\":["
                + "{\"authorizerName\":\"张三\",\"authorizerPhone\":\"13812345678\",\"businessId\":\"B1\",\"endTime\":\"2030-01-01 00:00:00\"},"
                + "{\"authorizerName\":\"李四\",\"businessId\":\"B2\",\"endTime\":\"2031-06-30 12:00:00\"}]}}",
                QueryAuthorListResponse.class);
        List<String[]> choices = new ArrayList<>();
        AuthorizerDialog dialog = new AuthorizerDialog(activity, response.getData().getDataList(), true, choices::add);
        dialog.show();
        // Draining the main looper lets the RecyclerView finish laying out its rows before they
        // are counted.
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.findViewById(R.id.rv_authorizer_list);
        assertEquals(2, list.getChildCount());
        // The phone keeps its first three and last four digits, so 13812345678 shows as
        // 138****5678.
        assertEquals("张三 138****5678", ((TextView) list.getChildAt(0).findViewById(R.id.tv_authorizer_name_phone)).getText().toString());
        // A missing phone leaves the name followed by a single space.
        assertEquals("李四 ", ((TextView) list.getChildAt(1).findViewById(R.id.tv_authorizer_name_phone)).getText().toString());

        // A row click hands back name, business id and end time and keeps the dialog open; only
        // the close control dismisses it.
        list.getChildAt(1).findViewById(R.id.ll_item_name_phone).performClick();
        assertEquals(1, choices.size());
        assertArrayEquals(new String[]{"李四", "B2", "2031-06-30 12:00:00"}, choices.get(0));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_authorizer_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
