/*
 * Receives Firebase data messages and routes each one by its channel id. General messages are
 * appended to a stored list with an unread counter. Highlight messages add, replace or remove
 * entries in a stored highlight list. Devotion, sermon and series messages are saved through the
 * audio and topic models. Each path sends a local broadcast so open screens can refresh, and every
 * data message then raises a system notification that opens the screen for its channel.
 * onMessageReceived sets the boolean channel fields that the helpers read instead of taking
 * parameters, so the helpers must only run after those fields are set.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.HighlightsApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Obtained in onCreate; every helper sends its broadcast through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These ids serve as PendingIntent request codes per content kind. devotionNotifyId (2) is
     * also the system notification id shared by devotions, series and audios.
     */
    int highlightNotifyId = 1;
    int devotionNotifyId = 2;
    int seriesNotifyId = 3;
    int audioNotifyId = 4;

    boolean isHighlightRemoved, isHighlightUpdate, isHighlightNew;
    boolean isDevotion;
    boolean isSeries;
    boolean isNewAudio;

    /**
     * Holds the id of the most recently received devotion, audio or series, which is sent as
     * "oldid" in its broadcast.
     */
    UUID lastId;

    /**
     * Notification group name, overwritten by showNotification for each recognised channel.
     */
    String sectionName = "General Notifications";
    int notifyCount = 0;

    String logTag = "Messaging Service";

    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

    /*Stores a general notification and broadcasts the new unread count.*/
    private void saveNotificationAndBroadcast(String title, String data) {
        //Setup shared preference
        final SharedPreferences sharedPreference = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreference.edit();

        final Gson gson = new GsonBuilder().create();
        // The stored list is a JSON array of NotificationsApiModel under "notifications", and the
        // unread count is under "notifyCount". Both are rewritten together below.
        int nCount = sharedPreference.getInt("notifyCount", 0);
        String notificationData = sharedPreference.getString("notifications", null);

        String finalJson;
        // Existing entries are parsed and the new one is appended; with nothing stored, a
        // one-element list is started. Each entry gets a random UUID and the current time,
        // formatted the same way for both date fields.
        if (notificationData != null) {
            List<NotificationsApiModel> notifications = new ArrayList<>(Arrays.asList(gson.fromJson(notificationData, NotificationsApiModel[].class)));
            notifications.add(new NotificationsApiModel(UUID.randomUUID(), title, data, DateFormat.getDateTimeInstance().format(new Date()), DateFormat.getDateTimeInstance().format(new Date())));
            finalJson = NotificationsApiModel.toJson(notifications);
        } else {
            List<NotificationsApiModel> notifications = new ArrayList<>();
            notifications.add(new NotificationsApiModel(
                    UUID.randomUUID(),
                    title,
                    data,
                    DateFormat.getDateTimeInstance().format(new Date()),
                    DateFormat.getDateTimeInstance().format(new Date())));
            finalJson = NotificationsApiModel.toJson(notifications);
        }
        editor.putString("notifications", finalJson);
        // The count rises by one per message: a stored 2 becomes 3 and is broadcast as "3 new
        // notifications", while the first message gives "1 new notification".
        editor.putInt("notifyCount", ++nCount);
        editor.apply();

        notifyCount = nCount;
        //Broadcast to all listeners
        Intent intent = new Intent("BroadcastNotification");
        String message = (nCount > 1) ? "%s new notifications" : "%s new notification";
        intent.putExtra("message", String.format(message, String.valueOf(nCount)));
        // 50000 matches the notification id that showNotification uses for messages that are not
        // devotions, series or audios.
        intent.putExtra("notifyid", 50000);
        broadcastManager.sendBroadcast(intent);
    }

    /*Adds, replaces or removes the stored event highlight and broadcasts it.*/
    private void saveHighlightAndBroadcast(String title, String data, String todays_dev, String channelId) {
        // Highlights are kept under "EVENT_HIGHLIGHTS" in the "application_preference" file. The
        // text "ended" is stored instead of an empty array and is read back as no entries.
        SharedPreferences sharedPreference = getApplicationContext().getSharedPreferences("application_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new GsonBuilder().create();
        HighlightsApiModel apiModel;
        List<HighlightsApiModel> highlightsApiModels;
        String storedHighlights = sharedPreference.getString("EVENT_HIGHLIGHTS", null);
        String finalJson = null;
        // Without a payload nothing is written, but the broadcast below is still sent.
        if (todays_dev != null) {
            apiModel = gson.fromJson(todays_dev, HighlightsApiModel.class);
            highlightsApiModels = new ArrayList<>(Arrays.asList(storedHighlights == null || storedHighlights.equals("ended") ? new HighlightsApiModel[0] : gson.fromJson(storedHighlights, HighlightsApiModel[].class)));
            // The flags set by onMessageReceived pick the operation. A new highlight is appended.
            // An update replaces the first entry with the same highlight id at that entry's
            // position. Anything else (a removal) drops every matching entry, walking backwards so
            // removals do not shift entries not yet visited.
            if (isHighlightNew)
                highlightsApiModels.add(apiModel);
            else if (isHighlightUpdate) {
                // Replacing at index i keeps the list order; if no id matches, the list is left
                // unchanged.
                for (int i = 0; i < highlightsApiModels.size(); i++)
                    if (highlightsApiModels.get(i).getHighlightId().equals(apiModel.getHighlightId())) {
                        highlightsApiModels.remove(highlightsApiModels.get(i));
                        highlightsApiModels.add(i, apiModel);
                        break;
                    }
            } else
                for (int i = highlightsApiModels.size() - 1; i >= 0; i--)
                    if (highlightsApiModels.get(i).getHighlightId().equals(apiModel.getHighlightId()))
                        highlightsApiModels.remove(i);
            // If the list ends up empty, for example after the last highlight is removed, "ended"
            // is stored.
            finalJson = highlightsApiModels.size() > 0 ? gson.toJson(highlightsApiModels) : "ended";
            editor.putString("EVENT_HIGHLIGHTS", finalJson);
        }
        editor.apply();

        //Broadcast to all listeners
        Intent intent = new Intent("HighlightNotification");
        intent.putExtra("channelId", channelId);
        intent.putExtra("title", title);
        // The message always reads "1 new highlight", whichever operation ran.
        intent.putExtra("message", String.format("%s new highlight", String.valueOf(1)));
        intent.putExtra("notifyid", 50000);
        broadcastManager.sendBroadcast(intent);
    }

    /*Saves the received devotion, sermon or series and broadcasts it.*/
    private void broadcastTodaysDevotion(String todays_dev, String channelId) {
        boolean result;
        Gson gson = new GsonBuilder().create();
        // Devotions and new audios are parsed as AudioApiModel, and anything else that reaches
        // here (series) as TopicApiModel. The parse only supplies the id for "oldid"; the model's
        // save method stores the raw JSON.
        if (isDevotion || isNewAudio) {
            AudioApiModel apiModel = gson.fromJson(todays_dev, AudioApiModel.class);
            lastId = apiModel.getAudioId();
            result = AudioApiModel.saveAudioSetting(todays_dev, getApplicationContext(), channelId);
        } else {
            TopicApiModel apiModel = gson.fromJson(todays_dev, TopicApiModel.class);
            lastId = apiModel.getTopicId();
            result = TopicApiModel.saveNewSeriesSetting(todays_dev, getApplicationContext(), channelId);
        }
        // Listeners are told only when the save method reports success. The message text is the
        // devotion, sermon or series string, chosen by the same flags.
        if (result) {
            //Broadcast to all listeners
            Intent intent = new Intent("BroadcastTodaysDevotion");
            intent.putExtra("channelId", channelId);
            intent.putExtra("message", (isDevotion) ? getBaseContext().getString(R.string.new_devotion_text)
                    : ((isNewAudio) ? getBaseContext().getString(R.string.new_sermon_text) : getBaseContext().getString(R.string.new_series_text)));
            intent.putExtra("data", todays_dev);
            intent.putExtra("notifyid", devotionNotifyId);
            intent.putExtra("oldid", lastId.toString());
            broadcastManager.sendBroadcast(intent);
        }
    }

    /*Shows a notification that opens the screen belonging to the message's channel.*/
    private void showNotification(String title,
                                  String message,
                                  String channelId,
                                  String todaysDev) {
        // The channel ids from string resources decide the target activity, the PendingIntent
        // request code, the accent colour and the group. An unmatched channel opens HomeActivity
        // with request code 50000 and the primary colour.
        String channelDevotions = getString(R.string.channel_devotions_id);
        String channelProgramAlerts = getString(R.string.channel_programs_id);
        String channelHighlights = getString(R.string.channel_highlights_id);
        String channelSermons = getString(R.string.channel_newaudios_id);
        String channelSeries = getString(R.string.channel_newseries_id);

        int notifyActivityId = 50000;
        // The millisecond clock cast to int is passed only as the "notifyid" extra; the system
        // notification id is chosen separately at the end.
        int notifyId = (int) System.currentTimeMillis();
        int notificationColor = ContextCompat.getColor(this, R.color.colorPrimary);
        Intent notifyActivity = new Intent(this, HomeActivity.class);


        if (channelId.equals(channelDevotions)) {
            notifyActivity = new Intent(this, AudioParentActivity.class);
            notifyActivityId = devotionNotifyId;
            notificationColor = ContextCompat.getColor(this, R.color.colorGreen);
            sectionName = "Devotions";
        } else if (channelId.equals(channelHighlights)) {
            notifyActivityId = highlightNotifyId;
            notificationColor = ContextCompat.getColor(this, R.color.colorAccent);
            sectionName = "Highlights";
        } else if (channelId.equals(channelProgramAlerts)) {
            notifyActivity = new Intent(this, RadioFActivity.class);
            notifyActivityId = highlightNotifyId;
            notificationColor = ContextCompat.getColor(this, R.color.colorAccent);
            sectionName = "Program Alerts";
        } else if (channelId.equals(channelSermons)) {
            notifyActivity = new Intent(this, AudioParentActivity.class);
            notifyActivityId = audioNotifyId;
            notificationColor = ContextCompat.getColor(this, R.color.colorAlphaBlue);
            sectionName = "NewAudios";
        } else if (channelId.equals(channelSeries)) {
            notifyActivity = new Intent(this, AudioParentActivity.class);
            notifyActivityId = seriesNotifyId;
            sectionName = "NewSeries";
        }

        // NEW_TASK is required to start an activity from a service. CLEAR_TASK makes the target
        // the only activity in its task when the notification is tapped.
        notifyActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extras use the same keys that InitialActivity reads from its launch intent.
        notifyActivity.putExtra("title", title);
        notifyActivity.putExtra("message", message);
        notifyActivity.putExtra("android_channel_id", channelId);
        notifyActivity.putExtra("todays_dev", todaysDev);
        notifyActivity.putExtra("notifyid", notifyId);
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131689473");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and target, so that pending intent carries the latest payload of its
        // channel.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyActivityId, notifyActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        // Each notification is marked as the summary of its group, which comes from sectionName,
        // and shows the full message as big text.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify_icon)// notification icon id
                .setContentTitle((CharSequence) title)// notification header
                .setContentText((CharSequence) message)// notification text
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())// set date and time
                .setShowWhen(true)
                .setSubText("Notification from Sample Radio")
                .setNumber(1)// set display count of notifications if possible
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))//set notification sound if available
                .setColor(notificationColor)
                .setGroup(sectionName) //set notification group
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent) //set notification intent
                .setGroupSummary(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Devotions, series and audios share id 2 and everything else uses 50000, so a new
        // notification replaces the one still shown of the same kind.
        notificationManager.notify(isDevotion || isSeries || isNewAudio ? devotionNotifyId : 50000, notificationBuilder.build());
        Log.e("In notify", channelId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Every data message is stored or broadcast by its channel and then shown as a notification.
        if (remoteMessage.getData().size() > 0) {
            // Because a missing channel is replaced with the general channel, the null check below
            // always passes and all six flags are recomputed for every message.
            String android_channel_id = remoteMessage.getData().get("android_channel_id");
            // A message without a channel is a general one, shown on the general channel.
            if (android_channel_id == null)
                android_channel_id = getString(R.string.channel_regular_id);
            String data = remoteMessage.getData().get("message");
            String title = remoteMessage.getData().get("title");
            String todays_dev = remoteMessage.getData().get("todays_dev");
            if (android_channel_id != null) {
                // At most one flag can be true for a given channel id. The helper methods read
                // these fields rather than receiving them as arguments.
                isDevotion = android_channel_id.equals(AppUtils.NotificationChannels.getChannelId(this, "devotions"));
                isSeries = android_channel_id.equals(AppUtils.NotificationChannels.getChannelId(this, "newseries"));
                isNewAudio = android_channel_id.equals(AppUtils.NotificationChannels.getChannelId(this, "newaudios"));
                isHighlightNew = android_channel_id.equals(AppUtils.NotificationChannels.getChannelId(this, "highlights"));
                isHighlightUpdate = android_channel_id.equals(AppUtils.NotificationChannels.getChannelId(this, "highlights_modified"));
                isHighlightRemoved = android_channel_id.equals(AppUtils.NotificationChannels.getChannelId(this, "highlights_removed"));
            }
            Log.e("data", String.format("channel id: %s, message: %s, title: %s, todays_dev: %s", android_channel_id, data, title, todays_dev));
            // Devotion, series and audio messages without a "todays_dev" payload are not saved,
            // but they still get a notification below.
            if (!isDevotion && !isSeries && !isNewAudio) {
                if (isHighlightRemoved || isHighlightUpdate || isHighlightNew) {
                    Log.e("data", String.format("HIGHLIGHTS => channel id: %s", android_channel_id));
                    saveHighlightAndBroadcast(title, data, todays_dev, android_channel_id);
                } else {
                    Log.e("data", String.format("NOT DEVOTIONS => channel id: %s", android_channel_id));
                    saveNotificationAndBroadcast(title, data);
                }
            } else {
                Log.e("data", String.format("IS DEVOTIONS => channel id: %s", android_channel_id));
                if (todays_dev != null)
                    broadcastTodaysDevotion(todays_dev, android_channel_id);
            }
            // Uses the channel id after the default has been applied, so general messages go to
            // the general channel.
            showNotification(title, data, android_channel_id, todays_dev);
        }

        remoteMessage.getNotification();
    }

    @Override
    public void onCreate() {
        // The manager must exist before any message arrives, since every helper broadcasts through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
