/*
 * Drives Home and the screens around it under Robolectric, against a StubServer started once for
 * the class. It covers launch handling of pushed notifications, the menu rows and their badges,
 * the highlights card with its countdown and fallback, the options menu and react button, the
 * settings screens and the repeating ping alarm. Before each test, singletons and server state are
 * reset and Firebase and media are prepared, so every test opens its screens fresh. Helpers read
 * view text, find rows by title and take the next started activity from Robolectric's record,
 * which consumes it, so clicks are checked in order.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Launch, Home (menu rows, highlights card, options menu, react button), settings and the ping alarm. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * The Robolectric application; preferences written through it are the ones the activities
     * read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class. Tests that stop the server bring it back through this same call.
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void host() throws Exception {
        // All resets run before anything is opened, so no test sees state left by another.
        AppTestSupport.resetSingletons();
        StubServer.reset();
        AppTestSupport.initFirebase();
        AppTestSupport.registerMedia();
    }

    private SharedPreferences appPrefs() {
        return context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
    }

    /** Opens Home as InitialActivity does and lets its highlights card load (it starts after 2 s). */
    private HomeActivity openHome() throws Exception {
        // setup() takes the activity through create, start and resume. Idling the main looper 3 s
        // lets the delayed card load begin. The wait then covers the network answer and ends when
        // either the card or the fallback message is visible.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.waitFor(() -> home.findViewById(R.id.cv_Events).getVisibility() == View.VISIBLE
                || home.findViewById(R.id.cl_Message).getVisibility() == View.VISIBLE);
        return home;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Looks only at the RecyclerView's attached children, so a row that is not laid out is
     * reported as missing with an AssertionError naming the title.
     */
    private static View row(HomeActivity home, String title) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tvTitle).equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Consumes the next recorded start from this activity. If nothing was started,
     * getNextStartedActivity returns null and the call fails with a NullPointerException.
     */
    private String opened(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchStoresThePushedNotificationAndHomeShowsTheCount() {
        // The toast later reports this stored count of 2, which shows that the launch itself does
        // not change it.
        appPrefs().edit().putInt("notifyCount", 2).commit();
        // A launcher intent that also carries the channel, title and message extras a push has.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("android_channel_id", context.getString(R.string.channel_regular_id))
                .putExtra("title", "Prayer").putExtra("message", "Tonight at 8");
        InitialActivity launcher = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // InitialActivity must have created the regular channel and appended the message to the
        // stored "notifications" list before handing over to Home.
        assertNotNull(manager.getNotificationChannel(context.getString(R.string.channel_regular_id)));
        assertTrue(appPrefs().getString("notifications", "").contains("Tonight at 8"));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // Home is built from the exact intent InitialActivity started, so it receives the same
        // extras.
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        assertEquals("2 new notifications", text(ShadowToast.getLatestToast().getView(), R.id.tvNotifyText));
    }

    @Test
    public void aTappedNewSeriesNotificationStoresTheSeriesAndKeepsTodaysDevotion() {
        // A series payload sent under the todays_dev extra; the new-series channel decides where
        // it is stored.
        String series = "{\"TopicId\":\"23e0c272-8d93-5b32-8f45-d417cedcc962\",\"Title\":\"Faith\",\"IconMap\":\"topic.png\",\"IsSeries\":true}";
        appPrefs().edit().putString("todays_dev", "{\"Title\":\"Morning Mercies\"}").commit();
        Intent tap = new Intent(context, InitialActivity.class).putExtra("todays_dev", series)
                .putExtra("android_channel_id", context.getString(R.string.channel_newseries_id))
                .putExtra("title", "New series").putExtra("message", "Faith");
        Robolectric.buildActivity(InitialActivity.class, tap).setup();

        // The payload lands under new_series, and the devotion stored beforehand is left
        // untouched.
        assertEquals(series, appPrefs().getString("new_series", null));
        assertEquals("{\"Title\":\"Morning Mercies\"}", appPrefs().getString("todays_dev", null));
    }

    @Test
    public void homeListsTheSectionsWithTheirBadgesAndEachRowOpensItsScreen() throws Exception {
        // The two badge numbers come from two preference entries: notifyCount, and the key named
        // by R.string.new_records_count.
        appPrefs().edit().putInt("notifyCount", 3).putInt(context.getString(R.string.new_records_count), 2).commit();
        // A MediaPlayer actually playing the server's live radio path is handed to
        // PlaybackManager, so the Radio row shows its on marker.
        MediaPlayer radio = new MediaPlayer();
        radio.setDataSource(ConfigList.SERVER + "radio/live");
        radio.prepare();
        radio.start();
        PlaybackManager.getInstance(context).setMediaPlayer(radio);
        try {
            HomeActivity home = openHome();
            RecyclerView list = home.findViewById(R.id.recyclerView);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.tvTitle));
            // Row order is fixed; the list must show exactly these five titles in this order.
            assertEquals(java.util.Arrays.asList("Audios", "Videos", "Radio", "Notifications", "Recordings"), titles);
            assertEquals(View.VISIBLE, row(home, "Radio").findViewById(R.id.tvON).getVisibility());
            assertEquals("3", text(row(home, "Notifications"), R.id.tvNotify));
            assertEquals(View.VISIBLE, row(home, "Notifications").findViewById(R.id.tvNotify).getVisibility());
            assertEquals("2", text(row(home, "Recordings"), R.id.tvNotify));
            assertEquals(View.VISIBLE, row(home, "Recordings").findViewById(R.id.tvNotify).getVisibility());

            String[][] screens = {{"Audios", AudioParentActivity.class.getName()}, {"Videos", VideosActivity.class.getName()},
                    {"Radio", RadioFActivity.class.getName()}, {"Notifications", NotificationsActivity.class.getName()},
                    {"Recordings", RecordListActivity.class.getName()}};
            // Rows are clicked in turn on the same Home. Each click's start is consumed before the
            // next click, so clicks and screens are matched one to one.
            for (String[] screen : screens) {
                row(home, screen[0]).performClick();
                assertEquals(screen[1], opened(home));
            }
        } finally {
            // Detached and released even when an assertion fails, so later tests do not find a
            // playing radio in PlaybackManager.
            PlaybackManager.getInstance(context).setMediaPlayer(null);
            radio.release();
        }
    }

    @Test
    public void highlightsCardShowsTheNextEventAndReloadsAfterTheFallback() throws Exception {
        HomeActivity home = openHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.cv_Events).getVisibility());
        assertEquals("Night of Worship", text(home, R.id.txtEventTitle));
        assertEquals("Main Auditorium", text(home, R.id.txtEventVenue));
        // The stand-in serves that event 2900 minutes from now, in UTC.
        Date at = new Date(System.currentTimeMillis() + 2900 * 60000L);
        SimpleDateFormat day = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(day.format(at), text(home, R.id.txtEventDate));
        assertEquals(time.format(at) + " (UTC)", text(home, R.id.txtEventTime));
        // 2900 minutes is 48 h 20 min, so the countdown begins "02 d. 00h". The minutes and
        // seconds keep moving, so only that prefix is compared.
        assertTrue(text(home, R.id.txtCardTitle), text(home, R.id.txtCardTitle).startsWith("Coming up in \t 02 d. 00h"));
        // The event image arrives after the text, so it needs its own wait beyond openHome's.
        AppTestSupport.waitFor(() -> ((android.widget.ImageView) home.findViewById(R.id.img_EventImage)).getDrawable() != null);
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.img_EventImage)).getDrawable());

        // With the server stopped the card's request fails, and a fresh Home shows the fallback
        // message instead of the card.
        StubServer.stop();
        HomeActivity again;
        try {
            again = openHome();
            assertEquals(View.GONE, again.findViewById(R.id.cv_Events).getVisibility());
            assertEquals(View.VISIBLE, again.findViewById(R.id.cl_Message).getVisibility());
        } finally {
            // Restarted in finally so a failed assertion does not leave the remaining tests
            // without a server.
            AppTestSupport.startServer();
        }
        // The reload button repeats the request now that the server answers again; the card
        // returns and the fallback hides.
        again.findViewById(R.id.btnReload).performClick();
        AppTestSupport.waitFor(() -> again.findViewById(R.id.cv_Events).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.cl_Message).getVisibility());
        assertEquals("Night of Worship", text(again, R.id.txtEventTitle));
    }

    @Test
    public void anEventsAnswerThatIsNotAnEventShowsTheFallback() throws Exception {
        // The events path answers 200 with an HTML page, so the status alone looks fine but the
        // body is not an event.
        StubServer.setAnswer("api/events", 200, "<html><body><h1>502 Bad Gateway</h1></body></html>");
        try {
            HomeActivity home = openHome();
            assertEquals(View.GONE, home.findViewById(R.id.cv_Events).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.cl_Message).getVisibility());
            // Nothing is cached from the bad answer: EVENT_HIGHLIGHTS in the
            // application_preference file stays empty.
            assertEquals("", context.getSharedPreferences("application_preference", Context.MODE_PRIVATE).getString("EVENT_HIGHLIGHTS", ""));
        } finally {
            // Done in finally so this override cannot reach later tests in the class.
            StubServer.setAnswer("api/events", 0, null);
        }
    }

    @Test
    public void homeMenuAndReactButtonOpenTheirScreens() throws Exception {
        HomeActivity home = openHome();
        // clickMenuItem runs the options-menu handler directly, and each item's started intent is
        // checked before the next click.
        shadowOf(home).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("Version 1.0", text(Robolectric.buildActivity(AboutActivity.class, about).setup().get(), R.id.txtAboutVersion));
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(Settings2Activity.class.getName(), opened(home));
        shadowOf(home).clickMenuItem(R.id.action_share);
        // The started intent carries the send intent in EXTRA_INTENT, the way Intent.createChooser
        // wraps it.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        // The offline item toggles a boolean preference. Each read uses the opposite default, so
        // the assertions prove a value was written: first true, then false.
        String offline = context.getString(R.string.network_status_preference);
        shadowOf(home).clickMenuItem(R.id.action_offline);
        assertTrue(appPrefs().getBoolean(offline, false));
        shadowOf(home).clickMenuItem(R.id.action_offline);
        assertFalse(appPrefs().getBoolean(offline, true));

        // Before the event: the button opens the react screen, then the posted messages.
        View react = home.findViewById(R.id.btnReact);
        assertEquals(View.VISIBLE, react.getVisibility());
        react.performClick();
        Intent toReact = shadowOf(home).getNextStartedActivity();
        assertEquals(ReactActivity.class.getName(), toReact.getComponent().getClassName());
        // The react screen is built from the intent Home started, so it gets whatever event
        // details Home put in it.
        ReactActivity reactScreen = Robolectric.buildActivity(ReactActivity.class, toReact).setup().get();
        ((EditText) reactScreen.findViewById(R.id.txtReactMessage)).setText("Praying for you");
        reactScreen.findViewById(R.id.btnPostReaction).performClick();
        AllMessagesActivity all = Robolectric.buildActivity(AllMessagesActivity.class,
                shadowOf(reactScreen).getNextStartedActivity()).setup().get();
        assertEquals("Night of Worship", text(all, R.id.txtMessagesEventTitle));
        // The posted text must be the first item in the messages list of the screen the post
        // opened.
        assertEquals("Praying for you", ((ListView) all.findViewById(R.id.lvMessages)).getAdapter().getItem(0));
        // After a message has been posted, the same button goes straight to the messages screen
        // instead of the react form.
        react.performClick();
        assertEquals(AllMessagesActivity.class.getName(), opened(home));

        // A pushed highlight (stored as MessagingService stores it) that starts in 2 s: once it is
        // on, the button follows it on Facebook.
        Date soon = new Date(System.currentTimeMillis() + 2000);
        // The stored Date and Time use MM-dd-yyyy and HH:mm:ss in UTC, the same layout as the
        // EVENT payload in the messaging tests.
        SimpleDateFormat d = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        SimpleDateFormat t = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        t.setTimeZone(TimeZone.getTimeZone("UTC"));
        context.getSharedPreferences("application_preference", Context.MODE_PRIVATE).edit().putString("EVENT_HIGHLIGHTS",
                "[{\"Title\":\"Launch\",\"Venue\":\"Hall\",\"IconMap\":\"event.png\",\"Date\":\"" + d.format(soon)
                        + "\",\"Time\":\"" + t.format(soon) + "\"}]").commit();
        // This broadcast makes Home reread EVENT_HIGHLIGHTS. Idling 4 s then passes the start 2 s
        // away, so the card title switches to the happening-now text.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HighlightNotification"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("It's happening now!", text(home, R.id.txtCardTitle));
        // Once the event is on, the button opens an ACTION_VIEW link instead of the react screen.
        react.performClick();
        Intent follow = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertTrue(follow.getDataString().contains("facebook.com"));
    }

    @Test
    public void whenTheEventLoadedFromTheServerStartsTheButtonFollowsIt() throws Exception {
        HomeActivity home = openHome();
        // Moving the shadow clock 2901 minutes passes the event served 2900 minutes ahead, and
        // idle() runs the card's updates that are now due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2901));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("It's happening now!", text(home, R.id.txtCardTitle));
        // The button label changes together with the card title.
        assertEquals("FOLLOW IT HERE", text(home, R.id.btnReact));
        home.findViewById(R.id.btnReact).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsFromVideosAndASeriesListTheHeadersAndEachOpensItsPreferences() {
        // The videoName extra is passed as a string resource id, not as text.
        VideosActivity videos = Robolectric.buildActivity(VideosActivity.class,
                new Intent(context, VideosActivity.class).putExtra("videoName", R.string.Videos)).setup().get();
        shadowOf(videos).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), opened(videos));
        // The TopicName extra is a three-entry CharSequence list: a name, a label and a topic id.
        ArrayList<CharSequence> topic = new ArrayList<>(java.util.Arrays.asList("Faith", "Audio | Topics", "23e0c272-8d93-5b32-8f45-d417cedcc962"));
        ActivityController<TopicAudiosActivity> seriesScreen = Robolectric.buildActivity(TopicAudiosActivity.class,
                new Intent(context, TopicAudiosActivity.class).putCharSequenceArrayListExtra("TopicName", topic)).setup();
        TopicAudiosActivity series = seriesScreen.get();
        shadowOf(series).clickMenuItem(R.id.action_settings);
        Intent toSettings = shadowOf(series).getNextStartedActivity();
        seriesScreen.pause().stop().destroy(); // a series screen left open makes the next one load offline
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // Its preference screen is inflated through AppCompat, down to the wizard buttons.
        assertTrue(settings.findViewById(settings.getResources().getIdentifier("next_button", "id", "android"))
                instanceof android.support.v7.widget.AppCompatButton);
        // SettingsActivity is a PreferenceActivity whose list holds one Header per settings page;
        // three are expected.
        ListView headers = settings.getListView();
        String[][] screens = {{"General", "stop_action", "Ask once"}, {"Data and sync", "sync_frequency", "1 hour"},
                {"Notifications", "notifications_new_message_ringtone", "content://settings/system/notification_sound"}};
        assertEquals(screens.length, headers.getAdapter().getCount());
        // Each header click starts Settings2Activity. It is built from the recorded intent, and
        // one preference's summary identifies which page opened, for example stop_action reading
        // "Ask once".
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i][0], ((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(settings.getResources()));
            shadowOf(headers).performItemClick(i);
            Settings2Activity screen = Robolectric.buildActivity(Settings2Activity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                    screen.getSupportFragmentManager().findFragmentById(R.id.settings_container);
            assertEquals(screens[i][2], fragment.findPreference(screens[i][1]).getSummary().toString());
        }
    }

    @Test
    public void settingsShowTheReadPreferencesAndKeepAChange() {
        // Built without an intent, Settings2Activity shows the page that holds stop_action and
        // show_recent_media.
        Settings2Activity activity = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertNotNull(fragment.findPreference("stop_action"));
        assertNotNull(fragment.findPreference("show_recent_media"));
        // Clicking show_player_expanded must flip OfflinePinStore's player-expanded flag from
        // false to true, so the change is kept outside the settings screen.
        assertFalse(OfflinePinStore.getInstance(context).isPlayerExpanded());
        fragment.findPreference("show_player_expanded").performClick();
        assertTrue(OfflinePinStore.getInstance(context).isPlayerExpanded());
    }

    @Test
    public void thePingAlarmCallsTheServer() throws Exception {
        // Starting InitialActivity schedules the repeating alarm read below.
        Robolectric.buildActivity(InitialActivity.class).setup();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 240000 ms is a repeat every four minutes.
        assertEquals(240000, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent fires it by hand. The wait then covers the
        // asynchronous request it makes.
        alarm.operation.send();
        AppTestSupport.waitFor(() -> !StubServer.pings().isEmpty());
        // One firing must produce exactly one ping.
        assertEquals(1, StubServer.pings().size());
    }
}
