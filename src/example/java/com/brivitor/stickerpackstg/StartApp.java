/*
 * Starts MainActivity through Robolectric's activity controller, then alternates real sleeps with
 * main-looper idling so that background loads can post their results: first until the pack grid
 * has items, then for a fixed span for the thumbnails. Only after that does it read the toolbar,
 * the label and the pack texts and capture the screen, once with the drawer closed and once with
 * it open.
 */
package com.brivitor.stickerpackstg;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivitor.stickerpackstg.entity.StickerPack;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: App and MainActivity launched under Robolectric (the app's host here), with the
 * stand-in servers from stubs/. Prints what the main screen shows and, where Robolectric's native
 * graphics run (not on Linux Arm), writes target/screenshots/main.png and main-drawer.png.
 * Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so its views can be looked
        // up at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) activity.findViewById(R.id.listView);
        // Waits at most 300 rounds of 100 ms, about 30 s. The sleep lets worker threads finish
        // while idle() runs what they posted to the main looper. If the grid stays empty, the loop
        // simply ends and no packs are printed.
        for (int i = 0; i < 300 && grid.getOriginalAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // idleFor also moves the looper clock 100 ms each round, so delayed posts come due; 20
        // rounds give about 2 s.
        for (int i = 0; i < 20; i++) {  // the thumbnails' downloads
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("Toolbar: " + activity.mToolbar.getTitle());
        System.out.println("Label:   " + ((TextView) activity.findViewById(R.id.textViewTotalCount)).getText());
        ListAdapter packs = grid.getOriginalAdapter();
        for (int i = 0; i < Math.min(5, packs.getCount()); i++) {
            // Newlines become spaces so that each pack prints on one line.
            System.out.println("Pack " + (i + 1) + ": " + ((StickerPack) packs.getItem(i)).mPrintText.toString().replace('\n', ' '));
        }
        screenshot(activity, "main.png");
        activity.drawer.openDrawer();
        screenshot(activity, "main-drawer.png");
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing happens even when no file will be written, so every call still advances the
        // clock 60 × 16 ms, about 1 s.
        for (int i = 0; i < 60; i++) {  // frames for the drawer's slide and the images' arrival
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        // The PNG is written only when the graphicsMode system property is NATIVE.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("No screenshot: Robolectric's native graphics don't run on this machine");
            return;
        }
        File file = new File("target/screenshots", name);
        // target/screenshots is relative to the working directory and is created if missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
