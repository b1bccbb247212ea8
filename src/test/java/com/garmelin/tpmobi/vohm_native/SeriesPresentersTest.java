/*
 * Runs the audio section end to end under Robolectric against StubServer, which is fed a copy of
 * its data files enlarged so that every list runs past one 20-row page. Each test starts from a
 * fresh process state. It opens AudioParentActivity on a tab, or opens an audios screen from the
 * Intent a row click records. It then drives the screen through user-like helpers (row,
 * scrollToEnd, search, drag) and polls with AppTestSupport.waitFor, because loads, image decoding,
 * playback and downloads all finish asynchronously. The expected counts follow from the data built
 * in setup: 25 series, 46 presenters, 24 audios for the WALKING_IN_THE_SPIRIT series and 25 for
 * the DANIEL_OKORO presenter.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.google.android.exoplayer2.Player;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The audio section's Series and Presenters tabs, and the audios screens their rows open. */
@RunWith(RobolectricTestRunner.class)
public class SeriesPresentersTest {

    /**
     * Id of the series that every audio added in setup belongs to, which gives that series 22
     * extra audios and a second page on its audios screen.
     */
    static final String WALKING_IN_THE_SPIRIT = "c141aa52-15c4-5873-8b91-17f51beb884f";
    /**
     * Id of the presenter credited with every added audio, so that presenter's audios screen also
     * has a second page.
     */
    static final String DANIEL_OKORO = "86a8fc5c-033a-5481-a052-4086181c1719";

    /**
     * Each test gets its own folder, deleted afterwards, so the data files that extend rewrites
     * never touch the checked-in stubs or leak into another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server stand-in with more than a page (20) of series, presenters and audios of one
     * series and presenter, so that "load more" has a next page to bring.
     */
    @Before
    public void startServerWithLongLists() throws Exception {
        // Clears state left by an earlier test class before anything reads OfflinePinStore or the
        // singletons.
        freshProcess();
        // Stops any running server and resets it, so the start below reads the data directory set
        // here rather than an older one.
        StubServer.stop();
        StubServer.reset();
        // The data is copied rather than edited in place, because extend and
        // presentersTabWithNoPresentersOnTheServerSaysSo rewrite these files.
        Path data = folder.newFolder("data").toPath();
        // Files.walk yields a directory before its contents, so each target directory exists
        // before its files are copied into it. The root maps to data itself (an empty relative
        // path), and createDirectories accepts a directory that already exists.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get("stubs/server/data").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        // 22 series are added after the 3 already in the file, for a total of 25. The first page
        // holds 20 rows, and loading more brings the remaining 5.
        extend(data, "topics.json", 22, "TopicId", "{\"Title\":\"Study Series %02d\",\"IconMap\":\"series.png\",\"IsSeries\":true}");
        // 42 presenters are added after the 4 already in the file, for a total of 46. That gives
        // pages of 20, 20 and 6, so index 39 is "Guest Presenter 36", because 4 rows come before
        // the first guest.
        extend(data, "presenters.json", 42, "PresenterId", "{\"Name\":\"Guest Presenter %02d\",\"IconMap\":\"grace-mensah.png\",\"Contributions\":0}");
        // 22 audios are added, all tied to one series and one presenter. %1$02d reuses the same
        // loop number in the file name, so audio 7 is "Spirit Talk 07" with file
        // "spirit-talk-07.mp3".
        extend(data, "audios.json", 22, "AudioId", "{\"Title\":\"Spirit Talk %02d\",\"Topic\":\"Walking in the Spirit\","
                + "\"TopicId\":\"" + WALKING_IN_THE_SPIRIT + "\",\"Presenter\":\"Daniel Okoro\",\"PresenterId\":\"" + DANIEL_OKORO + "\","
                + "\"Size\":0,\"IconMap\":\"series.png\",\"FileName\":\"spirit-talk-%1$02d.mp3\",\"Category\":\"Bible Studies\",\"DateAdded\":\"\"}");
        // The server reads its data from this property, so it must be set before startServer.
        System.setProperty(StubServer.DATA_PROPERTY, data.toString());
        // The server is started only after every file is written, so it serves the enlarged lists
        // from the first request.
        AppTestSupport.startServer();
        AppTestSupport.registerMedia();
    }

    /**
     * Clears the property and the process state, so a later test class neither finds this deleted
     * folder nor inherits pins, modes or counters.
     */
    @After
    public void stopServer() throws Exception {
        StubServer.stop();
        System.clearProperty(StubServer.DATA_PROPERTY);
        freshProcess();
    }

    /** A fresh process: the app's singletons and its process-wide flags and counters start anew. */
    private static void freshProcess() throws Exception {
        // Singletons such as OfflinePinStore otherwise survive from one test to the next within
        // the JVM, carrying pins and offline mode with them.
        AppTestSupport.resetSingletons();
        // The player manager is reset on its own, so every test that plays audio builds a new
        // player.
        OfflinePinStoreTest.resetSingleton(AudioPlayerManager.class);
        OfflinePinStore store = OfflinePinStore.getInstance(RuntimeEnvironment.getApplication());
        // The store's flags are written back to defaults explicitly, because a test that turns
        // offline or search mode on would otherwise leave it on.
        store.resetCounter();
        store.setSearchMode(false);
        store.setNetworkReady(false);
        store.setPresenterScreenOpen(false);
    }

    /**
     * Appends count generated items to a JSON array file and writes it back in place. itemFormat
     * goes through String.format, so it may contain no % other than the number placeholders.
     */
    private static void extend(Path data, String file, int count, String idField, String itemFormat) throws Exception {
        // The file must hold a JSON array at its top level, or getAsJsonArray throws and setup
        // fails.
        JsonArray items = new JsonParser().parse(new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8)).getAsJsonArray();
        for (int i = 1; i <= count; i++) {
            JsonObject item = new JsonParser().parse(String.format(itemFormat, i)).getAsJsonObject();
            // Ids come from i with two digits, so i = 5 gives an id ending in "05". Any count up
            // to 99 keeps the ids the same length. The same ids repeat across the three files,
            // which is harmless because each file holds a different kind of item.
            item.addProperty(idField, String.format("00000000-0000-4000-8000-0000000000%02d", i));
            items.add(item);
        }
        Files.write(data.resolve(file), items.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the audio section as Home's menu does and selects a tab (2 Series, 3 Presenters). */
    private static AudioParentActivity openTab(int tab) throws Exception {
        // The extra is set the way Home's menu sets it when it opens this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioParentActivity.class);
        intent.putExtra("audioMenuName", R.string.Audios);
        AudioParentActivity activity = Robolectric.buildActivity(AudioParentActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(tab);
        // Waits for both tabs' lists to fill, not just the selected one, so a test can use either
        // fragment straight after opening either tab.
        AppTestSupport.waitFor(() -> listed(activity, TopicsFragment.class) && listed(activity, PresentersFragment.class));
        return activity;
    }

    /**
     * Any type other than TopicsFragment is looked up by the presenters list id, so this helper
     * serves only these two fragments.
     */
    private static boolean listed(AudioParentActivity activity, Class<? extends Fragment> type) {
        View list = fragment(activity, type).getView().findViewById(type == TopicsFragment.class ? R.id.rev_topicsRecycler : R.id.rev_presentersRecycler);
        // A list counts as loaded only once an adapter is set and it holds at least one row. An
        // empty result therefore keeps openTab waiting until waitFor gives up.
        return ((RecyclerView) list).getAdapter() != null && ((RecyclerView) list).getAdapter().getItemCount() > 0;
    }

    /**
     * Returns the first attached fragment of the type and fails with an AssertionError naming the
     * type if none is attached.
     */
    private static <T extends Fragment> T fragment(AudioParentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row at position, scrolled into view as the user would. */
    private static View row(RecyclerView list, int position) throws Exception {
        // The view holder exists only after the scroll is laid out, which is why the code waits
        // before reading it. A bare findViewHolderForAdapterPosition would return null for an
        // off-screen row.
        list.scrollToPosition(position);
        AppTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the list to its end as the user's fling does. */
    private static void scrollToEnd(RecyclerView list) throws Exception {
        // A distance far beyond any list's height lands on the last row. Idling the main looper
        // then runs the posted scroll callbacks that ask for the next page.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag on the player's seek bar: several progress events from the user (the play button then still pauses). */
    private static void drag(android.widget.SeekBar seekBar) {
        // Passing fromUser true makes the listener treat these three progress values (1000, 2000
        // and 3000 ms) as a user's drag rather than playback updates.
        for (int ms : new int[] {1000, 2000, 3000}) {
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        }
    }

    /**
     * Reads the tvTitle text of the row at position, scrolling the row into view first.
     */
    private static String title(RecyclerView list, int position) throws Exception {
        return ((TextView) row(list, position).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Types a query into the toolbar's search bar and presses the keyboard's search key. */
    private static void search(android.app.Activity activity, String query) throws Exception {
        // The search field is found through the decor view, because it appears only after the
        // search menu item is handled.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        EditText field = activity.getWindow().getDecorView().findViewById(R.id.txtSearch);
        field.setText(query);
        // The search starts only on the IME search action, so setting the text alone would not
        // query. Idling runs the work that the action posts.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seriesTabListsLoadsMoreSearchesAndKeepsPinnedSeriesOffline() throws Exception {
        // Tab 2 is Series. The first page shows 20 of the 25 series, with WALKING_IN_THE_SPIRIT's
        // series first.
        AudioParentActivity activity = openTab(2);
        TopicsFragment series = fragment(activity, TopicsFragment.class);
        assertEquals(20, series.recyclerView.getAdapter().getItemCount());
        assertEquals("Walking in the Spirit", title(series.recyclerView, 0));

        // The second page brings the last 5 rows, so row 24 is the 22nd added series.
        scrollToEnd(series.recyclerView);
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 25);
        assertEquals("Study Series 22", title(series.recyclerView, 24));

        // In this list btnEdit pins the series. The pin switch then shows only pinned series, and
        // turning it off falls back to the first page of 20, not the 25 loaded before.
        row(series.recyclerView, 1).findViewById(R.id.btnEdit).performClick();
        series.pinSwitch.performClick();
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 1);
        assertEquals("The Book of Ruth", title(series.recyclerView, 0));
        series.pinSwitch.performClick();
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 20);

        search(activity, "psalm");
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 1);
        assertEquals("Psalms of Ascent", title(series.recyclerView, 0));

        // Offline mode also shows one row, the pinned series, so the count alone can't show the
        // switch happened. The test waits for a new adapter instead.
        RecyclerView.Adapter<?> searched = series.recyclerView.getAdapter();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter() != searched);
        assertEquals(1, series.recyclerView.getAdapter().getItemCount());
        assertEquals("The Book of Ruth", title(series.recyclerView, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void presentersTabListsWithImagesLoadsMoreSearchesAndKeepsPinnedPresentersOffline() throws Exception {
        // Tab 3 is Presenters, and NATIVE graphics mode is declared so decoded bitmaps have real
        // pixels to compare.
        AudioParentActivity activity = openTab(3);
        PresentersFragment presenters = fragment(activity, PresentersFragment.class);
        assertEquals(20, presenters.recyclerView.getAdapter().getItemCount());
        assertEquals("Grace Mensah", title(presenters.recyclerView, 0));
        ImageView image = row(presenters.recyclerView, 0).findViewById(R.id.imgIcon);
        // The icon loads asynchronously, so the test waits until the drawable is a bitmap with the
        // expected pixel at (24, 24).
        AppTestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(24, 24) == 0xffc05080);
        assertEquals(0xffc05080, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(24, 24));

        // The second page holds 20 more rows, giving 40. Index 39 is "Guest Presenter 36", because
        // the 4 presenters from the file come first.
        scrollToEnd(presenters.recyclerView);
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 40);
        assertEquals("Guest Presenter 36", title(presenters.recyclerView, 39));

        // btnBookmark pins the presenter in row 1. The pin switch then lists that presenter alone.
        row(presenters.recyclerView, 1).findViewById(R.id.btnBookmark).performClick();
        presenters.pinSwitch.performClick();
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 1);
        assertEquals("Daniel Okoro", title(presenters.recyclerView, 0));
        presenters.pinSwitch.performClick();
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 20);

        search(activity, "ruth");
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 1);
        assertEquals("Ruth Adjei", title(presenters.recyclerView, 0));

        // As on the series tab, the search result and the offline list both hold one row, so the
        // test waits for the adapter itself to change.
        RecyclerView.Adapter<?> searched = presenters.recyclerView.getAdapter();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter() != searched);
        assertEquals(1, presenters.recyclerView.getAdapter().getItemCount());
        assertEquals("Daniel Okoro", title(presenters.recyclerView, 0));
    }

    @Test
    public void seriesAudiosScreenListsLoadsMoreSearchesRefreshesPlaysDownloadsAndDeletes() throws Exception {
        // The permission is granted up front, because the download steps below write audio files
        // to storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioParentActivity parent = openTab(2);
        // A row click only records the started Intent under Robolectric, so the screen is built
        // from getNextStartedActivity.
        row(fragment(parent, TopicsFragment.class).recyclerView, 0).performClick();
        TopicAudiosActivity screen = Robolectric.buildActivity(TopicAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get();
        // Both audios screens use this same list id.
        RecyclerView list = screen.findViewById(R.id.rev_presenterAudiosRecycler);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertEquals("Walking in the Spirit, Part 1", title(list, 0));

        assertTrue(screen.findViewById(R.id.cl_LoadMore).isShown());
        // The series has 2 audios of its own plus the 22 added ones. Load more therefore brings 4
        // rows for a total of 24, and row 23 is "Spirit Talk 22".
        screen.findViewById(R.id.cl_LoadMore).performClick();
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 24);
        assertEquals("Spirit Talk 22", title(list, 23));

        search(screen, "part 2");
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Walking in the Spirit, Part 2", title(list, 0));

        // A refresh drops the search and reloads the first page of 20.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);

        row(list, 0).performClick();
        AudioPlayerManager player = AudioPlayerManager.getInstance(screen);
        // Playback is ready only once the state leaves IDLE, and the title and media URI are read
        // after that point.
        AppTestSupport.waitFor(() -> player.player != null && player.player.getPlaybackState() != Player.STATE_IDLE);
        assertEquals("Walking in the Spirit, Part 1", screen.titleText.getText().toString());
        assertEquals(Uri.parse(VohApi.audioFileUrl("walking-in-the-spirit-part-1.mp3")),
                player.player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player.player.getPlayWhenReady() && player.player.getPlayerError() == null);
        // A drag precedes the tap, so the play button is checked to still pause after seek events
        // from the user.
        drag(screen.nowPlayingSeekBar);
        screen.playButton.performClick();
        assertFalse(player.player.getPlayWhenReady());

        File part1 = VohApi.audioFile("walking-in-the-spirit-part-1.mp3", screen);
        File part2 = VohApi.audioFile("walking-in-the-spirit-part-2.mp3", screen);
        row(list, 0).findViewById(R.id.btnBookmark).performClick();
        // Each download is waited out before the next starts, so two downloads never run at once
        // and isDownloadActive refers to one file.
        AppTestSupport.waitFor(() -> part1.exists() && !OfflinePinStore.getInstance(screen).isDownloadActive());
        row(list, 1).findViewById(R.id.btnBookmark).performClick();
        AppTestSupport.waitFor(() -> part2.exists() && !OfflinePinStore.getInstance(screen).isDownloadActive());
        assertTrue(part1.exists() && part2.exists());

        // Offline mode on this screen lists only the downloaded audios, which are the two files
        // fetched above.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        search(screen, "part 2");
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Walking in the Spirit, Part 2", title(list, 0));

        // A long click selects the row and starts the store's action mode. clear_all then deletes
        // only the selected download, so part 1's file must remain.
        row(list, 0).performLongClick();
        OfflinePinStore.getInstance(screen).getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        AppTestSupport.waitFor(() -> !part2.exists());
        assertTrue(!part2.exists() && part1.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void presenterAudiosScreenShowsThePresenterListsSearchesRefreshesPlaysDownloadsAndDeletes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioParentActivity parent = openTab(3);
        // Row 1 of the presenters list opens the DANIEL_OKORO presenter screen, whose header shows
        // the name and contribution count.
        row(fragment(parent, PresentersFragment.class).recyclerView, 1).performClick();
        PresenterAudiosActivity screen = Robolectric.buildActivity(PresenterAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get();
        assertEquals("Daniel Okoro", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        // 25 is also the number of audios this presenter's list reaches after load more: 3 of its
        // own plus the 22 added.
        assertEquals("25 contributions", ((TextView) screen.findViewById(R.id.tvCountContributions)).getText().toString());
        AppTestSupport.waitFor(() -> screen.appBarImage.getDrawable() instanceof BitmapDrawable);
        Bitmap header = ((BitmapDrawable) screen.appBarImage.getDrawable()).getBitmap();
        // The header image is compared at its centre pixel once the bitmap has loaded.
        assertEquals(0xff5080c0, header.getPixel(header.getWidth() / 2, header.getHeight() / 2));

        RecyclerView list = screen.findViewById(R.id.rev_presenterAudiosRecycler);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertEquals("Strength for Today", title(list, 0));
        assertTrue(screen.findViewById(R.id.cl_LoadMore).isShown());
        screen.findViewById(R.id.cl_LoadMore).performClick();
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("Spirit Talk 22", title(list, 24));

        search(screen, "part 2");
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Walking in the Spirit, Part 2", title(list, 0));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);

        // Row 0 is "Strength for Today", so row 1 is Part 1 of the series, which the player then
        // loads.
        row(list, 1).performClick();
        AudioPlayerManager player = AudioPlayerManager.getInstance(screen);
        AppTestSupport.waitFor(() -> player.player != null && player.player.getPlaybackState() != Player.STATE_IDLE);
        assertEquals("Walking in the Spirit, Part 1", screen.titleText.getText().toString());
        assertEquals(Uri.parse(VohApi.audioFileUrl("walking-in-the-spirit-part-1.mp3")),
                player.player.getCurrentMediaItem().playbackProperties.uri);
        drag(screen.progressSeekBar);
        screen.playFab.performClick();
        assertFalse(player.player.getPlayWhenReady());

        File today = VohApi.audioFile("strength-for-today.mp3", screen);
        File part1 = VohApi.audioFile("walking-in-the-spirit-part-1.mp3", screen);
        row(list, 0).findViewById(R.id.btnBookmark).performClick();
        AppTestSupport.waitFor(() -> today.exists() && !OfflinePinStore.getInstance(screen).isDownloadActive());
        row(list, 1).findViewById(R.id.btnBookmark).performClick();
        AppTestSupport.waitFor(() -> part1.exists() && !OfflinePinStore.getInstance(screen).isDownloadActive());
        assertTrue(today.exists() && part1.exists());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // Refreshing while offline must rebuild the list from downloads only, which gives a new
        // adapter still holding the 2 downloaded audios.
        RecyclerView.Adapter<?> downloads = list.getAdapter();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        AppTestSupport.waitFor(() -> list.getAdapter() != downloads);
        assertEquals(2, list.getAdapter().getItemCount());
        search(screen, "strength");
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Strength for Today", title(list, 0));

        // As on the series screen, deleting the selected download leaves the other file in place.
        row(list, 0).performLongClick();
        OfflinePinStore.getInstance(screen).getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        AppTestSupport.waitFor(() -> !today.exists());
        assertTrue(!today.exists() && part1.exists());
    }

    @Test
    public void seriesSearchPagesFromItsOwnFirstPage() throws Exception {
        AudioParentActivity activity = openTab(2);
        TopicsFragment series = fragment(activity, TopicsFragment.class);
        // The unfiltered list is first taken to its second page, so the search below must page
        // from its own first page, not from an offset of 20.
        scrollToEnd(series.recyclerView);
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 25);

        search(activity, "study series");
        // "study series" matches the 22 added series. That gives a first page of 20 and then 2
        // more, so index 21 is "Study Series 22".
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 20);
        scrollToEnd(series.recyclerView);
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 22);
        assertEquals("Study Series 22", title(series.recyclerView, 21));
    }

    @Test
    public void presentersPageOnAfterTheSecondPageAndThroughASearch() throws Exception {
        AudioParentActivity activity = openTab(3);
        PresentersFragment presenters = fragment(activity, PresentersFragment.class);
        scrollToEnd(presenters.recyclerView);
        // Three pages reach all 46 presenters: 20, then 40, then 46, so index 45 is "Guest
        // Presenter 42".
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 40);
        scrollToEnd(presenters.recyclerView);
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 46);
        assertEquals("Guest Presenter 42", title(presenters.recyclerView, 45));

        // 42 guests match the query. After two pages, index 39 is "Guest Presenter 40", because
        // search results have no file presenters ahead of them.
        search(activity, "guest presenter");
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 20);
        scrollToEnd(presenters.recyclerView);
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 40);
        assertEquals("Guest Presenter 40", title(presenters.recyclerView, 39));
    }

    @Test
    public void seriesAndPresentersPageOnWhileTheSearchBarIsOpenBeforeASearch() throws Exception {
        AudioParentActivity activity = openTab(2);
        // The search bar is open with no query entered, and paging must still work on both tabs.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        TopicsFragment series = fragment(activity, TopicsFragment.class);
        scrollToEnd(series.recyclerView);
        AppTestSupport.waitFor(() -> series.recyclerView.getAdapter().getItemCount() == 25);
        assertEquals("Study Series 22", title(series.recyclerView, 24));

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3);
        PresentersFragment presenters = fragment(activity, PresentersFragment.class);
        scrollToEnd(presenters.recyclerView);
        AppTestSupport.waitFor(() -> presenters.recyclerView.getAdapter().getItemCount() == 40);
        assertEquals("Guest Presenter 36", title(presenters.recyclerView, 39));
    }

    @Test
    public void presentersTabOpenedOfflineListsThePinnedPresenters() throws Exception {
        AudioParentActivity first = openTab(3);
        RecyclerView pinned = fragment(first, PresentersFragment.class).recyclerView;
        // Pins the first three presenters and turns on offline mode. That mode lives in
        // OfflinePinStore, so it carries over to the next activity.
        for (int i = 0; i < 3; i++) row(pinned, i).findViewById(R.id.btnBookmark).performClick();
        first.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        AppTestSupport.waitFor(() -> pinned.getAdapter().getItemCount() == 3);
        // The second activity starts while offline mode is still set, so its presenters tab must
        // list the 3 pins and no message.
        first.finish();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioParentActivity.class);
        intent.putExtra("audioMenuName", R.string.Audios);
        AudioParentActivity activity = Robolectric.buildActivity(AudioParentActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3);
        RecyclerView list = fragment(activity, PresentersFragment.class).recyclerView;
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ruth Adjei", title(list, 2));
        assertFalse(fragment(activity, PresentersFragment.class).messageText.isShown());
    }

    @Test
    public void audiosScreensOpenedOfflineRefreshTheirDownloadsOnly() throws Exception {
        AudioParentActivity parent = openTab(2);
        // Pins series row 0 with btnEdit and presenter row 1 with btnBookmark, then turns offline
        // mode on for both lists.
        row(fragment(parent, TopicsFragment.class).recyclerView, 0).findViewById(R.id.btnEdit).performClick();
        row(fragment(parent, PresentersFragment.class).recyclerView, 1).findViewById(R.id.btnBookmark).performClick();
        parent.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        AppTestSupport.waitFor(() -> fragment(parent, TopicsFragment.class).recyclerView.getAdapter().getItemCount() == 1
                && fragment(parent, PresentersFragment.class).recyclerView.getAdapter().getItemCount() == 1);

        // In offline mode each list's row 0 is the single pinned item. Since nothing was
        // downloaded, each audios screen must show an empty list after refresh.
        row(fragment(parent, TopicsFragment.class).recyclerView, 0).performClick();
        assertRefreshShowsNoServerList(Robolectric.buildActivity(TopicAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get());
        row(fragment(parent, PresentersFragment.class).recyclerView, 0).performClick();
        assertRefreshShowsNoServerList(Robolectric.buildActivity(PresenterAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get());
    }

    /**
     * Waits for the screen's first load to finish before refreshing, so a late load can't fill the
     * list after the check.
     */
    private static void assertRefreshShowsNoServerList(android.app.Activity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.rev_presenterAudiosRecycler);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRef);
        AppTestSupport.waitFor(() -> !refresh.isRefreshing() && screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        AppTestSupport.waitFor(() -> !refresh.isRefreshing());
        // An empty adapter and no adapter at all both count as showing no server list.
        assertTrue(list.getAdapter() == null || list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void audiosScreensOfASeriesAndAPresenterWithNoAudiosSaySo() throws Exception {
        AudioParentActivity parent = openTab(2);
        // Series row 3 and presenter row 4 are the first added items, which come after the 3
        // series and 4 presenters from the files. No audio refers to them, so each screen shows
        // its no-data message.
        row(fragment(parent, TopicsFragment.class).recyclerView, 3).performClick();
        assertMessage(Robolectric.buildActivity(TopicAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get(), R.string.topic_NoData);
        row(fragment(parent, PresentersFragment.class).recyclerView, 4).performClick();
        assertMessage(Robolectric.buildActivity(PresenterAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get(), R.string.pres_NoData);
    }

    @Test
    public void audiosScreensOpenedWithTheServerStoppedShowTheConnectionMessageAndListOnATouch() throws Exception {
        AudioParentActivity parent = openTab(2);
        // The server stops after the tabs have loaded, so only the audios screens meet the failed
        // connection.
        StubServer.stop();
        row(fragment(parent, TopicsFragment.class).recyclerView, 1).performClick();
        TopicAudiosActivity series = Robolectric.buildActivity(TopicAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get();
        assertMessage(series, R.string.conn_Error);
        row(fragment(parent, PresentersFragment.class).recyclerView, 0).performClick();
        PresenterAudiosActivity presenter = Robolectric.buildActivity(PresenterAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get();
        assertMessage(presenter, R.string.conn_Error);

        // With the server back, a touch on the message reloads. The counts are those of series row
        // 1 (2 audios) and presenter row 0 (3 audios), both under one page.
        AppTestSupport.startServer();
        assertTouchLists(series, 2);
        assertTouchLists(presenter, 3);
    }

    @Test
    public void presentersTabWithNoPresentersOnTheServerSaysSo() throws Exception {
        // The server is stopped before its presenters file in this test's data folder is
        // overwritten with an empty array, then restarted to serve it.
        StubServer.stop();
        Files.write(Paths.get(System.getProperty(StubServer.DATA_PROPERTY), "presenters.json"), "[]".getBytes(StandardCharsets.UTF_8));
        AppTestSupport.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioParentActivity.class);
        intent.putExtra("audioMenuName", R.string.Audios);
        AudioParentActivity activity = Robolectric.buildActivity(AudioParentActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3);
        TextView message = fragment(activity, PresentersFragment.class).messageText;
        // An empty presenters tab shows its own pres_NoDataMain text, not the per-presenter
        // pres_NoData message.
        AppTestSupport.waitFor(() -> message.isShown() && message.getText().toString().equals(activity.getString(R.string.pres_NoDataMain)));
        assertEquals(activity.getString(R.string.pres_NoDataMain), message.getText().toString());
        assertTrue(message.isShown());
    }

    @Test
    public void audiosScreensAskForAPageThatFailedAgain() throws Exception {
        AudioParentActivity parent = openTab(2);
        row(fragment(parent, TopicsFragment.class).recyclerView, 0).performClick();
        // The series screen reaches 24 rows and the presenter screen 25, as in the tests above.
        assertLoadMoreRetries(Robolectric.buildActivity(TopicAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get(), 24);
        row(fragment(parent, PresentersFragment.class).recyclerView, 1).performClick();
        assertLoadMoreRetries(Robolectric.buildActivity(PresenterAudiosActivity.class,
                shadowOf(parent).getNextStartedActivity()).setup().get(), 25);
    }

    /** Taps "load more" with the server stopped, then again with it back: the next page comes. */
    private static void assertLoadMoreRetries(android.app.Activity screen, int count) throws Exception {
        RecyclerView list = screen.findViewById(R.id.rev_presenterAudiosRecycler);
        View loadMore = screen.findViewById(R.id.cl_LoadMore);
        // Load more is used only once the first page of 20 is listed and the button is visible.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20 && loadMore.isShown());
        StubServer.stop();
        loadMore.performClick();
        // After the failed request the button must be offered again, or the second tap would have
        // nothing to press.
        AppTestSupport.waitFor(() -> loadMore.isShown());
        AppTestSupport.startServer();
        loadMore.performClick();
        // The second tap must bring the page the first tap failed to load, ending on the last
        // added audio.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == count);
        assertEquals(count, list.getAdapter().getItemCount());
        assertEquals("Spirit Talk 22", title(list, count - 1));
    }

    private static void assertMessage(android.app.Activity screen, int message) throws Exception {
        TextView text = screen.findViewById(R.id.txtMsg);
        // Waits for both visibility and the exact text, because the message view may show other
        // text or stay hidden while loading.
        AppTestSupport.waitFor(() -> text.isShown() && text.getText().toString().equals(screen.getString(message)));
        assertEquals(screen.getString(message), text.getText().toString());
        assertTrue(text.isShown());
    }

    /** Touches the message as the user does: the list loads and the message is gone. */
    private static void assertTouchLists(android.app.Activity screen, int count) throws Exception {
        TextView message = screen.findViewById(R.id.txtMsg);
        RecyclerView list = screen.findViewById(R.id.rev_presenterAudiosRecycler);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (0, 0) is dispatched, and that is enough to trigger the reload.
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && !((SwipeRefreshLayout) screen.findViewById(R.id.swipeRef)).isRefreshing());
        assertEquals(count, list.getAdapter().getItemCount());
        assertFalse(message.isShown());
    }
}
