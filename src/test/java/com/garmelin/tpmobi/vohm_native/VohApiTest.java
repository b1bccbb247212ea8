package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VohApiTest {

    private final String base = AppConfig.serverUrl;

    @Test
    public void listUrlsCarryTheirFiltersPageAndQuery() {
        assertEquals(base + "api/audios?category=Bible%20Studies&page=2&q=grace",
                VohApi.audiosSearchUrl("grace", "Bible Studies", 2));
        assertEquals(base + "api/audios?topicId=t1&page=0", VohApi.topicAudiosUrl("t1", 0));
        assertEquals(base + "api/topics?series=true&page=3", VohApi.seriesUrl(3));
        assertEquals(base + "api/videos?size=20&page=1&q=new+year", VohApi.videosSearchUrl("new year", 20, 1));
    }

    @Test
    public void fileUrlsEscapeSpacesOnce() {
        assertEquals(base + "files/audios/My%20Song.mp3", VohApi.audioFileUrl("My Song.mp3"));
        assertEquals(base + "files/images/My%20Icon.png", VohApi.imageFileUrl("My%20Icon.png"));
    }
}
