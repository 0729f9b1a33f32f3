/*
 * Schedules a daily alarm at 17:30 that starts this service, which compares current totals from
 * three sources with the totals saved by the previous run and posts a notification about the
 * growth. enableService and disable build the same PendingIntent, so either one can cancel the
 * alarm the other set. Each start runs check on a background thread and then stops the service.
 * Each source keeps its own baseline key in Sets. Those baselines carry state from one run to the
 * next, so the first successful run for a source only records a number. If all three sources fail,
 * a flag is stored instead of a notification being shown.
 */
package com.brivitor.stickerpackstg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.brivitor.stickerpackstg.api.Api_tlgrm_ru;
import com.brivitor.stickerpackstg.api.Api_vkgroups;
import com.brivitor.stickerpackstg.utils.MyLog;
import com.brivitor.stickerpackstg.utils.Sets;
import com.brivitor.stickerpackstg.utils.Utils;

import java.util.Calendar;

public class ServiceAutoCheker extends Service {

    public static void enableService(Context cntx) {
        Intent myIntent = new Intent(cntx, ServiceAutoCheker.class);

        PendingIntent pi = PendingIntent.getService(cntx, 0, myIntent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The seconds are zeroed, but milliseconds keep their current value, so the trigger can
        // fall a fraction of a second after 17:30:00.
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);

        // Called at 18:00, today's 17:30 has passed, so the first alarm moves to tomorrow; called
        // at 09:00, it fires today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        long alarmStart = calendar.getTimeInMillis();
        long alarmInterval = AlarmManager.INTERVAL_DAY;

        AlarmManager alarmManager = (AlarmManager) cntx.getSystemService(cntx.ALARM_SERVICE);
        // Cancelling first replaces any alarm set earlier with this same PendingIntent, so
        // repeated calls leave a single alarm.
        alarmManager.cancel(pi);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStart, alarmInterval, pi);
    }

    /**
     * Uses the same Intent and request code 0 as enableService; otherwise the PendingIntent would
     * not match and cancel would leave the alarm in place.
     */
    public static void disable(Context cntx){
        Intent myIntent = new Intent(cntx, ServiceAutoCheker.class);
        PendingIntent pi = PendingIntent.getService(cntx, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) cntx.getSystemService(cntx.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.log("Autochecker service started");
        // check makes network calls, so it runs off the main thread, and stopSelf is called only
        // after it returns.
        new Thread() {
            @Override
            public void run() {
                check();
                stopSelf();
            }
        }.start();
        return Service.START_STICKY;
    }


    /**
     * count adds each source's change since its stored value, so a drop at one source subtracts
     * from growth at another. For example, a stored 100 and a current 104 add 4. A stored 0 adds
     * nothing and only saves the new total. errors counts failed sources: the first two fail by
     * throwing, and the third returns -1.
     */
    void check() {
        Api_vkgroups api = new Api_vkgroups();
        int count = 0;
        int errors = 0;
        try {
            int pCount = api.getTotalCount("-85480580");
            int prevCount = Sets.getInteger("check.serv1.lastcount", 0);
            if (prevCount > 0) {
                count += pCount - prevCount;
            }
            Sets.set("check.serv1.lastcount", pCount);
        } catch (Exception e) {
            errors++;
            e.printStackTrace();
        }

        try {
            int pCount = api.getTotalCount("-97263880");
            int prevCount = Sets.getInteger("check.serv2.lastcount", 0);
            if (prevCount > 0) {
                count += pCount - prevCount;
            }
            Sets.set("check.serv2.lastcount", pCount);
        } catch (Exception e) {
            errors++;
            e.printStackTrace();
        }

        Api_tlgrm_ru api2 = new Api_tlgrm_ru();
        int pCount = api2.getTotalCount();
        if (pCount == -1) {
            errors++;
        } else {
            // A failure is neither counted nor stored, so the next run compares against the old
            // baseline.
            int prevCount = Sets.getInteger("check.serv3.lastcount", 0);
            if (prevCount > 0) {
                count += pCount - prevCount;
            }
            Sets.set("check.serv3.lastcount", pCount);
        }

        // Only a failure of all three sources takes this path; if one or two fail, the others are
        // still reported.
        if (errors == 3) {
            Sets.set("check.start_on_network", true);
            MyLog.log("Total count's is 0. Something wrong? Task delayed unitl network disabled");
            if (Utils.isConnected(getApplicationContext())) {
                MainActivity.YandexReportEvent("Bad", "ServiceChecher", "zero value");
            }
        } else {
            if (count > 0) {
                MyLog.log("Founded new stickers: " + count);

                String message;
                // For one sticker the plural text stands alone; for more, the number is put in
                // front, so 5 gives "5 " followed by the plural form for 5.
                if (count == 1) {
                    message = Utils.pluralValue(getApplicationContext(), R.array.plural_new_stickers, count);
                } else {
                    message = count + " " + Utils.pluralValue(getApplicationContext(), R.array.plural_new_stickers, count);
                }

                new MyNotification(getApplicationContext()).setNotification(
                        getApplicationContext().getString(R.string.app_name),
                        message,
                        message);
            } else {
                MyLog.log("no new stickers from last check");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static class MyNotification {
        Context c;
        public MyNotification(Context c) {
            this.c = c;
            createStatusNotification();
        }

        NotificationCompat.Builder mNotificationBuilder;
        NotificationManagerCompat mNotificationManager;
        NotificationCompat.BigTextStyle bigTextStyle;

        private void createStatusNotification() {
            // The large icon needs the launcher resource to load as a BitmapDrawable; any other
            // drawable type makes the cast throw.
            Drawable aDrawableBig = c.getResources().getDrawable(R.mipmap.ic_launcher);

            Intent intent = new Intent(c, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With FLAG_ACTIVITY_SINGLE_TOP, tapping the notification reuses MainActivity if it is
            // already at the top of its task.
            PendingIntent pIntent = PendingIntent.getActivity(c, 10, intent, 0);

            // The title and text are placeholders; setNotification overwrites them before posting.
            mNotificationBuilder = new NotificationCompat.Builder(c)
                    .setContentTitle("Title")
                    .setContentInfo(c.getString(R.string.app_name))
                    .setContentText("Text")
                    .setLargeIcon(((BitmapDrawable) aDrawableBig).getBitmap())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setOnlyAlertOnce(false)
                    .setContentIntent(pIntent);


            // Below Jelly Bean, bigTextStyle stays null, so setNotification checks the same
            // condition before using it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setSummaryText(c.getString(R.string.app_name));
                mNotificationBuilder.setStyle(bigTextStyle);
            }


            mNotificationManager = NotificationManagerCompat.from(c);
        }

        @SuppressLint("NewApi")
        public void setNotification(String title, String text, String bigtext) {
            mNotificationBuilder.setContentTitle(title);
            mNotificationBuilder.setContentText(text);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bigTextStyle.bigText(bigtext);
            }

            mNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            Notification n = mNotificationBuilder.getNotification();
            // Because the id 777 is fixed, each new notification replaces the previous one instead
            // of adding another.
            mNotificationManager.notify(777, n);
        }
    }
}
