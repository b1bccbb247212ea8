package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Test
    public void settingsScreenShowsTheGeneralPreferences() {
        Settings2Activity activity = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertNotNull(fragment.findPreference("stop_action"));
        assertNotNull(fragment.findPreference("show_player_expanded"));
        assertNotNull(fragment.findPreference("show_recent_media"));
    }

    @Test
    public void postingAReactionStoresItAndListsIt() {
        Intent intent = new Intent(RuntimeEnvironment.application, ReactActivity.class);
        intent.putExtra("eventTitle", (CharSequence) "Launch night");
        ReactActivity react = Robolectric.buildActivity(ReactActivity.class, intent).setup().get();
        ((EditText) react.findViewById(R.id.txtReactMessage)).setText("Praying for you");
        react.findViewById(R.id.btnPostReaction).performClick();

        assertTrue(RuntimeEnvironment.application.getSharedPreferences("application_preference", Context.MODE_PRIVATE)
                .getBoolean("POSTED_PRELAUNCH_MESSAGE", false));
        Intent next = shadowOf(react).getNextStartedActivity();
        assertEquals(AllMessagesActivity.class.getName(), next.getComponent().getClassName());

        AllMessagesActivity all = Robolectric.buildActivity(AllMessagesActivity.class, next).setup().get();
        assertEquals("Launch night", ((TextView) all.findViewById(R.id.txtMessagesEventTitle)).getText().toString());
        ListView list = all.findViewById(R.id.lvMessages);
        assertEquals("Praying for you", list.getAdapter().getItem(0));
    }
}
