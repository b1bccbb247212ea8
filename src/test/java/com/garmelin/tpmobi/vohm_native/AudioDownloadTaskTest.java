package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** A download started as AudioAdapter.startDownload starts it, from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTaskTest {

    /**
     * The application object for the run. Preferences written through it are read straight back by
     * the assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private OfflinePinStore store;
    private View row;
    private View parentLayout;
    private FileDownloadTask imageTask;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class. freshRow resets its switches before each test instead of
        // restarting it.
        StubServer.start(URI.create(ConfigList.SERVER).getPort());
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void freshRow() throws Exception {
        // Clears switches, such as setCutAudioFiles, left set by an earlier test.
        StubServer.reset();
        // The singletons are dropped before getInstance, so the store and the notifier belong to
        // this test's application.
        OfflinePinStoreTest.resetSingleton(OfflinePinStore.class);
        OfflinePinStoreTest.resetSingleton(MessageNotifier.class);
        store = OfflinePinStore.getInstance(context);
        // The row and the snackbar's view belong to a screen, which has the app's theme.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        // Inflated without a parent, so the row is never laid out. The task only uses its child
        // views and its tag.
        row = LayoutInflater.from(themed).inflate(R.layout.audiorv_list_item, null);
        parentLayout = new FrameLayout(themed);
        // Both folders must exist before the tasks open their output files.
        VohApi.audiosDir(context).mkdirs();
        VohApi.imagesDir(context).mkdirs();
    }

    /** The first audio of the Ruth series: Category "Series", for which the app stores its series. */
    private static AudioApiModel seriesAudio() throws Exception {
        // Searches the series for "ruth", takes the first topic, then that topic's first audio.
        // The test therefore follows whatever ids the data holds.
        String topicId = read("api/topics?series=true&q=ruth&page=0").getAsJsonArray().get(0).getAsJsonObject().get("TopicId").getAsString();
        JsonObject audio = read("api/audios?topicId=" + topicId + "&page=0").getAsJsonArray().get(0).getAsJsonObject();
        return new Gson().fromJson(audio, AudioApiModel.class);
    }

    private static JsonElement read(String path) throws Exception {
        // A plain blocking HTTP read, outside the app's request queue, so the test gets the
        // server's JSON synchronously.
        try (InputStreamReader in = new InputStreamReader(new URL(ConfigList.SERVER + path).openStream(), "UTF-8")) {
            return new JsonParser().parse(in);
        }
    }

    /** What AudioAdapter's bookmark button does once the row is bound (its tag is the audio's address). */
    private AudioDownloadTask startDownload(AudioApiModel audio) {
        // The name is escaped here and part() adds nothing more, so the source equals
        // VohApi.audioFileUrl of the raw name.
        return startDownload(audio, VohApi.audioFileUrl(audio.getFileName().replaceAll(" ", "%20")));
    }

    private AudioDownloadTask startDownload(AudioApiModel audio, String source) {
        String destination = VohApi.audioFile(audio.getFileName(), context).getAbsolutePath();
        String icon = VohApi.imageFile(audio.getIconMap(), context).getAbsolutePath();
        row.setTag(VohApi.audioFileUrl(audio.getFileName()));
        TextView sizeText = row.findViewById(R.id.tvDuration);
        Button removeButton = row.findViewById(R.id.btnRemove);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);

        // The session and the active flag are set before the task starts. The assertions later
        // expect the task's completion to clear both.
        store.addSession(new DownloadRequest(audio.getFileName(), audio.getAudioId(), audio, audio.getSize(), removeButton,
                0, row, null, fade, sizeText.getText().toString(), Collections.singletonList(audio)));
        store.setDownloadActive(true);
        store.cachePosition(audio.getAudioId().toString(), 0);
        // Kept in a field so finish() can wait for its status.
        imageTask = new FileDownloadTask(context, audio.getAudioId(), VohApi.imageFileUrl(audio.getIconMap()), icon, row,
                0.0, parentLayout, audio.getIconMap(), audio, 0, null, "image");
        FileDownloadTask presenterTask = new FileDownloadTask(context, audio.getAudioId(), VohApi.imageFileUrl(audio.getIconMap()),
                icon, row, 0.0, parentLayout, audio.getIconMap(), audio, 0, null, "image");
        AudioDownloadTask task = new AudioDownloadTask(context, (ProgressBar) row.findViewById(R.id.progressDownload), sizeText,
                audio.getAudioId(), source, destination, (ImageButton) row.findViewById(R.id.btnBookmark), row, audio.getSize(),
                removeButton, context.getString(R.string.audio_downloads_model), parentLayout, audio.getFileName(), audio, fade,
                0, null, imageTask, presenterTask);
        // The source, the destination and the current size text are passed again as execute
        // arguments, in that order.
        task.execute(source, destination, sizeText.getText().toString());
        // Registered under the file name, which is the key the tests expect to be cleared when the
        // task ends.
        store.registerHandler(audio.getFileName(), task);
        return task;
    }

    /** Runs the main looper until the download's result, the follow-up tasks and the Volley replies are in. */
    private void finish(AudioDownloadTask task, SharedPreferences pins, String... keys) throws Exception {
        // get returns once the background work is done. The result's post-execute step is only
        // posted to the main looper, so the idles below run it.
        task.get(30, TimeUnit.SECONDS);
        // Up to 20 s in rounds of 20 ms. Done requires the icon task to be finished and every
        // given key to be present. A timeout just falls through, and the assertions then show what
        // is missing.
        long end = System.currentTimeMillis() + 20000;
        boolean done = false;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            done = imageTask.getStatus() == AsyncTask.Status.FINISHED;
            for (String key : keys) done &= pins.contains(key);
            if (!done) Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAudioDownloadsIntoTheOfflineFolderWithItsPresenterAndSeries() throws Exception {
        AudioApiModel audio = seriesAudio();
        AudioDownloadTask task = startDownload(audio);
        // The section pins file, where the presenter and series lists are stored as JSON arrays.
        SharedPreferences pins = context.getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        finish(task, pins, "_OFFLINE_AUDIOS_PRESENTERS", "_OFFLINE_AUDIOS_SERIES");

        File file = VohApi.audioFile(audio.getFileName(), context);
        // The audio lies directly in the offline folder under the external storage root.
        assertEquals(new File(Environment.getExternalStorageDirectory(), VohApi.getOfflineFolder()), file.getParentFile());
        // Byte-for-byte equal to what the server holds, so nothing was cut off or added.
        assertArrayEquals(StubServer.audioFile(audio.getFileName()), Files.readAllBytes(file.toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/images", audio.getIconMap())),
                Files.readAllBytes(VohApi.imageFile(audio.getIconMap(), context).toPath()));

        // The offline lists read the downloads' catalogue and the section pins.
        SharedPreferences downloads = context.getSharedPreferences(context.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
        AudioApiModel[] offline = new Gson().fromJson(downloads.getString(context.getString(R.string.offline_audios), ""), AudioApiModel[].class);
        assertEquals(1, offline.length);
        assertEquals(audio.getAudioId(), offline[0].getAudioId());
        assertEquals(1, OfflinePinStore.getOfflineAudioCount(context));
        // Each download also records its local path under id + "_OFFLINE" and its server address
        // under id + "_ONLINE".
        assertEquals(file.getAbsolutePath(), downloads.getString(audio.getAudioId() + "_OFFLINE", null));
        assertEquals(VohApi.audioFileUrl(audio.getFileName()), downloads.getString(audio.getAudioId() + "_ONLINE", null));

        PresenterApiModel[] presenters = new Gson().fromJson(pins.getString("_OFFLINE_AUDIOS_PRESENTERS", ""), PresenterApiModel[].class);
        assertEquals(1, presenters.length);
        assertEquals(audio.getPresenterId(), presenters[0].getPresenterId());
        assertEquals(audio.getPresenter(), presenters[0].getName());
        TopicApiModel[] series = new Gson().fromJson(pins.getString("_OFFLINE_AUDIOS_SERIES", ""), TopicApiModel[].class);
        assertEquals(1, series.length);
        assertEquals(audio.getTopicId(), series[0].getTopicId());
        assertEquals("The Book of Ruth", series[0].getTitle());

        // The remove button's description changes from "download" to "delete" once the file is
        // kept.
        assertEquals("delete", row.findViewById(R.id.btnRemove).getContentDescription().toString());
        assertNull(store.getHandler(audio.getFileName()));
        assertNull(store.findSession(audio.getAudioId()));
        assertFalse(store.isDownloadActive());
    }

    @Test
    public void aDownloadBrokenPartWayLeavesNoFileAndEndsItsSession() throws Exception {
        AudioApiModel audio = seriesAudio();
        // From here on, the server's audio transfers break part way, so the task must see a short
        // body.
        StubServer.setCutAudioFiles(true);
        AudioDownloadTask task = startDownload(audio);
        // false is the task's failure result. The idle then runs its post-execute work, on which
        // the checks below depend.
        assertFalse(task.get(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // A partial file must not be left behind.
        assertFalse(VohApi.audioFile(audio.getFileName(), context).exists());
        assertEquals("", context.getSharedPreferences(context.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.offline_audios), ""));
        assertEquals("download", row.findViewById(R.id.btnRemove).getContentDescription().toString());
        assertNull(store.getHandler(audio.getFileName()));
        assertNull(store.findSession(audio.getAudioId()));
        assertFalse(store.isDownloadActive());
    }

    /**
     * Storage that is full: a link to Linux's /dev/full, on which every write fails. A file shorter
     * than the task's 8 KB write buffer reaches it only when the stream closes.
     */
    private static Path fullStorageAt(File file) throws Exception {
        // The existing file is removed first, because createSymbolicLink fails when the path
        // exists. This needs a Linux host with /dev/full.
        file.delete();
        return Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
    }

    @Test
    public void aDownloadWhoseLastBytesCannotBeWrittenIsAFailedDownload() throws Exception {
        AudioApiModel audio = seriesAudio();
        // The audio goes to the offline folder; its picture (a few hundred bytes) to full storage.
        Path icon = fullStorageAt(VohApi.imageFile(audio.getIconMap(), context));
        AudioDownloadTask task = startDownload(audio);
        SharedPreferences pins = context.getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        finish(task, pins, "_OFFLINE_AUDIOS_PRESENTERS", "_OFFLINE_AUDIOS_SERIES");
        // The icon task reports failure. NOFOLLOW_LINKS checks the link itself, since following it
        // would always find /dev/full.
        assertFalse(imageTask.get());
        assertFalse(Files.exists(icon, LinkOption.NOFOLLOW_LINKS));

        // A short file onto full storage: the audio task reports the failure and lists nothing.
        Files.deleteIfExists(VohApi.audioFile(audio.getFileName(), context).toPath());
        context.getSharedPreferences(context.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE).edit().clear().commit();
        Path file = fullStorageAt(VohApi.audioFile(audio.getFileName(), context));
        // The small icon is served as the audio, so the whole body fits in the 8 KB buffer and the
        // failure only shows when the stream closes.
        task = startDownload(audio, VohApi.imageFileUrl(audio.getIconMap()));
        assertFalse(task.get(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Files.exists(file, LinkOption.NOFOLLOW_LINKS));
        assertEquals("", context.getSharedPreferences(context.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.offline_audios), ""));
        assertEquals("download", row.findViewById(R.id.btnRemove).getContentDescription().toString());
    }

    @Test
    public void aPresenterWithoutAPictureLeavesTheDownloadDone() throws Exception {
        // Files.walk lists each directory before its contents, so every folder exists in the copy
        // before its files are copied into it.
        Path data = folder.newFolder().toPath();
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(Paths.get("stubs/server/data").relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JsonArray presenters = new JsonParser().parse(new String(Files.readAllBytes(data.resolve("presenters.json")), StandardCharsets.UTF_8)).getAsJsonArray();
        // Strips the picture from every presenter.
        for (JsonElement p : presenters) p.getAsJsonObject().remove("IconMap");
        Files.write(data.resolve("presenters.json"), presenters.toString().getBytes(StandardCharsets.UTF_8));
        // The server takes its data folder from this property, so it is stopped, pointed at the
        // copy and started again.
        StubServer.stop();
        System.setProperty(StubServer.DATA_PROPERTY, data.toString());
        try {
            startServer();
            AudioApiModel audio = seriesAudio();
            AudioDownloadTask task = startDownload(audio);
            SharedPreferences pins = context.getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
            // Only the series pin is waited for here. The presenter reply is awaited separately
            // below, through its log line.
            finish(task, pins, "_OFFLINE_AUDIOS_SERIES");
            // The presenter's answer may come after the download's own work is done.
            AppTestSupport.waitFor(() -> !ShadowLog.getLogsForTag("Get Presenter Response").isEmpty());

            assertTrue(VohApi.audioFile(audio.getFileName(), context).exists());
            assertEquals(1, OfflinePinStore.getOfflineAudioCount(context));
            assertEquals("delete", row.findViewById(R.id.btnRemove).getContentDescription().toString());
        } finally {
            // Whatever the outcome, the shared server goes back to its default data for the other
            // tests in the class.
            StubServer.stop();
            System.clearProperty(StubServer.DATA_PROPERTY);
            startServer();
        }
    }
}
