/*
 * Shows toasts for a held context from either text or a string resource id; longOnUi posts to the
 * main looper, so it can be called from any thread.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MyToast {

    private final Context context;

    public MyToast(Context context) {
        this.context = context;
    }

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * textOrRes: a String or a string resource id
     */
    public void fast(Object textOrRes) {
        show(text(textOrRes), false);
    }

    public void longToast(int resId) {
        show(context.getString(resId), true);
    }

    public void show(String text, boolean isLong) {
        Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * long toast from any thread; textOrRes: a String or a string resource id
     */
    public void longOnUi(final Object textOrRes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(text(textOrRes), true);
            }
        });
    }

    private String text(Object textOrRes) {
        // An Integer is read as a resource id; anything else goes through String.valueOf, so null
        // shows as the text null.
        return textOrRes instanceof Integer ? context.getString((Integer) textOrRes) : String.valueOf(textOrRes);
    }
}
