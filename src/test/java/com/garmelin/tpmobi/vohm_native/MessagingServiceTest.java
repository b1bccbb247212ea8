package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aGeneralPushIsStoredCountedBroadcastAndShown() {
        AppUtils.NotificationChannels.createNotificationChannels(context);
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, new IntentFilter("BroadcastNotification"));

        Bundle data = new Bundle();
        data.putString("android_channel_id", context.getString(R.string.channel_regular_id));
        data.putString("title", "Prayer");
        data.putString("message", "Tonight at 8");
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
        NotificationsApiModel[] stored = new Gson().fromJson(prefs.getString("notifications", null), NotificationsApiModel[].class);
        assertEquals(1, stored.length);
        assertEquals("Prayer", stored[0].getTitle());
        assertEquals("Tonight at 8", stored[0].getMessage());
        assertEquals(1, prefs.getInt("notifyCount", 0));
        assertEquals(1, received.size());
        assertEquals("1 new notification", received.get(0).getStringExtra("message"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Prayer", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonight at 8", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
