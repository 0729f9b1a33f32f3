/*
 * Robolectric tests that run the app's jobs end to end through the AppRun helpers and check what
 * they leave behind: stored settings, shown dialogs and toasts, started intents, scheduled alarms,
 * posted notifications and server record files. The static helpers find the latest dialog or all
 * shown dialogs, match dialogs by their message text, wait for started components and read record
 * logs. Several tests write settings before starting the app so that it takes one path, such as an
 * upgrade.
 */
package com.brivitor.stickerpackstg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitor.stickerpackstg.api.ApiReserve;
import com.brivitor.stickerpackstg.utils.CommonUtils;
import com.brivitor.stickerpackstg.utils.Sets;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow of the alarm manager, so the tests can count and inspect scheduled alarms.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static AlertDialog dialog() {
        // The latest dialog of any kind, cast to the support AlertDialog; a time picker or any
        // other type in that place makes the cast fail.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Dialogs without an android.R.id.message view give an empty string and so never match a
        // message.
        return message == null ? "" : message.getText().toString();
    }

    static int shownWithMessage(String text) {
        int count = 0;
        // Counts over every dialog shown in the test so far, whether open or closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (message(dialog).equals(text)) count++;
        }
        return count;
    }

    static String recorded(String name) throws Exception {
        File file = new File(System.getProperty("stub.records"), name + ".log");
        // Empty when nothing was recorded under that name.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void gdprAnswerIsStoredAndShownInAbout() throws Exception {
        AppRun.start();
        // After a fresh start, the consent dialog is the latest one; agreeing must set both the
        // answered flag and the consent.
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(Sets.getBoolean("ask_gdpr", false) && Sets.getBoolean("can_personalize_ad", false));

        ActivityFragments about = Robolectric.buildActivity(ActivityFragments.class,
                new Intent(app(), ActivityFragments.class).putExtra("action", "about")).setup().get();
        // The about screen's switch mirrors the stored consent.
        assertTrue(((SwitchCompat) about.findViewById(R.id.switchEnableGDPRPrivacy)).isChecked());
        assertEquals("Version: 1.4.11", ((TextView) about.findViewById(R.id.tvVerison)).getText().toString());
        assertEquals(about.getString(R.string.buildDate), ((TextView) about.findViewById(R.id.tvDate)).getText().toString());
        // Each button starts a view intent, and getNextStartedActivity takes them in order.
        about.findViewById(R.id.btRate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.brivitor.stickerpackstg",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.btChannel).performClick();
        assertEquals("https://t.me/ExampleChannel", shadowOf(about).getNextStartedActivity().getDataString());

        // A second start must not ask again: across both starts, the consent text was shown once.
        AppRun.start();
        assertEquals(1, shownWithMessage(about.getString(R.string.gdpr_text)));
    }

    @Test
    public void upgradeShowsTheNotesOfEachNewerReleaseNewestFirst() throws Exception {
        // Mimics an upgrade: not a first launch, stored version 21 and consent already answered,
        // so the first dialog shown is the release notes.
        App.isFirstLaunch = false;
        Sets.set("app.version", 21);
        Sets.set("ask_gdpr", true);
        AppRun.start();
        Dialog notes = ShadowDialog.getShownDialogs().get(0);
        // The expected text joins the b25, b24 and b22 notes in that order with newlines, then
        // trims it.
        assertEquals((read("whats_new_b25.txt") + "\n" + read("whats_new_b24.txt") + "\n" + read("whats_new_b22.txt")).trim(), message(notes));
        // The stored version is moved up after the notes show.
        assertEquals(32, Sets.getInteger("app.version", 0));
    }

    static String read(String asset) throws Exception {
        // Reads from the source tree, so the test must run from the project directory.
        return new String(Files.readAllBytes(new File("src/main/assets", asset).toPath()), "UTF-8");
    }

    @Test
    public void serverStateDialogShowsAtMostThreeTimesForOneVersion() throws Exception {
        MainActivity activity = AppRun.start().get();
        Thread.sleep(3500);  // the start's own check has passed
        final String state = "Some sticker sources are slow today. New packs may appear later.";
        for (int i = 0; i < 4; i++) {
            // Removing the trigger lets each check run as if it were new.
            Sets.removeSetting("server_trig");
            new com.brivitor.stickerpackstg.utils.ServerChecker(activity).check();
            // The expected totals are 1, 2, 3 and then 3 again, so the fourth check must show
            // nothing.
            final int expected = Math.min(i + 1, 3);
            AppRun.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits for the trigger to be stored as well as for the count, so each check
                    // has finished before the next round.
                    return Sets.has("server_trig") && shownWithMessage(state) == expected;
                }
            });
        }
        // Extra time so that a late fourth dialog would still be counted.
        Thread.sleep(500);
        AppRun.idle();
        assertEquals(3, shownWithMessage(state));
        assertEquals(3, Sets.getInteger("trigger_version", 0));
    }

    @Test
    public void pingServersClearsReachableAndFlagsMissingHosts() throws Exception {
        AppRun.start();
        // Preset to true to show that a reachable source clears the flag.
        Sets.set("serv.1.host.disabled", true);
        // An unknown host makes the reserve source fail as unavailable.
        ApiReserve.setHost("http://gone.example");
        CommonUtils.pingServers();
        assertFalse(Sets.getBoolean("serv.1.host.disabled", true));
        assertFalse(Sets.getBoolean("serv.3.host.disabled", true));
        assertTrue(Sets.getBoolean("serv.r.host.disabled", false));
    }

    @Test
    public void suggestRefusesTextWithoutALinkSendsAndReopensOnFailure() throws Exception {
        final MainActivity activity = AppRun.start().get();
        // Drawer item 2 opens the suggest dialog.
        AppRun.clickDrawer(activity, 2);
        AlertDialog suggest = dialog();
        EditText text = (EditText) suggest.findViewById(R.id.editText);
        // Text without a sticker link is refused with a toast, and the dialog stays open.
        text.setText("a nice pack");
        suggest.findViewById(R.id.buttonSend).performClick();
        assertEquals(activity.getString(R.string.share_error_incorrect), ShadowToast.getTextOfLatestToast());
        assertTrue(suggest.isShowing());

        // The nanoTime suffix makes the link new on every run, so it is never already known.
        String fresh = "Cute owls https://t.me/addstickers/CuteOwls" + System.nanoTime();
        text.setText(fresh);
        suggest.findViewById(R.id.buttonSend).performClick();
        assertFalse(suggest.isShowing());
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The server record must contain the pack name with its suffix.
        assertTrue(recorded("suggestions").contains(fresh.substring(fresh.indexOf("CuteOwls"))));

        new com.brivitor.stickerpackstg.utils.ShareStickerPack(activity).dialogShareStickers();
        final AlertDialog known = dialog();
        ((EditText) known.findViewById(R.id.editText)).setText("https://t.me/addstickers/FunnyCats");
        known.findViewById(R.id.buttonSend).performClick();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done once a different dialog is showing.
                return dialog() != known && dialog().isShowing();
            }
        });
        assertEquals("This sticker pack is already in the catalogue", ShadowToast.getTextOfLatestToast());
        assertEquals("https://t.me/addstickers/FunnyCats", ((EditText) dialog().findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void notificationSettingsStoreAndScheduleTheDailyCheck() throws Exception {
        MainActivity activity = AppRun.start().get();
        // Starting the app schedules the check once.
        assertEquals(1, alarms().getScheduledAlarms().size());
        AppRun.clickDrawer(activity, 6);
        AlertDialog settings = dialog();
        CheckBox enabled = (CheckBox) settings.findViewById(R.id.chkAlertEnabled);
        // Unchecking stores false and cancels the alarm; checking again schedules one.
        enabled.performClick();
        assertFalse(Sets.getBoolean("check.autocheck_enabled", true));
        assertEquals(0, alarms().getScheduledAlarms().size());
        enabled.performClick();
        assertEquals(1, alarms().getScheduledAlarms().size());
        settings.findViewById(R.id.chkPinNotification).performClick();
        assertTrue(Sets.getBoolean(ServiceAutoChecker.SETTING_NOTIFICATION_PINNED, false));

        settings.findViewById(R.id.btnTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A 9:15 pick stores the hour and schedules a daily alarm at 9:15.
        picker.updateTime(9, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(9, Sets.getInteger("notify.hour", 0));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);

        // With checks disabled, a new time is still stored but no alarm is made.
        enabled.performClick();
        settings.findViewById(R.id.btnTime).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 0);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(10, Sets.getInteger("notify.hour", 0));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void bootReschedulesTheCheckOnlyWhenEnabled() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The manifest must route boot broadcasts to this receiver as the first match.
        assertEquals(ReceiverStartupSystem.class.getName(),
                app().getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        // When disabled, the boot receiver schedules nothing; when enabled, exactly one alarm.
        Sets.set("check.autocheck_enabled", false);
        new ReceiverStartupSystem().onReceive(app(), boot);
        assertEquals(0, alarms().getScheduledAlarms().size());
        Sets.set("check.autocheck_enabled", true);
        new ReceiverStartupSystem().onReceive(app(), boot);
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void dailyCheckStoresTotalsThenNotifiesNewPacks() throws Exception {
        AppRun.reset();
        // The service is started directly, without the activity, after AppRun.reset.
        Robolectric.buildService(ServiceAutoChecker.class).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Sets.getInteger("check.serv3.lastcount", 0) == 12;
            }
        });
        assertEquals(25, Sets.getInteger("check.serv2.lastcount", 0));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first run only stores totals and posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        // Lowering two stored totals by 2 and 1 makes the next run find 3 new packs, and the
        // pinned setting makes the notification ongoing.
        Sets.set("check.serv1.lastcount", 8);
        Sets.set("check.serv2.lastcount", 24);
        Sets.set(ServiceAutoChecker.SETTING_NOTIFICATION_PINNED, true);
        Robolectric.buildService(ServiceAutoChecker.class).create().startCommand(0, 2);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the first source's total is back at 10 and one notification has been
                // posted.
                return Sets.getInteger("check.serv1.lastcount", 0) == 10 && shadowOf(notifications).size() == 1;
            }
        });
        android.app.Notification posted = shadowOf(notifications).getNotification(777);
        assertEquals("3 new sticker packs", shadowOf(posted).getContentText().toString());
        assertTrue((posted.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void linksExitAndLogs() throws Exception {
        MainActivity activity = AppRun.start().get();
        // The share text must end with the store link.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_app));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.brivitor.stickerpackstg"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_logs));
        Intent log = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, log.getAction());
        // The shared log must hold request lines.
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).contains("] Request url https://api.vk.com/"));
        // A context whose install_source string reads as another store, to check that store's
        // link.
        Context amazon = new android.content.ContextWrapper(app()) {
            @Override
            public android.content.res.Resources getResources() {
                android.content.res.Resources base = super.getResources();
                return new android.content.res.Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.install_source ? "amazon" : super.getString(id);
                    }
                };
            }
        };
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.brivitor.stickerpackstg",
                com.brivitor.stickerpackstg.flavors.Flavors.getStoreUrl(amazon));
        // Drawer items 3, 8 and 10 open the store page, the developer page and the channel.
        AppRun.clickDrawer(activity, 3);
        assertEquals("https://play.google.com/store/apps/details?id=com.brivitor.stickerpackstg",
                shadowOf(activity).getNextStartedActivity().getDataString());
        AppRun.clickDrawer(activity, 8);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/developer"));
        AppRun.clickDrawer(activity, 10);
        assertEquals("https://t.me/ExampleChannel", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.drawer.openDrawer();
        AppRun.settle(activity);
        // With the drawer open, back only closes it; the next back finishes the activity.
        activity.onBackPressed();
        AppRun.settle(activity);
        assertFalse(activity.drawer.isDrawerOpen() || activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity other = AppRun.start().get();
        // Home in the toolbar and drawer item 4 each finish the activity.
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
        MainActivity third = AppRun.start().get();
        AppRun.clickDrawer(third, 4);
        assertTrue(third.isFinishing());
    }

    /** the next activity (or service) started for this class; others started before it are skipped */
    static Intent started(boolean activity, Class<?> component) throws Exception {
        // Polls up to 200 times, sleeping 50 ms only when nothing was started; intents for other
        // components are taken off the queue and skipped.
        for (int i = 0; i < 200; i++) {
            org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            Intent started = activity ? app.getNextStartedActivity() : app.getNextStartedService();
            if (started == null) Thread.sleep(50);
            else if (started.getComponent() != null && started.getComponent().getClassName().equals(component.getName())) return started;
        }
        throw new AssertionError(component + " not started");
    }

    /** runs the SenderService that ACRA started, as Android would, until the report is recorded */
    static void sendAndAwait(final String marker) throws Exception {
        // Built from the intent ACRA started, so the service gets the report it was asked to send.
        Robolectric.buildService(org.acra.sender.SenderService.class, started(false, org.acra.sender.SenderService.class)).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return recorded("crashes").contains(marker);
            }
        });
    }

    @Test
    public void crashReportsReachTheReportsServerSilentlyAndFromAcrasDialog() throws Exception {
        AppRun.start();
        String silent = "silentmarker" + System.nanoTime();
        // A silent exception is sent without any dialog.
        org.acra.ACRA.getErrorReporter().handleSilentException(new IllegalStateException(silent));
        sendAndAwait(silent);

        String marker = "crashmarker" + System.nanoTime();
        // A handled exception opens ACRA's dialog activity, whose positive button sends the
        // report.
        org.acra.ACRA.getErrorReporter().handleException(new IllegalStateException(marker));
        Robolectric.buildActivity(org.acra.dialog.CrashReportDialog.class,
                started(true, org.acra.dialog.CrashReportDialog.class)).setup();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        sendAndAwait(marker);
    }

    @Test
    public void pinnedPostLeadsTheListWithItsLabelAndButtonUntilExpired() throws Exception {
        AppRun.start();
        MainActivity activity = AppRun.start().get();
        // The row at child index 1 must carry the pinned prefix, the button text and the pinned
        // icon.
        android.view.View row = AppRun.grid(activity).getChildAt(1);
        assertTrue(((TextView) row.findViewById(R.id.textViewDate)).getText().toString().startsWith("(Pinned) "));
        assertEquals("Get it", ((TextView) row.findViewById(R.id.buttonAdd)).getText().toString());
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.imgPinned).getVisibility());
        com.brivitor.stickerpackstg.utils.Analytics.sendReportJson("Test", new org.json.JSONObject().put("pinned", true));

        // The private parser is called by reflection with the same post id and an expired field.
        java.lang.reflect.Method parse = com.brivitor.stickerpackstg.api.Firebase.class.getDeclaredMethod("parsePinnedPost", org.json.JSONObject.class);
        parse.setAccessible(true);
        parse.invoke(new com.brivitor.stickerpackstg.api.Firebase(), new org.json.JSONObject("{\"id\":\"-97263880_109\",\"expired\":1000}"));
        MainActivity later = AppRun.start().get();
        row = AppRun.grid(later).getChildAt(1);
        // After a restart, the row no longer shows the pinned icon.
        assertEquals(android.view.View.GONE, row.findViewById(R.id.imgPinned).getVisibility());
    }
}
