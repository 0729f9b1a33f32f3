/*
 * Application subclass that starts crash reporting as soon as a base context exists. In onCreate
 * it stores itself as a static context, then initializes settings, analytics and fonts in that
 * order. On the first run, detected by a missing "installed" flag, it sets isFirstLaunch, saves
 * the flag, reports the install source and sets the notification time.
 */
package com.brivitor.stickerpackstg;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.brivitor.stickerpackstg.utils.Analytics;
import com.brivitor.stickerpackstg.utils.Fonts;
import com.brivitor.stickerpackstg.utils.Sets;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;

/**
 * The main App class. Init ACRA and static methods.
 */
public class App extends MultiDexApplication {

    private static Context mAppContext;

    public static int screenWidth;
    public static boolean isFirstLaunch;

    @Override
    public void onCreate() {

        mAppContext = this;
        // Settings are initialized first because the first-launch check below reads them.
        Sets.getInstance().init(this);
        Analytics.setup(this);
        Fonts.initializeFonts(this);

        if (!Sets.getBoolean("installed", false)) {
            isFirstLaunch = true;
            Sets.set("installed", true);
            Analytics.sendReport("Installed", getString(R.string.install_source), "");
            ServiceAutoChecker.initNotificationTime();
        }
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA is initialized here rather than in onCreate, so crashes during the rest of startup
        // can be reported.
        setAcra();
    }

    public static Context getContext() {
        return mAppContext;
    }

    private void setAcra() {
        String install = "";
        // If the string lookup fails, the report source stays empty and crash reporting is still
        // set up.
        try {
            install = getString(R.string.install_source);
        } catch (Exception e) {}

        // crash reporting configuration
        ACRA.init(this, new ConfigurationBuilder(this)
                        .setFormUri("http://reports.example/reports/crash_report.php?source=" + install)
                        .setReportingInteractionMode(ReportingInteractionMode.DIALOG)
                        .setResDialogText(R.string.crash_dialog_text)
                        .setResDialogTitle(R.string.crash_dialog_title)
                        .setResDialogOkToast(R.string.crash_dialog_sendok)
                        .setResDialogTheme(R.style.MaterialBaseTheme_Light_AlertDialog)
        );
    }
}
