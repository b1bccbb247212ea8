package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFailedDownloadLeavesNoFileAndEndsItsSession() throws Exception {
        OfflinePinStoreTest.resetSingleton(OfflinePinStore.class);
        OfflinePinStoreTest.resetSingleton(MessageNotifier.class);
        OfflinePinStore store = OfflinePinStore.getInstance(context);

        File folder = VohApi.audiosDir(context);
        folder.mkdirs();
        File output = VohApi.audioFile("missing.mp3", context);
        try (FileOutputStream earlier = new FileOutputStream(output)) {
            earlier.write(new byte[]{1, 2, 3});
        }

        UUID id = UUID.randomUUID();
        // The snackbar's view is a screen's view, which has the app's theme.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        ImageButton actionButton = new ImageButton(context);
        actionButton.setContentDescription("cancel");
        Button statusButton = new Button(context);
        AudioDownloadTask task = new AudioDownloadTask(context, new ProgressBar(context), new TextView(context), id,
                "missing.mp3", output.getAbsolutePath(), actionButton, new FrameLayout(context), 2048,
                statusButton, "downloads", new FrameLayout(themed), "missing.mp3", new AudioApiModel(),
                new AlphaAnimation(0f, 1f), 0, null, null, null);
        store.addSession(new DownloadRequest("missing.mp3", id, null, 2048, statusButton, 0, null, null, null, "", null));
        store.registerHandler("missing.mp3", task);
        store.setSyncPending(true);

        // Nothing serves this file, so the download fails before or while it writes.
        task.execute(VohApi.audioFileUrl("missing.mp3"), output.getAbsolutePath(), "");
        assertFalse(task.get(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(output.exists());
        assertEquals("download", actionButton.getContentDescription().toString());
        assertNull(store.getHandler("missing.mp3"));
        assertNull(store.findSession(id));
        assertFalse(store.isSyncPending());
    }
}
