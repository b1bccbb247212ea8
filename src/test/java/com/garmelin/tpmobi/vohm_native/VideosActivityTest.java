package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;
import com.garmelin.tpmobi.vohm_native.models.videossubs.VideoItemCondensed;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideosActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void host() throws Exception {
        AppTestSupport.resetSingletons();
        // The search flag is static: a fresh start has it off, whatever the previous test left open.
        OfflinePinStore.getInstance(RuntimeEnvironment.getApplication()).setSearchMode(false);
    }

    private static String title(RecyclerView list, int child) {
        return ((TextView) list.getChildAt(child).findViewById(R.id.txtVideoTitle)).getText().toString();
    }

    private static int count(VideosActivity screen) {
        return screen.recyclerView.getAdapter() == null ? 0 : screen.recyclerView.getAdapter().getItemCount();
    }

    private static VideosActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideosActivity.class).putExtra("videoName", R.string.Videos);
        return Robolectric.buildActivity(VideosActivity.class, intent).setup().get();
    }

    @Test
    public void videosPageRefreshSearchAndOpen() throws Exception {
        VideosActivity screen = open();
        AppTestSupport.waitFor(() -> count(screen) == 20);
        assertEquals(20, count(screen));
        assertEquals("Sunday Service 1", title(screen.recyclerView, 0));

        // Load more: scrolling to the end of the list fetches the next page, up to the server's 45.
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 40);
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 45);
        assertEquals(45, count(screen));

        // Pull to refresh shows the first page afresh.
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRef);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppTestSupport.waitFor(() -> !swipe.isRefreshing());
        assertEquals(20, count(screen));

        // Search from the action mode's field.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        EditText field = screen.getWindow().getDecorView().getRootView().findViewById(R.id.txtSearch);
        field.setText("Prayer");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTestSupport.waitFor(() -> count(screen) > 0 && count(screen) < 20);
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            assertTrue(title(screen.recyclerView, i), title(screen.recyclerView, i).contains("Prayer"));
        }

        screen.recyclerView.getChildAt(0).performClick();
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertTrue(watch.getDataString().endsWith("v=vid00000003"));
    }

    @Test
    public void menuRefreshSearchAndLeavingSearchPageFromTheirFirstPageAndNoMatchSaysSo() throws Exception {
        VideosActivity screen = open();
        AppTestSupport.waitFor(() -> count(screen) == 20);
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 40);
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 45);

        // After the menu's Refresh, scrolling to the end asks for page 2 again.
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        AppTestSupport.waitFor(() -> count(screen) == 20);
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 40);
        assertEquals(40, count(screen));

        // With the search bar open and no search run yet, scrolling pages the full list.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 45);
        assertEquals(45, count(screen));

        // Scrolling a search appends its next page: "s" is in 30 titles, none of them a prayer meeting.
        EditText field = screen.getWindow().getDecorView().getRootView().findViewById(R.id.txtSearch);
        field.setText("s");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTestSupport.waitFor(() -> count(screen) == 20);
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 30);
        assertEquals(30, count(screen));
        for (VideoItemCondensed video : screen.videoItems) {
            assertTrue(video.getTitle(), !video.getTitle().contains("Prayer"));
        }

        // Back leaves the search for the first page of all videos, and scrolling then asks for page 2.
        back(screen);
        AppTestSupport.waitFor(() -> count(screen) == 20);
        assertEquals("Sunday Service 1", screen.videoItems.get(0).getTitle());
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) > 20);
        assertEquals(40, count(screen));

        // Reopened after that search, the bar pages the full list, not the old search.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 45);
        assertEquals(45, count(screen));
        field = screen.getWindow().getDecorView().getRootView().findViewById(R.id.txtSearch);

        // A search with no match shows the "no videos" message.
        field.setText("lantern");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppTestSupport.waitFor(() -> count(screen) == 0);
        assertEquals(View.VISIBLE, screen.messageView.getVisibility());
        assertEquals(screen.getString(R.string.videos_NoData), screen.messageView.getText().toString());
    }

    private static void back(VideosActivity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void offlineModeSavedOrChosenPagesNotAndItsChoiceReloadsTheFirstPage() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.app_preference), 0)
                .edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.network_status_preference), true).commit();
        VideosActivity screen = open();
        AppTestSupport.waitFor(() -> count(screen) == 20);
        // Saved offline: scrolling to the end asks for no further page (Refresh stays enabled).
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> screen.menu.findItem(R.id.action_refresh).isEnabled());
        assertEquals(20, count(screen));

        shadowOf(screen).clickMenuItem(R.id.action_offline);
        AppTestSupport.waitFor(() -> screen.menu.findItem(R.id.action_refresh).isEnabled());
        screen.recyclerView.scrollBy(0, 100000);
        AppTestSupport.waitFor(() -> count(screen) == 40);
        assertEquals(40, count(screen));

        // Going offline again shows the first page once, not the second page twice.
        shadowOf(screen).clickMenuItem(R.id.action_offline);
        AppTestSupport.waitFor(() -> count(screen) != 40);
        assertEquals(20, count(screen));
        assertEquals("Sunday Service 1", screen.videoItems.get(0).getTitle());
    }

    @Test
    public void anErrorPageShowsTheConnectionMessageAndANotFoundTheNoVideosMessage() throws Exception {
        StubServer.setAnswer("api/videos", 200, "<html><body>Service unavailable</body></html>");
        try {
            VideosActivity screen = open();
            AppTestSupport.waitFor(() -> screen.messageView.getVisibility() == View.VISIBLE);
            assertEquals(screen.getString(R.string.conn_Error), screen.messageView.getText().toString());

            StubServer.setAnswer("api/videos", 404, "<html><body>Service unavailable</body></html>");
            screen.messageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            AppTestSupport.waitFor(() -> screen.messageView.getVisibility() == View.VISIBLE);
            assertEquals(screen.getString(R.string.videos_NoData), screen.messageView.getText().toString());
        } finally {
            StubServer.setAnswer("api/videos", 0, null);
        }
    }

    @Test
    public void unreachableServerShowsTheConnectionMessageAndATouchRetries() throws Exception {
        StubServer.stop();
        try {
            VideosActivity screen = open();
            AppTestSupport.waitFor(() -> screen.messageView.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, screen.messageView.getVisibility());
            assertEquals(screen.getString(R.string.conn_Error), screen.messageView.getText().toString());

            AppTestSupport.startServer();
            screen.messageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            AppTestSupport.waitFor(() -> count(screen) == 20);
            assertEquals(20, count(screen));
            assertEquals(View.GONE, screen.messageView.getVisibility());
        } finally {
            AppTestSupport.startServer();
        }
    }
}
