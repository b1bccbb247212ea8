/*
 * Tests SendNotificationActivity against StubServer's api/notify answers. Before each test, saved
 * credentials let the console open directly, and the test waits until its empty-list message
 * shows. Sent notifications are kept as JSON under "sentNotifications" in the app preference:
 * stored() decodes them, and rows and rowOf read the rows on screen. Each test can therefore
 * compare what the server received, what was kept and what the list shows. Status icons are told
 * apart by their centre pixel's colour, which needs native graphics mode.
 * StubServer.setNotifyFailure and setAnswer switch the server's answers between sends.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The notifications console sends through the push gateway (the server stand-in's api/notify). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp") // room for three sent rows
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the status icons' real colours
public class SendNotificationActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every openConsole, and again by the scrolled-list test after it saves its own
     * notifications.
     */
    private SendNotificationActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; the per-test reset happens in openConsole.
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Behind the sign-in: the credentials stored as LoginActivity stores them; the console opened as Home opens it. */
    @Before
    public void openConsole() throws Exception {
        StubServer.reset();
        AppTestSupport.resetSingletons();
        CredentialStore.saveCredentials(context, "admin@example.org", "s3cret!", true);
        activity = Robolectric.buildActivity(SendNotificationActivity.class,
                new Intent(context, SendNotificationActivity.class)).setup().get();
        // The message only becomes visible once the console has loaded what is stored and found
        // the list empty.
        AppTestSupport.waitFor(() -> activity.messageText.getVisibility() == View.VISIBLE);
    }

    private SendNotificationApiModel[] stored() {
        String json = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE)
                .getString("sentNotifications", null);
        // Nothing stored yet yields an empty array, so callers can rely on length without a null
        // check.
        return json == null ? new SendNotificationApiModel[0] : new Gson().fromJson(json, SendNotificationApiModel[].class);
    }

    /** Types text, taps send and waits until the gateway's answer is stored and its row shows it. */
    private void send(String text, String status) throws Exception {
        // The new entry is expected at index count - 1, that is, appended after those already
        // stored.
        int count = stored().length + 1;
        // The part after the first '#' is the message: "Prayer tonight#Bring a lamp & a friend"
        // gives "Bring a lamp & a friend". With no '#', indexOf returns -1, so the whole text is
        // kept.
        String message = text.substring(text.indexOf('#') + 1);
        int icon = icon(status.equals("delivered") ? R.drawable.tick : R.drawable.warning_message);
        activity.messageInput.setText(text);
        activity.findViewById(R.id.btnSend).performClick();
        // All four conditions are awaited together: the row can appear before its icon changes to
        // the final status.
        AppTestSupport.waitFor(() -> stored().length == count && activity.recyclerView.getChildCount() == count
                && rowOf(message) != null && icon(rowOf(message)) == icon);
        assertEquals(status, stored()[count - 1].getStatus());
        assertEquals(icon, icon(rowOf(message)));
    }

    /** The shown row whose text ends with the message. */
    private View rowOf(String message) {
        // Rows read "~ title" followed by a new line and the message, so matching the end after
        // the new line avoids taking a message that only ends with the same words.
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++)
            if (((TextView) activity.recyclerView.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().endsWith("\n" + message))
                return activity.recyclerView.getChildAt(i);
        return null;
    }

    /** The colour in the middle of the row's status icon (the icons differ by colour). */
    private static int icon(View row) {
        Drawable status = ((ImageView) row.findViewById(R.id.imgStatus)).getDrawable();
        // A drawable that is not a bitmap gives 0 instead of a pixel.
        Bitmap bitmap = status instanceof BitmapDrawable ? ((BitmapDrawable) status).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int icon(int drawable) {
        // The expected colour comes from decoding the same drawable resource and reading the same
        // centre pixel.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only rows on screen can be asked for.
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Only the children on screen, in screen order; rows off screen are left out.
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++)
            texts.add(((TextView) activity.recyclerView.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        return texts;
    }

    private void actionModeItem(int id) {
        // The action mode lives in the OfflinePinStore singleton, the same one the recordings
        // screen uses, which is why openConsole resets the singletons.
        OfflinePinStore.getInstance(context).getActionMode().getMenu().performIdentifierAction(id, 0);
    }

    /** Picks the console's menu item and presses the button of the dialog it shows. */
    private AlertDialog menuDialog(int id, int button) {
        shadowOf(activity).clickMenuItem(id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aSentMessageReachesTheGatewayAndItsRowShowsDelivered() throws Exception {
        assertEquals("Send your first notification. it's great!", activity.messageText.getText().toString());

        // The text before '#' becomes the title and the rest the message.
        send("Prayer tonight#Bring a lamp & a friend", "delivered");

        List<Map<String, String>> sent = StubServer.sentNotifications();
        assertEquals(1, sent.size());
        assertEquals("POST", sent.get(0).get("_method"));
        assertEquals("Prayer tonight", sent.get(0).get("title"));
        assertEquals("Bring a lamp & a friend", sent.get(0).get("message"));
        assertEquals(VohApi.notifyUser(), sent.get(0).get("user"));
        assertEquals(VohApi.notifyToken(), sent.get(0).get("token"));
        // The expiry sent and stored is today's date in the default date format.
        String today = DateFormat.getDateInstance().format(new Date());
        assertEquals(today, sent.get(0).get("expiry"));
        assertEquals(today, stored()[0].getDateExpiry());
        // A shown row is "~ ", the title, a new line, then the message.
        assertEquals(Arrays.asList("~ Prayer tonight\nBring a lamp & a friend"), rows());
        // A delivered row hides its resend button.
        assertEquals(View.GONE, rowOf("Bring a lamp & a friend").findViewById(R.id.imgbtnResend).getVisibility());
    }

    @Test
    public void aRefusedSendIsMarkedFailedAndItsResendButtonSendsItAgain() throws Exception {
        StubServer.setNotifyFailure(true);
        send("Service moved to 9", "failed");
        assertEquals(View.VISIBLE, rowOf("Service moved to 9").findViewById(R.id.imgbtnResend).getVisibility());
        // Without "title#", the console's default title is used.
        assertEquals("Sunrise Broadcast Network", stored()[0].getTitle());

        StubServer.setNotifyFailure(false);
        rowOf("Service moved to 9").findViewById(R.id.imgbtnResend).performClick();
        // A resend updates the existing entry: stored keeps one entry, and its status turns to
        // delivered.
        AppTestSupport.waitFor(() -> StubServer.sentNotifications().size() == 2 && "delivered".equals(stored()[0].getStatus()));

        assertEquals("delivered", StubServer.sentNotifications().get(1).get("_result"));
        assertEquals(1, stored().length);
        assertEquals("delivered", stored()[0].getStatus());
        assertEquals(DateFormat.getDateInstance().format(new Date()), stored()[0].getDateExpiry());

        // A gateway answer without a message_id refuses the send as well.
        StubServer.setAnswer("api/notify", 200, "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}");
        try {
            send("Choir at 7", "failed");
            assertEquals(View.VISIBLE, rowOf("Choir at 7").findViewById(R.id.imgbtnResend).getVisibility());
        } finally {
            // Runs even if an assertion fails, so the default answer is back in place for the next
            // test.
            StubServer.setAnswer("api/notify", 0, null);
        }
    }

    @Test
    public void aLongPressedRowIsCopiedOrResentFromTheActionMode() throws Exception {
        StubServer.setNotifyFailure(true);
        send("Prayer tonight#Join us at 8", "failed");

        rowOf("Join us at 8").performLongClick();
        actionModeItem(R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the title, a new line and the message, without the row's "~ " prefix.
        assertEquals("Prayer tonight\nJoin us at 8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        StubServer.setNotifyFailure(false);
        rowOf("Join us at 8").performLongClick();
        actionModeItem(R.id.resend);
        // Resending from the action mode also updates the single stored entry instead of adding a
        // second one.
        AppTestSupport.waitFor(() -> StubServer.sentNotifications().size() == 2 && "delivered".equals(stored()[0].getStatus()));
        assertEquals("Join us at 8", StubServer.sentNotifications().get(1).get("message"));
        assertEquals(1, stored().length);
    }

    @Test
    public void theSelectedRowsAreDeletedAndClearAllEmptiesTheList() throws Exception {
        send("One#First", "delivered");
        send("Two#Second", "delivered");
        send("Three#Third", "delivered");
        View first = row(0), last = row(2);
        String middle = ((TextView) row(1).findViewById(R.id.tvTitle)).getText().toString();

        // The long press selects the first row, and a click while the action mode is active adds
        // the last row.
        first.performLongClick();
        last.performClick();
        actionModeItem(R.id.clear_all);
        // At once, before the list is shown again from what is stored.
        assertEquals(Arrays.asList(middle), rows());
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        // The list is later shown again from what is stored, and the single middle row is still
        // the only one.
        AppTestSupport.waitFor(() -> activity.recyclerView.getChildCount() == 1);
        assertEquals(Arrays.asList(middle), rows());
        assertEquals(1, stored().length);

        // The menu's clear all while a row is selected, then the selection's.
        row(0).performLongClick();
        // The menu's clear all, confirmed, empties the list even while a row is selected.
        menuDialog(R.id.clear_all, DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> activity.recyclerView.getAdapter().getItemCount() == 0);
        assertEquals(0, stored().length);
        assertEquals(View.VISIBLE, activity.messageText.getVisibility());
        // Called after everything is gone, the action mode's clear all still ends the action mode.
        actionModeItem(R.id.clear_all);
        assertNull(OfflinePinStore.getInstance(context).getActionMode());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void aScrolledListShowsEachRowsOwnResendButtonAndSelectionAndDeletesTheSelectedRows() throws Exception {
        // 24 notifications are kept, and every fourth one (0, 4 … 20, six in all) failed. The
        // shorter screen in this test shows only some rows, so scrolling reuses row views.
        for (int i = 0; i < 24; i++)
            SendNotificationApiModel.saveSentNotification(UUID.randomUUID(), "Title " + i, "Message " + i,
                    DateFormat.getDateInstance().format(new Date()), i % 4 == 0 ? "failed" : "delivered", context, null);
        activity = Robolectric.buildActivity(SendNotificationActivity.class,
                new Intent(context, SendNotificationActivity.class)).setup().get();
        // The activity is rebuilt so it loads the 24 stored entries.
        AppTestSupport.waitFor(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() == 24);
        Map<String, String> statuses = new HashMap<>();
        for (SendNotificationApiModel sent : stored())
            statuses.put(sent.getNotifyId().toString(), sent.getStatus());

        View pinned = activity.recyclerView.getChildAt(0);
        pinned.performLongClick();
        // A row's tag is its notification id, the same key as in statuses.
        String pinnedId = pinned.getTag().toString();
        for (int step = 0; step < 30; step++) {
            // Fifteen steps up, then fifteen down. After each step, every row on screen must show
            // the resend button for its own status and the selection colour only if it is the
            // pinned row, so a reused view cannot keep another row's state.
            activity.recyclerView.scrollBy(0, step < 15 ? -150 : 150);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
                View row = activity.recyclerView.getChildAt(i);
                String id = row.getTag().toString();
                assertEquals(id, statuses.get(id).equals("failed") ? View.VISIBLE : View.GONE, row.findViewById(R.id.imgbtnResend).getVisibility());
                assertEquals(id, id.equals(pinnedId), row.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) row.getBackground()).getColor() == context.getResources().getColor(R.color.colorLightSelection));
            }
        }

        // Scrolled away from the first row, a shown row is selected too and both are deleted: that row goes at once.
        activity.recyclerView.scrollToPosition(23);
        shadowOf(Looper.getMainLooper()).idle();
        View shown = activity.recyclerView.getChildAt(activity.recyclerView.getChildCount() - 1);
        List<String> kept = rows();
        // The expected rows are those on screen without the row about to be tapped, since it is
        // removed at once.
        kept.remove(((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());
        shown.performClick();
        actionModeItem(R.id.clear_all);
        assertEquals(kept, rows());
        // 24 minus the two selected rows leaves 22, both in storage and in the adapter.
        AppTestSupport.waitFor(() -> stored().length == 22 && activity.recyclerView.getAdapter().getItemCount() == 22);
        assertEquals(22, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void theFormatHelpShowsAndResetForgetsTheCredentials() {
        AlertDialog help = menuDialog(R.id.format_info, DialogInterface.BUTTON_POSITIVE);
        // The positive button closes the format help.
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString().contains("WITH TITLE"));
        assertFalse(help.isShowing());

        // Confirming reset deletes the saved credentials, finishes the console and starts
        // LoginActivity.
        menuDialog(R.id.reset_local, DialogInterface.BUTTON_POSITIVE);

        assertFalse(CredentialStore.hasSavedCredentials(context));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
