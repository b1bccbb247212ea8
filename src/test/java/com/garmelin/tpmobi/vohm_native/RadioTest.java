/*
 * Drives RadioFActivity end to end under Robolectric, with StubServer started and media registered
 * before each test and the server stopped after. The player lives in PlaybackManager, a process
 * singleton, so tests re-read the current MediaPlayer from it after each action and clear it in
 * tearDown. ShadowMediaPlayer's media-info provider scripts failures per data source, and the main
 * looper is advanced with idle or idleFor so playback time, error callbacks and timers run.
 * Recording tests grant storage permissions and check numbered files in AppConfig's recordings
 * directory and the new-recordings count in preferences.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The radio screen, opened as Home's "Radio" row opens it. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.registerMedia();
    }

    /** The radio's player outlives its screen (a process singleton): none is left for the next test. */
    @After
    public void tearDown() {
        PlaybackManager.getInstance(RuntimeEnvironment.getApplication()).setMediaPlayer(null);
        PlaybackManager.getInstance(RuntimeEnvironment.getApplication()).setRecordTask(null);
        StubServer.stop();
    }

    static RadioFActivity openRadio() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioFActivity.class);
        // The extra is a string resource id passed as an int; the FAB test checks the radio is
        // reopened with the same int.
        intent.putExtra("radioName", R.string.Radio);
        RadioFActivity radio = Robolectric.buildActivity(RadioFActivity.class, intent).setup().get();
        // Drains the main looper so work posted during setup has run before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return radio;
    }

    /**
     * Sends ACTION_DOWN then ACTION_UP at the same time and point through dispatchTouchEvent, so
     * touch listeners as well as click handlers see the tap, and then drains the looper.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(RadioFActivity radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    @Test
    public void radioPlaysStopsRestartsAndReconnects() {
        RadioFActivity radio = openRadio();
        MediaPlayer player = PlaybackManager.getInstance(radio).getMediaPlayer();
        assertTrue(player.isPlaying());
        // The player starts on the live stream URL from AppConfig.
        assertEquals(DataSource.toDataSource(AppConfig.getStreamUrl()), shadowOf(player).getDataSource());
        assertEquals(radio.getString(R.string.radio_live), text(radio, R.id.tv_Tag));
        assertEquals("Streaming Live", text(radio, R.id.tv_albumTitle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of looper time move the player's position, which the screen shows as 00:05.
        assertEquals("00:05", text(radio, R.id.tv_radioFCurrPos));

        // The first tap on btnGoLive stops the stream and the second starts it again.
        tap(radio.findViewById(R.id.btnGoLive));
        assertFalse(player.isPlaying());
        assertEquals("Radio Is Off", text(radio, R.id.tv_albumTitle));

        tap(radio.findViewById(R.id.btnGoLive));
        // Re-read from PlaybackManager, since the restart may hold a different player.
        MediaPlayer restarted = PlaybackManager.getInstance(radio).getMediaPlayer();
        assertTrue(restarted.isPlaying());
        assertEquals(radio.getString(R.string.radio_live), text(radio, R.id.tv_Tag));

        radio.findViewById(R.id.btnReset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer reconnected = PlaybackManager.getInstance(radio).getMediaPlayer();
        // btnReset always yields a new MediaPlayer instance, still playing the live stream.
        assertNotSame(restarted, reconnected);
        assertTrue(reconnected.isPlaying());
        assertEquals("Streaming Live", text(radio, R.id.tv_albumTitle));
    }

    @Test
    public void aLiveStreamErrorFallsBackToTheBackupStream() {
        DataSource live = DataSource.toDataSource(AppConfig.getStreamUrl());
        // Every source gets 60 s of media that prepares at once; only the live URL also gets an IO
        // error 2 s in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            if (source.equals(live)) {
                info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        RadioFActivity radio = openRadio();
        // After 3 s the live error has fired and the backup stream is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        MediaPlayer player = PlaybackManager.getInstance(radio).getMediaPlayer();
        assertEquals(DataSource.toDataSource(AppConfig.getFallbackStreamUrl()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(radio.getString(R.string.radio_live), text(radio, R.id.tv_Tag));
    }

    /** Opened offline, the radio goes off; once the network is back, it plays on. */
    @Test
    public void openedOfflineTheRadioPlaysOnOnceTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is saved first so it can be restored after the offline opening.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RadioFActivity radio = openRadio();
        assertEquals("INTERNET UNAVAILABLE", text(radio, R.id.tv_Tag));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(radio.findViewById(R.id.btnGoLive));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(PlaybackManager.getInstance(radio).getMediaPlayer().isPlaying());
        assertEquals(radio.getString(R.string.radio_live), text(radio, R.id.tv_Tag));
    }

    /** Opened offline, the live stream can't be reached; back online, the same failure gives way to the backup. */
    @Test
    public void onceTheNetworkIsBackAnUnreachableLiveStreamGivesWayToTheBackup() {
        DataSource live = DataSource.toDataSource(AppConfig.getStreamUrl());
        // The live stream never gets ready: its player reports an error while it connects.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, source.equals(live) ? -1 : 0));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RadioFActivity radio = openRadio();
        // The error is raised by hand on the activity's own mediaPlayer field, since a player that
        // never prepares reaches no scheduled error.
        shadowOf(radio.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("INTERNET UNAVAILABLE", text(radio, R.id.tv_Tag));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(radio.findViewById(R.id.btnGoLive));
        // The same error once the network is back now leads, within 2 s, to the backup URL.
        shadowOf(radio.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(radio.getString(R.string.radio_live), text(radio, R.id.tv_Tag));
        MediaPlayer player = PlaybackManager.getInstance(radio).getMediaPlayer();
        assertEquals(DataSource.toDataSource(AppConfig.getFallbackStreamUrl()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    /** Whichever way the radio goes down, its state stays until the user starts it again. */
    @Test
    public void whenBothStreamsFailOrTheServerDiesTheRadioStaysDownUntilStartedAgain() {
        // A one-element array, because the lambda can capture only effectively final locals but
        // must see the code changed later.
        int[] error = {MediaPlayer.MEDIA_ERROR_UNKNOWN};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // Every source, live and backup, fails 2 s after it starts.
            info.scheduleErrorAtOffset(2000, error[0], MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        RadioFActivity radio = openRadio();
        // Live fails after 2 s, then the backup after 2 s more; the rest is the screen left alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("RADIO IS OFF", text(radio, R.id.tv_Tag));
        assertEquals("Broadcast currently unavailable", text(radio, R.id.tv_albumTitle));
        assertFalse(radio.visualizer.isPlaying());

        // Players made from here on fail with MEDIA_ERROR_SERVER_DIED, which the screen shows as
        // CONNECTION DIED.
        error[0] = MediaPlayer.MEDIA_ERROR_SERVER_DIED;
        tap(radio.findViewById(R.id.btnGoLive));
        assertEquals(radio.getString(R.string.radio_live), text(radio, R.id.tv_Tag));
        assertTrue(radio.visualizer.isPlaying());
        // Eight seconds cover the live failure and the backup failure that follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("CONNECTION DIED", text(radio, R.id.tv_Tag));
        assertFalse(radio.visualizer.isPlaying());
    }

    @Test
    public void otherScreensShowTheRadioButtonWhileItPlays() {
        RecordListActivity before = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Before any radio has played, other screens hide the FAB.
        assertEquals(View.GONE, before.findViewById(R.id.fab_Radio).getVisibility());

        openRadio();
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View fab = list.findViewById(R.id.fab_Radio);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // Takes the intent the FAB click started.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RadioFActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.Radio, next.getIntExtra("radioName", 0));
    }

    @Test
    public void recordSavesTheStreamIntoANewNumberedFileAndCountsIt() throws Exception {
        // Both storage permissions are granted first, since recording writes into the recordings
        // directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RadioFActivity radio = openRadio();
        View record = radio.findViewById(R.id.btnRecord);
        record.performClick();
        // Holds the test until the record button is enabled again before letting recording time
        // pass.
        AppTestSupport.waitFor(record::isEnabled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of recording show as 00h : 00m : 0Ns; the seconds digit is not pinned
        // down.
        assertTrue(text(radio, R.id.tv_RecordTime).matches("00h : 00m : 0\\ds"));
        // With no earlier recordings the first file is Recording_1.mp3.
        File file = new File(AppConfig.getRecordingsDir(), "Recording_1.mp3");
        assertTrue(file.length() > 0);

        // The second click stops recording; the badge and the stored new_records_count both become
        // 1 while the radio keeps playing.
        record.performClick();
        TextView badge = radio.findViewById(R.id.txtNotifyCount);
        AppTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences(
                radio.getString(R.string.app_preference), Context.MODE_PRIVATE)
                .getInt(radio.getString(R.string.new_records_count), 0));
        assertTrue(PlaybackManager.getInstance(radio).getMediaPlayer().isPlaying());

        // Firebase is set up before HomeActivity is built; Home then shows the same count.
        AppTestSupport.initFirebase();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", home.newRecordsBadge.getText().toString());
        assertEquals(View.VISIBLE, home.newRecordsBadge.getVisibility());
    }

    @Test
    public void afterTheRadioIsSwitchedOffMidRecordingOneTapRecordsAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RadioFActivity radio = openRadio();
        View record = radio.findViewById(R.id.btnRecord);
        TextView badge = radio.findViewById(R.id.txtNotifyCount);
        record.performClick();
        AppTestSupport.waitFor(record::isEnabled);
        // Switching the radio off mid-recording ends the recording, counted by the badge; the
        // second tap turns the radio back on.
        tap(radio.findViewById(R.id.btnGoLive));
        AppTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        tap(radio.findViewById(R.id.btnGoLive));

        // A single click starts a new recording, numbered 2 after the first.
        record.performClick();
        File second = new File(AppConfig.getRecordingsDir(), "Recording_2.mp3");
        AppTestSupport.waitFor(() -> second.length() > 0);
        assertTrue(second.length() > 0);
        record.performClick();
        AppTestSupport.waitFor(() -> badge.getText().toString().equals("2"));
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void aNewDevotionBroadcastShowsItsSnackbarOnTheRadioScreen() throws Exception {
        // MessageNotifier's instance is cleared, so a notifier left from an earlier test is not
        // reused for this screen.
        OfflinePinStoreTest.resetSingleton(MessageNotifier.class);
        RadioFActivity radio = openRadio();
        LocalBroadcastManager.getInstance(radio).sendBroadcast(new Intent("BroadcastTodaysDevotion")
                .putExtra("message", radio.getString(R.string.new_devotion_text)).putExtra("notifyid", 7));
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = radio.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(radio.getString(R.string.new_devotion_text), snackbar.getText().toString());
        radio.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(AudioParentActivity.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewRecordingTakesTheNextFreeNumberAndLeavesEarlierOnes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Recording_2 was deleted: two recordings are left, the last one numbered 3.
        File dir = AppConfig.getRecordingsDir();
        // mkdirs because the directory need not exist before the first recording.
        dir.mkdirs();
        Files.write(new File(dir, "Recording_1.mp3").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(dir, "Recording_3.mp3").toPath(), new byte[] {1, 2, 3});
        RadioFActivity radio = openRadio();
        View record = radio.findViewById(R.id.btnRecord);
        record.performClick();
        // The new number is the highest present plus one, 3 + 1 = 4; the gap at 2 is not reused.
        File fresh = new File(dir, "Recording_4.mp3");
        AppTestSupport.waitFor(() -> fresh.length() > 0);
        record.performClick();
        TextView badge = radio.findViewById(R.id.txtNotifyCount);
        AppTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertTrue(fresh.length() > 0);
        // Recording_3 still holds its three bytes, so the earlier file was not overwritten.
        assertEquals(3, new File(dir, "Recording_3.mp3").length());
    }
}
