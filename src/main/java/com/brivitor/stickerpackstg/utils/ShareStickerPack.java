/*
 * Provides two dialogs. One lets the user submit a sticker-pack link, and the other reports a
 * broken pack. Each sends a GET through NetUtils on a worker thread and answers the JSON reply
 * with toasts. A failed submission reopens the submit dialog prefilled with the same text so the
 * user can retry. A failed report shows dialogFail with a clickable help link. The UI-thread
 * callbacks need ActUtils.scanForActivity to find an Activity behind context.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitor.stickerpackstg.App;
import com.brivitor.stickerpackstg.BuildConfig;
import com.brivitor.stickerpackstg.MainActivity;
import com.brivitor.stickerpackstg.R;
import com.brivitor.stickerpackstg.api.ApiReserve;
import com.brivitor.stickerpackstg.entity.StickerPack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ShareStickerPack {
    final Context context;
    MyToast mToast;

    public ShareStickerPack(Context context) {
        this.context = context;
        mToast = new MyToast(context);
    }

    public void dialogShareStickers() {
        dialogShareStickers("");
    }

    /**
     * prefill is "" for a fresh dialog and holds the earlier text when sendRequest retries.
     */
    private void dialogShareStickers(final String prefill) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(R.string.share_title);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share_stickers, null);

        dlg.setView(view);
        dlg.setCanceledOnTouchOutside(false);
        final EditText edit = (EditText) ActUtils.getView(view, R.id.editText);
        Button buttonSend = (Button) ActUtils.getView(view, R.id.buttonSend);
        Button buttonCancel = (Button) ActUtils.getView(view, R.id.buttonCancel);
        if (!prefill.isEmpty()) {
            edit.setText(prefill);
        }
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = edit.getText().toString();
                // The only validation is the "/addstickers/" substring; for example,
                // "x/addstickers/abc" passes.
                if (text.isEmpty() || !text.contains("/addstickers/")) {
                    mToast.fast(R.string.share_error_incorrect);
                    edit.requestFocus();
                    return;
                }

                // The request runs asynchronously, so the dialog closes at once and the result
                // arrives later as a toast or a reopened dialog.
                sendRequest(text);
                mToast.fast("Sending...");
                dlg.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed while the field holds text, so a typed link isn't lost. With an
                // empty field, back closes the dialog as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (edit.getText().length() > 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        dlg.show();

    }

    void sendRequest(final String text) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The text is URL-encoded as UTF-8. A network failure yields "", which fails
                    // JSON parsing below.
                    String re = NetUtils.getRequest("http://reports.example/log/tg_request.php?api=2&lng=" + (MainActivity.mLangEN ? "en" : "ru") + "&msg=" + URLEncoder.encode(text, "UTF-8"));

                    // Если активити пропала - ничего не делаем
                    if (ActUtils.scanForActivity(context).isFinishing()) {
                        return;
                    }

                    JSONObject jsonObject = null;
                    String msg = "";
                    boolean result = false;
                    try {
                        // An empty or non-JSON reply leaves result false and msg "", which leads
                        // to the failure branch with share_fail.
                        jsonObject = new JSONObject(re);
                        // A reply without msg leaves it empty, and result still decides.
                        msg = jsonObject.optString("msg");
                        result = jsonObject.getBoolean("result");
                    } catch (Exception ignored) {
                    }

                    if (result) {
                        // A reply of {"result":true} shows share_success, while a non-empty msg is
                        // shown instead.
                        mToast.longOnUi(msg.isEmpty() ? R.string.share_success : msg);
                    } else {
                        final String finalMsg = msg;
                        ActUtils.scanForActivity(context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mToast.fast(finalMsg.isEmpty() ? R.string.share_fail : finalMsg);
                                // Reopens the dialog with the same text so the user can edit it
                                // and resend.
                                dialogShareStickers(text);
                            }
                        });

                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Asks for confirmation first, then sends the report on a new thread so the network call stays
     * off the main thread.
     */
    public void reportBadStickerLink(final StickerPack pack) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.sticker_popup_action_report_badlink)
                .setMessage(R.string.text_report_bad_link)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.button_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread() {
                            @Override
                            public void run() {
                                sendBadLinkReport(pack);
                            }
                        }.start();
                    }
                }).show();

    }

    private void sendBadLinkReport(StickerPack pack) {
        // Sent as app_v; ServerChecker matches the same version code in skip_for.
        int version = BuildConfig.VERSION_CODE;
        boolean result = false;
        String msg = "";
        try {
            String client = "";
            // A version code of 0 is treated as "not installed". The first package is preferred
            // and the second is tried next; if neither is found, the client parameters are left
            // out.
            int telegramVer = Utils.getAppVersionCode("org.telegram.messenger", App.getContext());
            if (telegramVer != 0) {
                client = "&client=telegram&client_v=" + telegramVer;
            } else {
                int plusVer = Utils.getAppVersionCode("org.telegram.plus", App.getContext());
                if (plusVer != 0) {
                    client = "&client=telegram.plus&client_v=" + plusVer;
                }
            }
            String reportText = pack.getSourceText();
            // The pack id and source text are URL-encoded, and the host comes from
            // ApiReserve.getHost().
            String response = NetUtils.getRequest(ApiReserve.getHost() + "/stickers/report?id=" + URLEncoder.encode(pack.uniq_id, "UTF-8") + "&app_v=" + version + "&lng=" + (MainActivity.mLangEN ? "en" : "ru") + "&report=" + URLEncoder.encode(reportText, "UTF-8") + client);
            JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.getBoolean("result");
            msg = jsonObject.optString("msg");
        } catch (Exception e) {
            // Any failure leaves result false, including an empty reply or a missing "result" key,
            // and leads to dialogFail.
            e.printStackTrace();
        }

        if (result) {
            if (msg.isEmpty()) {
                mToast.longOnUi(R.string.report_sended);
            } else {
                mToast.longOnUi(msg);
            }
        } else {
            ActUtils.scanForActivity(context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogFail();
                }
            });
        }
    }

    private void dialogFail() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_report_fail, null);
        TextView textView = (TextView) ActUtils.getView(view, R.id.text);
        // Swaps the _botlink_ placeholder for an HTML anchor. Html.fromHtml renders it, and
        // LinkMovementMethod makes it tappable.
        textView.setText(Html.fromHtml(context.getString(R.string.text_send_report_fail).replace("_botlink_", "<a href='http://t.me/StickerReceiverBot'>@StickerReceiverBot</a>")));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(context)
                .setTitle("Send report fail")
                .setView(view)
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
}
