/*
 * Checks, through Robolectric's application context, that creating the app's notification channels
 * registers eight of them with the system NotificationManager and that channel ids are looked up
 * by type name. The regular channel keeps default importance while every named type gets high
 * importance, and a type name without its own channel resolves to the regular channel's id.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createsEightChannelsAndOnlyTheRegularOneIsNotHighImportance() {
        AppUtils.NotificationChannels.createNotificationChannels(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        // Eight is the regular channel plus the seven typed channels named in the loop below.
        assertEquals(8, manager.getNotificationChannels().size());
        NotificationChannel regular = manager.getNotificationChannel(context.getString(R.string.channel_regular_id));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, regular.getImportance());
        assertEquals(context.getString(R.string.channel_name_regular), regular.getName());
        for (String type : new String[]{"devotions", "programs", "newaudios", "newseries", "highlights", "highlights_modified", "highlights_removed"}) {
            String id = AppUtils.NotificationChannels.getChannelId(context, type);
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(id).getImportance());
        }
    }

    @Test
    public void unknownChannelTypesFallBackToTheRegularChannel() {
        // This test creates no channels, so the id lookup works from the type name and string
        // resources alone.
        assertEquals(context.getString(R.string.channel_regular_id),
                AppUtils.NotificationChannels.getChannelId(context, "something-else"));
        assertEquals(context.getString(R.string.channel_highlights_id),
                AppUtils.NotificationChannels.getChannelId(context, "highlights"));
    }
}
