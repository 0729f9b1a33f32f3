package com.brivitor.stickerpackstg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collections.ImmutableSet;
import org.acra.config.ACRAConfiguration;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host set-up for running App under Robolectric (which picks Test<AppClass> up by itself); App
 * itself does all the app's work. Used by the tests and the start example.
 * - ACRA stays on for silent reports, but the JVM's previous uncaught-exception handler is put
 *   back, since ACRA's own ends the process (the test JVM) on any uncaught exception. The host has
 *   no logcat or dumpsys programs, and Robolectric's instrumented Build and Environment carry an
 *   instance field that ACRA's reflection trips on: ACRA's sender needs every field it sends, so
 *   those fields are left out of the reports. Robolectric keeps one process for many app starts,
 *   so ACRA's process-wide state is cleared first, as a new process would have it.
 * - No Google Play services: their advertising-id service, which Metrica binds, can't be bound.
 * - The stand-in servers (stubs/server, started by the build) are waited for once.
 */
public class TestApp extends App {

    private static boolean sServersUp;

    @Override
    protected void attachBaseContext(Context base) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            for (String name : new String[]{"mApplication", "configProxy", "errorReporterSingleton"}) {
                Field field = ACRA.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            super.attachBaseContext(base);
            Thread.setDefaultUncaughtExceptionHandler(previous);
            Set<ReportField> fields = new LinkedHashSet<>(Arrays.asList(ACRAConstants.DEFAULT_REPORT_FIELDS));
            fields.removeAll(Arrays.asList(ReportField.BUILD, ReportField.ENVIRONMENT, ReportField.LOGCAT,
                    ReportField.DUMPSYS_MEMINFO, ReportField.DEVICE_FEATURES));
            Field content = ACRAConfiguration.class.getDeclaredField("reportContent");
            content.setAccessible(true);
            content.set(ACRA.getConfig(), new ImmutableSet<>(fields));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        awaitServers();
        super.onCreate();
    }

    static void awaitServers() {
        for (int i = 0; i < 120 && !sServersUp; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                sServersUp = true;
            } catch (Exception e) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
