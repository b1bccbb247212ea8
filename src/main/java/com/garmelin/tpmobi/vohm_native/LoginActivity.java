/*
 * Presents an email/password form, checks it locally, then verifies the credentials on a
 * background AsyncTask against a fixed in-memory list. On success it saves the credentials and
 * moves to SendNotificationActivity. Autocomplete entries for the email field come from the device
 * owner's profile contact through a loader. That loader starts only once READ_CONTACTS is granted,
 * either at once or later through onRequestPermissionsResult. The authTask field links the form to
 * the task: it is non-null while a check runs, blocks new attempts, and is cleared by the task
 * when it finishes or is cancelled.
 */
package com.garmelin.tpmobi.vohm_native;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**A login screen that offers login via email/password.*/
public class LoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    //I have included dummy credentials here for demo purposes.
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "demo.user@mail.example:PASSWORD_PLACEHOLDER"
    };

    /**
     * Set in attemptLogin and cleared in showLoginResult or onCancelled. While it is set,
     * attemptLogin returns early, so repeated taps never start a second task.
     */
    private UserLoginTask authTask = null;//Keep track of the login task to ensure we can cancel it if requessted.

    private AutoCompleteTextView emailView;
    private EditText passwordView;
    private CheckBox rememberMeView;
    private View progressView;
    private View loginFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        //Set up the login form.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        emailView = (AutoCompleteTextView) findViewById(R.id.email);
        initEmailLoader();

        passwordView = (EditText) findViewById(R.id.password);
        rememberMeView = (CheckBox) findViewById(R.id.remember_me);
        // The keyboard action submits the form when its id is R.id.login or IME_NULL (for example,
        // Enter on a hardware keyboard). Returning false for any other id leaves the default
        // handling in place.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

    /*Load emails from device*/
    private void initEmailLoader() {
        // Starts the loader only once contacts can be read. Otherwise checkContactsPermission has
        // already started a permission request, and onRequestPermissionsResult calls this method
        // again if the permission is granted.
        if (!checkContactsPermission())
            return;
        getLoaderManager().initLoader(0, null, this);
    }

    /*Check that we have permission to access contacts in the device.*/
    private boolean checkContactsPermission() {
       // Before Android M permissions are granted at install time, so no runtime check is needed.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
           return true;
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // If the user declined earlier, an indefinite Snackbar explains why and requests the
        // permission only when OK is tapped; otherwise the request is made directly. Both paths
        // use request code 0, which onRequestPermissionsResult matches. Returning false tells the
        // caller to wait for that callback.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            Snackbar.make(emailView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onClick(View view) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                }
            }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        return false;
    }

    /**
     * Replaces the dropdown adapter with the given list each time the loader delivers results.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
        emailView.setAdapter(adapter);

    }

    /*Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.*/
    private void attemptLogin() {
        if (authTask != null)
            return;

        /*Reset errors.*/
        emailView.setError(null);
        passwordView.setError(null);

        /*Store values at the time of the login attempt.*/
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        // cancel and focusView collect the outcome of both checks. Because the email check runs
        // second, its field takes focus when both fields are invalid.
        boolean cancel = false;
        View focusView = null;

        /*Checks for a valid password; authenticate checks it against the account.*/
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_invalid_password));
            focusView = passwordView;
            cancel = true;
        } else if (isPasswordValid(password)) {
            cancel = false;
            focusView = null;
        } else {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }

        /*Check for a valid email address.*/
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailView.setError(getString(R.string.error_invalid_email));
            focusView = emailView;
            cancel = true;
        }

        if (cancel) {
            /*There was an error; don't attempt login and focus the first form field with an error.*/
            focusView.requestFocus();
        } else {
            /*Show a progress spinner, and kick off a background task to perform the user login attempt.*/
            showProgress(true);
            // The task is stored in authTask before it starts, which blocks further attempts until
            // it reports back.
            authTask = new UserLoginTask(email, password);
            authTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        /*TODO: Replace this with your own logic*/
        return email.contains("@") && email.indexOf("@") != 0 && email.indexOf("@") != email.length() - 1;
    }

    /**
     * Accepts anything longer than four characters; attemptLogin uses this both to flag a short
     * password and to let a long one through.
     */
    private boolean isPasswordValid(String password) {
        /*TODO: Replace this with your own logic*/
        return password.length() > 4;
    }

    /*Shows the progress UI and hides the login form.*/
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        /*On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
         * for very easy animations. If available, use these APIs to fade-in
         * the progress spinner.*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Each view is set to its final visibility right away and again when its fade ends.
            // When show is true the form fades to alpha 0 and the spinner to 1, and the reverse
            // happens when show is false.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            loginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            /*The ViewPropertyAnimator APIs are not available, so simply show
             * and hide the relevant UI components.*/
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the data rows of the device owner's own profile contact and keeps only email
        // rows. Primary addresses are ordered first so they lead the dropdown.
        return new CursorLoader(this,
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                EmailQuery.PROJECTION,
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface passes an Object, which is cast here to the Cursor
        // built by onCreateLoader.
        loadEmailsFromCursor(loader, (Cursor) data);
    }

    public void loadEmailsFromCursor(Loader<Cursor> loader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // Reads column 0, the address in EmailQuery.PROJECTION, from every row. An empty cursor is
        // already after its last row, so the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }
        addEmailsToAutoComplete(emails);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the one used in checkContactsPermission. The loader starts only when
        // the single requested permission comes back granted; a denial leaves the field without
        // suggestions.
        if (requestCode == 0)
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initEmailLoader();
    }

    private interface EmailQuery {
        /**
         * Column order matters because loadEmailsFromCursor reads index 0, the address. The
         * primary flag is fetched but never read.
         */
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };
    }

    /*Represents an asynchronous login task that checks the entered credentials on a background thread.*/
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String email;
        private final String password;
        /**
         * Read from the checkbox when attemptLogin constructs the task on the UI thread, so later
         * toggles do not change what gets saved.
         */
        private final boolean rememberMe = rememberMeView.isChecked();

        UserLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        /**
         * Waits two seconds, then looks up the entered email in the fixed list, where each entry
         * is "email:password" split at ":". The first entry with a matching email decides the
         * result: true only if a second piece exists and equals the password. An interruption or
         * an unknown email returns false.
         */
        protected Boolean authenticate(Void... params) {
            try {
                /*Simulate network access*/
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return false;
            }

            for (String credential : DUMMY_CREDENTIALS) {
                String[] pieces = credential.split(":");
                if (pieces[0].equals(email)) {
                    /*Account exists; return true if the password matches*/
                    return pieces.length > 1 && pieces[1].equals(password);
                }
            }
            /*No such account*/
            return false;
        }

        /**
         * Runs on the UI thread after the check. authTask is cleared first so the form accepts new
         * attempts. On success the credentials and the remember-me choice are saved through
         * CredentialStore, then this screen is finished so Back does not return to it. On failure
         * the password field is marked and focused.
         */
        protected void showLoginResult(Boolean success) {
            authTask = null;
            showProgress(false);
            if (success) {
                CredentialStore.saveCredentials(LoginActivity.this, email, password, rememberMe);
                startActivity(new Intent(LoginActivity.this, SendNotificationActivity.class));
                finish();
            }
            else {
                passwordView.setError(getString(R.string.error_incorrect_password));
                passwordView.requestFocus();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on the background thread, so the two-second wait does not block the UI.
            return authenticate(voids);
        }

        @Override
        protected void onPostExecute(Boolean o) {
            showLoginResult(o);
        }

        @Override
        protected void onCancelled() {
            // Cancellation resets the same state as a finished check but shows no error.
            authTask = null;
            showProgress(false);
        }
    }
}
