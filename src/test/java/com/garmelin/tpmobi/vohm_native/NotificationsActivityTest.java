package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int stored() {
        String json = prefs().getString("notifications", null);
        return json == null ? 0 : new Gson().fromJson(json, NotificationsApiModel[].class).length;
    }

    @Test
    public void openingListsTheNotificationsAndClearsTheUnreadCount() throws Exception {
        NotificationsApiModel.saveNotification("Prayer", "Tonight at 8", context);
        NotificationsApiModel.saveNotification("Choir", "Practice moved", context);
        prefs().edit().putInt("notifyCount", 2).commit();

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotifications);
        waitFor(() -> list.getChildCount() == 2);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, prefs().getInt("notifyCount", -1));
        assertEquals(View.GONE, activity.findViewById(R.id.txtMsg).getVisibility());
    }

    @Test
    public void aLongPressedRowIsDeletedFromTheActionMode() throws Exception {
        NotificationsApiModel.saveNotification("Prayer", "Tonight at 8", context);
        NotificationsApiModel.saveNotification("Choir", "Practice moved", context);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotifications);
        waitFor(() -> list.getChildCount() == 2);

        View row = list.getChildAt(0);
        String title = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
        row.performLongClick();
        OfflinePinStore store = OfflinePinStore.getInstance(activity);
        assertEquals(1, store.getPinnedIds().size());
        // The action mode's "clear all" item deletes the selected rows.
        store.getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        waitFor(() -> stored() == 1 && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        assertEquals(1, stored());
        assertEquals(1, list.getAdapter().getItemCount());
        String left = ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString();
        assertEquals(title.equals("Prayer") ? "Choir" : "Prayer", left);
        assertNull(store.getActionMode());
    }

    @Test
    public void theRowButtonDismissesThatNotification() throws Exception {
        NotificationsApiModel.saveNotification("Prayer", "Tonight at 8", context);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotifications);
        waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.imgbtnResend).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        assertEquals(0, stored());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
