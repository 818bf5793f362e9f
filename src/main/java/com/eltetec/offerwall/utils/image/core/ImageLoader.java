/*
 * Loads images for ImageViews through one shared instance. displayImage tags the view with the URL
 * and serves a memory hit at once; otherwise it runs load on a fixed pool. load reads the disk
 * copy or downloads the image, stores the bytes and the bitmap as the options allow, and the
 * result is posted to the main thread. init builds the pool and the memory cache from an
 * ImageLoaderConfig, and it runs on first use with a default config if nobody called it. The
 * view's tag decides whether a late result is still wanted.
 */
package com.eltetec.offerwall.utils.image.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.eltetec.offerwall.utils.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on its pool, keeps them on disk and in memory as the DisplayOptions ask, and
 * sets the bitmap on the main thread (unless the view was given another URL meanwhile).
 */
public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static final ImageLoader instance = new ImageLoader();

    private ImageLoaderConfig config;
    private ExecutorService pool;
    private LruCache<String, Bitmap> memory;

    public static ImageLoader getInstance() {
        return instance;
    }

    public synchronized void init(ImageLoaderConfig newConfig) {
        // The pool is rebuilt only when there is none or its size changed; the old pool is shut
        // down, which lets queued loads finish but accepts no new ones.
        if (pool == null || config.threadPoolSize != newConfig.threadPoolSize) {
            if (pool != null) pool.shutdown();
            pool = Executors.newFixedThreadPool(Math.max(1, newConfig.threadPoolSize));
        }
        // The cache counts bytes, since sizeOf returns getByteCount, and memoryCacheSize is scaled
        // by 1024. For example, 4096 gives 4 MiB, and the minimum is 1 KiB.
        memory = new LruCache<String, Bitmap>(Math.max(1, newConfig.memoryCacheSize) * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // Every init gets a fresh, empty memory cache; bitmaps held in the old cache are no longer
        // found.
        config = newConfig;
    }

    public void displayImage(final String url, final ImageView view) {
        final ImageLoaderConfig c;
        final LruCache<String, Bitmap> cache;
        // Config and cache are read together under the lock, so a concurrent init can't pair one
        // config with another config's cache; the task below keeps using these copies.
        synchronized (this) {
            if (config == null) init(new ImageLoaderConfig.Builder(view.getContext()).build());
            c = config;
            cache = memory;
        }
        // Tagging before any early return means a view reused for another URL, or for none, drops
        // the result of its earlier request.
        view.setTag(url);
        if (url == null || url.isEmpty()) return;   // an ad or offer without this image
        // With memory caching off, every call goes to the pool, where load may still find a disk
        // copy.
        Bitmap cached = c.displayOptions.cacheInMemory ? cache.get(url) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(c, cache, url);
                // ImageViews may only be changed on the main thread, so the result is posted
                // there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips a result whose view has since been given another URL, such as a
                        // reused row.
                        if (bitmap != null && url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(ImageLoaderConfig c, LruCache<String, Bitmap> cache, String url) {
        try {
            // The file name is the hex form of the URL string's hashCode, so the same URL always
            // maps to the same file.
            File file = new File(c.context.getCacheDir(), "eltetec_images/" + Integer.toHexString(url.hashCode()));
            byte[] data;
            // A disk copy is used only when disk caching is on; with it off, every load downloads.
            if (c.displayOptions.cacheOnDisk && file.exists()) {
                data = read(new FileInputStream(file));
            } else {
                data = read(new URL(url).openStream());
                if (c.displayOptions.cacheOnDisk) {
                    // Creates the eltetec_images folder under the cache directory when it is
                    // missing; the result is not checked because the folder may already exist.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = c.displayOptions.bitmapConfig;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // A null bitmap means the bytes did not decode; it is neither cached nor shown.
            if (bitmap != null && c.displayOptions.cacheInMemory) cache.put(url, bitmap);
            return bitmap;
        } catch (IOException e) {
            Logger.error(TAG, "load " + url + " : " + e);
            return null;
        }
    }

    private static byte[] read(InputStream stream) throws IOException {
        // Try-with-resources closes the given stream even when reading fails.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies chunks until the end of the stream, so the whole body is held in memory
            // before decoding.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
