/*
 * Holds one process-wide Volley request queue and an ImageLoader built on it. The constructor
 * first obtains the queue from getRequestQueue, which builds it lazily with a disk cache in the
 * app cache directory and an HttpURLConnection-based network, then starts it. The ImageLoader
 * wraps that queue and keeps decoded bitmaps in a small in-memory cache keyed by the loader's
 * cache keys.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageLoaderManager {
    private static ImageLoaderManager instance = null;
    private static Context appContext;
    private com.android.volley.RequestQueue requestQueue;
    private com.android.volley.toolbox.ImageLoader imageLoader;

    private ImageLoaderManager(Context context) {
        // Must be assigned before getRequestQueue runs on the next line, because that method reads
        // appContext.
        ImageLoaderManager.appContext = context;
        this.requestQueue = this.getRequestQueue();
        this.imageLoader = new com.android.volley.toolbox.ImageLoader(this.requestQueue,

                new com.android.volley.toolbox.ImageLoader.ImageCache() {
                    private final android.support.v4.util.LruCache<String, Bitmap>
                            cache = new android.support.v4.util.LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });

    }

    public static synchronized ImageLoaderManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderManager(context);
        }
        return instance;
    }

    public com.android.volley.RequestQueue getRequestQueue() {
        // lazy initialize the request queue, the queue instance will be
        // created when it is accessed for the first time

        if (requestQueue == null) {
            // The disk cache is capped at 1024 * 1024 = 1048576 bytes.
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(appContext.getApplicationContext().getCacheDir(), (1024 * 1024));
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            this.requestQueue = new com.android.volley.RequestQueue(cache, network);
            // start() launches the dispatcher threads; requests added before it would wait
            // unprocessed.
            this.requestQueue.start();
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        getRequestQueue().add(req);
    }


    public com.android.volley.toolbox.ImageLoader getImageLoader() {
        return this.imageLoader;
    }
}
