/*
 * Keeps one Volley RequestQueue for the whole process, built lazily on first use and started at
 * once so queued requests begin running; callers get the singleton with getInstance and submit
 * through addToRequestQueue.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class RequestQueueManager {
    private static RequestQueueManager instance;
    private RequestQueue requestQueue;
    private static Context appContext;

    private RequestQueueManager(Context context){
        appContext = context;
        requestQueue = getRequestQueue();

    }

    /**
     * Synchronized so two first calls cannot build two instances; only the first caller's context
     * is kept.
     */
    public static synchronized RequestQueueManager getInstance(Context context){
        if(instance == null){
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue(){
        if(requestQueue == null){
            // The disk cache in the app's cache directory is capped at 1024 * 1024 bytes, one MiB.
            Cache cache = new DiskBasedCache(appContext.getApplicationContext().getCacheDir(), 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());

            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request){
        getRequestQueue().add(request);
    }
}
