/*
 * Record of one notification sent from this device. The records are stored together as a Gson JSON
 * array under the 'sentNotifications' key of the app's private preference file.
 * saveSentNotification reads that array, drops any earlier sent or failed entry with the same id,
 * stamps the new entry with the current date and time, and writes the array back. The getters and
 * getTimeSince read the fields back, and toString gives the record as JSON.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SendNotificationApiModel {
    private UUID NotifyId;
    /**
     * Gson uses these field names, capitals included, as the JSON keys, so renaming one means
     * older stored entries no longer fill it.
     */
    private String Title, Message, DateReceived, DateExpiry, Status;

    /**
     * Static, and reassigned on every save; nothing the next save depends on is kept in them
     * between calls.
     */
    private static SharedPreferences shared;
    private static SharedPreferences.Editor editor;

    private SendNotificationApiModel message;

    public SendNotificationApiModel(UUID NotifyId, String Title, String Message, String DateReceived, String DateExpiry, String Status) {
        this.NotifyId = NotifyId;
        this.Title = Title;
        this.Message = Message;
        this.DateReceived = DateReceived;
        this.DateExpiry = DateExpiry;
        this.Status = Status;
    }

    /**
     * Always returns true. The write is queued with apply, so it completes asynchronously after
     * the method returns.
     */
    public static boolean saveSentNotification(UUID NotifyId, String Title, String Message, String DateExpiry, String Status, Context context, RecyclerView recyclerView) {

        Gson gson = new GsonBuilder().create();

        shared = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.app_preference), Context.MODE_PRIVATE);

        SendNotificationApiModel.editor = shared.edit();

        // Example: with [A sent, B sent] stored, saving A as 'failed' removes the first A and
        // appends the new one, giving [B sent, A failed]. Only the first match is removed, and
        // entries with other statuses stay.
        if (shared.getString("sentNotifications", null) != null) {

            String json = shared.getString("sentNotifications", null);
            List<SendNotificationApiModel> messages = new ArrayList<SendNotificationApiModel>(
                    Arrays.asList(gson.fromJson(json, SendNotificationApiModel[].class)));

            // drop the earlier sent/failed entry of the same notification before re-adding it
            for(int x = 0; x<messages.size(); x++){
                if(messages.get(x).getNotifyId().equals(NotifyId)&&(messages.get(x).getStatus().equals("sent")||messages.get(x).getStatus().equals("failed"))){
                    messages.remove(x);
                    break;
                }
            }

            // DateReceived is always the moment of saving, written in the default-locale date-time
            // format that getTimeSince parses back.
            messages.add(new SendNotificationApiModel(NotifyId, Title, Message,
                    DateFormat.getDateTimeInstance().format(new Date()), DateExpiry, Status));

            json = gson.toJson(messages);

            SendNotificationApiModel.editor.putString("sentNotifications", json);

        } else {
            List<SendNotificationApiModel> messages = new ArrayList<SendNotificationApiModel>();
            messages.add(new SendNotificationApiModel(NotifyId, Title, Message,
                    DateFormat.getDateTimeInstance().format(new Date()), DateExpiry, Status));

            String json = gson.toJson(messages);

            SendNotificationApiModel.editor.putString("sentNotifications", json);
        }

        SendNotificationApiModel.editor.apply();

        return true;
    }


    public UUID getNotifyId() {
        return NotifyId;
    }

    public String getTitle() {
        return Title;
    }

    public String getMessage() {
        return Message;
    }

    public String getDateReceived() {
        return DateReceived;
    }

    public String getDateExpiry() {
        return DateExpiry;
    }

    public String getStatus() { return Status; }

    /**
     * How long ago DateReceived was, as relative text ("5 minutes ago"); the stored text itself if
     * it cannot be read back.
     */
    public String getTimeSince() {
        try {
            // Parsing uses the same default-locale date-time format that saveSentNotification
            // writes with, so the round trip holds only while that format stays the same.
            Date received = DateFormat.getDateTimeInstance().parse(DateReceived);
            return android.text.format.DateUtils.getRelativeTimeSpanString(received.getTime(),
                    System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (Exception ex) {
            return DateReceived;
        }
    }

    @Override
    public String toString() {
        // Serialises a fresh copy that holds only the six data fields.
        return new GsonBuilder().create().toJson(new SendNotificationApiModel(this.getNotifyId(), this.getTitle(), this.getMessage(), this.getDateReceived(), this.getDateExpiry(), this.getStatus()));
    }
}
