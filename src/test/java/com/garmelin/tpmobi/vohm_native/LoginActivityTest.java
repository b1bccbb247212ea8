package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private LoginActivity signIn(String email, String password, boolean rememberMe) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(rememberMe);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // The check runs in an AsyncTask; wait until its result is shown.
        EditText passwordView = activity.findViewById(R.id.password);
        for (int i = 0; i < 200 && !activity.isFinishing() && passwordView.getError() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** The screen the activity opened, passing over the contacts permission request. */
    private static String openedScreen(LoginActivity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            if (intent.getComponent() != null
                    && !intent.getComponent().getClassName().contains("permission"))
                return intent.getComponent().getClassName();
        return null;
    }

    @Test
    public void firstSignInStoresTheCredentialsAndOpensTheConsole() throws Exception {
        assertFalse(CredentialStore.hasSavedCredentials(context));

        LoginActivity activity = signIn("admin@example.org", "s3cret!", true);

        assertTrue(activity.isFinishing());
        assertEquals(SendNotificationActivity.class.getName(), openedScreen(activity));
        assertTrue(CredentialStore.matchesCredentials(context, "admin@example.org", "s3cret!"));
        assertTrue(CredentialStore.isRememberMe(context));
    }

    @Test
    public void laterSignInsMustMatchTheStoredCredentials() throws Exception {
        CredentialStore.saveCredentials(context, "admin@example.org", "s3cret!", false);

        LoginActivity wrong = signIn("admin@example.org", "guessed", true);
        assertFalse(wrong.isFinishing());
        assertNull(openedScreen(wrong));
        assertEquals(context.getString(R.string.error_incorrect_password),
                ((EditText) wrong.findViewById(R.id.password)).getError().toString());
        assertTrue(CredentialStore.matchesCredentials(context, "admin@example.org", "s3cret!"));
        assertFalse(CredentialStore.isRememberMe(context));

        LoginActivity right = signIn("admin@example.org", "s3cret!", true);
        assertTrue(right.isFinishing());
        assertEquals(SendNotificationActivity.class.getName(), openedScreen(right));
        assertTrue(CredentialStore.isRememberMe(context));
    }
}
