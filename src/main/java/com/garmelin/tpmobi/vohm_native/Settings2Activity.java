/*
 * Puts either the general settings fragment or a fragment named by class in the intent into the
 * settings container, and closes on the home arrow.
 */
package com.garmelin.tpmobi.vohm_native;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The settings screen: hosts SettingsFragment (pref_general) under the action bar, or the
 * SettingsActivity header's fragment named in EXTRA_SHOW_FRAGMENT.
 */
public class Settings2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start: after a recreation the fragment manager restores the fragment
        // already shown, and replacing it would discard its state.
        if (savedInstanceState == null) {
            // A header name is a fragment class name; Fragment.instantiate throws if that class
            // cannot be created.
            String header = getIntent().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, header == null ? new SettingsFragment() : Fragment.instantiate(this, header))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow closes the screen; every other item gets the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
