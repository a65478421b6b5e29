/*
 * Fills one device row's views with a status line, a battery indicator and a last-connect time,
 * all during construction. The constructor takes the views from the model's viewHolder and calls
 * bindSummary. bindSummary builds an HTML status string from the model's flags and texts, then
 * calls updateBatteryIcon and bindTimeAgo. Those read the status item's note as the platform name,
 * height as the battery level and startTime as a count of seconds. Every method catches and logs
 * its own exceptions, so a failed bind is logged instead of thrown.
 */
package app.device;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.AppState;
import app.menu.adapter.MenuItem2;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zalrifen.games.app.R;

import access.AccessRights;

import app.html.HtmlListBuilder;

import app.text.ColoredMessage;

public class CountdownStatusPresenter {

    private final MenuItem2 status;
    private final DeviceListAdapter model;
    private final DeviceListAdapter.ViewHolder views;
    private final AppCompatActivity activity;


    public CountdownStatusPresenter(AppCompatActivity activity, DeviceListAdapter model, MenuItem2 status) {
        this.activity = activity;
        this.model = model;
        // Every bind method below writes into this holder; nothing else in the class keeps view
        // state.
        this.views = model.viewHolder;
        this.status = status;
        bindSummary();
    }

    /**
     * Turns a span in seconds into at most two units with the model's abbreviations. It places the
     * end point countdownSeconds after now, subtracts the two calendars field by field, and
     * borrows from the next larger unit whenever a field goes negative. For example, 90 seconds at
     * 10:00:30 ends at 10:02:00: second -30 becomes 30 and minute drops from 2 to 1. It returns
     * null for negative input or on any exception.
     */
    private String formatDuration(long countdownSeconds) {

        // Step1: (now) pick up the year, month, day from here: now
        // Step2: (end) pick up the year, month, day from here: endCaledar
        // Step3: start to subtract from endCalendar to now
        // 17:00:00 - 15:45:00 = 1:15:00 (1 hour 15 min)
        // the end time must always be bigger then now
        if (countdownSeconds < 0) {
            return null; // expired. should not be here since we already check
        }

        try {
            Calendar nowCal = Calendar.getInstance();
            Calendar endCaledar = Calendar.getInstance();
            // The end is built from nowCal's own instant rather than a second clock read, so the
            // two calendars differ by exactly countdownSeconds.
            long endTime = nowCal.getTimeInMillis() + ((long) countdownSeconds * 1000);
            endCaledar.setTimeInMillis(endTime);
            // Get difference between dates
            int year = endCaledar.get(Calendar.YEAR) - nowCal.get(Calendar.YEAR);
            int month = endCaledar.get(Calendar.MONTH) - nowCal.get(Calendar.MONTH);
            int day = endCaledar.get(Calendar.DAY_OF_MONTH) - nowCal.get(Calendar.DAY_OF_MONTH);
            int hour = endCaledar.get(Calendar.HOUR_OF_DAY) - nowCal.get(Calendar.HOUR_OF_DAY);
            int minute = endCaledar.get(Calendar.MINUTE) - nowCal.get(Calendar.MINUTE);
            int second = endCaledar.get(Calendar.SECOND) - nowCal.get(Calendar.SECOND);

            // the result is negative, borrow from one order higher
            if (second < 0) {
                second += 60;  // this number is from the next higher table
                minute--;
            }
            if (minute < 0) {
                minute += 60;
                hour--;
            }
            if (hour < 0) {
                hour += 24;
                day--;
            }
            if (day < 0) {
                // A day borrow adds the length of the month before the end's month, or now's day
                // when that is larger (whole months from the 31st end on a shorter month's last
                // day). For example, from the 20th of a 31-day month to the 5th of the next:
                // 5 - 20 = -15 becomes 16. endCaledar is not read after this.
                endCaledar.add(Calendar.MONTH, -1);
                day += Math.max(endCaledar.getActualMaximum(Calendar.DAY_OF_MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
                // for the yearDiff of one order higher, we do the decrement not add
                month--;
            }
            // A month borrow takes 12 months from the year difference, for example end in January
            // after now in November: month 0 - 10 = -10 becomes 2 and the year difference drops
            // from 1 to 0.
            if (month < 0) {
                month += 12;
                year--;
            }

            // using abbreviations
            String yearText = model.abbrYear + " ";
            // Every unit text except seconds ends in a space so the next number is separated; the
            // trim at the end removes the trailing space.
            String monthText = model.abbrMonth + " ";
            String dayText = model.abbrDay + " ";
            String hourText = model.abbrHour + " ";
            String minuteText = model.abbrMinute + " ";
            String secText = model.abbrSecond;

            StringBuilder countDownText = new StringBuilder();
            // Shows the largest non-zero unit and at most one smaller one. With years the second
            // unit is months, or days when months are 0, so hours never follow years; for example,
            // 1 year, 0 months and 3 days shows years and days.
            if (year > 0) {
                countDownText.append(year);
                countDownText.append(yearText);
                // +month
                if (month > 0) {
                    countDownText.append(month);
                    countDownText.append(monthText);
                } else if (day > 0) {
                    // or +day
                    countDownText.append(day);
                    countDownText.append(dayText);
                }
            } else if (month > 0) {
                // month
                countDownText.append(month);
                countDownText.append(monthText);
                // +day
                if (day > 0) {
                    countDownText.append(day);
                    countDownText.append(dayText);
                } else if (hour > 0) {
                    // or +hour
                    countDownText.append(hour);
                    countDownText.append(hourText);
                }
            } else if (day > 0) {
                // day
                countDownText.append(day);
                countDownText.append(dayText);
                // +hour
                if (hour > 0) {
                    countDownText.append(hour);
                    countDownText.append(hourText);
                } else if (minute > 0) {
                    // or +min
                    countDownText.append(minute);
                    countDownText.append(minuteText);
                }
            } else if (hour > 0) {
                // hour
                countDownText.append(hour);
                countDownText.append(hourText);
                // +min
                if (minute > 0) {
                    countDownText.append(minute);
                    countDownText.append(minuteText);
                }
            } else if (minute > 0) {
                // min
                countDownText.append(minute);
                countDownText.append(minuteText);
                // +sec
                if (second > 0) {
                    countDownText.append(second);
                    countDownText.append(secText);
                }
            } else if (second > 0) {
                // sec
                countDownText.append(second);
                countDownText.append(secText);
            } else {
                countDownText.append("0"); // less than a second
                countDownText.append(secText);
            }
            // The trim removes the trailing space left when the last unit appended is not seconds.
            return countDownText.toString().trim();

        } catch (Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    /**
     * Chooses the color for the trial end date from the days between trialTo and
     * model.lastUpdated: below 2 days the first warning color, below 5 the second, otherwise the
     * same default used for active text in bindSummary. A negative span, for a date already
     * passed, counts as below 2. Any exception, such as a null lastUpdated, is logged and the
     * default is returned.
     */
    private String colorForDate(Date trialTo) {
        String color = "#33cc00";

        try {
            // get how many days left to trial
            double daysLeft = (trialTo.getTime() - model.lastUpdated.getTime()) / 1000.0 / 86400.0;
            if (daysLeft < 2)
                color = "#ff6633";
            else if (daysLeft < 5)
                color = "#fca353";

            return color;

        } catch (Exception e) {
            AppLog.logException(e);
            return "#33cc00";
        }
    }

    /**
     * Starts from the generic active text and swaps in the monthly or yearly text when the cached
     * access rights have planType 1 or 2. Any other planType, or no cached rights, keeps the
     * generic text.
     */
    private String currentStateText() {

        String status = model.activeSubscribeText;

        AccessRights plnInfo = AppState.cacheStore;
        if (plnInfo == null) {
            return status;
        }

        switch (plnInfo.planType) {
            case 1: // monthly
                status = model.activeMonthlySubscribeText;
                break;
            case 2: // year
                status = model.activeYearSubscribeText;
                break;
        }

        return status;
    }

    /**
     * Builds the status line for an inactive device from the platform name. For android it is an
     * HTML list with the location-work message while AppState.paused is set, else an empty string;
     * for windows it is an empty string. A null or any other platform gives null, and bindSummary
     * hides the line for both null and empty.
     */
    private String platformText(String platform) {

        try {
            List<ColoredMessage> mesList = new ArrayList<>();
            String statusMessage = "";


            // android pause
            if (platform != null) {
                switch (platform) {
                    case "android":
                        if (AppState.paused) {
                            mesList.add(new ColoredMessage(model.locationWorkText, "#33cc00"));
                            statusMessage = new HtmlListBuilder(mesList, 0.0F, true).toHtml();
                        }
                        break;
                    case "windows":
                        statusMessage = "";
                        break;
                    default:
                        return null;
                }
                return statusMessage;

            } else {
                return null;
            }

        } catch (Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    /**
     * Uses status.note as the platform. Windows hides the battery box; android shows it only when
     * height lies in 0..100, with the low icon below 16, half below 51 and full otherwise, so 50
     * shows half and 51 shows full. Any other note leaves the box as it was, and a null note
     * throws from the string switch and is logged.
     */
    private void updateBatteryIcon() {

        try {
            switch (status.note) {
                case "windows": // hide it
                    views.batteryBox.setVisibility(View.GONE);
                    break;
                case "android": // if not negative
                    int batLevel = status.height;
                    if (batLevel < 0 || batLevel > 100) { // hide it
                        views.batteryBox.setVisibility(View.GONE);
                    } else {
                        views.batteryBox.setVisibility(View.VISIBLE);
                        int batteryIcon = R.drawable.ic_battery_full;
                        if (batLevel < 16)
                            batteryIcon = R.drawable.ic_battery_low;
                        else if (batLevel < 51)
                            batteryIcon = R.drawable.ic_battery_half;

                        views.batteryIcon.setImageResource(batteryIcon);
                        views.batteryText.setText(batLevel + "%");
                    }
                    break;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Builds paymentData as HTML. Paused shows the paused text in its own color. Active shows the
     * plan text when there is a monthly plan, the plain trial text when no trial date is
     * available, or the trial-to text followed by subscriptionType in the deadline color. Inactive
     * defers to platformText. Only the trial-to branch sets colorCode, so every other active case
     * is wrapped in the default color instead.
     */
    private void bindSummary() {


        try {
            views.payButton.setVisibility(View.GONE); // default
            String paymentData;
            // paused?
            if (model.isPaused) {
                paymentData = "<font color=\"#ff6600\">" + model.subscribePausedText + "</font>";
            } else {
                if (model.isActive) { // active
                    String trialTo = model.subscriptionType;

                    // A null subscriptionType, or a null result from parsing it, selects the plain
                    // trial text below.
                    final Date trialToDate = trialTo == null ? null : AppUtils.parseDate(trialTo);
                    String colorCode = null;

                    // A monthly plan takes precedence, so the trial date is ignored even when it
                    // parsed.
                    if (model.hasMonthlyPlan) {

                        paymentData = currentStateText();

                    } else if (trialToDate == null) {
                        paymentData = model.trialText;
                    } else {
                        colorCode = colorForDate(trialToDate);
                        paymentData = model.trialToText;
                    }

                    // build date-version
                    if (colorCode != null) {
                        // Appends the raw subscriptionType string, not a reformatted date.
                        paymentData += "<font color=\"" + colorCode + "\"> " + model.subscriptionType + "</font>";
                    }
                    // add active if not colored
                    if (colorCode == null) {
                        paymentData = "<font color=\"#33cc00\">" + paymentData + "</font>";
                    }
                } else { // not active + platform version
                    paymentData = platformText(status.note);
                } // active/not active

            } // paused/not paused

            // update battery icon
            updateBatteryIcon();
            // update time ago
            bindTimeAgo();

            // show it in any cases even empty
            views.paymentText.setVisibility(View.VISIBLE);
            // updateBatteryIcon and bindTimeAgo have already run above, whatever paymentData
            // holds. Visibility and padding are reset here before the content check, so the view
            // does not keep a GONE state or padding set earlier.
            setTopPadding(views.paymentText, 0);

            // Null comes from platformText for a null or unknown platform; empty comes from
            // windows or from android when not paused. Both hide the line.
            if (paymentData == null || paymentData.equals("")) {
                views.paymentText.setVisibility(View.GONE);
            } else { // show content
                views.paymentText.setText(AppUtils.htmlToSpannedNoContext(paymentData));
            }

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Shows the last-connect line from status.startTime, which is read as elapsed seconds and
     * passed to formatDuration. formatDuration measures that span forward from now. Negative
     * seconds, or a null formatted result, hide the view.
     */
    private void bindTimeAgo() {
        String timeAgoStr;

        try {
            final long startInSec = status.startTime;
            // This early exit hides the view before formatDuration is called; formatDuration would
            // otherwise return null for the same input.
            if (startInSec < 0) {
                views.lastConnectText.setVisibility(View.GONE); // not visible on error
                return;
            }

            timeAgoStr = formatDuration(startInSec);
            if (timeAgoStr == null) {
                views.lastConnectText.setVisibility(View.GONE); // not visible on error
                return;
            }
            // if str english then add ago suffix but not in other languages
            String agoSuffix = model.languageCode.equals("en") ? " ago" : "";

            views.lastConnectText.setVisibility(View.VISIBLE);
            // For languageCode "en" the text is the before-text, a space, the duration and " ago";
            // other languages get no suffix. A null languageCode throws in the line above and is
            // logged.
            timeAgoStr = model.lastConnectBeforeText + " " + timeAgoStr + agoSuffix;
            views.lastConnectText.setText(timeAgoStr);

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Sets only the bottom padding and zeroes the other three sides. A non-zero value is scaled by
     * display density and rounded by adding 0.5 before truncating; for example, 3 at density 1.5
     * gives 4.5 + 0.5 = 5 pixels. Zero skips the density lookup.
     */
    private void setTopPadding(TextView element, int paddingPx) {

        try {
            if (paddingPx == 0)
                element.setPadding(0, 0, 0, 0);
            else {
                int pixelPadding = (int) (paddingPx * activity.getResources().getDisplayMetrics().density + 0.5f);
                element.setPadding(0, 0, 0, pixelPadding);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
