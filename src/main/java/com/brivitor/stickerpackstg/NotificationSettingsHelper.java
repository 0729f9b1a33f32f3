/*
 * Static helpers behind the drawer's notification settings: a dialog with two checkboxes and a
 * time button, each writing straight to Sets on click. The on/off box stores
 * "check.autocheck_enabled" and enables or disables ServiceAutoChecker; the time picker stores
 * "notify.hour" and "notify.minute" and re-enables the service when checks are on. The defaults
 * true, 17 and 30 are repeated at every read, so they must change together; with nothing saved the
 * time shows as 17:30.
 */
package com.brivitor.stickerpackstg;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.brivitor.stickerpackstg.utils.ActUtils;
import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.Sets;

import java.util.Calendar;

public class NotificationSettingsHelper {

    /**
     * Needs a MainActivity for its toast; the flag is saved before the service is changed, and the
     * report sends the value as "true" or "false".
     */
    public static void setNotificationEnabled(boolean enabled, MainActivity activity) {
        Sets.set("check.autocheck_enabled", enabled);

        if (enabled) {
            activity.toast.fast(R.string.toast_notification_enabled);
            ServiceAutoChecker.enableService(activity);
        } else {
            activity.toast.longToast(R.string.toast_notification_disabled);
            ServiceAutoChecker.disable(activity);
        }

        Analytics.sendReport("Notification", "Enable", enabled + "");
    }

    public static void dialogSettingNotification(final MainActivity activity) {
        // The dialog is shown first, then its views are filled and wired; the Close button only
        // dismisses it, since every change is saved at the moment of the click.
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_notification_settings, null);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.section_alert)
                .setView(root)
                .setPositiveButton("Close", null)
                .show();

        final CheckBox chkPinned = (CheckBox) ActUtils.getView(root, R.id.chkPinNotification);
        final CheckBox chkEnabled = (CheckBox) ActUtils.getView(root, R.id.chkAlertEnabled);

        chkPinned.setChecked(Sets.getBoolean("notification.pin", false));
        chkEnabled.setChecked(Sets.getBoolean("check.autocheck_enabled", true));

        final Button btnTime = (Button) ActUtils.getView(root, R.id.btnTime);
        // Shows the stored time in the device's own time format.
        btnTime.setText(timeToLocalFormat(Sets.getInteger("notify.hour", 17), Sets.getInteger("notify.minute", 30), activity));

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.chkPinNotification:
                        Sets.set("notification.pin", chkPinned.isChecked());
                        break;

                    case R.id.btnTime:
                        dialogShowTimePicker(activity, btnTime);
                        break;

                    case R.id.chkAlertEnabled:
                        setNotificationEnabled(chkEnabled.isChecked(), activity);
                        break;
                }
            }
        };

        chkPinned.setOnClickListener(listener);
        btnTime.setOnClickListener(listener);
        chkEnabled.setOnClickListener(listener);
    }

    /**
     * Puts the given hour and minute on today's date so the platform's locale time format can
     * render it, for example 17:30 as "5:30 PM" when the device uses a 12-hour clock.
     */
    private static String timeToLocalFormat(int hour, int minute, Context context) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);

        java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
        return dateFormat.format(time.getTime());
    }

    /**
     * Opens a picker preset to the stored time in the device's 12- or 24-hour mode; on confirm it
     * saves, reschedules if needed, reports and updates the button text.
     */
    static void dialogShowTimePicker(final Activity activity, final Button btnTimeText) {
        final int hour = Sets.getInteger("notify.hour", 17);
        final int minute = Sets.getInteger("notify.minute", 30);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                Sets.set("notify.hour", selectedHour);
                Sets.set("notify.minute", selectedMinute);

                // Rescheduled only while notifications are on; when off, the new time applies once
                // they are switched on again.
                if (Sets.getBoolean("check.autocheck_enabled", true)) ServiceAutoChecker.enableService(activity);

                Analytics.sendReport("Notification", "Change", selectedHour + ":" + selectedMinute);

                String time = timeToLocalFormat(selectedHour, selectedMinute, activity);
                btnTimeText.setText(time);
            }
        };

        TimePickerDialog dlg = new TimePickerDialog(activity, timeSetListener, hour, minute, DateFormat.is24HourFormat(activity));
        dlg.setTitle(R.string.dialog_set_notification_title);
        // The handler is empty, so this button just closes the picker with nothing saved.
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.dialog_set_notification_skip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        dlg.show();
    }
}
