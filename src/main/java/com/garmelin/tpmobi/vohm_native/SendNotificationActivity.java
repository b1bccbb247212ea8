/*
 * Console screen for composing notifications, keeping a local record of them and showing that
 * record in a list. A tap on the send button splits the typed text into a title and body, stores
 * the entry as sent through SendNotificationApiModel, reloads the list with NotificationsLoader
 * and hands the text to NotificationSender. The loader and the sender are each created fresh on
 * every call and run through runOnUiThread. Both use this activity's recycler view, which onCreate
 * must set up before either runs. The options menu explains the input format, clears stored
 * credentials or wipes the stored sent list.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SendNotificationActivity extends AppCompatActivity {

    LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    NotificationListAdapter adapter;
    /**
     * Id of the most recent send, and null until the first send. A new random id is drawn for each
     * send and shared by that message's save, reload and post.
     */
    UUID batchId;
    ProgressBar progressBar;
    List<NotificationsApiModel> notifications;
    TextView messageText;
    ImageButton sendButton;
    TextView messageInput;
    /**
     * Result of splitting the last sent text on '#', kept so that the save and the post in the
     * click handler read the same split.
     */
    String[] parts;
    /**
     * The app's private preference file named by R.string.app_preference; the clear-all action
     * removes the sent list from it.
     */
    private SharedPreferences preferences;

    /**
     * Starts sending one notification under the current batchId. runOnUiThread runs the block at
     * once when called on the UI thread and otherwise queues it there, so the sender is always
     * built on that thread.
     */
    public void postNotification(final String title, final String message, final String date){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Inside the anonymous Runnable, the unqualified toString() resolves to the
                // Runnable's own method, not the activity's.
                new NotificationSender(recyclerView,
                        toString(), getApplicationContext(), SendNotificationActivity.this)
                        .sendNotification(title, message, date, batchId);
            }
        });
    }

    /**
     * Refills the list through a new NotificationsLoader on the UI thread, passing it this
     * screen's views, the action bar and the activity itself. batchId and filter go on unchanged
     * to loadSentNotifications, so the nulls passed by clear-all are forwarded as they are.
     */
    public void loadNotifications(final UUID batchId, final String filter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new NotificationsLoader(recyclerView,
                        adapter,
                        getLocalClassName(),
                        progressBar,
                        messageText,
                        notifications,
                        SendNotificationActivity.this,
                        getSupportActionBar(),
                        SendNotificationActivity.this
                )
                        .loadSentNotifications(batchId, filter);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button and returns to whatever screen lies
        // below this one.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Notifications Console");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewSend);
        layoutManager = new LinearLayoutManager(this);
        // Reverse layout places the adapter's first item at the bottom and fills the list upward.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        sendButton = (ImageButton) findViewById(R.id.btnSend);
        messageInput = (TextView) findViewById(R.id.txtSend);
        messageText = (TextView) findViewById(R.id.txtMsg);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message = messageInput.getText().toString();

                // Only non-empty text is sent; an empty box just shows a toast and changes
                // nothing.
                if (messageInput.getText().length() > 0) {
                    batchId = UUID.randomUUID();
                    // "title#message" sends a titled notification; otherwise the default title is used
                    parts = message.split("#");
                    // Worked example: 'Service update#Doors open at 7' saves title 'Service
                    // update' and message 'Doors open at 7'. 'Doors open at 7' alone splits into
                    // one part, so it is saved under the default title. Today's date, in the
                    // date-only format, fills the DateExpiry slot, and the status is 'sent'.
                    SendNotificationApiModel.saveSentNotification(batchId, (parts.length > 1 ? parts[0] : "Sunrise Broadcast Network"), (parts.length > 1 ? parts[1] : parts[0]), DateFormat.getDateInstance().format(new Date()), "sent", SendNotificationActivity.this, recyclerView);
                    // The box is emptied before the reload and post; both read the saved split in
                    // parts and take nothing more from the input.
                    messageInput.clearComposingText();
                    messageInput.setText(null);
                    messageInput.performClick();
                    // The reload asks for the 'sent' entries of this batch right after the save,
                    // before the post is started.
                    loadNotifications(batchId, "sent");
                    // The post repeats the save's title and message choice, so the stored record
                    // and the sent notification carry identical text.
                    postNotification((parts.length > 1 ? parts[0] : "Sunrise Broadcast Network"), (parts.length > 1 ? parts[1] : parts[0]), DateFormat.getDateInstance().format(new Date()));
                } else {
                    Toast.makeText(SendNotificationActivity.this, "Type in a message first", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // First load requests every entry; batchId is still null at this point.
        loadNotifications(batchId, "all");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notify_console, menu);
        return true;
    }

    /**
     * Each branch handles its item and then falls through to the superclass, whose result is
     * returned for every item, including the ones handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AlertDialog.Builder dialogBuilder;

        switch (item.getItemId()){

            // Explains the title#message input format that the send button splits on.
            case R.id.format_info:
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Messaging Format");
                dialogBuilder.setMessage("There are two ways you can send notifications to you users:\n\n" +
                        "1. WITH TITLE: \n" +
                        "[your title here]followed by " +
                        "hash(#), then " +
                        "[your message here]. \n" +
                        "Eg." + Html.fromHtml("<b> True worship tonight!#Tune in at 8:00 pm tonight, to listen to Dr. Jones, speak on True worship.</b>") +
                        "\n\n" +
                        "2. WITHOUT TITLE:\n" +
                        "Start writing your message outright the conventional way. \n" +
                        "Eg. " + Html.fromHtml("<b>Tune in at 8:00pm tonight, to listen to Dr. Jones, speak on True worship.</b>") +
                        "\nIf you choose to send notifications this way, a default title,'" +
                        Html.fromHtml("<b>Sunrise Broadcast Network</b>") +
                    "' will be inserted automatically before it is sent.");
                dialogBuilder.setPositiveButton("OKAY, GOT IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
                break;

            // Asks for confirmation before clearing credentials; CANCEL only closes the dialog.
            case R.id.reset_local:

                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Reset Local Access Credentials");
                dialogBuilder.setMessage("By resetting your local access, you will only clear your login credentials cached on this device.\n" +
                        "However, you will always be able to signin with the same credentials; the service will look elsewhere to grant you access.\n" +
                        "If you tap on 'RESET', you will be signed out after reset, then you will have to signin afterwards.");
                dialogBuilder.setPositiveButton("RESET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user is sent to LoginActivity and this screen closed only when
                        // clearing reports success. Otherwise the user stays here.
                        if (CredentialStore.clearCredentials(SendNotificationActivity.this)) {
                            Intent accessIntent = new Intent(SendNotificationActivity.this, LoginActivity.class);
                            startActivity(accessIntent);
                            finish();
                        }
                    }
                });
                dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
                break;

            case R.id.clear_all:

                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Clear Messages");
                dialogBuilder.setMessage("Are you sure you want to clear all notifications you have sent?\n" +
                        "You cannot undo this action once performed.");
                dialogBuilder.setPositiveButton("CLEAR ALL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The key is removed only when a stored list exists. Either way the list
                        // is reloaded with a null batch and filter, so the screen matches the
                        // emptied store.
                        String json = preferences.getString("sentNotifications", null);
                        SharedPreferences.Editor editor = preferences.edit();
                        if ( json != null ) {
                            editor.remove("sentNotifications");
                            editor.apply();
                        }
                        loadNotifications(null, null);
                    }
                });
                dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
                break;

            case android.R.id.home:
                    // Navigates to this activity's declared parent within the same task.
                    android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
