package com.garmelin.tpmobi.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garmelin.tpmobi.vohm_native.ConfigList;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.HighlightsApiModel;
import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.garmelin.tpmobi.vohm_native.models.VideosInfoModel;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

/** The server stand-in answers every path from its data over HTTPS, trusted through the JVM's trust store. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    private static final Gson GSON = new Gson();
    /** The port the app is configured for: 8443 unless -Dvohm.server names another. */
    private static final int PORT = URI.create(ConfigList.SERVER).getPort();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(PORT);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void forget() {
        StubServer.reset();
    }

    private static HttpsURLConnection open(String path, String method) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(ConfigList.SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        return c;
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String get(String path) throws Exception {
        HttpsURLConnection c = open(path, "GET");
        assertEquals(path, 200, c.getResponseCode());
        return new String(bytes(c.getInputStream()), "UTF-8");
    }

    private static <T> T get(String path, Class<T> type) throws Exception {
        return GSON.fromJson(get(path), type);
    }

    @Test
    public void audiosAreFilteredAndPaged() throws Exception {
        AudioApiModel[] devotionals = get("api/audios?category=Devotionals&page=0", AudioApiModel[].class);
        assertEquals(5, devotionals.length);
        for (AudioApiModel a : devotionals) assertEquals("Devotionals", a.getCategory());
        assertEquals("[]", get("api/audios?category=Devotionals&page=1"));

        AudioApiModel[] studies = get("api/audios?category=Bible%20Studies&page=0", AudioApiModel[].class);
        assertEquals(2, studies.length);
        assertEquals(2, get("api/audios?category=Bible%2520Studies&page=0", AudioApiModel[].class).length);
        assertEquals(2, get("api/audios?category=Series&q=RUTH&page=0", AudioApiModel[].class).length);
        assertEquals(3, get("api/audios?q=ruth", AudioApiModel[].class).length);

        AudioApiModel first = devotionals[0];
        for (AudioApiModel a : get("api/audios?topicId=" + first.getTopicId() + "&page=0", AudioApiModel[].class)) {
            assertEquals(first.getTopicId(), a.getTopicId());
        }
        AudioApiModel[] byPresenter = get("api/audios?presenterId=" + first.getPresenterId() + "&page=0", AudioApiModel[].class);
        assertEquals(3, byPresenter.length);
        AudioApiModel[] pinned = get("api/audios?category=Devotionals&pinned=" + devotionals[1].getAudioId() + "," + studies[0].getAudioId(), AudioApiModel[].class);
        assertEquals(1, pinned.length);
        assertEquals(devotionals[1].getAudioId(), pinned[0].getAudioId());

        SimpleDateFormat day = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(day.format(new Date()), first.getDateAdded());
        assertEquals(StubServer.audioFile(first.getFileName()).length, first.getSize(), 0);
    }

    @Test
    public void topicsPresentersAndSingleItems() throws Exception {
        TopicApiModel[] series = get("api/topics?series=true&page=0", TopicApiModel[].class);
        assertEquals(3, series.length);
        for (TopicApiModel t : series) assertTrue(t.isSeries());
        assertEquals(5, get("api/topics?series=false&page=0", TopicApiModel[].class).length);
        TopicApiModel[] ruth = get("api/topics?series=true&q=ruth&page=0", TopicApiModel[].class);
        assertEquals("The Book of Ruth", ruth[0].getTitle());
        assertEquals(ruth[0].getTopicId(), get("api/topics/" + ruth[0].getTopicId(), TopicApiModel.class).getTopicId());
        assertEquals(404, open("api/topics/00000000-0000-0000-0000-000000000000", "GET").getResponseCode());

        PresenterApiModel[] presenters = get("api/presenters?page=0", PresenterApiModel[].class);
        assertEquals(4, presenters.length);
        PresenterApiModel grace = get("api/presenters?q=GRACE&page=0", PresenterApiModel[].class)[0];
        assertEquals("Grace Mensah", grace.getName());
        assertEquals(3, grace.getContributions());
        assertEquals("Grace Mensah", get("api/presenters/" + grace.getPresenterId(), PresenterApiModel.class).getName());
    }

    @Test
    public void nextEventIsInTheFuture() throws Exception {
        HighlightsApiModel event = get("api/events", HighlightsApiModel.class);
        assertEquals("Night of Worship", event.getTitle());
        SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long in = f.parse(event.getDate() + " " + event.getTime()).getTime() - System.currentTimeMillis();
        assertTrue(in > 47 * 3600_000L && in < 49 * 3600_000L);
    }

    @Test
    public void videosPageFromOne() throws Exception {
        VideosInfoModel first = get("api/videos?size=20&page=1", VideosInfoModel.class);
        assertEquals(45, first.getTotalResults());
        assertEquals(20, first.getVideos().length);
        assertEquals("Sunday Service 1", first.getVideos()[0].getTitle());
        assertTrue(first.getVideos()[0].getThumbnail().startsWith("files/images/"));
        VideosInfoModel third = get("api/videos?size=20&page=3", VideosInfoModel.class);
        assertEquals(5, third.getVideos().length);
        assertEquals("Prayer Meeting 45", third.getVideos()[4].getTitle());
        assertEquals(15, get("api/videos?size=20&page=1&q=prayer", VideosInfoModel.class).getTotalResults());
    }

    @Test
    public void filesDownloadWithTheirLength() throws Exception {
        for (String name : new String[]{"morning-mercies.mp3", "Teach Us to Pray.mp3"}) {
            HttpsURLConnection c = open("files/audios/" + name.replace(" ", "%20"), "GET");
            assertEquals(200, c.getResponseCode());
            byte[] expected = StubServer.audioFile(name);
            assertEquals(expected.length, c.getContentLength());
            byte[] got = bytes(c.getInputStream());
            assertArrayEquals(expected, got);
            assertEquals("ID3", new String(got, 0, 3, "ISO-8859-1"));
        }
        HttpsURLConnection image = open("files/images/devotional.png", "GET");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/images/devotional.png")), bytes(image.getInputStream()));
        HttpsURLConnection face = open("files/presenters/grace-mensah.png", "GET");
        assertEquals(Files.size(Paths.get("stubs/server/data/presenters/grace-mensah.png")), face.getContentLength());
        assertEquals(404, open("files/images/missing.png", "GET").getResponseCode());
    }

    @Test
    public void radioStreamsUntilTheServerStops() throws Exception {
        HttpsURLConnection backup = open("radio/backup", "GET");
        InputStream b = backup.getInputStream();
        byte[] head = new byte[2];
        assertEquals(2, b.read(head));
        assertEquals((byte) 0xFF, head[0]);
        b.close();

        HttpsURLConnection live = open("radio/live", "GET");
        assertEquals("audio/mpeg", live.getContentType());
        InputStream in = live.getInputStream();
        int total = 0;
        byte[] buf = new byte[4096];
        while (total < 20000) {
            int n = in.read(buf);
            assertTrue(n > 0);
            total += n;
        }
        // The stream still runs: stopping must not wait for it.
        long t = System.currentTimeMillis();
        StubServer.stop();
        assertTrue(System.currentTimeMillis() - t < 4000);
        StubServer.start(PORT);
        assertEquals(PORT, StubServer.port());
    }

    @Test
    public void notifyAndPingAreRecorded() throws Exception {
        HttpsURLConnection c = open("api/notify?user=admin&token=t0k&title=Prayer%20tonight&message=Join%20us%0Aat%207&expiry=2", "POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.close();
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(bytes(c.getInputStream()), "UTF-8").contains("message_id"));

        StubServer.setNotifyFailure(true);
        HttpsURLConnection failing = open("api/notify?title=Again", "POST");
        assertEquals(500, failing.getResponseCode());

        List<Map<String, String>> sent = StubServer.sentNotifications();
        assertEquals(2, sent.size());
        assertEquals("Prayer tonight", sent.get(0).get("title"));
        assertEquals("Join us\nat 7", sent.get(0).get("message"));
        assertEquals("admin", sent.get(0).get("user"));
        assertEquals("POST", sent.get(0).get("_method"));
        assertEquals("delivered", sent.get(0).get("_result"));
        assertEquals("failed", sent.get(1).get("_result"));

        assertEquals(200, open("api/ping?device=abc", "GET").getResponseCode());
        assertEquals("abc", StubServer.pings().get(0).get("device"));
    }

    /** App code under Robolectric (Volley, as the app loads its lists) reaches the server with the JVM's trust store. */
    @Test
    public void volleyUnderRobolectricTrustsTheServer() throws Exception {
        final String[] reply = new String[1];
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        queue.add(new StringRequest(0, ConfigList.SERVER + "api/topics?series=true&page=0",
                response -> reply[0] = response, error -> reply[0] = "error: " + error));
        long end = System.currentTimeMillis() + 10000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        queue.stop();
        assertNotNull(reply[0]);
        assertEquals(3, GSON.fromJson(reply[0], TopicApiModel[].class).length);
    }
}
