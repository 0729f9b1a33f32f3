package com.brivitor.stickerpackstg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.acra.ACRA;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Host set-up for running App under Robolectric (which picks Test<AppClass> up by itself); App
 * itself does all the app's work. Used by the tests and the start example.
 * - ACRA stays on for silent reports, but the JVM's previous uncaught-exception handler is put
 *   back, since ACRA's own ends the process (the test JVM) on any uncaught exception. Robolectric
 *   keeps one process for many app starts, so ACRA's process-wide state is cleared first, as a new
 *   process would have it.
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
