/*
 * Handles search intents both at launch and, through onNewIntent, while already running, showing
 * the query text in a long toast.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class SearchActivity extends AppCompatActivity {
    /**
     * Intents whose action is not ACTION_SEARCH are ignored; the query is read from the
     * SearchManager.QUERY extra.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Toast.makeText(this, query, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not replace the value getIntent returns, so the new intent is passed in
        // directly.
        handleIntent(intent);
    }
}
