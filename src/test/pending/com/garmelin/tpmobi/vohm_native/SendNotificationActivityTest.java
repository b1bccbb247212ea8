package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SendNotificationActivityTest {
    static HttpServer server;
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static volatile int status = 200;
    static {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
                byte[] body = "{\"message_id\":\"m-1\"}".getBytes();
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
            server.start();
            System.setProperty("vohm.server", "http://localhost:" + server.getAddress().getPort() + "/");
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void reset() { requests.clear(); status = 200; }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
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
    public void sendingPostsToTheGatewayAndMarksTheRowDelivered() throws Exception {
        SendNotificationActivity activity = Robolectric.buildActivity(SendNotificationActivity.class).setup().get();
        waitFor(() -> activity.messageText.getVisibility() == View.VISIBLE);
        assertEquals("Send your first notification. it's great!", activity.messageText.getText().toString());

        activity.messageInput.setText("Hi#Tonight at 8");
        activity.findViewById(R.id.btnSend).performClick();
        waitFor(() -> stored().length == 1 && "delivered".equals(stored()[0].getStatus()));

        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /api/notify?user=vohm-console&token=vohm-local-token&title=Hi&message=Tonight%20at%208&expiry="));
        assertEquals("delivered", stored()[0].getStatus());
        waitFor(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getChildCount() == 1);
        RecyclerView list = activity.recyclerView;
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(0).findViewById(R.id.tvTitle);
        assertEquals("~ Hi\nTonight at 8", row.getText().toString());
    }

    @Test
    public void aFailedSendCanBeResentUnderTheSameRow() throws Exception {
        status = 500;
        SendNotificationActivity activity = Robolectric.buildActivity(SendNotificationActivity.class).setup().get();
        activity.messageInput.setText("Service moved to 9");
        activity.findViewById(R.id.btnSend).performClick();
        waitFor(() -> stored().length == 1 && "failed".equals(stored()[0].getStatus()));
        assertEquals("failed", stored()[0].getStatus());
        assertEquals("Sunrise Broadcast Network", stored()[0].getTitle());

        waitFor(() -> activity.recyclerView.getChildCount() == 1
                && activity.recyclerView.getChildAt(0).findViewById(R.id.imgbtnResend).getVisibility() == View.VISIBLE);
        status = 200;
        activity.recyclerView.getChildAt(0).findViewById(R.id.imgbtnResend).performClick();
        waitFor(() -> stored().length == 1 && "delivered".equals(stored()[0].getStatus()));

        assertEquals(2, requests.size());
        assertEquals(1, stored().length);
        assertEquals("delivered", stored()[0].getStatus());
    }
}
