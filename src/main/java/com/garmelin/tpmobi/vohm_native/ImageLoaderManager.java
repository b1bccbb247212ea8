package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Single shared instance; the queue and the image loader are built once, in the constructor.
 */
public class ImageLoaderManager {
    private static ImageLoaderManager instance = null;
    private static Context appContext;
    private com.a.a.o requestQueue;
    private com.a.a.a.h imageLoader;

    private ImageLoaderManager(Context context) {
        ImageLoaderManager.appContext = context;
        this.requestQueue = this.getRequestQueue();
        this.imageLoader = new com.a.a.a.h(this.requestQueue,

                new com.a.a.a.h.b() {
                    // In-memory store built with 20 and keyed by url, separate from the directory
                    // cache in getRequestQueue.
                    private final android.support.v4.h.g<String, Bitmap>
                            cache = new android.support.v4.h.g<String, Bitmap>(20);

                    @Override
                    public Bitmap a(String url) {
                        return cache.a(url);
                    }

                    @Override
                    public void a(String url, Bitmap bitmap) {
                        cache.a(url, bitmap);
                    }
                });

    }

    public static synchronized ImageLoaderManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderManager(context);
        }
        return instance;
    }

    public com.a.a.o getRequestQueue() {
        // lazy initialize the request queue, the queue instance will be
        // created when it is accessed for the first time

        if (requestQueue == null) {
            // Kept under the app cache directory, with a limit of 1024 * 1024 = 1,048,576.
            com.a.a.a.c cache = new com.a.a.a.c(appContext.getApplicationContext().getCacheDir(), (1024 * 1024));
            com.a.a.a.a network = new com.a.a.a.a(new com.a.a.a.g());
            this.requestQueue = new com.a.a.o(cache, network);
            // The queue is started here, right after creation.
            this.requestQueue.a();
        }

        return requestQueue;
    }

    /**
     * Goes through getRequestQueue, so a queue exists before req is added.
     */
    public <T> void addToRequestQueue(com.a.a.n<T> req) {
        getRequestQueue().a(req);
    }


    public com.a.a.a.h getImageLoader() {
        return this.imageLoader;
    }
}
