/*
 * Feeds push payloads to MessagingService.onMessageReceived while a Home activity is open, then
 * checks what each push leaves behind. That covers stored preferences, Home's badge, toast, texts
 * and highlights card, and the single system notification together with the screen its tap opens.
 * push builds the data Bundle and runs the service. It captures notifications before the main
 * looper runs, then idles the looper so Home can react. shownAndTapped checks that capture. The
 * constants are JSON payloads for a devotion audio, a series and an event highlight.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.garmelin.tpmobi.vohm_native.models.HighlightsApiModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Push messages (FCM's part: onMessageReceived) arriving while Home is open. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Expected to be stored and forwarded unchanged, so any edit here must still match the
     * assertions byte for byte.
     */
    private static final String AUDIO = "{\"AudioId\":\"26163096-6170-5750-acd3-ef3c23da69b9\",\"Title\":\"Morning Mercies\",\"Topic\":\"Grace\","
            + "\"TopicId\":\"fb709af8-68a2-55e5-a7bd-a4be1c86d118\",\"Presenter\":\"Grace Mensah\",\"PresenterId\":\"8c16aee6-00bf-54b7-b3e9-0746e25c7dac\","
            + "\"Size\":0,\"IconMap\":\"devotional.png\",\"FileName\":\"morning-mercies.mp3\",\"Category\":\"Devotionals\",\"DateAdded\":\"01-01-2030\"}";
    private static final String SERIES = "{\"TopicId\":\"23e0c272-8d93-5b32-8f45-d417cedcc962\",\"Title\":\"Faith\",\"IconMap\":\"topic.png\",\"IsSeries\":true}";
    /**
     * An event dated far ahead. One test rewrites its HighlightId to point at the highlight Home
     * already holds.
     */
    private static final String EVENT = "{\"HighlightId\":\"5b0e3c1e-3c43-4b4e-9d59-2f1d4c3a8e10\",\"Title\":\"Harvest Thanksgiving\","
            + "\"Date\":\"12-24-2099\",\"Venue\":\"Open Grounds\",\"Time\":\"18:00:00\",\"IconMap\":\"event.png\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Rebuilt before each test; push handling updates this instance's views.
     */
    private HomeActivity home;
    /**
     * Notifications captured by the latest push, before Home handles and clears them.
     */
    private List<Notification> shown;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void openHome() throws Exception {
        AppTestSupport.resetSingletons();
        AppTestSupport.initFirebase();
        AppTestSupport.registerMedia();
        // Needed before any push, so the notification's channel exists when shownAndTapped looks
        // it up.
        AppUtils.NotificationChannels.createNotificationChannels(context); // InitialActivity's part
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void push(String channelType, String title, String message, String todaysDev) {
        Bundle data = new Bundle();
        // A null type leaves out android_channel_id, which the service then treats as the regular
        // channel.
        if (channelType != null)
            data.putString("android_channel_id", AppUtils.NotificationChannels.getChannelId(context, channelType));
        data.putString("title", title);
        data.putString("message", message);
        if (todaysDev != null)
            data.putString("todays_dev", todaysDev);
        // Each push creates a service instance and calls onMessageReceived directly, without the
        // Firebase delivery path.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Captured before idling, because Home clears the notification once the looper runs its
        // handling.
        shown = shadowOf(manager).getAllNotifications();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one system notification: shown on an existing channel, with its text, then cleared by Home
     * as it shows the message; its tap opens screen with the message. */
    private Intent shownAndTapped(String title, String message, Class<?> screen) {
        assertEquals(1, shown.size());
        // Zero active notifications confirms that Home cleared the one that was shown.
        assertEquals(0, shadowOf(manager).size());
        assertNotNull("channel " + shown.get(0).getChannelId(), manager.getNotificationChannel(shown.get(0).getChannelId()));
        assertEquals(title, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content PendingIntent's saved intent is the one a tap would start.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertEquals(message, tap.getStringExtra("message"));
        return tap;
    }

    /**
     * Collects the text of every shown TextView, depth first, into the list it returns; hidden
     * views are skipped.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown())
            into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
    }

    @Test
    public void aGeneralPushIsStoredCountedOnHomeAndShown() {
        push("regular", "Prayer", "Tonight at 8", null);

        // Notifications are stored as a JSON array of NotificationsApiModel under "notifications".
        NotificationsApiModel[] stored = new Gson().fromJson(prefs().getString("notifications", null), NotificationsApiModel[].class);
        assertEquals(1, stored.length);
        assertEquals("Prayer", stored[0].getTitle());
        assertEquals("Tonight at 8", stored[0].getMessage());
        assertEquals(1, prefs().getInt("notifyCount", 0));
        // The new count reaches Home's badge and a toast without Home being reopened.
        assertEquals("1", home.notifyBadge.getText().toString());
        assertEquals(View.VISIBLE, home.notifyBadge.getVisibility());
        assertEquals("1 new notification", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvNotifyText)).getText().toString());
        shownAndTapped("Prayer", "Tonight at 8", HomeActivity.class);
    }

    @Test
    public void aPushWithoutAChannelIsStoredAndShownAsAGeneralOne() {
        push(null, "Prayer", "Tonight at 8", null);

        assertEquals(1, new Gson().fromJson(prefs().getString("notifications", null), NotificationsApiModel[].class).length);
        // Even without a channel extra, the notification goes on the regular channel.
        assertEquals(context.getString(R.string.channel_regular_id), shown.get(0).getChannelId());
        shownAndTapped("Prayer", "Tonight at 8", HomeActivity.class);
    }

    @Test
    public void eachTappedNotificationOpensItsOwnMessage() {
        push("regular", "Prayer", "Tonight at 8", null);
        // Home cleared the first notification, so only the second is captured, and its tap carries
        // its own title extra.
        push("regular", "Choir", "Practice on Friday", null);

        assertEquals("Choir", shownAndTapped("Choir", "Practice on Friday", HomeActivity.class).getStringExtra("title"));
    }

    @Test
    public void todaysDevotionIsStoredOfferedOnHomeAndOpensTheAudios() throws Exception {
        push("devotions", "Today's devotion", "Morning Mercies", AUDIO);

        assertEquals(AUDIO, prefs().getString("todays_dev", null));
        // Home offers the new devotion through a text inside its coordinatorLayout.
        assertTrue(texts(home.coordinatorLayout, new ArrayList<>()).contains(context.getString(R.string.new_devotion_text)));
        Intent tap = shownAndTapped("Today's devotion", "Morning Mercies", AudioParentActivity.class);
        assertEquals(AUDIO, tap.getStringExtra("todays_dev"));
        // The tap's screen marks the stored devotion as today's.
        View audios = Robolectric.buildActivity(AudioParentActivity.class, tap).setup().get().getWindow().getDecorView();
        // The audio list fills in asynchronously; the wait ends when the today's-devotion label
        // appears.
        AppTestSupport.waitFor(() -> texts(audios, new ArrayList<>()).contains(context.getString(R.string.audio_todays_dev)));
        List<String> shown = texts(audios, new ArrayList<>());
        assertTrue(shown.contains(context.getString(R.string.audio_todays_dev)) && shown.contains("Morning Mercies"));
    }

    @Test
    public void aNewSeriesIsStoredOfferedOnHomeAndOpensTheAudios() {
        push("newseries", "New series", "Faith", SERIES);

        assertEquals(SERIES, prefs().getString("new_series", null));
        assertTrue(texts(home.coordinatorLayout, new ArrayList<>()).contains(context.getString(R.string.new_series_text)));
        shownAndTapped("New series", "Faith", AudioParentActivity.class);
    }

    private static String highlights() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("application_preference", Context.MODE_PRIVATE)
                .getString("EVENT_HIGHLIGHTS", null);
    }

    @Test
    public void aChangedHighlightReplacesHomesEventAndARemovedOneLeavesTheCard() throws Exception {
        TextView title = home.findViewById(R.id.txtEventTitle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // Home loads its card 2 s after it opens
        AppTestSupport.waitFor(() -> title.getText().toString().equals("Night of Worship"));
        // The id of the highlight Home loaded from the server, so the pushed change targets that
        // same entry.
        String id = new Gson().fromJson(highlights(), HighlightsApiModel[].class)[0].getHighlightId().toString();

        push("highlights_modified", "Event changed", "Night of Worship moves outdoors",
                EVENT.replace("5b0e3c1e-3c43-4b4e-9d59-2f1d4c3a8e10", id).replace("Harvest Thanksgiving", "Night of Worship Outdoors"));

        // Still one entry: the change replaced the stored highlight instead of adding another.
        assertEquals(1, new Gson().fromJson(highlights(), HighlightsApiModel[].class).length);
        assertEquals("Night of Worship Outdoors", title.getText().toString());
        assertEquals("Open Grounds", ((TextView) home.findViewById(R.id.txtEventVenue)).getText().toString());
        shownAndTapped("Event changed", "Night of Worship moves outdoors", HomeActivity.class);

        // The removal push needs only the matching id; the title here is the original one.
        push("highlights_removed", "Event cancelled", "Night of Worship is off", EVENT.replace("5b0e3c1e-3c43-4b4e-9d59-2f1d4c3a8e10", id));

        // A removed highlight leaves the literal "ended" in storage, and Home hides the card.
        assertEquals("ended", highlights());
        assertEquals(View.GONE, home.findViewById(R.id.cv_Events).getVisibility());
        shownAndTapped("Event cancelled", "Night of Worship is off", HomeActivity.class);
    }

    @Test
    public void aNewHighlightWhileNoneIsStoredIsTheOneHomeShows() {
        push("highlights", "Coming up", "Harvest Thanksgiving", EVENT); // Home has not loaded its card yet

        assertTrue(highlights().contains("Harvest Thanksgiving"));
        // Idling past Home's 2 s delayed load shows the pushed event, not the one the server
        // serves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Harvest Thanksgiving", ((TextView) home.findViewById(R.id.txtEventTitle)).getText().toString());
        shownAndTapped("Coming up", "Harvest Thanksgiving", HomeActivity.class);
    }
}
