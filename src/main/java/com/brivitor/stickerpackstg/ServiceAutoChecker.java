/*
 * Runs a once-a-day background check that asks three sticker sources, and sometimes a reserve
 * source, for their total pack counts. It compares each count with the count saved on the previous
 * run and posts a notification when the summed increase is positive. enableService schedules a
 * repeating wake-up alarm that starts this service, and disable cancels that same PendingIntent.
 * Each start runs a Firebase sync and then check() on a worker thread, and the service stops
 * itself afterwards. The per-source counts are kept between runs under the "check.*.lastcount"
 * keys in Sets, and MyNotification builds and posts the resulting alert.
 */
package com.brivitor.stickerpackstg;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.brivitor.stickerpackstg.api.ApiReserve;
import com.brivitor.stickerpackstg.api.Api_tlgrm_ru;
import com.brivitor.stickerpackstg.api.Api_vkgroups;
import com.brivitor.stickerpackstg.api.Firebase;
import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.MyLog;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.Utils;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;

public class ServiceAutoChecker extends Service {

    public static final String SETTING_NOTIFICATION_ENABLED = "check.autocheck_enabled";
    public static final String SETTING_NOTIFICATION_PINNED = "notification.pin";
    public static final String SETTING_NOTIFICATION_HOUR = "notify.hour";
    public static final String SETTING_NOTIFICATION_MINUTE = "notify.minute";

    static final int NOTIFICATION_ID = 777;

    /**
     * Picks a random daily time from 12:00 to 19:50. nextInt(8)+12 gives hours 12..19, and
     * nextInt(11)*5 gives minutes 0..50 in steps of 5, so draws of 3 and 7 give 15:35. The time is
     * only stored here, and enableService reads it on its next call.
     */
    public static void initNotificationTime() {
        int h = new Random().nextInt(8) + 12;
        int m = (new Random().nextInt(11) * 5);
        Sets.set(SETTING_NOTIFICATION_HOUR, h);
        Sets.set(SETTING_NOTIFICATION_MINUTE, m);
        Analytics.sendReport("Notification", "Set", h + ":" + m);
    }

    public static void enableService(Context context) {
        // Falls back to 17:30 when no time has been stored yet.
        int hour = Sets.getInteger(SETTING_NOTIFICATION_HOUR, 17);
        int min = Sets.getInteger(SETTING_NOTIFICATION_MINUTE, 30);
        //set notification
        Intent intent = new Intent(context, ServiceAutoChecker.class);
        // disable builds an identical intent with the same request code 0, so its cancel matches
        // this alarm.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);

        // Set the alarm to start at approximately hour o'clock.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);

        // If today's target time has already passed, the alarm moves to tomorrow. For example, at
        // 18:00 with a 17:30 target it first fires tomorrow at 17:30 instead of right away.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        long startMillis = calendar.getTimeInMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears any alarm already held for this PendingIntent before the repeating one is set.
        alarmManager.cancel(pIntent);
        //WAKEUP вернее разбужу телефон
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startMillis, AlarmManager.INTERVAL_DAY, pIntent);
    }

    public static void disable(Context context) {
        //desable notification
        Intent intent = new Intent(context, ServiceAutoChecker.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        MyLog.log("Autochecker service started");
        // The network requests run off the main thread. START_NOT_STICKY means a killed run is not
        // restarted, and the next alarm starts a fresh one.
        new Thread(mBackgoundTask).start();
        return START_NOT_STICKY;
    }

    /**
     * Sync comes first, then the check, and stopSelf runs only after check() has returned.
     */
    private final Runnable mBackgoundTask = new Runnable() {
        @Override
        public void run() {
            new Firebase().syncState();
            ServiceAutoChecker.this.check();
            ServiceAutoChecker.this.stopSelf();
        }
    };

    /**
     * Sums, across the sources, the change between each current total and its stored total. A
     * stored 0 counts as a first run: it only records a baseline and adds nothing. For example, a
     * stored 120 and a current 125 add 5, and a drop subtracts.
     */
    void check() {
        // number of sources that are disabled or failed
        int failedCount = 0;
        // Set when the second source is disabled or fails; only this flag decides whether the
        // reserve source is asked.
        boolean serv2Failed = false;
        int newPacks = 0;
        //check agregator 1
        if (!Sets.getBoolean("serv.1.enabled", true)) {
            failedCount++;
        } else {
            try {
                // Any exception counts as a failure and leaves the stored count untouched.
                int totalCount = new Api_vkgroups(Api_vkgroups.GROUP_1, "1").requestTotalCount();
                int tempLastC = Sets.getInteger("check.serv1.lastcount", 0);
                if (tempLastC > 0) {
                    newPacks = totalCount - tempLastC + newPacks;
                }
                Sets.set("check.serv1.lastcount", totalCount);
            } catch (Exception e) {
                failedCount++;
                e.printStackTrace();
            }
        }
        //check agregator 2
        if (!Sets.getBoolean("serv.2.enabled", true)) {
            failedCount++;
            serv2Failed = true;
        } else {
            try {
                int totalCount = new Api_vkgroups(Api_vkgroups.GROUP_2, "2").requestTotalCount();
                int tempLastC = Sets.getInteger("check.serv2.lastcount", 0);
                if (tempLastC > 0) {
                    newPacks = totalCount - tempLastC + newPacks;
                }
                Sets.set("check.serv2.lastcount", totalCount);
            } catch (Exception e) {
                failedCount++;
                e.printStackTrace();
                serv2Failed = true;
            }
        }
        //check agregator 3
        if (!Sets.getBoolean("serv.3.enabled", true)) {
            failedCount++;
        } else {
            // Unlike the first two, this source reports failure by returning -1 rather than
            // throwing.
            int totalCount = new Api_tlgrm_ru().requestTotalCount();
            if (totalCount == -1) {
                failedCount++;
            } else {
                int tempLastC = Sets.getInteger("check.serv3.lastcount", 0);
                if (tempLastC > 0) {
                    newPacks = totalCount - tempLastC + newPacks;
                }
                Sets.set("check.serv3.lastcount", totalCount);
            }
        }
        //check reserv api
        if (serv2Failed && Utils.isConnected(getBaseContext())) {
            if (Sets.getBoolean("serv.r.enabled", true)) {
                try {
                    int myTotal = new ApiReserve().requestTotal();
                    int tempLastC = Sets.getInteger("check.r.lastcount", 0);
                    if (tempLastC > 0) {
                        newPacks = myTotal - tempLastC + newPacks;
                    }
                    Sets.set("check.r.lastcount", myTotal);
                    // The reported value is the raw difference, so on a first run (stored 0) it is
                    // the whole total.
                    Analytics.sendReport("AutoCheckerReserv", "ok", "" + (myTotal - tempLastC));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Analytics.sendReport("AutoCheckerReserv", "err", "");
                }
            }
        }

        // Reached only when every one of the three sources was disabled or failed. Offline, the
        // "check.start_on_network" flag is stored; online, a report is sent instead. Either way no
        // notification is posted.
        if (failedCount == 3) {
            MyLog.log("Total count's is 0. Something wrong? Task delayed unitl network disabled");
            if (!Utils.isConnected(getApplicationContext())) {
                Sets.set("check.start_on_network", true);
            } else if (Utils.isConnected(getApplicationContext())) {
                Analytics.sendReport("Bad", "ServiceChecker", "zero value");
            }
            return;
        } else if (newPacks > 0) {
            MyLog.log("Founded new stickers: " + newPacks);
            String titleNotification = getApplicationContext().getString(R.string.app_name);
            String textNotification;
            // For exactly one pack, the plural string is shown alone. Otherwise the count is put
            // in front, e.g. 4 gives "4 " plus the plural form chosen for 4.
            if (newPacks == 1) {
                textNotification = Utils.pluralValue(getApplicationContext(), R.array.plural_new_stickers, newPacks);
            } else {
                textNotification = newPacks + " " +
                        Utils.pluralValue(getApplicationContext(), R.array.plural_new_stickers, newPacks);
            }
            ServiceAutoChecker.MyNotification mNot = new ServiceAutoChecker.MyNotification(getApplicationContext());
            mNot.setNotification(titleNotification, textNotification, textNotification);
        } else {
            MyLog.log("no new stickers from last check");
        }
    }

    /**
     * Builds the notification in its constructor; setNotification then fills in the real title and
     * text and posts it. Because the id is fixed, each post replaces the previous one.
     */
    static class MyNotification {
        Context context;
        NotificationCompat.Builder mNotificationBuilder;
        NotificationCompat.BigTextStyle bigTextStyle;
        NotificationManagerCompat mNotificationManager;

        public MyNotification(Context context) {
            this.context = context;
            createStatusNotification();
        }

        @SuppressLint("NewApi")
        private void createStatusNotification() {
            Resources resources = context.getResources();
            Drawable icon = resources.getDrawable(R.mipmap.ic_launcher);

            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // The extra marks a launch that came from this notification.
            activityIntent.putExtra("notification", true);

            PendingIntent intent = PendingIntent.getActivity(context, 10, activityIntent, 0);

            // With the pinned setting on, the notification is ongoing and cannot be swiped away.
            boolean isPinned = Sets.getBoolean(SETTING_NOTIFICATION_PINNED, false);

            // The "Title" and "Text" values are only placeholders; setNotification overwrites both
            // before anything is shown.
            mNotificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle("Title") // required
                    .setContentInfo(context.getString(R.string.app_name))
                    .setContentText("Text")
                    .setLargeIcon(((BitmapDrawable) icon).getBitmap())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setAutoCancel(true)
                    .setOngoing(isPinned)
                    .setOnlyAlertOnce(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(intent);
            // The big-text style exists only from Jelly Bean on; below that bigTextStyle stays
            // null, and setNotification checks the same version before using it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bigTextStyle = new NotificationCompat.BigTextStyle();
                mNotificationBuilder.setStyle(bigTextStyle);
            }
            mNotificationManager = NotificationManagerCompat.from(context);
        }

        public void setNotification(String titleNotification, String textNotification, String bigNotificationText) {
            mNotificationBuilder.setContentTitle(titleNotification);
            mNotificationBuilder.setContentText(textNotification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bigTextStyle.bigText(bigNotificationText);
            }
            // Sound plays on each post, since setOnlyAlertOnce is false.
            mNotificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            Notification n = mNotificationBuilder.build();
            mNotificationManager.notify(NOTIFICATION_ID, n);
        }
    }
}
