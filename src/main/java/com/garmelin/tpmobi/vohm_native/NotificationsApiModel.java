/*
 * A plain notification record that Gson turns to and from JSON under its capitalised field names.
 * saveNotification reads the whole stored array, appends one record with a fresh random id and
 * both dates set to the current time, and writes the array back.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One received notification. The list is kept as one JSON array under the "notifications"
 * preference key; Gson writes the fields under their own names.
 */
public class NotificationsApiModel {
    private UUID Id;
    private String Title, Message, DateReceived, Date;

    public NotificationsApiModel(UUID Id, String Title, String Message, String DateReceived, String Date) {
        this.Id = Id;
        this.Title = Title;
        this.Message = Message;
        this.DateReceived = DateReceived;
        this.Date = Date;
    }

    public static String toJson(List<NotificationsApiModel> notifications) {
        // Gson writes the UUID as a string and leaves out null fields.
        return new GsonBuilder().create().toJson(notifications);
    }

    /**
     * Appends a received notification to the stored list, both dates set to now.
     */
    public static boolean saveNotification(String Title, String Message, Context context) {
        SharedPreferences shared = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.app_preference), Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().create();
        // No key yet means nothing has been saved, so the list starts empty.
        String json = shared.getString("notifications", null);
        List<NotificationsApiModel> notifications = new ArrayList<>();
        if (json != null)
            notifications.addAll(Arrays.asList(gson.fromJson(json, NotificationsApiModel[].class)));
        // Formatted in the device's default locale and style; the same string fills both
        // DateReceived and Date.
        String now = DateFormat.getDateTimeInstance().format(new Date());
        notifications.add(new NotificationsApiModel(UUID.randomUUID(), Title, Message, now, now));
        // commit writes before returning, and its success or failure is what the caller gets back.
        return shared.edit().putString("notifications", toJson(notifications)).commit();
    }

    public UUID getId() {
        return Id;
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

    /**
     * The received date as the row shows it.
     */
    public String getReceived() {
        // Returns the same value as getDateReceived.
        return DateReceived;
    }

    public String getDate() {
        return Date;
    }
}
