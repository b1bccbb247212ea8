/*
 * Settings screen built on a header list. Headers come from R.xml.pref_headers, and a tap on a
 * header opens Settings2Activity with that header's fragment name. The three nested
 * PreferenceFragmentCompat classes each inflate one preference XML and bind one preference so that
 * its summary shows its stored value. All three use the single static listener for this. Two panes
 * are used only on extra-large screens, and isValidFragment limits which fragment classes may be
 * loaded by name.
 */
package com.garmelin.tpmobi.vohm_native;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.List;

public class SettingsActivity extends DelegatePreferenceActivity {

    /**
     * Masking screenLayout leaves just the size class. For example, a large screen (3) is below
     * SIZE_XLARGE (4), so the result is false.
     */
    private static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * getSupportActionBar can return null, so the up arrow is enabled only when an action bar
     * exists.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Attaches the shared listener, then calls it once by hand with the stored string, or an empty
     * one if unset, so the summary is right before any change. The stored value must be a string,
     * since it is read with getString.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(bindPreferenceListener);

        bindPreferenceListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Returns true for every value, so each change is accepted. For a list, the summary becomes
     * the entry label at the chosen value's index, and a value not among the entry values sets the
     * summary to null. Any other preference shows the raw value as its summary.
     */
    private static Preference.OnPreferenceChangeListener bindPreferenceListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Only these four class names may be loaded by name; any other requested fragment is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragmentCompat.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /**
     * TargetApi only silences lint's API-level check for this method.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {

        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // A PreferenceActivity hosts framework fragments only: the header's support fragment
        // opens in Settings2Activity.
        startActivity(new Intent(this, Settings2Activity.class).putExtra(EXTRA_SHOW_FRAGMENT, header.fragment));
    }
    
    /**
     * Two panes are shown only when isXLargeScreen reports an extra-large screen.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this);
    }

    /**
     * For home, the superclass gets the first chance. Only if it does not handle the item does
     * this navigate to the declared parent, and home is reported as handled either way.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // rootKey is passed through so the fragment can show a nested screen of the XML when
            // one is requested.
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            setHasOptionsMenu(true);

            // The key must exist in pref_general, because findPreference returns null for an
            // unknown key.
            bindPreferenceSummaryToValue(findPreference("stop_action"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Home is consumed here with no action, unlike the other two fragments, which start
            // SettingsActivity.
            if (id == android.R.id.home) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {


            setPreferencesFromResource(R.xml.pref_data_sync, rootKey);

            setHasOptionsMenu(true);

            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home starts SettingsActivity as a new activity rather than going back to an
                // existing one.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {


            setPreferencesFromResource(R.xml.pref_notification, rootKey);

            setHasOptionsMenu(true);

            // Unless this preference is a ListPreference, its summary shows the raw stored string.
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Same as the data sync fragment: home starts SettingsActivity anew.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
