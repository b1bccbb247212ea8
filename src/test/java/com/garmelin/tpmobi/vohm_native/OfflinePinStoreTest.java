/*
 * Unit tests for OfflinePinStore, the process-wide object that keeps offline pins for topics,
 * series and presenters, registered download handlers, download sessions and tracked download
 * positions. Before each test the static instance field is cleared by reflection and a new store
 * is taken with the application context, so no pins or sessions carry over. Pin counts are read
 * back through static methods given only the context. The last test writes the pin preferences
 * directly as JSON and checks what removing an audio leaves there.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OfflinePinStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private OfflinePinStore store;

    /** The store keeps the first context it is given; each test starts from a fresh one. */
    static void resetSingleton(Class<?> type) throws Exception {
        // The singleton sits in a private static field named instance; setting it to null makes
        // the next getInstance build a new one. Any class with such a field can be reset this way,
        // as RadioTest does for MessageNotifier, and a class without one throws
        // NoSuchFieldException.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void freshStore() throws Exception {
        resetSingleton(OfflinePinStore.class);
        store = OfflinePinStore.getInstance(context);
    }

    /**
     * Each helper gives its model a random id, so every call yields a distinct pin.
     */
    private static TopicApiModel topic(boolean series) {
        TopicApiModel topic = new TopicApiModel();
        topic.TopicId = UUID.randomUUID();
        topic.Title = series ? "A series" : "A topic";
        topic.IsSeries = series;
        return topic;
    }

    private static PresenterApiModel presenter(String name) {
        PresenterApiModel presenter = new PresenterApiModel();
        presenter.PresenterId = UUID.randomUUID();
        presenter.Name = name;
        return presenter;
    }

    @Test
    public void seriesAndTopicPinsAreCountedInTheirOwnSectionsAndUnpinned() {
        TopicApiModel series = topic(true);
        TopicApiModel plain = topic(false);
        assertTrue(store.pinTopic(series));
        // A second, different series, so the series section counts 2 while the plain topic counts
        // 1 in its own section.
        assertTrue(store.pinTopic(topic(true)));
        assertTrue(store.pinTopic(plain));

        assertEquals(2, OfflinePinStore.getOfflineSectionCount(context, true));
        assertEquals(1, OfflinePinStore.getOfflineSectionCount(context, false));

        assertTrue(store.unpinTopic(series));
        assertTrue(store.unpinTopic(plain));
        // Unpinning removes only the given topic: the other series is still counted.
        assertEquals(1, OfflinePinStore.getOfflineSectionCount(context, true));
        assertEquals(0, OfflinePinStore.getOfflineSectionCount(context, false));
    }

    @Test
    public void presenterPinsAreCountedAndUnpinnedById() {
        PresenterApiModel first = presenter("First");
        assertTrue(store.pinPresenter(first));
        assertTrue(store.pinPresenter(presenter("Second")));
        assertEquals(2, OfflinePinStore.getOfflinePresenterCount(context));

        // Same id under another name: unpinning matches by PresenterId, so the count goes from 2
        // to 1.
        PresenterApiModel sameId = presenter("Renamed");
        sameId.PresenterId = first.PresenterId;
        store.unpinPresenter(sameId);
        assertEquals(1, OfflinePinStore.getOfflinePresenterCount(context));
    }

    @Test
    public void aDownloadHandlerStaysRegisteredUntilRemoved() {
        // Only the context, a random id, the file names and a preferences name are filled in; the
        // test needs just two distinct handler objects for one key.
        AudioDownloadTask first = new AudioDownloadTask(context, null, null, UUID.randomUUID(), "a.mp3",
                "a.mp3", null, null, 0, null, "prefs", null, "a.mp3", null, null, 0, null, null, null);
        AudioDownloadTask second = new AudioDownloadTask(context, null, null, UUID.randomUUID(), "a.mp3",
                "a.mp3", null, null, 0, null, "prefs", null, "a.mp3", null, null, 0, null, null, null);

        store.registerHandler("a.mp3", first);
        // A second registration under the same key does not displace the first, which stays until
        // removeHandler.
        store.registerHandler("a.mp3", second);
        assertSame(first, store.getHandler("a.mp3"));

        store.removeHandler("a.mp3");
        assertNull(store.getHandler("a.mp3"));
    }

    @Test
    public void downloadSessionsAreKeyedByTheirId() {
        UUID id = UUID.randomUUID();
        store.addSession(new DownloadRequest("a.mp3", id, null, 1, null, 0, null, null, null, "1 MB", null));
        // Same id as the first request with another value, so the three adds leave two sessions.
        store.addSession(new DownloadRequest("a.mp3", id, null, 1, null, 3, null, null, null, "1 MB", null));
        store.addSession(new DownloadRequest("b.mp3", UUID.randomUUID(), null, 1, null, 1, null, null, null, "1 MB", null));

        assertEquals(2, store.getSessions().size());
        assertEquals(id, store.findSession(id).getId());

        store.removeSession(id);
        assertNull(store.findSession(id));
        assertEquals(1, store.getSessions().size());
    }

    @Test
    public void downloadPositionsAreTrackedUntilTheDownloadEnds() {
        store.cachePosition("audio-1", 4);
        // Caching again under the same key keeps the first position, 4, while
        // updateDownloadPosition does change it to 7.
        store.cachePosition("audio-1", 7);
        assertEquals(4, store.getCachedIndex("audio-1"));

        store.updateDownloadPosition("audio-1", 7);
        assertEquals(7, store.getCachedIndex("audio-1"));

        store.removeTrackedPosition("audio-1");
        // -1 means no position is tracked for the key.
        assertEquals(-1, store.getCachedIndex("audio-1"));
    }

    @Test
    public void deletingAnAudioDropsTheSeriesAndPresenterPinsNothingRefersTo() {
        UUID presenterId = UUID.randomUUID();
        // Seeds two series pins, Grace and Hope, and one presenter pin straight into the pin
        // preferences, without going through the pin methods.
        context.getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE).edit()
                .putString("_OFFLINE_AUDIOS_SERIES", "[{\"Title\":\"Grace\"},{\"Title\":\"Hope\"}]")
                .putString("_OFFLINE_AUDIOS_PRESENTERS", "[{\"PresenterId\":\"" + presenterId + "\",\"Name\":\"P\"}]")
                .commit();

        // Removes the Grace audio as a series from that presenter, which drops the Grace pin and
        // the now unreferenced presenter, leaving only Hope.
        store.showRemoveAudioDialog("Grace", true, presenterId);

        android.content.SharedPreferences pins = context.getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        assertEquals(1, new com.google.gson.Gson().fromJson(pins.getString("_OFFLINE_AUDIOS_SERIES", ""), TopicApiModel[].class).length);
        // The presenter list is written back as an empty array, not removed.
        assertEquals("[]", pins.getString("_OFFLINE_AUDIOS_PRESENTERS", ""));
    }
}
