/*
 * Sets up the toolbar and list views, resets the stored unread count to 0, and then hands its
 * views, fields and itself to NotificationsLoader, which does the loading. reloadNotifications can
 * be called again to rebuild the list the same way.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the received notifications kept under "notifications". Opening it marks them read.
 */
public class NotificationsActivity extends AppCompatActivity {

    /**
     * Apart from the views found in onCreate these start null; adapter and notifications are
     * passed to the loader as they stand.
     */
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    ProgressBar progressBar;
    TextView messageText;
    List<NotificationsApiModel> notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        getSupportActionBar().setTitle(R.string.notifications);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewNotifications);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        messageText = (TextView) findViewById(R.id.txtMsg);

        // The unread count shown on the home screen is cleared once the list is opened.
        getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE)
                .edit().putInt("notifyCount", 0).apply();
        // Runs after the counter reset, so the list is loaded with the count already at 0.
        reloadNotifications();
    }

    public void reloadNotifications() {
        // A new loader is built on every call, so nothing from an earlier load is reused here.
        new NotificationsLoader(recyclerView, adapter, getLocalClassName(), progressBar, messageText,
                notifications, this, getSupportActionBar(), this).loadNotifications();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back and returns to the previous screen in the back stack.
        onBackPressed();
        return true;
    }
}
