/*
 * Drives the app under Robolectric for the tests. reset clears static state that an earlier test
 * left in the shared sandbox. start builds MainActivity and then polls until the sticker grid has
 * items. The other helpers find views, tap drawer items, advance animation frames, or cut the
 * network by routing HTTP and HTTPS through a local proxy. waitFor is the shared polling loop: it
 * runs queued main-thread work and also sleeps in real time, so background threads get to finish.
 */
package com.brivitor.stickerpackstg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivitor.stickerpackstg.api.ApiReserve;
import com.brivitor.stickerpackstg.api.Api_tlgrm_ru;
import com.brivitor.stickerpackstg.api.Categories;
import com.brivitor.stickerpackstg.api.Firebase;
import com.brivitor.stickerpackstg.db.DBHelper;
import com.brivitor.stickerpackstg.fragments.FragmentStickersList;
import com.brivitor.stickerpackstg.utils.Sets;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user would and waits for its background work; test helper. */
public class AppRun {

    /** Robolectric keeps one sandbox, so the app's process-wide statics outlive a test. */
    public static void reset() throws Exception {
        set(DBHelper.class, "mDBInstance", null);
        set(Firebase.class, "lastServerId", -1);
        set(Api_tlgrm_ru.class, "last_page", -1);
        // Public statics are assigned directly, while the private ones above go through set, so a
        // renamed private field fails here with NoSuchFieldException instead of silently staying
        // stale.
        Firebase.isChecked = false;
        Api_tlgrm_ru.total = -1;
        Categories.mInstance = null;
        ApiReserve.setHost("");
    }

    /**
     * Passing null as the target works only because the field is static. getDeclaredField sees
     * only fields declared on owner itself, not inherited ones.
     */
    public static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** the server-state check of each start would show its dialog in a later test */
    public static ActivityController<MainActivity> start() throws Exception {
        reset();
        // Written before setup so that the value is already stored when the activity is created
        // and reads it.
        Sets.set("server_trig", System.currentTimeMillis());
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The original adapter is read rather than the header/footer wrapper, so the count
                // covers sticker packs only.
                return grid(controller.get()).getOriginalAdapter().getCount() > 0;
            }
        });
        return controller;
    }

    /** every connection refused, as with no route to the servers */
    public static void networkDown(boolean down) {
        for (String scheme : new String[]{"http", "https"}) {
            // These system properties are read by the default proxy selector when connections are
            // opened, so they stay in effect for the whole JVM until cleared; callers clear them
            // in a finally block.
            if (down) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "9");
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    /** opens the drawer and taps the item with this identifier */
    public static void clickDrawer(MainActivity activity, int identifier) {
        activity.drawer.openDrawer();
        RecyclerView items = activity.drawer.getRecyclerView();
        // Scrolling first lets the item get a view holder; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out, and the click below would then throw
        // NullPointerException.
        items.scrollToPosition(activity.drawer.getPosition(identifier));
        settle(activity);
        items.findViewHolderForAdapterPosition(activity.drawer.getPosition(identifier)).itemView.performClick();
        // A second settle runs the drawer's close animation and any work the click posted.
        settle(activity);
    }

    /** frames for animations (Robolectric's windows never draw by themselves) */
    public static void settle(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out by setup.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps advance the looper clock by 960 ms, drawing after each step so that
        // running animations move forward.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    public static GridViewWithHeaderAndFooter grid(android.app.Activity activity) {
        return (GridViewWithHeaderAndFooter) activity.findViewById(R.id.listView);
    }

    public static FragmentStickersList list(MainActivity activity) {
        // Returns null if no fragment with that tag has been added.
        return (FragmentStickersList) activity.getSupportFragmentManager().findFragmentByTag("topFragment");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 300 rounds of 50 ms looper time plus 50 ms of real sleep gives about 15 seconds of
     * wall time before failing. The condition is checked right after idling, so results posted to
     * the main thread are already visible. An exception thrown by the condition propagates to the
     * test.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
