/*
 * Acts as the launch screen: it stores any payload carried by the intent that opened it, then
 * forwards straight to HomeActivity and finishes itself. onCreate hands the preferences object and
 * the launch intent to onPostCreate through fields, so onPostCreate relies on onCreate having run
 * first. onPostCreate then picks one of the two forwarding methods. The extras read here use the
 * same keys that MessagingService puts on the intents its notifications open.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;

public class InitialActivity extends AppCompatActivity {

    SharedPreferences preferences;
    Intent launchIntent;

    /**
     * Forwards to HomeActivity with a "message" extra whose wording depends on the count: 1 gives
     * "1 new notification", 3 gives "3 new notifications", and 0 also takes the plural form.
     * finish() comes before the transition override so the fade applies to leaving this screen.
     */
    public void openHomeWithNotifications(int notificationCount) {
        Intent iHome = new Intent(InitialActivity.this, HomeActivity.class);
        String message = (notificationCount > 1) ? "%s new notifications" : "%s new notification";
        iHome.putExtra("message", String.format(message, String.valueOf(notificationCount)));
        startActivity(iHome);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Does the same forwarding as openHomeWithNotifications but adds no message extra; it is the
     * fallback when no count can be shown.
     */
    public void openHome() {
        Intent iHome = new Intent(InitialActivity.this, HomeActivity.class);
        startActivity(iHome);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onPostCreate reads the stored "notifyCount" from this same
        // object.
        final SharedPreferences sharedPreference = OfflinePinStore.getInstance(this).getPreferences(getString(R.string.app_preference), MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreference.edit();
        preferences = sharedPreference;
        // Runs only for one build flavour and only until the "ping_server" flag is set. The flag
        // is written right after scheduling, so later launches skip this block and do not register
        // the alarm again.
        if (!sharedPreference.getBoolean("ping_server", false) && getString(R.string.flavour).equals("bloomberg")) {
            // Set the alarm here.
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(getApplicationContext(), PingService.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

            // Repeats every 240000 ms (four minutes) starting now. RTC uses wall-clock time and
            // does not wake a sleeping device. The broadcast PendingIntent targets PingService.
            alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 240000, alarmIntent);
            editor.putBoolean("ping_server", true);
            editor.apply();
            Log.e("ALARM MANAGER", "TASK SCHEDULING INVOKED!");
        }
        /*
         * Create all notification channels required for the app at this time.
         * */
        AppUtils.NotificationChannels.createNotificationChannels(this);
        // Kept in a field for onPostCreate, which uses its presence to decide how to open the home
        // screen.
        launchIntent = getIntent();
        if (launchIntent != null) {
            String data = launchIntent.getStringExtra("message");
            String title = launchIntent.getStringExtra("title");
            String channelId = launchIntent.getStringExtra("android_channel_id");
            // Only intents that carry a channel id are treated as opened from a notification. That
            // id is compared with the channel ids for devotions, new series and new audios.
            if (channelId != null) {
                boolean isDevotion = channelId.equals(AppUtils.NotificationChannels.getChannelId(InitialActivity.this, "devotions"));
                boolean isSeries = channelId.equals(AppUtils.NotificationChannels.getChannelId(InitialActivity.this, "newseries"));
                boolean isNewAudio = channelId.equals(AppUtils.NotificationChannels.getChannelId(InitialActivity.this, "newaudios"));
                Log.e("Getting CHANNEL ID", "In Utility: channel ResourceId: " + channelId);
                // For these three channels the JSON in "todays_dev" is stored: series through
                // TopicApiModel, devotions and audios through AudioApiModel. Any other channel
                // saves the title and message as a general notification instead, which is skipped
                // when the message is missing or is the literal text "null".
                if (isDevotion || isNewAudio || isSeries) {
                    String todays_dev = getIntent().getStringExtra("todays_dev");
                    if (todays_dev != null) {
                        if (!isSeries)
                            AudioApiModel.saveAudioSetting(todays_dev, getApplicationContext(), channelId);
                        else
                            TopicApiModel.saveNewSeriesSetting(todays_dev, getApplicationContext(), channelId);
                    }
                } else if (data != null && title != null && !data.equals("null"))
                    if (NotificationsApiModel.saveNotification(title, data, getApplicationContext()))
                        Log.e("Save on received", "saved on receipt");
            }
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // If reading the count or starting the home screen throws, openHome is used instead, so
        // the user is still forwarded without a count.
        if (launchIntent != null) {
            try {
                openHomeWithNotifications(preferences.getInt("notifyCount", 0));
            } catch (Exception e) {
                openHome();
            }
        } else {
            openHome();
        }
    }
}
