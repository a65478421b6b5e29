/*
 * A clickable text view that shows one date string and remembers a date for each key. loadDate
 * selects the current key and shows either today's date or the date stored for that key.
 * onDatePicked formats a picked date, shows it, stores it under the current key and then notifies
 * the change listener. getDate reads the stored date for any key and falls back to today's date
 * from AppUtils2.
 */
package net.zalrifen.games.customview;

import app.ui.AppUtils2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.AppLog;

import java.util.HashMap;

public class ComboDateView extends AppCompatTextView {

    private String currentKey;
    private HashMap<String, String> dates;
    private ComboDateView.ComboChangeListener changeListener;

    public interface ComboChangeListener {
        void onChanged(String date);
    }

    public ComboDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Stores under currentKey, which is null until loadDate is first called; HashMap then keeps
     * the date under the null key.
     */
    private void setDate(String dateString) {
        setText(dateString);
        dates.put(currentKey, dateString);
    }
//===========================================================================================================

    private void init() {
        try {
            this.dates = new HashMap<>();
            setClickable(true);
            setFocusable(true);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
//===========================================================================================================

    public void onDatePicked(int year, int month, int day) {
        try {
            // Pads month and day to two digits, so month 3 and day 12 give 03 and 12 and the
            // result reads year-03-12. The month is written as given, with no offset added.
            String monthString = (month < 10) ? ("0" + month) : String.valueOf(month);
            String dayString = (day < 10) ? ("0" + day) : String.valueOf(day);
            String result = year + "-" + monthString + "-" + dayString;
            setDate(result);
            if (changeListener != null) changeListener.onChanged(result);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
//===========================================================================================================

    public String getDate(String key) {
        try {
            if (this.dates.containsKey(key)) {
                return this.dates.get(key);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return AppUtils2.getTodayDate();
    }
//===========================================================================================================

    public void setOnComboChangeListener(ComboChangeListener comboChangeListener) {
        this.changeListener = comboChangeListener;
    }
//===========================================================================================================

    public void loadDate(String key, boolean setToday) {
        try {
            String d;
            this.currentKey = key;
            // setToday shows today's date even when one is stored, and setDate replaces the stored
            // value with it.
            if (setToday) {
                d = AppUtils2.getTodayDate();
                if (d != null) {
                    setDate(d);
                }
            } else {
                d = dates.get(key);
                // A key with no stored date falls back to today, which setDate then stores under
                // that key.
                if (d == null) d = AppUtils2.getTodayDate();
                if (d != null) {
                    setDate(d);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
//===========================================================================================================
}
