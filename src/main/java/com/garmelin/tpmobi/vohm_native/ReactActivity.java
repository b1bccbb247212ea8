/*
 * Lets the user write a message, stores it in a JSON array of strings in shared preferences, marks
 * that a message was posted and switches to AllMessagesActivity. readMessages is shared with
 * AllMessagesActivity, so both read the same file and key.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user post a message about the coming event ("eventTitle"). The message is kept in
 * "application_preference" under PRELAUNCH_MESSAGES, POSTED_PRELAUNCH_MESSAGE is set so that Home
 * opens AllMessagesActivity from then on, and AllMessagesActivity is opened.
 */
public class ReactActivity extends AppCompatActivity {
    static final String PREFERENCE_FILE = "application_preference";
    static final String MESSAGES_KEY = "PRELAUNCH_MESSAGES";

    private CharSequence eventTitle;
    private EditText messageField;

    /**
     * Copies the parsed array into an ArrayList because a list from Arrays.asList has a fixed size
     * and postMessage appends to the result; with nothing stored it returns an empty list.
     */
    static List<String> readMessages(Context context) {
        String json = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getString(MESSAGES_KEY, null);
        List<String> messages = new ArrayList<>();
        if (json != null) {
            messages.addAll(Arrays.asList(new Gson().fromJson(json, String[].class)));
        }
        return messages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_react);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Kept so postMessage can pass the same title on to the message list.
        eventTitle = getIntent().getCharSequenceExtra("eventTitle");
        ((TextView) findViewById(R.id.txtReactEventTitle)).setText(eventTitle);
        messageField = findViewById(R.id.txtReactMessage);
        Button postButton = findViewById(R.id.btnPostReaction);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postMessage();
            }
        });
    }

    void postMessage() {
        // Trimmed, so "  hi " is stored as "hi" and a message of only spaces is refused.
        String message = messageField.getText().toString().trim();
        if (message.isEmpty()) {
            // Shows the error on the field and stores nothing.
            messageField.setError(getString(R.string.react_empty_message));
            return;
        }
        List<String> messages = readMessages(this);
        messages.add(message);
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE).edit();
        editor.putString(MESSAGES_KEY, new Gson().toJson(messages));
        // Set in the same edit as the messages, so both are written together.
        editor.putBoolean("POSTED_PRELAUNCH_MESSAGE", true);
        // apply updates the in-memory preferences at once, so AllMessagesActivity, started next,
        // already sees the new message.
        editor.apply();
        Intent allMessages = new Intent(this, AllMessagesActivity.class);
        allMessages.putExtra("eventTitle", eventTitle);
        startActivity(allMessages);
        // Closing this screen means back from the message list does not return to the form.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
