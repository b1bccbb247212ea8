/*
 * Each broadcast builds one GET request to VohApi.pingUrl() and queues it on the shared
 * RequestQueueManager; the reply or error is only logged under the "PingService" tag.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Fired by the repeating alarm InitialActivity sets: calls the server's ping URL.
 */
public class PingService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive returns as soon as the request is queued; the answer arrives later through
        // Volley's callbacks.
        StringRequest ping = new StringRequest(com.android.volley.Request.Method.GET, VohApi.pingUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("PingService", "Ping answered: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PingService", "Ping failed: " + error);
                    }
                });
        // The application context is passed so the shared queue is not tied to the receiver's
        // short-lived context.
        RequestQueueManager.getInstance(context.getApplicationContext()).addToRequestQueue(ping);
    }
}
