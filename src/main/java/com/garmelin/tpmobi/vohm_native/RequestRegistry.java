/*
 * One shared list of requests: add records a request, cancelAll cancels every recorded one without
 * removing it, and clear empties the list, so both are needed to start afresh. Each method locks
 * the instance, so no call can change the list while another walks it.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the requests VideoLoader sends so that VideosActivity can cancel them on refresh and
 * when it is destroyed.
 */
public class RequestRegistry {
    private static RequestRegistry instance;
    private final List<Request<?>> requests = new ArrayList<>();

    public static synchronized RequestRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new RequestRegistry();
        }
        return instance;
    }

    public synchronized void add(Request<?> request) {
        requests.add(request);
    }

    public synchronized void cancelAll() {
        for (Request<?> request : requests) {
            request.cancel();
        }
    }

    public synchronized void clear() {
        requests.clear();
    }
}
