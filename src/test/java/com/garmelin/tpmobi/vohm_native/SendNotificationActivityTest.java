package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The notifications console sends through the push gateway (the server stand-in's api/notify). */
@RunWith(RobolectricTestRunner.class)
public class SendNotificationActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(URI.create(ConfigList.SERVER).getPort());
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void forget() {
        StubServer.reset();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SendNotificationApiModel[] stored() {
        String json = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE)
                .getString("sentNotifications", null);
        return json == null ? new SendNotificationApiModel[0] : new Gson().fromJson(json, SendNotificationApiModel[].class);
    }

    @Test
    public void aSentMessageReachesTheGatewayAndItsRowShowsDelivered() throws Exception {
        SendNotificationActivity activity = Robolectric.buildActivity(SendNotificationActivity.class).setup().get();
        waitFor(() -> activity.messageText.getVisibility() == View.VISIBLE);
        assertEquals("Send your first notification. it's great!", activity.messageText.getText().toString());

        activity.messageInput.setText("Prayer tonight#Join us at 8");
        activity.findViewById(R.id.btnSend).performClick();
        waitFor(() -> stored().length == 1 && "delivered".equals(stored()[0].getStatus())
                && activity.recyclerView.getChildCount() == 1);

        List<Map<String, String>> sent = StubServer.sentNotifications();
        assertEquals(1, sent.size());
        assertEquals("POST", sent.get(0).get("_method"));
        assertEquals("Prayer tonight", sent.get(0).get("title"));
        assertEquals("Join us at 8", sent.get(0).get("message"));
        assertEquals(VohApi.notifyUser(), sent.get(0).get("user"));
        assertEquals(VohApi.notifyToken(), sent.get(0).get("token"));
        assertEquals("delivered", stored()[0].getStatus());
        RecyclerView list = activity.recyclerView;
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("~ Prayer tonight\nJoin us at 8",
                ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aRefusedSendIsMarkedFailedAndItsResendButtonSendsItAgain() throws Exception {
        StubServer.setNotifyFailure(true);
        SendNotificationActivity activity = Robolectric.buildActivity(SendNotificationActivity.class).setup().get();
        activity.messageInput.setText("Service moved to 9");
        activity.findViewById(R.id.btnSend).performClick();
        waitFor(() -> stored().length == 1 && "failed".equals(stored()[0].getStatus())
                && activity.recyclerView.getChildCount() == 1
                && activity.recyclerView.getChildAt(0).findViewById(R.id.imgbtnResend).getVisibility() == View.VISIBLE);
        assertEquals("failed", stored()[0].getStatus());
        // Without "title#", the console's default title is used.
        assertEquals("Sunrise Broadcast Network", stored()[0].getTitle());

        StubServer.setNotifyFailure(false);
        activity.recyclerView.getChildAt(0).findViewById(R.id.imgbtnResend).performClick();
        waitFor(() -> StubServer.sentNotifications().size() == 2 && "delivered".equals(stored()[0].getStatus()));

        assertEquals("delivered", StubServer.sentNotifications().get(1).get("_result"));
        assertEquals(1, stored().length);
        assertEquals("delivered", stored()[0].getStatus());
    }
}
