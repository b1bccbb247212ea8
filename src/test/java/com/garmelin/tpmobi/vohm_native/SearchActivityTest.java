/*
 * Checks that SearchActivity shows the SearchManager.QUERY extra as a toast only when the intent's
 * action is ACTION_SEARCH, whether that intent starts the activity or arrives later as a new
 * intent. An activity started with any other action shows no toast. search builds the intent from
 * an action and a query.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static Intent search(String action, String query) {
        Intent intent = new Intent(action);
        intent.putExtra(SearchManager.QUERY, query);
        return intent;
    }

    @Test
    public void searchIntentShowsItsQuery() {
        Robolectric.buildActivity(SearchActivity.class, search(Intent.ACTION_SEARCH, "grace")).setup();
        assertEquals("grace", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newSearchIntentShowsItsQueryAndOtherActionsShowNothing() {
        // Created with ACTION_VIEW, which shows nothing; then the ACTION_SEARCH intent arrives
        // through newIntent and shows "faith".
        Robolectric.buildActivity(SearchActivity.class, search(Intent.ACTION_VIEW, "ignored"))
                .setup().newIntent(search(Intent.ACTION_SEARCH, "faith"));
        assertEquals("faith", ShadowToast.getTextOfLatestToast());

        // Clearing the toast record means the null check below cannot be met, or spoiled, by the
        // earlier "faith" toast.
        ShadowToast.reset();
        Robolectric.buildActivity(SearchActivity.class, search(Intent.ACTION_VIEW, "ignored")).setup();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
