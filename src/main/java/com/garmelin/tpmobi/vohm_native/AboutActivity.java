/*
 * Fills the about screen's version text from the installed package's versionName when the screen
 * is created, and lets the up arrow close the screen.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Starts empty so the text still formats when the package lookup throws; versionName
        // itself may be null, and the ternary below turns that into "" as well.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.txtAboutVersion)).setText(getString(R.string.about_version, version == null ? "" : version));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish returns to whichever screen opened this one; returning true tells the support
        // library the up press was handled.
        finish();
        return true;
    }
}
