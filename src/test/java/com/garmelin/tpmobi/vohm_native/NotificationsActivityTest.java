/*
 * Drives NotificationsActivity as Home opens it, with notifications stored as JSON under
 * "notifications" in the app's preferences and their unread total under "notifyCount". Each test
 * seeds the store through received, opens the screen with open, and then checks both the rows on
 * screen (titles) and what is left stored (stored). Selection runs through OfflinePinStore, whose
 * pinned ids and action mode carry the long-click selection. Its clear_all menu item deletes the
 * selected rows, and a row's imgbtnResend button deletes that row.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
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
        // Starts each test without singleton state, such as an OfflinePinStore selection, left
        // over from an earlier test.
        AppTestSupport.resetSingletons();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
    }

    /** Stores notifications as MessagingService does, each received at the given time of today. */
    private void received(Object... titleAndHour) {
        List<NotificationsApiModel> list = new ArrayList<>();
        // Arguments come in pairs, title then hour, so the loop steps by two: ("A", 9, "B", 10)
        // gives two notifications at 09 and 10 today. An odd count throws
        // ArrayIndexOutOfBoundsException on the last title.
        for (int i = 0; i < titleAndHour.length; i += 2) {
            Calendar at = Calendar.getInstance();
            // Only the hour is set, and minutes and seconds stay those of now, so the
            // notifications of one call order by their hours.
            at.set(Calendar.HOUR_OF_DAY, (Integer) titleAndHour[i + 1]);
            // The same locale-formatted date-time string fills both date arguments of the model.
            String date = DateFormat.getDateTimeInstance().format(at.getTime());
            list.add(new NotificationsApiModel(UUID.randomUUID(), (String) titleAndHour[i], "Message", date, date));
        }
        // commit writes at once, so the activity finds the list as soon as it is built.
        // notifyCount is set to the list size so the opening test can see it drop to 0.
        prefs().edit().putString("notifications", NotificationsApiModel.toJson(list)).putInt("notifyCount", list.size()).commit();
    }

    /** Opens the list as HomeMenuAdapter does and waits for its rows. */
    private RecyclerView open(int rows) throws Exception {
        activity = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(context, NotificationsActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotifications);
        // Rows are laid out after setup returns, so this polls until the adapter is attached and
        // exactly the expected number of rows is shown.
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
        // A missing key gives an empty list, which is how a store cleared of every notification
        // shows up.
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

        // They are stored oldest first (9, 10, 13) and shown newest first.
        assertEquals(Arrays.asList("Evening service", "Choir practice", "Morning prayer"), titles(list));
        // The default of -1 tells a count cleared to 0 apart from a missing key.
        assertEquals(0, prefs().getInt("notifyCount", -1));
        // With rows present, the txtMsg view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.txtMsg).getVisibility());
    }

    @Test
    public void theSelectedRowsAreDeletedFromTheActionMode() throws Exception {
        received("Morning prayer", 9, "Choir practice", 10, "Evening service", 13);
        RecyclerView list = open(3);

        // A long click on the first row (Evening service) starts selection, and a plain click on
        // the third (Morning prayer) adds it, giving two pinned ids.
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performClick();
        OfflinePinStore store = OfflinePinStore.getInstance(context);
        assertEquals(2, store.getPinnedIds().size());
        // Fires the clear_all item as if it were chosen from the action mode's menu.
        store.getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        // At once, before the list is shown again from what is stored.
        assertEquals(Arrays.asList("Choir practice"), titles(list));
        assertEquals(1, list.getAdapter().getItemCount());
        // Then waits for the list to be rebuilt from what is stored and checks it again.
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);

        assertEquals(Arrays.asList("Choir practice"), stored());
        assertEquals(Arrays.asList("Choir practice"), titles(list));
        // Deleting the selection also ends the action mode.
        assertNull(store.getActionMode());
    }

    @Test
    public void theRowButtonDeletesThatNotification() throws Exception {
        received("Morning prayer", 9, "Choir practice", 10);
        RecyclerView list = open(2);

        // Row 0 is the newest, Choir practice, so only Morning prayer is left.
        list.getChildAt(0).findViewById(R.id.imgbtnResend).performClick();
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);

        assertEquals(Arrays.asList("Morning prayer"), stored());
        assertEquals(Arrays.asList("Morning prayer"), titles(list));

        // The selected row's own button empties what is stored; then the selection is deleted.
        list.getChildAt(0).performLongClick();
        list.getChildAt(0).findViewById(R.id.imgbtnResend).performClick();
        AppTestSupport.waitFor(() -> list.getChildCount() == 0);
        OfflinePinStore.getInstance(context).getActionMode().getMenu().performIdentifierAction(R.id.clear_all, 0);
        // Runs the main-looper work queued by the deletion before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // With the last notification gone, the key is absent rather than holding an empty array.
        assertNull(prefs().getString("notifications", null));
        assertNull(OfflinePinStore.getInstance(context).getActionMode());
    }

    @Test
    public void inAScrolledListEachRowShowsItsOwnSelectionAndItsButtonDeletesIt() throws Exception {
        // Twelve title-hour pairs, Notice 0 at 01:00 through Notice 11 at 12:00, make a list too
        // long to show at once.
        Object[] twelve = new Object[24];
        for (int i = 0; i < 12; i++) {
            twelve[2 * i] = "Notice " + i;
            twelve[2 * i + 1] = i + 1;
        }
        received(twelve);
        activity = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(context, NotificationsActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewNotifications);
        // Waits for any rows, since how many fit on screen is not fixed.
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);

        // The list opens at its end; a row selected there is not shown by the rows at the top.
        View selected = list.getChildAt(list.getChildCount() - 1);
        String selectedTitle = ((TextView) selected.findViewById(R.id.tvTitle)).getText().toString();
        selected.performLongClick();
        // Thirty upward scrolls of 60 pixels recycle row views. At each step every visible row
        // must have the colorLightSelection background exactly when it shows the selected title,
        // so a reused view carries no stale highlight.
        for (int step = 0; step < 30; step++) {
            list.scrollBy(0, -60);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                boolean coloured = row.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) row.getBackground()).getColor() == context.getResources().getColor(R.color.colorLightSelection);
                // The title is the assertion message, so a failure names the row.
                assertEquals(titles(list).get(i), titles(list).get(i).equals(selectedTitle), coloured);
            }
        }
        // Finishing the action mode clears the selection, so the button clicks below delete only
        // their own rows.
        OfflinePinStore.getInstance(context).getActionMode().finish();
        // Position 11 is the last of the twelve rows.
        list.scrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> deleted = new ArrayList<>();
        for (int n = 0; n < 2; n++) {
            // The second-to-last visible row is taken each time, so the two clicks delete two
            // different notifications as the list shifts.
            View row = list.getChildAt(list.getChildCount() - 2);
            deleted.add(((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
            row.findViewById(R.id.imgbtnResend).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Twelve less the two deleted rows leaves ten, both stored and in the adapter.
        assertEquals(10, stored().size());
        assertEquals(10, list.getAdapter().getItemCount());
        for (String title : deleted) {
            assertFalse(stored().contains(title));
            assertFalse(titles(list).contains(title));
        }
    }
}
