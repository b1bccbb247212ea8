/*
 * Posts one push notification to a remote notify endpoint with Volley and records the outcome
 * locally. sendNotification builds the request URL from VohApi's format string and credentials
 * plus the URL-encoded title, message and expiry, then queues a POST on the shared
 * RequestQueueManager queue. Either callback saves the notification under the batch ID as
 * "delivered" or "failed" through SendNotificationApiModel. When that save succeeds, the activity
 * given at construction reloads that batch's list with the same status. The callbacks run after
 * sendNotification has returned, so result and status are not set when the call ends.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.net.URLEncoder;
import java.util.UUID;

public class NotificationSender {
    RecyclerView recyclerView;
    Context context;
    android.support.v7.app.AppCompatActivity activity;
    /**
     * result holds the raw text of the last reply, and status becomes a one-element {"error"}
     * array on either failure path; neither is read in this class.
     */
    String result, status[];
    private String title;

    /**
     * The activity is stored under the wider AppCompatActivity type, and each callback casts it
     * back to SendNotificationActivity to call loadNotifications.
     */
    public NotificationSender(RecyclerView recyclerView, String title, Context context, SendNotificationActivity activity){
        this.recyclerView = recyclerView;
        this.title = title;
        this.context = context;
        this.activity = activity;
    }

    private Context getContext(){
        return context;
    }

    public void sendNotification(String notificationTitle, String message, String expiry, UUID batchId){
        //post the notification and persist status against batchID

        try {
            // Each value is URL-encoded whole (UTF-8), newlines included.
            // A null argument throws here, and the outer
            // catch drops the send silently.
            final String url = String.format(VohApi.notifyUrlFormat(),
                    VohApi.notifyUser(),
                    VohApi.notifyToken(),
                    URLEncoder.encode(notificationTitle, "UTF-8"),
                    URLEncoder.encode(message, "UTF-8"),
                    URLEncoder.encode(expiry, "UTF-8"));

            // URLEncoder already turns newlines in the three values into %0A, so replaceAll only
            // changes newlines that come from the format string or the credential strings.
            com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url.replaceAll("\n", "%0A"),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            result = response;
                            // A reply without "message_id" counts as failed, and as on the error
                            // path it is saved as "failed" and reloaded.
                            if (response == null || (response.contains("message_id") == false)) {
                                status = new String[]{"error"};
                                if(SendNotificationApiModel.saveSentNotification(batchId, notificationTitle, message, expiry, "failed", context, recyclerView)){
                                    ((SendNotificationActivity) activity).loadNotifications(batchId, "failed");
                                }
                            }else{
                                if(SendNotificationApiModel.saveSentNotification(batchId, notificationTitle, message, expiry, "delivered", context, recyclerView)){
                                    ((SendNotificationActivity) activity).loadNotifications(batchId, "delivered");
                                } else{
                                    Log.e("SendNotify onPostEx", "save did not succeed after send");
                                }
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                        try{
                            if(SendNotificationApiModel.saveSentNotification(batchId, notificationTitle, message, expiry, "failed", context, recyclerView)){
                                ((SendNotificationActivity) activity).loadNotifications(batchId, "failed");
                            } else{
                                Log.e("SendNotify onPostEx", "save failed did not succeed upon failure");
                            }
                            status = new String[]{"error"};
                        }catch(Exception ex){}
                }
            });

            // A 60-second timeout, zero retries and a backoff multiplier of 1 mean a timed-out
            // POST is never resent. The timeout reaches onErrorResponse instead, and the
            // notification is saved as failed.
            stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000,
                    0,
                    1));
            RequestQueueManager.getInstance(getContext()).addToRequestQueue(stringRequest);

        } catch (Exception ex){
        }
    }

}
