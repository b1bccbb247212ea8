package com.garmelin.tpmobi.vohm_native;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The audio section as Home's "Audios" row opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioSectionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set while the server runs on a temporary copy of its data, so cleanup restores the default
     * data.
     */
    private boolean ownData;
    /**
     * The last section opened, kept so cleanup can take it through pause, stop and destroy.
     */
    private ActivityController<AudioParentActivity> section;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void freshState() throws Exception {
        // A test may have stopped the server or changed its switches, so it is started and reset
        // before every test.
        AppTestSupport.startServer();
        StubServer.reset();
        freshProcess();
        // The user has granted storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void leaveNothingBehind() throws Exception {
        // A started section keeps its broadcast receivers registered in the process-wide manager.
        if (section != null) section.pause().stop().destroy();
        // Lets go of the player's media before freshProcess drops the singleton.
        AudioPlayerManager.getInstance(context).release();
        // Only after a test served its own data: the server is stopped and the property cleared,
        // so the next start serves the default data.
        if (ownData) {
            StubServer.stop();
            System.clearProperty(StubServer.DATA_PROPERTY);
            ownData = false;
        }
        freshProcess();
    }

    /** A fresh process: the app's singletons and its process-wide counters start anew. */
    private void freshProcess() throws Exception {
        AppTestSupport.resetSingletons();
        // The counter and the search mode live in the store, so a search left open in one test
        // does not carry into the next.
        OfflinePinStore.getInstance(context).resetCounter();
        OfflinePinStore.getInstance(context).setSearchMode(false);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Restarts the server stand-in on a copy of its data whose audios edit() changed. */
    private void serveAudios(Consumer<JsonArray> edit) throws Exception {
        Path data = Paths.get("stubs/server/data");
        Path copy = folder.newFolder().toPath();
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Directories come before their contents in the walk, so each target folder exists
                // before its files are copied.
                Files.copy(p, copy.resolve(data.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JsonArray audios = new JsonParser().parse(new String(Files.readAllBytes(copy.resolve("audios.json")), UTF_8)).getAsJsonArray();
        edit.accept(audios);
        Files.write(copy.resolve("audios.json"), audios.toString().getBytes(UTF_8));
        // Stopped first, since the data folder is read when the server starts.
        StubServer.stop();
        System.setProperty(StubServer.DATA_PROPERTY, copy.toString());
        AppTestSupport.startServer();
        ownData = true;
    }

    /** More Bible studies, so the tab has several pages. */
    private static void addStudies(JsonArray audios, int count) {
        JsonObject study = null;
        // The last Bible Studies entry becomes the template. If there were none, study stays null
        // and deepCopy throws.
        for (JsonElement e : audios) if (e.getAsJsonObject().get("Category").getAsString().equals("Bible Studies")) study = e.getAsJsonObject();
        for (int i = 1; i <= count; i++) {
            JsonObject more = study.deepCopy();
            // nameUUIDFromBytes gives a fixed id for each index, so every run produces the same
            // ids.
            more.addProperty("AudioId", UUID.nameUUIDFromBytes(("study" + i).getBytes(UTF_8)).toString());
            // %02d pads to two digits: "Study 01" to "Study 09", then "Study 10", and from 100 on
            // three digits.
            more.addProperty("Title", String.format("Study %02d", i));
            more.addProperty("FileName", "study-" + i + ".mp3");
            audios.add(more);
        }
    }

    /** What Home's "Audios" row starts (HomeMenuAdapter). */
    private AudioParentActivity open() {
        Intent i = new Intent(context, AudioParentActivity.class);
        // The extra is the string resource id, an int, not the text.
        i.putExtra("audioMenuName", R.string.Audios);
        // setup runs create, start, post-create, resume and visible, so the section is fully shown
        // when it is returned.
        section = Robolectric.buildActivity(AudioParentActivity.class, i).setup();
        return section.get();
    }

    private static <T extends Fragment> T fragment(AudioParentActivity a, Class<T> type) {
        // The first fragment of the given type held by the activity's manager, or null if no such
        // tab fragment is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Background work on a busy machine can take longer than one waitFor. */
    private static void until(BooleanSupplier done) throws Exception {
        // Up to 12 waitFor calls, so about 2 minutes of sleeping at most. It returns quietly on
        // timeout and leaves the failure to the assertion that follows.
        for (int i = 0; i < 12 && !done.getAsBoolean(); i++) AppTestSupport.waitFor(done);
    }

    /** The player's thread works to the clock: waiting for it, the clock moves on as on a device. */
    private static void untilPlayer(BooleanSupplier done) throws Exception {
        until(() -> {
            // Each check advances the looper clock by 5 ms, so timed updates posted for the player
            // come due while its thread runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            return done.getAsBoolean();
        });
    }

    /** Lets delayed work (layout passes, animations, the player's timer) run. */
    private static void settle() {
        // Runs everything posted with a delay of up to 1 s from now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static RecyclerView shown(RecyclerView list, int items) throws Exception {
        until(() -> count(list) == items);
        settle();
        // Waits for exactly items rows and checks again after settling, so a count that overshoots
        // fails as well.
        assertEquals(items, count(list));
        return list;
    }

    private static RecyclerView devotionals(AudioParentActivity a) throws Exception {
        // The stub data holds five devotions.
        return shown(fragment(a, DevotionalsFragment.class).audiosRecycler, 5);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the attached children, that is the rows laid out now, not everything in the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.tvTitle));
        return titles;
    }

    /** The row at position, scrolled into view as the user would. */
    private static View row(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // scrolls and settles first.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int centre(ImageView picture) {
        android.graphics.Bitmap shown = picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
        // The colour of the middle pixel, or 0 while the picture is not yet a bitmap, so a wait
        // can poll for a given colour.
        return shown == null ? 0 : shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void search(AudioParentActivity a, String text, boolean searchKey) {
        shadowOf(a).clickMenuItem(R.id.action_search);
        EditText input = a.searchMode.getCustomView().findViewById(R.id.txtSearch);
        input.setText(text);
        // Offline searches pass false and rely on typing alone to run the search.
        if (searchKey) input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** Downloads the row's audio as its download button does, and waits for the follow-up tasks. */
    private void download(RecyclerView list, int position, String fileName) throws Exception {
        row(list, position).findViewById(R.id.btnBookmark).performClick();
        OfflinePinStore store = OfflinePinStore.getInstance(context);
        // Waits for the file, the cleared active flag and the presenters pin together, so the next
        // download does not overlap this one's follow-up work.
        until(() -> VohApi.audioFile(fileName, context).exists() && !store.isDownloadActive()
                && context.getSharedPreferences("_OFFLINE_SECTION_PINS", 0).contains("_OFFLINE_AUDIOS_PRESENTERS"));
        settle();
    }

    // 1 ------------------------------------------------------------------------------------------

    @Test
    public void theSectionOpensWithItsFourTabsAndTheRadioButtonWhileTheRadioPlays() throws Exception {
        AppTestSupport.registerMedia();
        MediaPlayer radio = new MediaPlayer();
        radio.setDataSource(context, Uri.parse(AppConfig.getStreamUrl()));
        radio.prepare();
        radio.start();
        // A radio that is already playing through PlaybackManager, which the section should show
        // as its radio button.
        PlaybackManager.getInstance(context).setMediaPlayer(radio);

        AudioParentActivity a = open();
        settle();
        TabLayout tabs = a.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(text(tabs.getTabAt(i).getCustomView(), R.id.text1));
        assertEquals(Arrays.asList("Devotions", "Bible Studies", "Series", "Presenters"), names);
        // The action bar subtitle follows the selected tab.
        assertEquals("Devotions", a.getSupportActionBar().getSubtitle().toString());
        tabs.getTabAt(2).select();
        settle();
        assertEquals("Series", a.getSupportActionBar().getSubtitle().toString());

        assertEquals(View.VISIBLE, a.radioFab.getVisibility());
        a.radioFab.performClick();
        // The radio button starts the radio screen. Robolectric only records the intent.
        assertEquals(RadioFActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // 2 ------------------------------------------------------------------------------------------

    @Test
    public void theStudiesPageInFromTheServerAndSearchFindsItsMatches() throws Exception {
        // 40 extra studies plus the data's own 2 make 42, so pages of 20 give 20, then 40, then
        // the last 2.
        serveAudios(audios -> addStudies(audios, 40));
        AudioParentActivity a = open();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        AudioListFragment studies = fragment(a, AudioListFragment.class);
        RecyclerView list = shown(studies.recyclerView, 20);

        // Scrolling far past the end asks for the next page.
        list.scrollBy(0, 100000);
        shown(studies.recyclerView, 40);

        // With the server down the third page fails: the loading row hides and the load-more
        // button shows. Tapping it after the restart loads the last 2.
        StubServer.stop();
        list.scrollBy(0, 100000);
        until(() -> studies.getView().findViewById(R.id.cl_LoadingMore).getVisibility() == View.GONE);
        assertTrue(studies.loadMoreButton.isShown());
        AppTestSupport.startServer();
        studies.loadMoreButton.performClick();
        shown(studies.recyclerView, 42);

        // A search with the key replaces the list with the single match, starting from page 0.
        search(a, "hebrews", true);
        shown(studies.recyclerView, 1);
        assertEquals("Hebrews 11: The Hall of Faith", titles(list).get(0));
    }

    @Test
    public void refreshReloadsAndAsksWhileADownloadRuns() throws Exception {
        AudioParentActivity a = open();
        RecyclerView list = devotionals(a);
        // With no download running, refresh reloads at once, and a new adapter replaces the old
        // one.
        RecyclerView.Adapter first = list.getAdapter();
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        until(() -> list.getAdapter() != first);
        shown(list, 5);

        // While a download runs, refresh asks first: "stop once" reloads, "don't stop" leaves the list.
        RecyclerView.Adapter second = list.getAdapter();
        // A running download makes refresh ask first. The neutral button stops the download for
        // this one reload and stores "once" as the stop action.
        row(list, 0).findViewById(R.id.btnBookmark).performClick();
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> list.getAdapter() != second);
        assertEquals("once", OfflinePinStore.getInstance(context).readStopAction());

        RecyclerView.Adapter third = shown(list, 5).getAdapter();
        row(list, 1).findViewById(R.id.btnBookmark).performClick();
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        assertTrue(ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(third == list.getAdapter());
    }

    @Test
    public void afterATabChangeRefreshIsEnabledForThatTabAndReloadsIt() throws Exception {
        AudioParentActivity a = open();
        devotionals(a);
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Studies hold 2 rows and series 3, which is tab + 1 for tabs 1 and 2.
        RecyclerView[] lists = {fragment(a, AudioListFragment.class).recyclerView, fragment(a, TopicsFragment.class).recyclerView};
        String[] titles = {"Reload Bible studies", "Reload series"};
        for (int tab = 1; tab <= 2; tab++) {
            RecyclerView list = shown(lists[tab - 1], tab + 1);
            tabs.getTabAt(tab).select();
            settle();
            MenuItem refresh = a.optionsMenu.findItem(R.id.action_refresh);
            assertEquals(titles[tab - 1], refresh.getTitle().toString());
            assertTrue(refresh.isEnabled());
            RecyclerView.Adapter before = list.getAdapter();
            a.optionsMenu.performIdentifierAction(R.id.action_refresh, 0); // as the user's tap: refused while disabled
            until(() -> list.getAdapter() != before);
            shown(list, tab + 1);
        }
    }

    @Test
    public void openedAgainWithoutBackTheTabsStillLoadFromTheServer() throws Exception {
        open();
        section.pause().stop().destroy(); // the device turned: the section is made anew without Back
        AudioParentActivity a = open();
        devotionals(a);
        // The stub data holds two studies, three series and four presenters.
        shown(fragment(a, AudioListFragment.class).recyclerView, 2);
        shown(fragment(a, TopicsFragment.class).recyclerView, 3);
        shown(fragment(a, PresentersFragment.class).recyclerView, 4);
    }

    @Test
    public void afterTheDeviceTurnsBothListsAreBackAndRefreshIsEnabled() throws Exception {
        devotionals(open());
        // recreate destroys and rebuilds the activity as a configuration change does. The
        // controller then holds the new instance.
        section.recreate();
        AudioParentActivity a = section.get();
        devotionals(a);
        shown(fragment(a, AudioListFragment.class).recyclerView, 2);
        assertTrue(a.optionsMenu.findItem(R.id.action_refresh).isEnabled());
    }

    @Test
    public void anEmptyAnswerOrNoServerShowsItsMessageAndTappingItRetries() throws Exception {
        serveAudios(audios -> audios.remove(audios.size() - 1));
        // The server is stopped before the section opens, so the first load finds no server and
        // shows the connection error.
        StubServer.stop();
        AudioParentActivity a = open();
        AudioListFragment studies = fragment(a, AudioListFragment.class);
        until(() -> studies.messageText.isShown());
        assertEquals(context.getString(R.string.conn_Error), studies.messageText.getText().toString());

        serveAudios(audios -> {
            for (int i = audios.size() - 1; i >= 0; i--) {
                if (audios.get(i).getAsJsonObject().get("Category").getAsString().equals("Bible Studies")) audios.remove(i);
            }
        });
        // Touching the message retries. The listener is called directly, with a null event.
        shadowOf(studies.messageText).getOnTouchListener().onTouch(studies.messageText, null);
        until(() -> studies.messageText.isShown());
        // Served data without any Bible Studies gives an empty answer, which shows the no-data
        // message instead.
        assertEquals(context.getString(R.string.audios_NoDataMain), studies.messageText.getText().toString());

        // An unchanged copy serves the two studies again, and a successful load hides the message.
        serveAudios(audios -> { });
        shadowOf(studies.messageText).getOnTouchListener().onTouch(studies.messageText, null);
        shown(studies.recyclerView, 2);
        assertFalse(studies.messageText.isShown());
    }

    // 3 ------------------------------------------------------------------------------------------

    @Test
    public void tappingAnAudioPlaysItInTheSheet() throws Exception {
        AudioParentActivity a = open();
        RecyclerView list = devotionals(a);
        list.getChildAt(0).performClick();
        AudioPlayerManager player = AudioPlayerManager.getInstance(context);
        // The subtitle is polled while the clock advances, since the player's state reaches the
        // sheet through timed posts.
        untilPlayer(() -> "Now playing".contentEquals(a.subtitleView.getText()));

        assertEquals("Now playing", a.subtitleView.getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, a.bottomSheet.getState());
        assertEquals("Morning Mercies", a.titleView.getText().toString());
        assertEquals(VohApi.audioFileUrl("morning-mercies.mp3"), player.getUrl());
        assertEquals("00:02", a.durationLabel.getText().toString()); // the stand-in's audios are short
        // The seek bar's range equals the player's duration in milliseconds.
        assertEquals(player.player.getDuration(), a.seekBar.getMax());

        a.playFab.performClick();
        assertEquals("Playback paused", a.subtitleView.getText().toString());
        assertFalse(player.player.getPlayWhenReady());
        list.scrollBy(0, 10000); // rows bound while an audio is in the sheet leave it as it is
        settle();
        assertEquals("00:02", a.durationLabel.getText().toString());
        a.playFab.performClick();
        assertTrue(player.player.getPlayWhenReady());

        // Simulates a user drag to 1000 ms; fromUser true makes the listener seek the player.
        shadowOf(a.seekBar).getOnSeekBarChangeListener().onProgressChanged(a.seekBar, 1000, true);
        assertTrue(player.player.getCurrentPosition() >= 1000);
        // The player's own thread keeps time, so the sheet may show the second it has reached since.
        untilPlayer(() -> a.currentPositionView.getText().toString().matches("00:0[12]"));
        assertTrue(a.currentPositionView.getText().toString().matches("00:0[12]"));

        // Stop hides the sheet and releases the player, which leaves its player field null.
        a.stopButton.performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, a.bottomSheet.getState());
        assertNull(player.player);
    }

    // 4 ------------------------------------------------------------------------------------------

    @Test
    public void aDownloadIsKeptForOfflineUseAndPlaysFromItsFile() throws Exception {
        AudioParentActivity a = open();
        RecyclerView list = devotionals(a);
        View row = list.getChildAt(0);
        row.findViewById(R.id.btnBookmark).performClick();
        // While downloading, the row shows its progress bar and its stop button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressDownload).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnStop).getVisibility());
        OfflinePinStore store = OfflinePinStore.getInstance(context);
        File audio = VohApi.audioFile("morning-mercies.mp3", context);
        until(() -> audio.exists() && !store.isDownloadActive()
                && context.getSharedPreferences("_OFFLINE_SECTION_PINS", 0).contains("_OFFLINE_AUDIOS_PRESENTERS"));
        settle();
        assertTrue(VohApi.imageFile("devotional.png", context).exists());
        assertTrue(context.getSharedPreferences("_OFFLINE_SECTION_PINS", 0).getString("_OFFLINE_AUDIOS_PRESENTERS", "").contains("Grace Mensah"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btnRemove).getVisibility());

        // The icon's download retags the row with the icon's path; the row plays its audio file all the same.
        list.getChildAt(0).performClick();
        untilPlayer(() -> "Now playing".contentEquals(a.subtitleView.getText()));
        // Playback from the kept file uses a file address built from the absolute path.
        assertEquals("file:///" + audio.getAbsolutePath(), AudioPlayerManager.getInstance(context).getUrl());

        // The second row's download is stopped: no file is left.
        View second = list.getChildAt(1);
        second.findViewById(R.id.btnBookmark).performClick();
        second.findViewById(R.id.btnStop).performClick();
        // The row's icon download clears the shared flag too: the cancelled task is done once it is unregistered.
        until(() -> !store.isDownloadActive() && store.getHandler("strength-for-today.mp3") == null);
        settle();
        // The stopped download left no file.
        assertFalse(VohApi.audioFile("strength-for-today.mp3", context).exists());

        shadowOf(a).clickMenuItem(R.id.action_offline);
        // The offline view lists only the kept audio.
        shown(fragment(a, DevotionalsFragment.class).audiosRecycler, 1);
        assertEquals("Morning Mercies", titles(list).get(0));
    }

    @Test
    public void aSeriesAudioIsKeptWithItsSeriesAndTheOfflineTabsListThem() throws Exception {
        File icon = VohApi.imageFile("bible-study.png", context); // saved before, by an older download
        icon.getParentFile().mkdirs();
        // A one-byte file under the icon's name, so a fresh download can be told apart from it by
        // size.
        Files.write(icon.toPath(), new byte[] {1});
        AudioParentActivity a = open();
        RecyclerView series = shown(fragment(a, TopicsFragment.class).recyclerView, 3);
        row(series, titles(series).indexOf("The Book of Ruth")).performClick();
        // The series row starts TopicAudiosActivity. Its recorded intent is built into a real
        // activity here.
        ActivityController<TopicAudiosActivity> screen = Robolectric.buildActivity(TopicAudiosActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        download(shown(screen.get().findViewById(R.id.rev_presenterAudiosRecycler), 2), 0, "ruth-1-where-you-go.mp3");
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/images/bible-study.png"));
        // Waits until the old file is gone or has the served length. The bytes must then match,
        // showing it was replaced by the server's copy.
        until(() -> !icon.exists() || icon.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(icon.toPath())); // fetched from the server again, not deleted
        screen.pause().stop().destroy();
        assertTrue(context.getSharedPreferences("_OFFLINE_SECTION_PINS", 0).getString("_OFFLINE_AUDIOS_SERIES", "").contains("The Book of Ruth"));

        shadowOf(a).clickMenuItem(R.id.action_offline);
        // Offline, the series and presenters tabs list only what the download pinned.
        assertEquals(Arrays.asList("The Book of Ruth"), titles(shown(series, 1)));
        assertEquals(Arrays.asList("Ruth Adjei"), titles(shown(fragment(a, PresentersFragment.class).recyclerView, 1)));
    }

    // 5 ------------------------------------------------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the presenter picture's real colours
    public void selectedDownloadsAreSharedAndDeletedWithThePresenterNothingElseUses() throws Exception {
        AudioParentActivity a = open();
        RecyclerView list = devotionals(a);
        // Rows 0, 1 and 4 are kept. Offline they are listed by title, so positions 0 and 2 are
        // later the first and the third title.
        download(list, 0, "morning-mercies.mp3");
        download(list, 1, "strength-for-today.mp3");
        download(list, 4, "seventy-times-seven.mp3");
        // Each presenter's picture, the first one stored too, is saved beside the icons under its IconMap.
        for (String picture : new String[] {"grace-mensah.png", "daniel-okoro.png"}) {
            byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/presenters", picture));
            File saved = VohApi.presenterFile(picture, context);
            // Pictures arrive asynchronously, so the file length is polled before the bytes are
            // compared.
            until(() -> saved.length() == served.length);
            assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        }
        StubServer.stop(); // offline without the server: the Presenters tab shows Grace Mensah's saved picture
        shadowOf(a).clickMenuItem(R.id.action_offline);
        shown(list, 3);
        assertEquals(Arrays.asList("Morning Mercies", "Seventy Times Seven", "Strength for Today"), titles(list));
        // The picture is drawn from the saved file, checked by the colour of its centre pixel.
        ImageView picture = row(shown(fragment(a, PresentersFragment.class).recyclerView, 2), 0).findViewById(R.id.imgIcon);
        until(() -> centre(picture) == 0xffc05080);
        assertEquals(0xffc05080, centre(picture));
        AppTestSupport.startServer();

        // A long click starts selection mode with row 0, then a plain click adds row 2. The mode's
        // title is the number selected.
        row(list, 0).performLongClick();
        row(list, 2).performClick();
        android.support.v7.view.ActionMode mode = OfflinePinStore.getInstance(context).getActionMode();
        assertEquals("2", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.share, 0);
        List<String> shared = new ArrayList<>();
        // Drains every recorded intent. Each carries a send intent in EXTRA_INTENT with one file
        // address in EXTRA_STREAM.
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            Intent send = next.getParcelableExtra(Intent.EXTRA_INTENT);
            shared.add(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        }
        // Sorted because the order of the shares is not part of the check.
        Collections.sort(shared);
        assertEquals(Arrays.asList("morning-mercies.mp3", "strength-for-today.mp3"), shared);

        mode.getMenu().performIdentifierAction(R.id.clear_all, 0);
        settle();
        assertFalse(VohApi.audioFile("morning-mercies.mp3", context).exists());
        assertFalse(VohApi.audioFile("strength-for-today.mp3", context).exists());
        assertEquals(Arrays.asList("Seventy Times Seven"), titles(list));
        String presenters = context.getSharedPreferences("_OFFLINE_SECTION_PINS", 0).getString("_OFFLINE_AUDIOS_PRESENTERS", "");
        // The presenter who still has a kept audio stays pinned. The one whose only kept audio was
        // deleted is removed.
        assertTrue(presenters.contains("Grace Mensah"));
        assertFalse(presenters.contains("Daniel Okoro"));
    }

    // 6 ------------------------------------------------------------------------------------------

    @Test
    public void offlineSearchFindsDownloadsAndPinnedSeriesAndPresentersWithoutTheServer() throws Exception {
        AudioParentActivity a = open();
        // Three things are kept: one devotion downloaded, one series pinned with its edit button,
        // and one presenter pinned with its bookmark button.
        download(devotionals(a), 0, "morning-mercies.mp3");
        RecyclerView series = shown(fragment(a, TopicsFragment.class).recyclerView, 3);
        row(series, titles(series).indexOf("The Book of Ruth")).findViewById(R.id.btnEdit).performClick();
        RecyclerView presenters = shown(fragment(a, PresentersFragment.class).recyclerView, 4);
        row(presenters, titles(presenters).indexOf("Ruth Adjei")).findViewById(R.id.btnBookmark).performClick();
        shadowOf(a).clickMenuItem(R.id.action_offline);
        settle();
        // From here on the server is down, so every match must come from local data.
        StubServer.stop();

        DevotionalsFragment devotions = fragment(a, DevotionalsFragment.class);
        RecyclerView.Adapter downloads = devotions.audiosRecycler.getAdapter();
        search(a, "mercies", false);
        // The wait ends on a new adapter or on the empty message. The assertion then rules out the
        // message.
        until(() -> devotions.audiosRecycler.getAdapter() != downloads || devotions.messageText.isShown());
        assertFalse(devotions.messageText.isShown());
        assertEquals(Arrays.asList("Morning Mercies"), titles(devotions.audiosRecycler));
        a.searchMode.finish();

        TabLayout tabs = a.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        search(a, "mercies", false);
        RecyclerView studies = fragment(a, AudioListFragment.class).recyclerView;
        // The kept devotion is also found by the studies tab's offline search.
        until(() -> titles(studies).equals(Arrays.asList("Morning Mercies")));
        assertEquals(Arrays.asList("Morning Mercies"), titles(studies));
        a.searchMode.finish();

        tabs.getTabAt(2).select();
        search(a, "ruth", false);
        until(() -> titles(series).equals(Arrays.asList("The Book of Ruth")));
        assertEquals(Arrays.asList("The Book of Ruth"), titles(series));
        a.searchMode.finish();

        tabs.getTabAt(3).select();
        search(a, "ruth", false);
        until(() -> titles(presenters).equals(Arrays.asList("Ruth Adjei")));
        assertEquals(Arrays.asList("Ruth Adjei"), titles(presenters));
    }

    // 7 ------------------------------------------------------------------------------------------

    @Test
    public void aNewSeriesPushPutsItAtTheTopOfTheSeriesTab() throws Exception {
        AppTestSupport.initFirebase();
        AppUtils.NotificationChannels.createNotificationChannels(context); // InitialActivity's part
        AudioParentActivity a = open();
        RecyclerView series = shown(fragment(a, TopicsFragment.class).recyclerView, 3);
        Bundle data = new Bundle();
        data.putString("android_channel_id", AppUtils.NotificationChannels.getChannelId(context, "newseries"));
        data.putString("title", "New series");
        data.putString("message", "Songs of Hope");
        // The payload is the new series as JSON. The push goes straight to the service's handler.
        data.putString("todays_dev", "{\"TopicId\":\"0b7f4c52-3d7e-4f0a-9a51-2c5e1f6b8d21\",\"Title\":\"Songs of Hope\",\"IconMap\":\"series.png\",\"IsSeries\":true}");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        settle();

        a.findViewById(R.id.snackbar_action).performClick(); // Devotions is shown: the snackbar jumps to Series
        settle();
        assertEquals("Series", a.getSupportActionBar().getSubtitle().toString());
        // The pushed series is inserted first, making 4 rows.
        assertEquals("Songs of Hope", titles(shown(series, 4)).get(0));
    }

    // 8 ------------------------------------------------------------------------------------------

    @Test
    public void theFilterItemShowsItsOptions() throws Exception {
        AudioParentActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_filter);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_LeanList);
        // Three options. Clicking index 1 shows a toast naming the index and its value.
        assertEquals(3, options.getAdapter().getCount());
        assertEquals("Downloaded", options.getAdapter().getItem(1));
        shadowOf(options).performItemClick(1);
        assertEquals("Value at index 1 : Downloaded", ShadowToast.getTextOfLatestToast());
    }

    // 9 ------------------------------------------------------------------------------------------

    @Test
    public void theAudioTabsPageOnePageAtATimeAndASearchFromItsOwnFirstPage() throws Exception {
        serveAudios(audios -> {
            // 200 extra studies and 200 extra devotions make both tabs many pages long.
            addStudies(audios, 200);
            JsonObject devotion = audios.get(0).getAsJsonObject();
            for (int i = 1; i <= 200; i++) {
                JsonObject more = devotion.deepCopy();
                more.addProperty("AudioId", UUID.nameUUIDFromBytes(("devotion" + i).getBytes(UTF_8)).toString());
                more.addProperty("Title", String.format("Devotion %02d", i));
                more.addProperty("FileName", "devotion-" + i + ".mp3");
                audios.add(more);
            }
        });
        AudioParentActivity a = open();
        String[] names = {"Devotion", "Study"};
        for (int tab = 0; tab < 2; tab++) {
            ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
            // Each tab's first page holds 20 rows.
            RecyclerView list = shown(tab == 0 ? fragment(a, DevotionalsFragment.class).audiosRecycler : fragment(a, AudioListFragment.class).recyclerView, 20);

            shadowOf(a).clickMenuItem(R.id.action_search); // the search bar is open, nothing searched yet
            list.scrollBy(0, 100000);
            shown(list, 40);

            EditText input = a.searchMode.getCustomView().findViewById(R.id.txtSearch);
            input.setText(names[tab] + " 1");
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shown(list, 20); // 10-19 and 100-109
            list.scrollBy(0, 100000);
            list.scrollBy(0, -10); // the end is still shown while the next page is on its way
            shown(list, 40);
            settle();
            assertEquals(40, count(list));
            // Row 20 starts the search's second page. The first title matching "... 1" after 109
            // is 110.
            assertEquals(names[tab] + " 110", text(row(list, 20), R.id.tvTitle));
            a.searchMode.finish();
        }
    }

    // 10 -----------------------------------------------------------------------------------------

    /** Three downloads of one list, the first and the last selected and deleted offline: the middle one stays. */
    private void deleteFirstAndLast(android.app.Activity screen, RecyclerView list, String[] fileNames, List<String> ids) throws Exception {
        // The checks use ids in fileNames order, so the offline list must show the three in that
        // order for positions 0 and 2 to be the first and the last.
        for (int i = 0; i < 3; i++) download(list, i, fileNames[i]);
        RecyclerView.Adapter online = list.getAdapter();
        shadowOf(screen).clickMenuItem(R.id.action_offline);
        until(() -> list.getAdapter() != online);
        shown(list, 3);
        row(list, 0).performLongClick();
        row(list, 2).performClick();
        OfflinePinStore.getInstance(context).getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        settle();
        assertFalse(VohApi.audioFile(fileNames[0], context).exists());
        assertFalse(VohApi.audioFile(fileNames[2], context).exists());
        android.content.SharedPreferences downloads = context.getSharedPreferences(context.getString(R.string.audio_downloads_model), 0);
        assertFalse(downloads.contains(ids.get(0) + "_OFFLINE"));
        assertFalse(downloads.contains(ids.get(2) + "_OFFLINE"));
        assertTrue(downloads.contains(ids.get(1) + "_OFFLINE"));
    }

    private static String idOf(JsonArray audios, String title) {
        // Maps a title to its AudioId, or to null when no audio has that title.
        for (JsonElement e : audios) if (e.getAsJsonObject().get("Title").getAsString().equals(title)) return e.getAsJsonObject().get("AudioId").getAsString();
        return null;
    }

    @Test
    public void selectedSeriesDownloadsAreDeletedWithTheirRowsAndMarks() throws Exception {
        List<String> ids = new ArrayList<>();
        serveAudios(audios -> {
            JsonObject third = audios.get(8).getAsJsonObject().deepCopy(); // Ruth 2
            third.addProperty("AudioId", UUID.nameUUIDFromBytes("ruth3".getBytes(UTF_8)).toString());
            third.addProperty("Title", "Ruth 3: The Threshing Floor");
            third.addProperty("FileName", "ruth-3-the-threshing-floor.mp3");
            audios.add(third);
            // Read inside the edit, after the third audio has been added, so all three ids exist.
            for (String t : new String[] {"Ruth 1: Where You Go", "Ruth 2: The Gleaner", "Ruth 3: The Threshing Floor"}) ids.add(idOf(audios, t));
        });
        AudioParentActivity a = open();
        RecyclerView series = shown(fragment(a, TopicsFragment.class).recyclerView, 3);
        row(series, titles(series).indexOf("The Book of Ruth")).performClick();
        ActivityController<TopicAudiosActivity> screen = Robolectric.buildActivity(TopicAudiosActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        RecyclerView list = shown(screen.get().findViewById(R.id.rev_presenterAudiosRecycler), 3);
        deleteFirstAndLast(screen.get(), list, new String[] {"ruth-1-where-you-go.mp3", "ruth-2-the-gleaner.mp3", "ruth-3-the-threshing-floor.mp3"}, ids);
        assertEquals(Arrays.asList("Ruth 2: The Gleaner"), titles(list));
        screen.pause().stop().destroy();
    }

    @Test
    public void selectedPresenterDownloadsAreDeletedWithTheirRowsAndMarks() throws Exception {
        List<String> ids = new ArrayList<>();
        serveAudios(audios -> {
            for (String t : new String[] {"Strength for Today", "Walking in the Spirit, Part 1", "Walking in the Spirit, Part 2"}) ids.add(idOf(audios, t));
        });
        AudioParentActivity a = open();
        RecyclerView presenters = shown(fragment(a, PresentersFragment.class).recyclerView, 4);
        row(presenters, titles(presenters).indexOf("Daniel Okoro")).performClick();
        ActivityController<PresenterAudiosActivity> screen = Robolectric.buildActivity(PresenterAudiosActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        RecyclerView list = shown(screen.get().findViewById(R.id.rev_presenterAudiosRecycler), 3);
        deleteFirstAndLast(screen.get(), list, new String[] {"strength-for-today.mp3", "walking-in-the-spirit-part-1.mp3", "walking-in-the-spirit-part-2.mp3"}, ids);
        assertEquals(Arrays.asList("Walking in the Spirit, Part 1"), titles(list));
        screen.pause().stop().destroy();
    }

    // 11 -----------------------------------------------------------------------------------------

    @Test
    public void offlineNewAudioPushesAreListedOnTheirTabs() throws Exception {
        AppTestSupport.initFirebase();
        AppUtils.NotificationChannels.createNotificationChannels(context); // InitialActivity's part
        AudioParentActivity a = open();
        devotionals(a);
        shadowOf(a).clickMenuItem(R.id.action_offline);
        AudioListFragment studies = fragment(a, AudioListFragment.class);
        DevotionalsFragment devotions = fragment(a, DevotionalsFragment.class);
        until(() -> studies.messageText.isShown() && devotions.messageText.isShown()); // nothing is downloaded
        // Each push gives a channel key, a category and a title. The category decides which tab
        // lists the audio.
        String[][] pushes = {{"newaudios", "Bible Studies", "Romans 8: No Condemnation"}, {"devotions", "Devotionals", "Evening Rest"}};
        for (String[] push : pushes) {
            Bundle data = new Bundle();
            data.putString("android_channel_id", AppUtils.NotificationChannels.getChannelId(context, push[0]));
            data.putString("title", "New audio");
            data.putString("message", push[2]);
            // The audio's id is derived from its title bytes, so each push is a distinct audio.
            data.putString("todays_dev", "{\"AudioId\":\"" + UUID.nameUUIDFromBytes(push[2].getBytes(UTF_8)) + "\",\"Title\":\"" + push[2] + "\",\"Category\":\"" + push[1]
                    + "\",\"Presenter\":\"Grace Mensah\",\"IconMap\":\"devotional.png\",\"FileName\":\"new.mp3\",\"Size\":0,\"DateAdded\":\"01-01-2024\"}");
            Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
            settle();
        }
        // Although nothing is downloaded, each pushed audio appears on its own tab's offline list.
        assertEquals(Arrays.asList("Romans 8: No Condemnation"), titles(shown(studies.recyclerView, 1)));
        assertEquals(Arrays.asList("Evening Rest"), titles(shown(devotions.audiosRecycler, 1)));
    }
}
