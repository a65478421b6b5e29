/*
 * Shows a calendar dialog that keeps a ComboDateView in step with the date the user chooses. The
 * field's text, in yyyy-MM-dd form, is read into initialValue on create and on each show, and
 * applyDate moves the CalendarView to it. A tapped day or the Today and Yesterday buttons call
 * dateField.onDatePicked only when the choice differs from initialValue. Each button click closes
 * the dialog, and a tap closes it when the dialog was built from an Activity.
 */
package app.dialog;

import app.ui.AppUtils2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import app.core.AppLog;

import java.util.Calendar;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.ComboDateView;

public class DatePickerDialog extends Dialog implements CalendarView.OnDateChangeListener, DialogInterface.OnShowListener, View.OnClickListener {

    private final Activity activity;

    private final ComboDateView dateField;

    private CalendarView calendarView;

    private String initialValue;

    public DatePickerDialog(Context context, ComboDateView dateField) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        // activity stays null when the dialog is built from a non-Activity context, and
        // onSelectedDayChange then ignores taps and leaves the dialog open.
        activity = context instanceof Activity ? (Activity) context : null;
        this.dateField = dateField;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Any failure here, such as a view missing from the layout, is logged instead of crashing,
        // and the dialog stays partly wired.
        try {
            setContentView(R.layout.date_picker);

            View btnToday = findViewById(R.id.btn_today);
            View btnYesterday = findViewById(R.id.btn_yesterday);
            View btnClose = findViewById(R.id.btn_close_calendar_id);

            calendarView = findViewById(R.id.calendar_view_id);
            calendarView.setOnDateChangeListener(this);

            setOnShowListener(this);

            btnToday.setOnClickListener(this);
            btnYesterday.setOnClickListener(this);
            btnClose.setOnClickListener(this);

            // notify is false, so opening the dialog reports nothing unless the text is malformed
            // and applyDate falls back to today.
            initialValue = dateField.getText().toString();
            applyDate(initialValue, false);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onSelectedDayChange(CalendarView calendarView, int year, int month, int day) {
        try {
            if (activity == null) {
                return;
            }

            // CalendarView months are 0-based, so month index 2 and day 5 format to the suffix
            // "-03-05", which matches the form of the text in initialValue.
            String date = formatDate(year, month + 1, day);
            boolean isPicked = false;
            // A tap on the day already in the field, or a missing initialValue, closes the dialog
            // without calling onDatePicked.
            if (date != null && initialValue != null) {
                isPicked = !date.equals(initialValue);
            }
            if (isPicked) {
                dateField.onDatePicked(year, month + 1, day);
            }
            cancel();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        try {
            // The text is read again on every show, since a reused dialog may open after the
            // field's text has changed.
            initialValue = dateField.getText().toString();
            applyDate(initialValue, false);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private boolean isValidDay(int day) {
        return day >= 1 && day <= 31;
    }

    private boolean isValidMonth(int month) {
        return month >= 0 && month <= 11;
    }

    private boolean isValidYear(int year) {
        return year > 1900;
    }

    // Formats as yyyy-MM-dd with a 1-based month.
    private String formatDate(int year, int month, int day) {
        try {
            return year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // The close button or any other view leaves this null, so the click only cancels.
        String todayOrYesterday = null;
        switch (view.getId()) {
            case R.id.btn_today: {
                todayOrYesterday = AppUtils2.getTodayDate();
                break;
            }
            case R.id.btn_yesterday: {
                todayOrYesterday = AppUtils2.getYesterdayDate();
                break;
            }
            default:
        }

        // The calendar is moved either way, but onDatePicked runs only when the chosen day differs
        // from the field's current text.
        if (todayOrYesterday != null && initialValue != null) {
            final boolean isPicked = !todayOrYesterday.equals(initialValue);
            applyDate(todayOrYesterday, isPicked);
        }
        cancel();
    }

    // Shows the given yyyy-MM-dd date in the calendar; falls back to today when it is malformed.
    private void applyDate(String date, boolean notify) {
        try {
            // Text that does not split into exactly three parts on "-" is replaced by today's
            // date, and a valid fallback is reported to the field even when notify is false.
            String[] parts = date.split("-");
            boolean useToday = false;
            if (parts.length != 3) {
                // Incorrect date format: use today's date instead
                useToday = true;
                date = AppUtils2.getTodayDate();
                if (date == null) {
                    return;
                }
                parts = date.split("-");
                if (parts.length != 3) {
                    return;
                }
            }
            int month = AppUtils2.parseIntOrDefault(parts[1]);
            int year = AppUtils2.parseIntOrDefault(parts[0]);
            // The text uses a 1-based month and Calendar.MONTH a 0-based one; the month + 1 in the
            // call below undoes this subtraction.
            month = month - 1;
            int day = AppUtils2.parseIntOrDefault(parts[2]);
            // Values outside these ranges are dropped silently: the calendar keeps its current
            // date and nothing is reported.
            if (isValidYear(year) && isValidMonth(month) && isValidDay(day)) {
                // Only year, month and day are set, so the other fields keep the current time of
                // day from getInstance.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                long timeInMillis = calendar.getTimeInMillis();
                calendarView.setDate(timeInMillis, true, true);
                if (useToday || notify) {
                    dateField.onDatePicked(year, month + 1, day);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
