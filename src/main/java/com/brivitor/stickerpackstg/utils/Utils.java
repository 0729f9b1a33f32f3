/*
 * Unrelated static helpers over an Android context: date text, plural choice, connectivity,
 * intents to view or share, clipboard, package checks, the soft keyboard, unit and theme lookups,
 * and a sleep that keeps the interrupt.
 */
package com.brivitor.stickerpackstg.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Pattern for TimestampToDate; MainActivity replaces it with R.string.date_format.
     */
    public static String date_format = "dd.MM.yyyy HH:mm";

    /**
     * seconds since the epoch, formatted with date_format in the default time zone
     */
    public static String TimestampToDate(long seconds) {
        // Seconds are multiplied as a long, so large timestamps do not overflow int; a new
        // formatter is made on each call.
        return new SimpleDateFormat(date_format).format(new Date(seconds * 1000L));
    }

    /**
     * forms holds the array's items: two (one, many) or three (Russian: one, few, many)
     */
    public static String pluralValue(Context context, int arrayId, int n) {
        String[] forms = context.getResources().getStringArray(arrayId);
        // abs makes a negative count pick the same form as its magnitude.
        int n10 = Math.abs(n) % 10, n100 = Math.abs(n) % 100;
        if (forms.length < 3) {
            // With two forms, only exactly 1 takes the first; 0, 2 and 21 all take the second.
            return forms[n == 1 ? 0 : 1];
        }
        // 1, 21 and 101 take the first form. 11 does not, and since its last digit is not 2 to 4,
        // it falls through to the third.
        if (n10 == 1 && n100 != 11) return forms[0];
        // 2 to 4, 22 to 24 and 102 take the second form; 12 to 14 are excluded and reach the
        // third.
        if (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) return forms[1];
        // Everything else, such as 0, 5 to 20 and 25, takes the third form.
        return forms[2];
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void openUrl(String url, Context context) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
    }

    public static void shareText(String title, String text, Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, title), context);
    }

    private static void startActivity(Intent intent, Context context) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            MyLog.log(e);
            new MyToast(context).fast("Error opening url!");
        }
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static boolean isAppInstalled(String pkg, Context context) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 0 when the package is not installed
     */
    public static int getAppVersionCode(String pkg, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token.
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int getPixelsFromDp(int dp) {
        // Uses the system display metrics, not the app's resources: 10 dp at density 2 gives 20
        // px, and rounding makes 3 dp at density 1.5 give 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * the resource id that a theme attribute points at
     */
    public static int getResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // resourceId stays 0 when the attribute does not resolve to a resource.
        return value.resourceId;
    }

    public static long millisToHourse(long millis) {
        // Integer division truncates, so 5,399,999 ms gives 1.
        return millis / (1000L * 60 * 60);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
