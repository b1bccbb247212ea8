/*
 * Checks CredentialStore against the app's preference file under Robolectric. A save turns on both
 * the saved-credentials flag and the remember-me flag. The preference keyed "clientWidth" must not
 * hold the plain user name. A match needs both values exactly. Swapping the two stored values
 * stops any match, and clearing removes everything.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the same preference file CredentialStore writes, so a test can read and tamper with
     * the raw stored values.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
    }

    @Test
    public void savedCredentialsAreEncryptedAndMatchOnlyExactly() {
        // Robolectric gives each test a fresh application, so the store starts empty here.
        assertFalse(CredentialStore.hasSavedCredentials(context));
        assertTrue(CredentialStore.saveCredentials(context, "admin", "s3cret", true));

        assertTrue(CredentialStore.hasSavedCredentials(context));
        assertTrue(CredentialStore.isRememberMe(context));
        assertNotEquals("admin", preferences().getString("clientWidth", null).trim());
        assertTrue(CredentialStore.matchesCredentials(context, "admin", "s3cret"));
        assertFalse(CredentialStore.matchesCredentials(context, "admin", "wrong"));
        assertFalse(CredentialStore.matchesCredentials(context, "other", "s3cret"));
    }

    @Test
    public void tamperedOrSwappedCiphertextDoesNotMatch() {
        CredentialStore.saveCredentials(context, "admin", "s3cret", false);
        SharedPreferences prefs = preferences();
        String id = prefs.getString("clientWidth", null);
        String code = prefs.getString("clientHeight", null);
        // The entity names bind each value to its slot: swapped values no longer decrypt.
        prefs.edit().putString("clientWidth", code).putString("clientHeight", id).commit();
        assertFalse(CredentialStore.matchesCredentials(context, "admin", "s3cret"));
        // Also tries the two values in reversed roles, so a match cannot come from the swapped
        // slots decrypting as each other.
        assertFalse(CredentialStore.matchesCredentials(context, "s3cret", "admin"));
    }

    @Test
    public void clearingForgetsCredentialsAndRememberMe() {
        CredentialStore.saveCredentials(context, "admin", "s3cret", true);
        // True means the clear succeeded. The checks below show that the remember-me flag is
        // removed along with the pair.
        assertTrue(CredentialStore.clearCredentials(context));

        assertFalse(CredentialStore.hasSavedCredentials(context));
        assertFalse(CredentialStore.isRememberMe(context));
        assertFalse(CredentialStore.matchesCredentials(context, "admin", "s3cret"));
    }
}
