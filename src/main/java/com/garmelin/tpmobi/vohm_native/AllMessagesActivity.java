/*
 * Shows the event title passed in the intent and lists the messages ReactActivity stored, one
 * plain row each, in the order they were posted; an empty-state text appears only when there are
 * none.
 */
package com.garmelin.tpmobi.vohm_native;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the messages posted about the event ("eventTitle") through ReactActivity.
 */
public class AllMessagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_messages);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.txtMessagesEventTitle)).setText(getIntent().getCharSequenceExtra("eventTitle"));
        // readMessages returns an empty list, never null, when nothing is stored, so the adapter
        // and the isEmpty check below need no null case.
        List<String> messages = ReactActivity.readMessages(this);
        ListView messagesList = findViewById(R.id.lvMessages);
        messagesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages));
        // Shown for zero messages, and removed from the layout otherwise.
        findViewById(R.id.txtNoMessages).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
