/*
 * Joins log messages into one string and appends each as a line with a bracketed timestamp to a
 * file on external storage or, when that is not writable, the app cache directory. Logcat output
 * happens only while IS_DEBUG is set, and file output while WRITE_TO_FILE is set. The target file
 * is chosen lazily on the first write or share if init was not called. sendLog reads the whole
 * file back and hands it to the share helper.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.brivitor.stickerpackstg.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MyLog {
    public final static boolean IS_DEBUG = false;
    private final static String LOG_TAG = "tstickers";
    private final static boolean WRITE_TO_FILE = true;
    private static File logWriteFile;

    public static void init() {
        if (WRITE_TO_FILE) setLogFile();
    }

    /**
     * Each argument goes through String.valueOf with no separator, so log("a", null, 3) writes
     * "anull3".
     */
    public static void log(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object object : objects) {
            sb.append(String.valueOf(object));
        }
        log(sb.toString());
    }

    public static void log(String objects) {
        if (IS_DEBUG) Log.d(LOG_TAG, objects);
        if (WRITE_TO_FILE) writeToFile(objects);
    }

    public static void log(Exception e) {
        if (IS_DEBUG) Log.e(LOG_TAG, String.valueOf(e), e);
        if (WRITE_TO_FILE) writeToFile(Log.getStackTraceString(e));
    }

    private static void setLogFile()
    {
    	File dir = Environment.getExternalStorageDirectory();
    	if(!dir.canWrite())
    		dir = App.getContext().getCacheDir();
    	logWriteFile = new File(dir, "stickers_debug_log.log");
    }
    
    /**
     * Opens the file in append mode for every message, so earlier lines survive restarts; failures
     * are only printed to stderr.
     */
    private static void writeToFile(String message) {
        if (logWriteFile == null)
            setLogFile();
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(logWriteFile, true));
            // The timestamp is passed in whole seconds, dividing milliseconds by 1000.
            writer.append("[" + Utils.TimestampToDate(System.currentTimeMillis() / 1000) + "] " + message);
            writer.newLine();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the log file's text (empty when nothing was written).
     */
    public static void sendLog(Context context) {
        if (logWriteFile == null)
            setLogFile();
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(logWriteFile));
            for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.shareText(logWriteFile.getName(), text.toString(), context);
    }

}
