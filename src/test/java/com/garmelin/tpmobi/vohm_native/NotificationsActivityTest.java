package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** Home's "Notifications" row opens this list of the received notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationsActivity activity;

    @Before
    public void freshApp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
    }

    /** Stores notifications as MessagingService does, each received at the given time of today. */
    private void received(Object... titleAndHour) {
        List<NotificationsApiModel> list = new ArrayList<>();
        for (int i = 0; i < titleAndHour.length; i += 2) {
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, (Integer) titleAndHour[i + 1]);
            String date = DateFormat.getDateTimeInstance().format(at.getTime());
            list.add(new NotificationsApiModel(UUID.randomUUID(), (String) titleAndHour[i], "Message", date, date));
        }
        prefs().edit().putString("notifications", NotificationsApiModel.toJson(list)).putInt("notifyCount", list.size()).commit();
    }

    /** Opens the list as HomeMenuAdapter does and waits for its rows. */
    private RecyclerView open(int rows) throws Exception {
        activity = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(context, NotificationsActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotifications);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        return titles;
    }

    private List<String> stored() {
        List<String> titles = new ArrayList<>();
        String json = prefs().getString("notifications", null);
        if (json != null)
            for (NotificationsApiModel n : new Gson().fromJson(json, NotificationsApiModel[].class))
                titles.add(n.getTitle());
        return titles;
    }

    @Test
    public void openingListsTheNotificationsNewestFirstAndClearsTheUnreadCount() throws Exception {
        received("Morning prayer", 9, "Choir practice", 10, "Evening service", 13);

        RecyclerView list = open(3);

        assertEquals(Arrays.asList("Evening service", "Choir practice", "Morning prayer"), titles(list));
        assertEquals(0, prefs().getInt("notifyCount", -1));
        assertEquals(View.GONE, activity.findViewById(R.id.txtMsg).getVisibility());
    }

    @Test
    public void theSelectedRowsAreDeletedFromTheActionMode() throws Exception {
        received("Morning prayer", 9, "Choir practice", 10, "Evening service", 13);
        RecyclerView list = open(3);

        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performClick();
        OfflinePinStore store = OfflinePinStore.getInstance(context);
        assertEquals(2, store.getPinnedIds().size());
        store.getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);

        assertEquals(Arrays.asList("Choir practice"), stored());
        assertEquals(Arrays.asList("Choir practice"), titles(list));
        assertNull(store.getActionMode());
    }

    @Test
    public void theRowButtonDeletesThatNotification() throws Exception {
        received("Morning prayer", 9, "Choir practice", 10);
        RecyclerView list = open(2);

        list.getChildAt(0).findViewById(R.id.imgbtnResend).performClick();
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);

        assertEquals(Arrays.asList("Morning prayer"), stored());
        assertEquals(Arrays.asList("Morning prayer"), titles(list));
    }
}
