/*
 * Loads the notification lists kept as JSON arrays in the app's SharedPreferences and shows them
 * in a RecyclerView. Each public load method first sets the shared preferences handle and then
 * starts an AsyncTask. The task parses and filters the stored array on a background thread, sorts
 * it newest first and builds a new adapter into the adapter field. Its onPostExecute then attaches
 * that adapter on the UI thread and shows either the list or a message in emptyView. One task
 * reads received notifications and the other sent ones, and both read their dates through
 * receivedTime.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class NotificationsLoader {
    List<NotificationsApiModel> notifications;
    Context context;
    private  String key;
    /**
     * Static, so every loader instance shares one handle. Each load method assigns it before
     * starting its task, and the task reads it only in doInBackground, so a task must not start
     * before that assignment.
     */
    private static SharedPreferences preferences;
     /**
      * Holds the adapter given to the constructor until a task replaces it in doInBackground.
      * onPostExecute attaches whatever this field holds, so a run whose parsing fails shows the
      * earlier adapter.
      */
     RecyclerView.Adapter adapter;
     RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView emptyView;
    android.support.v7.app.ActionBar actionBar;
    android.support.v7.app.AppCompatActivity activity;
    public NotificationsLoader(RecyclerView recyclerView, RecyclerView.Adapter adapter, String key,
                               ProgressBar progressBar, TextView emptyView, List<NotificationsApiModel> notifications, Context context, android.support.v7.app.ActionBar actionBar, android.support.v7.app.AppCompatActivity activity){
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.key = key;
        this.progressBar = progressBar;
        this.emptyView = emptyView;
        this.notifications = notifications;
        this.context = context;
        this.actionBar = actionBar;
        this.activity=activity;
    }

    public void loadNotifications(){
        // Must come before execute; otherwise a first run reads a null handle in doInBackground
        // and ends in the caught NullPointerException.
        preferences = context.getSharedPreferences(
                context.getString(R.string.app_preference), Context.MODE_PRIVATE);
        new NotificationsTask().execute();
    }

    public void loadSentNotifications(UUID batchId, String filter){
        preferences = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.app_preference), Context.MODE_PRIVATE);
        new SentNotificationsTask(batchId, filter).execute();
    }
    /** A stored DateReceived (DateFormat's date-time format) as the time it was written from; 0 if unreadable. */
    static long receivedTime(String dateReceived) {
        try {
            return DateFormat.getDateTimeInstance().parse(dateReceived).getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    private class NotificationsTask extends AsyncTask<Boolean,Void, List<NotificationsApiModel>> {
        public NotificationsTask(){
        }

        @Override
        protected List<NotificationsApiModel> doInBackground(final Boolean... params){
            List<NotificationsApiModel> models = new ArrayList<>();
            Gson myGson = new GsonBuilder().create();
            try {
                // A missing key gives null and skips parsing, so the adapter is built over an
                // empty list, which onPostExecute reports as no notifications.
                String stringJson = preferences.getString("notifications", null);
                if (stringJson != null) {

                    // Gson parses the whole array at once. Malformed JSON throws before any model
                    // is added, is caught below and leaves the adapter field unchanged.
                    for (NotificationsApiModel notification : new ArrayList<>(Arrays.asList(myGson.fromJson(stringJson, NotificationsApiModel[].class)))) {
                        // Drops any entry whose message contains the substring "null" anywhere in
                        // its text. An entry with no message throws a NullPointerException here,
                        // which stops the loop and is caught below.
                        if (!notification.getMessage().contains("null")) {
                            models.add(notification);
                        }
                    }
                }
                Log.e("LASTfromSHARED LIST OBJ", String.valueOf(models.size()));
                // The order is newest first. dateReceived texts are read back as the times they
                // were written from (receivedTime), compared and then reversed, so the list is in
                // time order whatever the locale's date format.
                Collections.sort(models, Collections.reverseOrder(new Comparator<NotificationsApiModel>() {
                    public int compareByReceivedTime(NotificationsApiModel one, NotificationsApiModel other) {
                        return Long.compare(receivedTime(one.getDateReceived()), receivedTime(other.getDateReceived()));
                    }

                    @Override
                    public int compare(NotificationsApiModel one, NotificationsApiModel other) {
                        return compareByReceivedTime(one, other);
                    }
                }));

                // Built off the UI thread and attached only in onPostExecute. The activity must be
                // a NotificationsActivity; otherwise the cast throws and is caught, and the old
                // adapter stays.
                adapter= new NotificationAdapter(models,recyclerView, ((NotificationsActivity) activity));

            }catch (Exception ex){
                ex.printStackTrace();
            }catch (Throwable t)
            {

            }
            // Returned even after a failure. onPostExecute only hands this list to super and reads
            // the adapter field instead.
            return models;
        }

        @Override
        protected void onPostExecute(List<NotificationsApiModel> models) {
            recyclerView.setAdapter(adapter);
            if (adapter==null ||adapter.getItemCount() < 1) {
                emptyView.setText("No notifications were found");
                emptyView.setVisibility(View.VISIBLE);

            }else{
                emptyView.setVisibility(View.GONE);
                // Scrolls to the last position, which after the newest-first sort holds the oldest
                // entry; for example, with 5 items it goes to position 4.
                recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount()-1);
            }
            progressBar.setVisibility(View.INVISIBLE);
            super.onPostExecute(models);
        }

        @Override
        protected void onCancelled(){
            // AsyncTask calls this in place of onPostExecute for a cancelled task, so the adapter
            // built in the background is not attached.
            emptyView.setText("Sorry your request was cancelled unexpectedly");
            emptyView.setVisibility(View.VISIBLE);
            super.onCancelled();
        }
    }

    private class SentNotificationsTask extends AsyncTask<Boolean,Void, List<SendNotificationApiModel>> {
        private UUID requestId;
        private String label;
        public SentNotificationsTask(UUID requestId, String label){
            this.label = label;
            this.requestId = requestId;
        }

        @Override
        protected List<SendNotificationApiModel> doInBackground(final Boolean... params){
            List<SendNotificationApiModel> models = new ArrayList<>();
            Gson myGson = new GsonBuilder().create();
            try {
                // Same flow as the received list, but over the sentNotifications key, and it keeps
                // every entry whose message is not null.
                String stringJson = preferences.getString("sentNotifications", null);
             if (stringJson != null) {
                 Log.e("Get Notifications", stringJson);

                 for (SendNotificationApiModel notification : new ArrayList<>(Arrays.asList(myGson.fromJson(stringJson, SendNotificationApiModel[].class)))) {
                     if(notification.getMessage()!=null){
                         models.add(notification);
                     }
                 }
             }
                Collections.sort(models, Collections.reverseOrder(new Comparator<SendNotificationApiModel>() {
                    public int compareByReceivedTime(SendNotificationApiModel one, SendNotificationApiModel other) {
                        return Long.compare(receivedTime(one.getDateReceived()), receivedTime(other.getDateReceived()));
                    }

                    @Override
                    public int compare(SendNotificationApiModel one, SendNotificationApiModel other) {
                        return compareByReceivedTime(one, other);
                    }
                }));

                // The activity must be a SendNotificationActivity; otherwise the cast throws, the
                // Throwable is swallowed and the adapter field keeps its earlier value.
                adapter= new NotificationListAdapter(models,recyclerView, ((SendNotificationActivity) activity));

            }catch (Throwable t)
            {

            }
            return models;
        }

        @Override
        protected void onPostExecute(List<SendNotificationApiModel> models) {
            recyclerView.setAdapter(adapter);
            if (adapter==null ||adapter.getItemCount() < 1) {
                emptyView.setText("Send your first notification. it's great!");
                emptyView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.GONE);
            }
            // An item count is never below zero, so this scroll runs whenever an adapter is
            // attached.
            if(recyclerView.getAdapter()!=null && recyclerView.getAdapter().getItemCount()>-1)
            {
                recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount());
            }
            super.onPostExecute(models);
        }

        @Override
        protected void onCancelled(){
            emptyView.setText("Sorry your request was cancelled unexpectedly");
            emptyView.setVisibility(View.VISIBLE);
            super.onCancelled();
        }
    }


}
