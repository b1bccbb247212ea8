/*
 * Settings screen that builds its preference hierarchy from the pref_general XML resource when the
 * fragment creates its preferences.
 */
package com.garmelin.tpmobi.vohm_native;

import android.os.Bundle;

public class SettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_general);
    }
}
