/*
 * Resolves an image URL in three tiers: the LruCache; then a file under the cache dir, which is
 * decoded and put in memory; then a download on a shared three-thread pool that writes the file
 * and decodes it the same way. The per-instance mLoading set keeps one download per URL in flight,
 * and a finished download posts its callback to the main thread. File names come from the URL,
 * sanitized or hashed, inside the chosen subdirectory, so the naming setters must be set before
 * images are stored and kept unchanged afterwards.
 */
package com.brivitor.stickerpackstg.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images by URL: a memory cache of decoded bitmaps over a disk cache under the app's cache dir,
 * filled by background downloads.
 */
public class ImageCache {

    /**
     * Static, so every instance shares these three worker threads.
     */
    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(3);
    private final HashSet<String> mLoading = new HashSet<>();
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Context mContext;
    /**
     * LruCache's default size counts entries, so this holds 50 bitmaps whatever their byte size.
     */
    private LruCache<String, Bitmap> mMemory = new LruCache<>(50);
    private String mSubDirectory = "images";
    private Runnable mCallback;
    private boolean mReadFromCacheDirectly = false;
    private boolean mReadFromCacheWhenIgnored = false;
    private boolean mUrlHashNames = false;

    /**
     * While set (during a scroll), no download starts; cached files are still read when
     * setReadFromCacheWhenIgnored(true).
     */
    public boolean skipDownloadButRead = false;

    public ImageCache(Context context) {
        // Keeps the application context when there is one, so the cache does not hold on to the
        // given activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static String getImageCacheDir(Context context) {
        return new File(getCacheDir(context), "images").getAbsolutePath();
    }

    public ImageCache setCacheLimit(int count) {
        // A new LruCache is made, so every bitmap cached so far is dropped.
        mMemory = new LruCache<>(count);
        return this;
    }

    public ImageCache setCallback(Runnable callback) {
        mCallback = callback;
        return this;
    }

    public ImageCache setReadFromCacheWhenIgnored(boolean read) {
        mReadFromCacheWhenIgnored = read;
        return this;
    }

    /**
     * Changes every file name, so files saved under the other scheme are no longer found.
     */
    public ImageCache setSaveImagesAsUrlHashSet(boolean hashNames) {
        mUrlHashNames = hashNames;
        return this;
    }

    public void setSubDirectory(String subDirectory) {
        mSubDirectory = subDirectory;
    }

    /**
     * getDrawable on the main thread then only reads the cache
     */
    public void setReadFromCacheDirectly(boolean direct) {
        mReadFromCacheDirectly = direct;
    }

    public boolean hasImage(String url) {
        return mMemory.get(url) != null;
    }

    public void remove(String url) {
        mMemory.remove(url);
    }

    /**
     * Shows the cached image, or the placeholder while a download runs; the callback fires when
     * it is done.
     */
    public void setImageOrLoad(ImageView view, String url, int placeholderRes) {
        // While skipping, only memory is read unless reading when ignored is on; otherwise the
        // disk file is tried as well.
        Bitmap bitmap = !skipDownloadButRead || mReadFromCacheWhenIgnored ? cached(url) : mMemory.get(url);
        // A download starts only when nothing was shown and skipping is off. mCallback may be
        // null, in which case nothing is posted.
        if (!show(view, bitmap, placeholderRes) && !skipDownloadButRead) download(url, mCallback);
    }

    public void loadImageToView(final String url, final ImageView view, int placeholderRes) {
        if (show(view, cached(url), placeholderRes)) return;
        download(url, new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after a successful fetch, which has already put the
                // bitmap in memory.
                Bitmap loaded = mMemory.get(url);
                if (loaded != null) view.setImageBitmap(loaded);
            }
        });
    }

    /**
     * the image, or the placeholder when there is none yet (false)
     */
    private static boolean show(ImageView view, Bitmap bitmap, int placeholderRes) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(placeholderRes);
        }
        return bitmap != null;
    }

    /**
     * From the caches; off the main thread a missing image is downloaded first. Null when none.
     */
    public Drawable getDrawable(String url) {
        Bitmap bitmap = cached(url);
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        // Off the main thread the call blocks on the fetch. On the main thread a background
        // download starts, unless direct reading is set, and this call returns null.
        if (bitmap == null && !mainThread) {
            bitmap = fetch(url);
        } else if (bitmap == null && !mReadFromCacheDirectly) {
            download(url, null);
        }
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }

    private Bitmap cached(String url) {
        Bitmap bitmap = mMemory.get(url);
        return bitmap != null ? bitmap : readFile(url);
    }

    private void download(final String url, final Runnable done) {
        synchronized (mLoading) {
            // A URL that is already loading is ignored together with its callback, so a second
            // caller is not told when the download finishes.
            if (!mLoading.add(url)) return;
        }
        DOWNLOADS.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(url);
                synchronized (mLoading) {
                    // Cleared before the callback is posted, and also on failure, so a later
                    // request can retry.
                    mLoading.remove(url);
                }
                // The callback runs only when the fetch decoded a bitmap.
                if (bitmap != null && done != null) mMainHandler.post(done);
            }
        });
    }

    private Bitmap fetch(String url) {
        File file = file(url);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            // Creates the subdirectory on first use.
            file.getParentFile().mkdirs();
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            out.close();
            in.close();
            // Decoding from the written file also fills the memory cache.
            return readFile(url);
        } catch (Exception e) {
            MyLog.log(e);
            // A partial or failed file is deleted so that a later read does not treat it as
            // cached.
            file.delete();
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private Bitmap readFile(String url) {
        File file = file(url);
        if (!file.exists()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // An undecodable file gives null and is not cached, so it is decoded again next time.
        if (bitmap != null) mMemory.put(url, bitmap);
        return bitmap;
    }

    private File file(String url) {
        String name = mUrlHashNames ? md5(url) : url.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(new File(getCacheDir(mContext), mSubDirectory), name);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Writes two lowercase hex digits per digest byte, giving 32 characters for MD5.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing throws, the decimal hashCode of the URL becomes the name.
            return String.valueOf(text.hashCode());
        }
    }
}
