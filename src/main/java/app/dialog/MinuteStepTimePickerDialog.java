package app.dialog;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import app.core.AppLog;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;

public class MinuteStepTimePickerDialog extends TimePickerDialog {

    private final TimePickerDialog.OnTimeSetListener listener;
    private final Context context;
    private TimePicker picker;

    public MinuteStepTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24Hour) {
        // The base gets no listener, so onClick reports the converted time instead. The start
        // minute becomes a step index: 37 gives 7, shown as 35.
        super(context, R.style.TimePickerTheme, null, hour, minute / 5, is24Hour);
        this.context = context;
        this.listener = listener;
    }

    private int getPickerHour() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? picker.getHour() : picker.getCurrentHour();
    }

    /**
     * Returns index 0 when reading fails.
     */
    private int getPickerMinute() {
        try
        {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    picker.getMinute() : picker.getCurrentMinute();
        }
        catch (Exception e)
        {
            AppLog.saveErrorLog(context, "ctpd-1001", e);
        }
        return 0;
    }

    public void setHour(int hour)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            picker.setHour(hour);
        else
            picker.setCurrentHour(hour);
    }

    /**
     * Takes a step index from 0 to 11, not minutes.
     */
    public void setMinute(int min)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            picker.setMinute(min);
        else
            picker.setCurrentMinute(min);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try
        {
            // picker is assigned only here, so the getters and setters work only after attach. A
            // failed lookup is logged and the 5-minute steps are not applied.
            int timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android");
            picker = findViewById(timePickerId);

            int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
            NumberPicker minutePicker = picker.findViewById(minuteId);

            // The minute spinner shows 5-minute steps: 00, 05, ... 55
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(11);

            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += 5)
                displayedValues.add(String.format("%02d", i));

            minutePicker.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));

            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        catch (Exception e)
        {
            AppLog.saveErrorLog(context, "ctpd-1000", e);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Converts the index back to minutes; index 9 is reported as 45.
                if (listener != null)
                    listener.onTimeSet(picker, getPickerHour(), getPickerMinute() * 5);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                cancel();
                break;

            default:
                break;
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minutes) {
        int minute = getPickerMinute() * 5;
        setTitle(AppUtils.formatTime(getPickerHour(), minute));
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        setHour(hourOfDay);
        // Rounds down to a step, so 59 becomes index 11, shown as 55.
        setMinute(minuteOfHour / 5);
    }
}
