/*
 * Checks at most once per 24 hours, on a background thread, a remote JSON state. When that state
 * is not "visible", it shows the activity a non-cancelable alert with an optional link button.
 * check starts the runnable, which waits 3 s and throttles by a stored timestamp. It then tries a
 * primary URL and falls back to a second one, filters by a build skip list and a per-version show
 * counter, and posts showDialog to the UI thread. Persistent state is kept in Sets under
 * "server_trig", "trigger_version" and "trigger_show_count".
 */
package com.brivitor.stickerpackstg.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brivitor.stickerpackstg.BuildConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerChecker {
    Activity activity;

    public ServerChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        new Thread(checkServerTrigger).start();
    }

    final Runnable checkServerTrigger = new Runnable() {
        @Override
        public void run() {
            // Delays the check by 3 s after check() is called.
            Utils.sleep(3000);
            long last_time = Sets.getLong("server_trig", 0L);
            long current = System.currentTimeMillis();
            long diff = current - last_time;
            // Whole hours since the last check. A gap of 108,000,000 ms gives 30 and the check
            // proceeds, while 23.9 h truncates to 23 and it returns. On first run the stored value
            // is 0, so the gap is huge.
            int hours = (int) ((diff / 1000) / 60 / 60);
            if (hours < 24) {
                return;
            }
            // The timestamp is saved before fetching, so even a failed fetch waits another 24 h.
            Sets.set("server_trig", System.currentTimeMillis());

            JSONObject jsonObject;
            try {
                // getRequest returns "" instead of throwing, so the fallback is reached when
                // JSONObject rejects an empty or malformed body.
                String response = NetUtils.getRequest("https://files.example/telegram_stickers_server_state.json");
                jsonObject = new JSONObject(response);
            } catch (Exception e) {
                try {
                    String response = NetUtils.getRequest("https://state.example/stickers_app_state.json");
                    jsonObject = new JSONObject(response);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // If both sources fail, nothing is shown until the next 24 h window.
                    return;
                }
            }
            try {
                boolean visible = jsonObject.getBoolean("visible");
                if (visible) {
                    MyLog.log("Server status: Server is ok. Break");
                    return;
                }
                MyLog.log("Server status: Server is bad. Alert user...");
                final String title = jsonObject.getString("title");
                final String msg = jsonObject.getString("msg");
                final String action_title = jsonObject.getString("action_title");
                // optString gives "" for a missing key, so with neither key present the action is
                // "" and showDialog adds no link button.
                final String action_action = jsonObject.optString("action_pre") + jsonObject.optString("action_action");
                final JSONArray skipFor = jsonObject.optJSONArray("skip_for");
                if (skipFor != null) {
                    for (int i = 0; i < skipFor.length(); i++) {
                        // The version code is the app_v sent in ShareStickerPack, so the server can
                        // exempt that build.
                        if (BuildConfig.VERSION_CODE == skipFor.getInt(i)) {
                            return;
                        }
                    }
                }
                // Caps showings per alert version. For a new version, the count is reset to 0 and
                // the alert shows. Later runs store 1 and then 2 and still show. On the fourth
                // run, 3 > 2 returns, so each version is shown at most three times.
                final int version = jsonObject.getInt("version");
                final int checkCount = 2;
                int triggerVersion = Sets.getInteger("trigger_version", 0);
                if (triggerVersion == version) {
                    int count = Sets.getInteger("trigger_show_count", 0);
                    count++;
                    if (count > checkCount) {
                        return;
                    }
                    Sets.set("trigger_show_count", count);
                } else {
                    Sets.set("trigger_show_count", 0);
                }

                // The dialog must be built on the main thread. trigger_version is written only
                // once it is shown, so if the activity is finishing the next run treats the
                // version as new again.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(title, msg, action_title, action_action);
                            Sets.set("trigger_version", version);
                        }
                    });
                }
            } catch (Exception e) {
                // A missing required key (title, msg, action_title or version) throws here and
                // quietly ends the check.
                e.printStackTrace();
            }
        }
    };

    /**
     * The negative button has no listener and only dismisses. The positive button exists only when
     * there is an action URL.
     */
    void showDialog(String title, String msg, String action_title, final String action_action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("Закрыть", null);
        if (!action_action.isEmpty()) {
            builder.setPositiveButton(action_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUrl(action_action, activity);
                }
            });
        }
        builder.show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer. If no app can handle
     * the URL, the catch shows a toast containing it.
     */
    public static void openUrl(String url, Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            new MyToast(context).show("Ошибка при открытии ссылки\n" + url + "\nДанный тип url не поддерживается", true);
        }
    }
}
