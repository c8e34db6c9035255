/*
 * Loads images from URLs through one app-wide cache with two levels: soft references to decoded
 * drawables in memory, and files in the context's cache directory named by an MD5 hash of the URL.
 * Downloads run on a pool of five threads. load fills an ImageView directly and ignores results
 * for a view that has since been given another URL. loadAsyncEx and loadSync deliver the file path
 * instead, and loadAsyncEx merges concurrent requests for one URL into a single download. The
 * shared maps are guarded by _lock.
 */
package com.lenovo.weibo.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {

    /**
     * Most attempts downloadImage makes per call.
     */
    private static final int RETRY_TIME = 3;
    private final Object _lock = new Object();

    public interface ImageCallbackEx {
        public void onImageLoaded(String path, String url);
    }

    private ExecutorService pool;

    /**
     * Keyed by URL hash; the garbage collector may clear the values, and a cleared entry is
     * removed the next time it is read.
     */
    private HashMap<String, SoftReference<Drawable>> _cache;

    /** Weak keys: a view is forgotten once nothing else holds it. */
    private WeakHashMap<ImageView, String> _imageViews;

    /**
     * Callbacks waiting on a download in progress, keyed by URL hash; a key is present only while
     * its job runs.
     */
    private HashMap<String, List<ImageCallbackEx>> _callbackExs;

    private static ImageCache sInstance = null;

    public static synchronized ImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    private ImageCache() {
        _cache = new HashMap<String, SoftReference<Drawable>>();
        _imageViews = new WeakHashMap<ImageView, String>();
        _callbackExs = new HashMap<String, List<ImageCallbackEx>>();
        pool = Executors.newFixedThreadPool(5);
    }

    private String getHash(String url) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            // The hex text of a signed BigInteger drops leading zeros, and if MD5 is unavailable
            // the URL itself is returned as the name.
            url = new BigInteger(digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
        }
        return url;
    }

    private Drawable drawableFromCache(String url, String hash) {
        Drawable d = null;
        synchronized (_lock) {
            if (_cache.containsKey(hash)) {
                SoftReference<Drawable> ref = _cache.get(hash);
                if (ref != null) {
                    d = ref.get();
                    if (d == null) {
                        _cache.remove(hash);
                    }
                }
            }
        }
        return d;
    }

    private Drawable downloadImage(String url, Context context) {

        String hash = getHash(url);
        Drawable d = null;
        int retryTime = 0;
        // Allows up to three attempts; the post-increment makes retryTime reach 3 after the third
        // try, which stops the loop.
        while (d == null && retryTime++ < RETRY_TIME) {
            InputStream is = null;
            FileOutputStream fo = null;
            try {
                File f = new File(context.getCacheDir(), hash);
                // Written under this thread's own name and renamed once complete, so another
                // thread loading the same URL never reads or spoils a partial file.
                File tmp = new File(context.getCacheDir(), hash + "." + Thread.currentThread().getId());
                if (tmp.exists())
                    tmp.delete();

                is = new URL(url).openConnection().getInputStream();
                // If the temp file cannot be created, nothing is written, but the final file is
                // still read, which succeeds if another thread already stored it.
                if (tmp.createNewFile()) {
                    fo = new FileOutputStream(tmp);

                    int size = 0;
                    byte[] buffer = new byte[256];
                    while ((size = is.read(buffer)) > 0) {
                        fo.write(buffer, 0, size);
                    }

                    fo.flush();
                    fo.close();
                    tmp.renameTo(f);
                }
                // A null drawable from an unreadable file is stored as well, is dropped on its
                // next read, and causes another attempt here.
                d = Drawable.createFromPath(f.getAbsolutePath());
                synchronized (_lock) {
                    _cache.put(hash, new SoftReference<Drawable>(d));
                }

            } catch (Exception ex) {

                Log.e(this.getClass().getName(), ex.getMessage(), ex);
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {
                }
                try {
                    if (fo != null)
                        fo.close();
                } catch (Exception e) {
                }
            }
        }

        return d;
    }

    /**
     * Downloads only when no cached file exists, and returns null when there is still none
     * afterwards.
     */
    private String loadSyncEx(String url, String hash, Context context) {

        String path = null;
        File f = new File(context.getCacheDir(), hash);
        if (!f.exists()) {
            downloadImage(url, context);
        }
        if (f.exists()) {
            path = f.getAbsolutePath();
        } 

        return path;
    }

    public void load(String url, ImageView imageView, int defaultImgId) {
        String hash = getHash(url);
        synchronized (_lock) {
            // Recording the view's current URL lets queueJob's handler drop results meant for an
            // earlier URL of the same view.
            _imageViews.put(imageView, url);
        }
        // Checks memory first, then the disk file, and downloads only when both miss.
        Drawable d = drawableFromCache(url, hash);

        if (d != null) {
            imageView.setImageDrawable(d);
        } else {
            Context context = imageView.getContext();

            File f = new File(context.getCacheDir(), hash);
            if (f.exists()) {
                d = Drawable.createFromPath(f.getAbsolutePath());
            }

            if (d != null) {
                imageView.setImageDrawable(d);
                synchronized (_lock){
                    _cache.put(hash, new SoftReference<Drawable>(d));
                }
            } else {
                if (defaultImgId > 0) {
                    imageView.setImageResource(defaultImgId);
                }
                queueJob(url, imageView);
            }
        }
    }

    public void queueJob(final String url, final ImageView imageView) {

        // Bound to the calling thread's looper, so load must be called on a thread with a looper,
        // normally the UI thread, which is also where the view is updated.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                String tag;
                synchronized (_lock) {
                    tag = _imageViews.get(imageView);
                }
                // The image is applied only if the view still wants this URL.
                if (tag != null && tag.equals(url)) {
                    if (msg.obj != null) {
                        imageView.setImageDrawable((Drawable) msg.obj);
                    }
                }
            }
        };

        pool.execute(new Runnable() {
            public void run() {

                Message message = Message.obtain();
                message.obj = downloadImage(url, imageView.getContext());
                if (message.obj != null) {
                    handler.sendMessage(message);
                }
            }
        });
    }

    public String loadSync(String url, Context context) {
        String hash = getHash(url);
        return loadSyncEx(url, hash, context);
    }

    public void loadAsyncEx(final String url, ImageCallbackEx callback, final Context context) {
        final String hash = getHash(url);

        synchronized (_lock) {
            List<ImageCallbackEx> callbacks = _callbackExs.get(hash);
            // An existing list for this hash means a download is already running, so the new
            // callback joins it and no second job starts.
            if (callbacks != null) {
                if (callback != null) {
                    callbacks.add(callback);
                }
                return;
            } else {
                callbacks = new ArrayList<ImageCallbackEx>();
                if (callback != null) {
                    callbacks.add(callback);
                }
                _callbackExs.put(hash, callbacks);
            }
        }

        pool.execute(new Runnable() {
            public void run() {
                String path = loadSyncEx(url, hash, context);
                List<ImageCallbackEx> callbacks;
                synchronized (_lock) {
                    // Removing the list under the lock closes the batch; a later call for this URL
                    // starts a new download.
                    callbacks = _callbackExs.remove(hash);
                }

                // Callbacks run on the main looper, each receiving the same path, which is null if
                // the download failed.
                Handler handle = newHandler();
                Message msg = handle.obtainMessage();

                msg.obj = new MsgObj(path, url, callbacks);
                handle.sendMessage(msg);
            }
        });

    }

    private class MsgObj {
        public String mPath;

        public String mUrl;

        List<ImageCallbackEx> mCallbackExs = null;

        MsgObj(String path, String url, List<ImageCallbackEx> callbacks) {
            mPath = path;
            mUrl = url;
            mCallbackExs = callbacks;
        }
    }

    private Handler newHandler() {
        return new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                MsgObj msObj = (MsgObj) msg.obj;
                if (msObj.mCallbackExs != null) {
                    for (ImageCallbackEx iter : msObj.mCallbackExs) {
                        iter.onImageLoaded(msObj.mPath, msObj.mUrl);
                    }
                }
            }
        };
    }
}
