/*
 * Calls the checker service's check directly, observing how stored per-source baselines react to
 * failing requests, disabled sources and a missing network. Notifications are counted through the
 * Robolectric notification manager shadow.
 */
package com.brivitor.stickerpackstg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.brivitor.stickerpackstg.utils.Sets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceAutoCheckerTest {

    static int notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void failedSourcesKeepTheirBaselinesAndDisabledOnesAreSkipped() throws Exception {
        AppRun.reset();
        ServiceAutoChecker checker = Robolectric.buildService(ServiceAutoChecker.class).create().get();
        Sets.set("check.serv1.lastcount", 10);
        Sets.set("check.serv2.lastcount", 25);
        Sets.set("check.serv3.lastcount", 12);
        AppRun.networkDown(true);
        try {
            // With every request failing, serv3 keeps its baseline of 12 and nothing is posted.
            // The finally block restores the network even if check throws.
            checker.check();
        } finally {
            AppRun.networkDown(false);
        }
        assertEquals(12, Sets.getInteger("check.serv3.lastcount", 0));
        assertEquals(0, notifications());

        // With no active network and every source disabled, check records start_on_network.
        shadowOf((ConnectivityManager) checker.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Sets.set("serv.1.enabled", false);
        Sets.set("serv.2.enabled", false);
        Sets.set("serv.3.enabled", false);
        checker.check();
        assertTrue(Sets.getBoolean("check.start_on_network", false));

        Sets.set("serv.3.enabled", true);
        // Lowering serv3's baseline to 11 and resetting static state makes the next check post
        // exactly one notification.
        Sets.set("check.serv3.lastcount", 11);
        AppRun.reset();
        checker.check();
        assertEquals(1, notifications());
    }
}
