/*
 * Tests the admin path from Home. The admin button opens LoginActivity, unless credentials were
 * saved with remember-me, in which case it goes straight to SendNotificationActivity. A rejected
 * sign-in shows the incorrect-password error on a focused password field, opens nothing and saves
 * nothing. Each sign-in builds a new Home and follows the intent its admin button started. It then
 * fills in the form and waits until the activity finishes or the password field shows an error.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home's admin button and the admin sign-in in front of the notifications console (tests begin behind its check). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshApp() throws Exception {
        AppTestSupport.resetSingletons();
        AppTestSupport.initFirebase();
        AppTestSupport.registerMedia();
    }

    /** Clicks Home's admin button (flavour "bloomberg") and returns the intent it started. */
    private Intent adminButton() {
        // A new Home on every call, so the button reads the credentials as they are stored at that
        // moment.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.fab_Admin).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private LoginActivity signIn(String email, String password, boolean rememberMe) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, adminButton()).setup().get();
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(rememberMe);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        EditText passwordView = activity.findViewById(R.id.password);
        // The sign-in result may come asynchronously. The wait ends on either outcome, and the
        // caller's assertions decide which one happened.
        AppTestSupport.waitFor(() -> activity.isFinishing() || passwordView.getError() != null);
        return activity;
    }

    /** The screen the activity opened, passing over the contacts permission request. */
    private static String openedScreen(Activity activity) {
        Intent intent;
        // Drains the recorded starts, skipping those with no component and those whose class name
        // contains "permission". A null result means nothing else was started.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            if (intent.getComponent() != null
                    && !intent.getComponent().getClassName().contains("permission"))
                return intent.getComponent().getClassName();
        return null;
    }

    @Test
    public void theAdminButtonOpensTheSignInUnlessTheCredentialsAreRemembered() {
        assertEquals(LoginActivity.class.getName(), adminButton().getComponent().getClassName());

        // Credentials saved without remember-me still leave the button on the sign-in screen.
        CredentialStore.saveCredentials(context, "admin@example.org", "s3cret!", false);
        assertEquals(LoginActivity.class.getName(), adminButton().getComponent().getClassName());

        CredentialStore.saveCredentials(context, "admin@example.org", "s3cret!", true);
        assertEquals(SendNotificationActivity.class.getName(), adminButton().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnUnknownEmailShowsItsErrorAndNeitherStoresNorOpensAnything() throws Exception {
        // The built-in account with another password, and an email not in the list with the built-in password.
        String[][] attempts = {{"demo.user@mail.example", "guessed"}, {"admin@example.org", "PASSWORD_PLACEHOLDER"}};
        for (String[] attempt : attempts) {
            // Both attempts run in one test with remember-me ticked and no reset between them, so
            // the last check shows that neither attempt saved anything.
            LoginActivity wrong = signIn(attempt[0], attempt[1], true);
            EditText password = wrong.findViewById(R.id.password);

            assertFalse(wrong.isFinishing());
            assertNull(openedScreen(wrong));
            assertEquals(context.getString(R.string.error_incorrect_password), password.getError().toString());
            assertTrue(password.isFocused());
            assertFalse(CredentialStore.hasSavedCredentials(context));
        }
    }
}
