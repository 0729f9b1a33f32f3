/*
 * Small view helpers: a per-row cache of child views, a walk from any context to its activity, and
 * toolbar setup.
 */
package com.brivitor.stickerpackstg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;

import com.brivitor.stickerpackstg.R;

public class ActUtils {

    public static View getView(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * View-holder lookup: children found once are kept in the row's tag.
     */
    @SuppressWarnings("unchecked")
    public static View getHolderVIew(View row, int id) {
        // The row's tag must be unused or already this SparseArray; any other tag object makes the
        // cast fail.
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            // A failed lookup stores null, which get() reports as missing, so an absent id is
            // searched again on every call.
            holder.put(id, child);
        }
        return child;
    }

    public static Activity scanForActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; the application context, or any
        // chain without an activity, gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Toolbar setToolbar(AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        return toolbar;
    }
}
