package com.brivitor.stickerpackstg.utils;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

/**
 * Events and errors reported to Yandex Metrica.
 */
public class Analytics {

    /**
     * placeholder: the app's own Metrica key is not part of the sources
     */
    static final String METRICA_API_KEY = "00000000-0000-0000-0000-000000000000";

    public static void setup(Context context) {
        YandexMetrica.activate(context.getApplicationContext(), METRICA_API_KEY);
    }

    /**
     * event with {param: value}; an empty value sends {param: ""}
     */
    public static void sendReport(String event, String param, String value) {
        try {
            sendReportJson(event, new JSONObject().put(param, value));
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    public static void sendReportJson(String event, JSONObject json) {
        YandexMetrica.reportEvent(event, json.toString());
    }

    public static void sendError(String message, Throwable e) {
        YandexMetrica.reportError(message, e);
    }
}
