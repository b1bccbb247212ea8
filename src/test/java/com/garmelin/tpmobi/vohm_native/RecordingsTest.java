/*
 * Exercises the recordings screen under Robolectric against three files of about 20 s each,
 * written into the recordings directory before every test; they appear as Recording_1, Recording_2
 * and Sunday service. Each test opens the screen through openRecordings, which waits until rows
 * are bound, then drives the rows, the edit dialog, the long-press action mode, the options menu
 * and the bottom-sheet player through the static helpers. OfflinePinStore holds the selection and
 * action mode and AudioPlayerManager the player, both process-wide, so setUp resets both and
 * tearDown releases the player and stops the server. Without that, a selection or player from one
 * test would leak into the next.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The recordings screen, opened as Home's "Recordings" row opens it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    @Before
    public void setUp() throws Exception {
        // Started for every test and stopped in tearDown, so no test sees the server in a state
        // another test left behind.
        AppTestSupport.startServer();
        // The selection, the action mode and the sheet's player are process singletons.
        OfflinePinStoreTest.resetSingleton(OfflinePinStore.class);
        // The player manager is reset as well, so a test never finds a player still holding a file
        // from the previous test.
        OfflinePinStoreTest.resetSingleton(AudioPlayerManager.class);
        // The directory may not exist in a fresh sandbox; mkdirs creates it, and leaves it as it
        // is if it is already there.
        File dir = AppConfig.getRecordingsDir();
        dir.mkdirs();
        // The name with a space checks that titles keep spaces. It also comes last in the list,
        // which later tests rely on when they use row 2.
        for (String name : new String[] {"Recording_1.mp3", "Recording_2.mp3", "Sunday service.mp3"}) {
            // About 20 s of sound: ten copies of one of the stand-in's 2 s audios.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Ten copies of a 2 s audio make 10 × 2 = 20 s, which is why the first test
                // expects the sheet to show a duration of 00:20.
                for (int i = 0; i < 10; i++) {
                    out.write(StubServer.audioFile("morning-mercies.mp3"));
                }
            }
        }
    }

    @After
    public void tearDown() {
        // Taken from the application rather than an activity, so the player is released even when
        // no activity is left.
        AudioPlayerManager.getInstance(RuntimeEnvironment.getApplication()).release();
        StubServer.stop();
    }

    /**
     * setup() runs create, start and resume, but the list fills later; waiting for an adapter and
     * at least one child makes row(list, 0) safe to call afterwards.
     */
    static RecordListActivity openRecordings() throws Exception {
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerAudioList);
        AppTestSupport.waitFor(() -> rv.getAdapter() != null && rv.getChildCount() > 0);
        return list;
    }

    /**
     * getChildAt counts the children on screen, not adapter positions, so after a scroll, child i
     * is not the item at position i.
     */
    static View row(RecordListActivity list, int i) {
        return ((RecyclerView) list.findViewById(R.id.recyclerAudioList)).getChildAt(i);
    }

    static String title(RecordListActivity list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Lets the main looper run, and the list's item animations end. */
    static void idle() {
        // The main looper stands still under Robolectric; one virtual second runs everything that
        // was posted, including the default item animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * ExoPlayer's playback thread schedules its work by the clock, which stands still under
     * Robolectric unless the test moves it: move it in small steps until done holds (or 10 s).
     */
    static void playUntil(BooleanSupplier done) throws Exception {
        // Up to 100 rounds: the real 20 ms sleep lets the playback thread work, and 100 ms of
        // looper time delivers its callbacks. That bounds the wait at 10 s of virtual time, with
        // about 2 s of real sleep.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void tappingARecordingPlaysItInTheSheetWithPauseSeekAndClose() throws Exception {
        RecordListActivity list = openRecordings();
        assertEquals("Recording_1", title(list, 0));
        assertEquals("Sunday service", title(list, 2));

        // Row 2 is Sunday service; a plain click with no selection active starts playback and
        // expands the sheet.
        row(list, 2).performClick();
        TextView status = list.findViewById(R.id.tvSubtitle);
        playUntil(() -> status.getText().toString().equals("Now playing"));
        assertEquals("Sunday service", list.titleText.getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, list.bottomSheetBehavior.getState());
        SimpleExoPlayer player = AudioPlayerManager.getInstance(list).player;
        // The status can read "Now playing" before the player reports isPlaying, so the test waits
        // a second time.
        playUntil(player::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals("00:20", list.durationText.getText().toString());

        // The status is checked right after the click with no idling, so pausing updates it
        // synchronously.
        list.playButton.performClick();
        assertEquals("Playback paused", status.getText().toString());
        assertFalse(player.getPlayWhenReady());
        list.playButton.performClick();
        assertTrue(player.getPlayWhenReady());

        // A drag sends several progress events; the button then still pauses and plays.
        for (int ms : new int[] {8000, 9000, 10000}) {
            // fromUser set to true makes these calls count as a user drag. The last value, 10000,
            // is where playback is expected to go on, which is why the later check accepts only
            // 00:10 to 00:19.
            shadowOf(list.seekBar).getOnSeekBarChangeListener().onProgressChanged(list.seekBar, ms, true);
        }
        list.playButton.performClick();
        assertEquals("Playback paused", status.getText().toString());
        list.playButton.performClick();
        playUntil(() -> status.getText().toString().equals("Now playing"));
        // An extra 600 ms of looper time lets the position text refresh after playback resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(list.currentPosText.getText().toString().matches("00:1\\d"));

        // Stopping hides the sheet and releases the manager's player, which is left null.
        list.stopButton.performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, list.bottomSheetBehavior.getState());
        assertEquals(null, AudioPlayerManager.getInstance(list).player);
    }

    /** The last played recording is the list's recent title; a presenter's audio is its own screen's. */
    @Test
    public void theLastPlayedRecordingIsTheRecentSubtitleAndAPresentersAudioItsScreens() throws Exception {
        // The recent subtitle only shows when this default preference is on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_recent_media", true).apply();
        RecordListActivity list = openRecordings();
        row(list, 2).performClick();
        TextView status = list.findViewById(R.id.tvSubtitle);
        playUntil(() -> status.getText().toString().equals("Now playing"));
        list.stopButton.performClick();
        idle();
        // A new screen is opened because the subtitle is read when the screen is set up; it names
        // the recording that was just played.
        assertEquals("Recent: Sunday service", String.valueOf(openRecordings().getSupportActionBar().getSubtitle()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresenterAudiosActivity.class).putCharSequenceArrayListExtra("PresenterName",
                new ArrayList<CharSequence>(Arrays.asList("Grace Mensah", "3 contributions", "8c16aee6-00bf-54b7-b3e9-0746e25c7dac", "")));
        // The controllers are kept so both presenter screens can be destroyed at the end.
        ActivityController<PresenterAudiosActivity> first = Robolectric.buildActivity(PresenterAudiosActivity.class, intent).setup();
        PresenterAudiosActivity presenter = first.get();
        RecyclerView audios = presenter.findViewById(R.id.rev_presenterAudiosRecycler);
        AppTestSupport.waitFor(() -> audios.getAdapter() != null && audios.getChildCount() > 0);
        audios.getChildAt(0).performClick();
        playUntil(() -> presenter.subtitleText.getText().toString().equals("Now playing"));
        // The title is read from the sheet, so the check does not depend on which audio comes
        // first.
        String played = presenter.titleText.getText().toString();
        presenter.stopButton.performClick();
        idle();
        // A second instance of the same presenter screen shows the audio last played there in its
        // tvRecent view.
        ActivityController<PresenterAudiosActivity> again = Robolectric.buildActivity(PresenterAudiosActivity.class, intent).setup();
        assertEquals(played, ((TextView) again.get().findViewById(R.id.tvRecent)).getText().toString());
        // Playing a presenter's audio leaves the recordings screen's recent subtitle as Sunday
        // service: each screen keeps its own last played item.
        assertEquals("Recent: Sunday service", String.valueOf(openRecordings().getSupportActionBar().getSubtitle()));
        // Left open, the presenter screens would go on answering in later tests.
        first.pause().stop().destroy();
        again.pause().stop().destroy();
    }

    @Test
    public void editRenamesOrDeletesARecording() throws Exception {
        RecordListActivity list = openRecordings();
        // Another recording's name is refused: both stay.
        row(list, 0).findViewById(R.id.btnEdit).performClick();
        AlertDialog taken = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) taken.findViewById(R.id.txtSearch)).setText("Recording_2");
        // The positive button renames; the name already belongs to Recording_2, so the file and
        // the row are left unchanged.
        taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(AppConfig.getRecordingsDir(), "Recording_1.mp3").exists());
        assertEquals("Recording_1", title(list, 0));

        row(list, 2).findViewById(R.id.btnEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtSearch)).setText("Evening news");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // "Evening news" would sort before "Recording_1", yet the row stays at position 2: the
        // list is not re-ordered after a rename.
        assertEquals("Evening news", title(list, 2));
        assertTrue(new File(AppConfig.getRecordingsDir(), "Evening news.mp3").exists());
        assertFalse(new File(AppConfig.getRecordingsDir(), "Sunday service.mp3").exists());
        // Renamed, it is still selected by a long press.
        row(list, 2).performLongClick();
        assertEquals("1", OfflinePinStore.getInstance(list).getActionMode().getTitle().toString());
        // Ending the action mode clears the selection, so the next click plays the row instead of
        // selecting it.
        OfflinePinStore.getInstance(list).getActionMode().finish();
        idle();
        // Played and closed, the row is bound again: it keeps the new name.
        row(list, 2).performClick();
        idle();
        list.stopButton.performClick();
        idle();
        assertEquals("Evening news", title(list, 2));

        row(list, 2).findViewById(R.id.btnEdit).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the edit dialog deletes the recording's file and its row.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(AppConfig.getRecordingsDir(), "Evening news.mp3").exists());
        // With Sunday service renamed and then deleted, the two original recordings are left, in
        // their first order.
        assertEquals(2, rows(list));
        assertEquals("Recording_1", title(list, 0));
        assertEquals("Recording_2", title(list, 1));
    }

    @Test
    public void deletingARecordingFurtherDownTheScrolledListRemovesThatOne() throws Exception {
        // i from 3 to 12 gives the letters d to m, so ten one-byte files, Zebra_d to Zebra_m. They
        // follow Sunday service, for 13 rows at positions 0 to 12.
        for (int i = 3; i <= 12; i++) {
            Files.write(new File(AppConfig.getRecordingsDir(), "Zebra_" + (char) ('a' + i) + ".mp3").toPath(), new byte[] {1});
        }
        RecordListActivity list = openRecordings();
        RecyclerView rv = list.findViewById(R.id.recyclerAudioList);
        // Scrolling to position 12 makes Zebra_m the last child on screen, with a child index well
        // below 12.
        rv.scrollToPosition(12);
        idle();
        View last = rv.getChildAt(rv.getChildCount() - 1);
        assertEquals("Zebra_m", ((TextView) last.findViewById(R.id.tvTitle)).getText().toString());
        last.findViewById(R.id.btnEdit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(AppConfig.getRecordingsDir(), "Zebra_m.mp3").exists());
        // 13 rows less the deleted one leaves 12; the row shown last is now Zebra_l, so the tapped
        // row was removed, not the row at its child index.
        assertEquals(12, rows(list));
        View nowLast = rv.getChildAt(rv.getChildCount() - 1);
        assertEquals("Zebra_l", ((TextView) nowLast.findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * Counts every adapter item, including rows off screen, unlike getChildCount.
     */
    static int rows(RecordListActivity list) {
        return ((RecyclerView) list.findViewById(R.id.recyclerAudioList)).getAdapter().getItemCount();
    }

    @Test
    public void longPressSelectsSeveralToShareOrDelete() throws Exception {
        // Two of them are new recordings, as a finished recording marks them.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.app_preference), Context.MODE_PRIVATE);
        // Two files are marked as new: the count is 2 and the set names them. Deleting them later
        // must bring the count back to 0.
        prefs.edit().putInt(RuntimeEnvironment.getApplication().getString(R.string.new_records_count), 2)
                .putStringSet(RuntimeEnvironment.getApplication().getString(R.string.newest_recorded_audio),
                        new HashSet<>(Arrays.asList("Recording_1.mp3", "Sunday service.mp3"))).apply();
        RecordListActivity list = openRecordings();
        row(list, 0).performLongClick();
        // While the action mode is active, a plain click adds the row to the selection instead of
        // playing it.
        row(list, 2).performClick();
        idle();
        ActionMode mode = OfflinePinStore.getInstance(list).getActionMode();
        assertEquals("2", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.share, 0);
        List<String> shared = new ArrayList<>();
        // Every started activity is drained. Each one is a chooser wrapping a share intent with a
        // single stream URI, so each selected file shows up once.
        for (Intent chooser; (chooser = shadowOf(list).getNextStartedActivity()) != null; ) {
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("audio/*", share.getType());
            shared.add(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        }
        // Sorted because the order in which the shares are started is not part of what is checked.
        Collections.sort(shared);
        assertEquals(Arrays.asList("Recording_1.mp3", "Sunday service.mp3"), shared);

        // In the action mode, clear_all deletes only the selected files. It finishes later, so the
        // test waits for the row count.
        mode.getMenu().performIdentifierAction(R.id.clear_all, 0);
        AppTestSupport.waitFor(() -> rows(list) == 1);
        assertFalse(new File(AppConfig.getRecordingsDir(), "Recording_1.mp3").exists());
        assertFalse(new File(AppConfig.getRecordingsDir(), "Sunday service.mp3").exists());
        assertTrue(new File(AppConfig.getRecordingsDir(), "Recording_2.mp3").exists());
        assertEquals("Recording_2", title(list, 0));
        assertEquals(null, OfflinePinStore.getInstance(list).getActionMode());
        // The default of -1 tells a missing key apart from a count that was reset to 0.
        assertEquals(0, prefs.getInt(list.getString(R.string.new_records_count), -1));
    }

    /** With a downloaded audio on the device too: deleted one by one, each goes, and the last leaves the empty message. */
    @Test
    public void deletingOneByOneRemovesEachAndTheLastShowsTheEmptyMessage() throws Exception {
        // A downloaded audio file and its entry in the downloads preference are put on the device.
        // The empty message still appears at the end, so the recordings list does not count
        // downloads.
        File downloads = new File(Environment.getExternalStorageDirectory(), "VOHMedia/Offline_Audios");
        downloads.mkdirs();
        Files.write(new File(downloads, "Morning mercies.mp3").toPath(), new byte[] {1});
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.offline_audios), "[{\"FileName\":\"Morning mercies.mp3\"}]").apply();
        RecordListActivity list = openRecordings();
        // Row 0 (Recording_1) goes through the action mode; Sunday service then moves to row 1 and
        // is deleted through its edit dialog.
        row(list, 0).performLongClick();
        OfflinePinStore.getInstance(list).getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        idle();
        row(list, 1).findViewById(R.id.btnEdit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(AppConfig.getRecordingsDir(), "Sunday service.mp3").exists());
        assertEquals(1, rows(list));
        assertEquals("Recording_2", title(list, 0));

        // The last recording goes through the action mode too; the message only becomes visible
        // once the list has emptied.
        row(list, 0).performLongClick();
        OfflinePinStore.getInstance(list).getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        TextView message = list.findViewById(R.id.txtMsg);
        AppTestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.audios_NoDataOff), message.getText().toString());
    }

    @Test
    public void clearAllDeletesEveryRecordingAfterAsking() throws Exception {
        RecordListActivity list = openRecordings();
        // While there are recordings, the menu's clear all is enabled.
        MenuItem clearAll = list.menu.findItem(R.id.clear_all);
        assertTrue(clearAll.isEnabled());
        shadowOf(list).clickMenuItem(R.id.clear_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // All three files are still there while the dialog is open: nothing is deleted before it
        // is confirmed.
        assertEquals(3, AppConfig.getRecordingsDir().list().length);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView message = list.findViewById(R.id.txtMsg);
        AppTestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(0, AppConfig.getRecordingsDir().list().length);
        assertEquals(0, rows(list));
        assertEquals(list.getString(R.string.audios_NoDataOff), message.getText().toString());
        // With no recordings left, clear all is disabled.
        assertFalse(clearAll.isEnabled());
    }

    @Test
    public void searchFiltersTheRecordingsByName() throws Exception {
        RecordListActivity list = openRecordings();
        shadowOf(list).clickMenuItem(R.id.action_search);
        idle();
        // The search field belongs to the window's action bar, so it is looked up from the decor
        // view instead of the activity's content.
        EditText search = list.getWindow().getDecorView().findViewById(R.id.txtSearch);
        // The upper-case query matches Sunday service, so filtering ignores case.
        search.setText("SUNDAY");
        // A short step of the looper lets the text-change callback run before the test waits for
        // the filtered count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        AppTestSupport.waitFor(() -> rows(list) == 1);
        assertEquals("Sunday service", title(list, 0));
    }
}
