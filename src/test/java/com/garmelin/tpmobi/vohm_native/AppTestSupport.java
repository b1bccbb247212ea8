/*
 * Static helpers, shared by the runner and the tests, prepare the process around the app: the
 * server on the configured port, Firebase, fixed media durations, and a wait that pumps the main
 * looper. resetSingletons clears each static instance field by reflection, so the next getInstance
 * builds against the current application. Tests call it before their first getInstance and again
 * while cleaning up.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.google.firebase.FirebaseApp;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the host plays in the app's tests: the server stand-in, the media player's media info, the loopers. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the server stand-in on the port the app is configured for (ConfigList.SERVER). */
    public static void startServer() throws Exception {
        // Only the port of ConfigList.SERVER is used. An address without an explicit port gives
        // -1.
        StubServer.start(URI.create(ConfigList.SERVER).getPort());
    }

    /**
     * The host's part of a start: Robolectric runs no content provider, so the call that
     * FirebaseInitProvider makes from the manifest is made here, from the same resources.
     */
    public static void initFirebase() {
        // Guarded because FirebaseApp refuses to initialise the default app twice in one process.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
    }

    /** Robolectric's MediaPlayer plays nothing by itself: every source gets a short media info. */
    public static void registerMedia() {
        // Every source reports a 60000 ms duration and 0 ms preparation delay, whatever its
        // address.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs the main looper until done holds, or 10 s pass, letting background work finish meanwhile. */
    public static void waitFor(BooleanSupplier done) throws Exception {
        // At most 1000 rounds, each a 10 ms sleep followed by an idle: about 10 s in all. Sleeping
        // on the test thread gives background threads time to post results, which the idle then
        // runs.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs work posted after the last check. It also runs when the loop timed out, because a
        // timeout raises no error.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric keeps static fields from one test to the next, unlike a fresh app start: drops the
     * app's singletons, which would still hold the previous test's application.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {OfflinePinStore.class, MessageNotifier.class, PlaybackManager.class, RequestQueueManager.class, AudioPlayerManager.class}) {
            // Every listed class must declare a static field named instance, or getDeclaredField
            // throws NoSuchFieldException.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider keeps its roots in a static cache, and each test has its own storage folder.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // Once the cache is cleared, the next FileProvider lookup reads its roots again for the
        // current test's storage.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
