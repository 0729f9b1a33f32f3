/*
 * Runs a subclass's background() on its own thread and delivers preExecute, postExecute, progress
 * and cancel callbacks around it. load() calls preExecute() on the caller's thread and starts the
 * worker; when background() returns, postUI is posted to the handler and calls postExecute()
 * there. The cancelled flag is checked before and after background() and again on the handler's
 * thread, so cancelling at any of these points skips what remains.
 */
package com.brivitor.stickerpackstg.custom.loader;

import android.os.Handler;
import android.os.Looper;

import com.brivitor.stickerpackstg.utils.MyLog;

abstract public class DataLoader implements LoaderInterface {

    private static final int version = 2;

    /**
     * Handler() binds to the Looper of the thread that constructs the loader, so build loaders on
     * a thread that has one.
     */
    private Handler handler = new Handler();
    public boolean cancelled = false;

    private final String LOCK = "";

    private final Thread backgroundThread = new Thread() {
        @Override
        public void run() {


            if (!cancelled) {
                background();
            }

            if (!cancelled) {
                synchronized (LOCK) {
                    handler.post(postUI);
                }
            }

        }
    };

    private final Runnable postUI = new Runnable() {
        @Override
        public void run() {
            if (!cancelled) {
                postExecute();
            }
        }
    };

    private final Runnable cancelUI = new Runnable() {
        @Override
        public void run() {
            onCancel();
        }
    };

    public DataLoader load() {
        if (!cancelled) {
            preExecute();
            // A Thread can start only once, so a second load() on the same instance throws.
            backgroundThread.start();
        }
        return this;
    }

    public void execute() {
        load();
    }


    public void preExecute() {
        MyLog.log("preExecute");
    }

    public void postExecute() {
        MyLog.log("postExecute");
    }

    public void onProgressUpdate() {
        MyLog.log("onProgressUpdate");
    }

    public void progressUpdate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MyLog.log("progressUpdate");
                synchronized (LOCK) {
                    onProgressUpdate();
                }
            }
        });
    }

    public void onCancel() {

    }

    public void cancel() {
        cancelled = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onCancel();
        } else {
            backgroundThread.interrupt();
            handler.post(cancelUI);
        }
    }

}
