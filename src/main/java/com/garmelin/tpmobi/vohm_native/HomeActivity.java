/*
 * Drives the home screen. onCreate binds the views, sets up the menu list and the react and reload
 * buttons, and clears the stored highlights. Two seconds later it hands the event card to a
 * HighlightsCardController to load. Offline mode is a boolean in the app preference file: the
 * options menu flips it, and onResume reads it again to keep the menu icon and offlineMode in
 * step. Three local broadcast receivers exist only between onStart and onStop; each cancels the
 * system notification named by its "notifyid" extra. onResume also refreshes the playing indicator
 * and the two badges from stored counts.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class HomeActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Badge for the unread notification count. onResume shows or hides it from the "notifyCount"
     * preference and skips it while it is null.
     */
    public TextView notifyBadge;
    /**
     * Mirrors the stored network_status_preference flag, where true means offline. The menu toggle
     * sets it, and onResume copies the stored value back into it once the menu exists.
     */
    public boolean offlineMode;
    public TextView playingIndicator;
    public TextView newRecordsBadge;
    /**
     * Public collapsing toolbar, bound in onCreate to coltoolbarLayout.
     */
    public CollapsingToolbarLayout collapsingToolbar;
    TextView eventTitleText;
    TextView eventDateText;
    TextView eventVenueText;
    TextView eventTimeText;
    Button recordedAudiosButton;
    Animation growFadeInAnimation;
    Button notificationsButton;
    TextView notifyCountText;
    TextView cardTitleText;
    TextView messageBox;
    ProgressBar progressBar;
    int selectedIndex = -1;
    Toolbar toolbar;
    CoordinatorLayout coordinatorLayout;
    Menu menu;
    MenuItem offlineMenuItem;
    boolean showAdmin;
    CountDownTimer countDownTimer;
    HighlightsCardController highlightsController;
    SharedPreferences applicationPrefs;
    ImageView iconImage;
    SharedPreferences.Editor prefsEditor;
    CardView eventsCard;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    SharedPreferences appPrefs;
    RecyclerView.LayoutManager layoutManager;
    ImageView backImage;
    /**
     * Constant topic name that sits beside the general topic; onCreate subscribes only to
     * generalBroadcastTopic.
     */
    final String testingBroadcastTopic = "VOHM_TestingBroadcasts";
    final String generalBroadcastTopic = "VOHM_GeneralBroadcasts";
    Animation fadeInAnimation;
    private TextView messageText;
    private ImageView eventImage;
    private Button reactButton;
    private TextView reactText;
    private ImageButton reloadButton;
    private ConstraintLayout messageLayout;

    public static Intent createFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Called from onPostCreate for the launch intent and from notificationReceiver. The intent's
     * "message" string extra is read as is, so an intent without it passes null on to
     * MessageNotifier.
     */
    public void showCustomToast(Intent intent) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));
        // The toast shows the intent's message on the inflated custom_toast layout.
        MessageNotifier.getInstance(HomeActivity.this).showToast(intent.getStringExtra("message"), layout);

    }

    /**
     * Reads the new-records counter from the app preference file and falls back to 0 when the key
     * is absent. onResume calls it twice per badge refresh.
     */
    public int getNewRecordsCount() {
        return getApplicationContext().getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE).getInt(getString(R.string.new_records_count), 0);

    }

    /**
     * highlightsController is only assigned by the delayed runnable at the end of onCreate, so a reload
     * or highlight broadcast arriving in the first two seconds reaches the catch block instead of
     * loading.
     */
    public void reloadEvents() {
        try {
            // Hides the error layout and shows the message box and spinner first, so the card
            // shows a loading state while loadHighlights runs.
            messageLayout.setVisibility(View.GONE);
            messageBox.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Stops and drops any countdown the controller started on an earlier load before
            // asking it to load again.
            if (highlightsController.countDownTimer != null) {
                highlightsController.countDownTimer.cancel();
                highlightsController.countDownTimer = null;
            }
            highlightsController.loadHighlights();
        } catch (Exception e) {
            Log.e("Onreload", e.getMessage());
        }
    }

    /**
     * Deletes the EVENT_HIGHLIGHTS key from the "application_preference" file and hides the react
     * button. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public void markEventHighlightsEnded() {
        try {
            SharedPreferences applicationPrefs = getSharedPreferences("application_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor appPrefsEditor = applicationPrefs.edit();
            appPrefsEditor.remove("EVENT_HIGHLIGHTS");
            appPrefsEditor.apply();

            reactButton.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.e("Prepare UI", e.getMessage());
        }

    }

    /**
     * Picks the react target from reactButton's tag, which must be non-null because
     * getTag().equals is called on it directly. With tag "OFF" the user stays in the app:
     * ReactActivity if POSTED_PRELAUNCH_MESSAGE is still false, otherwise AllMessagesActivity. Any
     * other tag opens the external page through createFacebookIntent.
     */
    public void openReactScreen() {
        Intent reactIntent = null;
        boolean composedPrelaunchMessage = applicationPrefs.getBoolean("POSTED_PRELAUNCH_MESSAGE", false);
        if (reactButton.getTag().equals("OFF")) {
            if (!composedPrelaunchMessage)
                reactIntent = new Intent(this, ReactActivity.class);
            else
                reactIntent = new Intent(this, AllMessagesActivity.class);
            // Passes the card's current title, a CharSequence taken from the view, so the next
            // screen can show which event is meant.
            reactIntent.putExtra("eventTitle", eventTitleText.getText());
        } else
            reactIntent = createFacebookIntent(getPackageManager(), "https://www.facebook.com/exampleministry/");


        startActivity(reactIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned on before setContentView so the layout inflated next can resolve vector drawables
        // through the compat path.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_home_final);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
        }

        // The chime plays only on the first create. The flag is stored right after playback
        // starts, so later launches skip it even if this first playback is cut short.
        if (!OfflinePinStore.getInstance(getApplicationContext()).isChimePlayed()) {
            final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.a_mighty_fortress_temp);
            mediaPlayer.start(); // no need to call prepare(); create() does that for you
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player when the track ends. There is no other release here, so
                    // leaving the screen early leaves the player to finish on its own.
                    mediaPlayer.release();

                }
            });

            OfflinePinStore.getInstance(getApplicationContext()).setChimePlayed(true);
        }

        backImage = findViewById(R.id.imgBack);

            Log.e("Susbscribed to", generalBroadcastTopic);
            // Subscribes to the general topic on every create; repeated subscriptions to the same
            // topic are harmless for Firebase Messaging.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(generalBroadcastTopic);


        appPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        boolean offlineEnabled = appPrefs.getBoolean(getString(R.string.network_status_preference), false);


        coordinatorLayout = findViewById(R.id.layoutCoordinator);

        recyclerView = findViewById(R.id.recyclerView);
        iconImage = findViewById(R.id.img_Icon);
        recordedAudiosButton = findViewById(R.id.btnRecordedAudios);
        notificationsButton = findViewById(R.id.btnNotifications);
        notifyCountText = findViewById(R.id.txtNotifyCount);
        collapsingToolbar = findViewById(R.id.coltoolbarLayout);
        eventsCard = findViewById(R.id.cv_Events);
        eventTitleText = findViewById(R.id.txtEventTitle);
        eventDateText = findViewById(R.id.txtEventDate);
        eventVenueText = findViewById(R.id.txtEventVenue);
        eventTimeText = findViewById(R.id.txtEventTime);
        cardTitleText = findViewById(R.id.txtCardTitle);
        playingIndicator = findViewById(R.id.tvON);
        reactText = findViewById(R.id.txtReact);
        messageBox = findViewById(R.id.msgBox);
        progressBar = findViewById(R.id.pb);
        messageLayout = findViewById(R.id.cl_Message);
        messageText = findViewById(R.id.txtMessage);
        reloadButton = findViewById(R.id.btnReload);
        eventImage = findViewById(R.id.img_EventImage);
        reactButton = findViewById(R.id.btnReact);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

        growFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_fade_in_center);
        // The menu list is vertical, and the recycler_layout_animation plays as items are first
        // laid out. The adapter gets the shared HomeMenuRegistry.menus along with the recycler and
        // this activity.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(this, R.anim.recycler_layout_animation);
        recyclerView.setLayoutAnimation(controller);
        adapter = new HomeMenuAdapter(HomeMenuRegistry.menus, recyclerView, this);

        recyclerView.setAdapter(adapter);


        // Handle on the "application_preference" file that openReactScreen reads. It is assigned
        // before the click listeners below are set, so a react tap can rely on it.
        applicationPrefs = getSharedPreferences("application_preference", Context.MODE_PRIVATE);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadEvents();
            }
        });

        reactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReactScreen();
            }
        });
        final Handler handler = new Handler();
        // When run, does nothing unless showAdmin is true. Otherwise it fades in the icon and
        // opens SendNotificationActivity only when credentials are saved and remember-me is set;
        // every other case goes to LoginActivity.
        final Runnable fadeIn = new Runnable() {
            @Override
            public void run() {
                if (!showAdmin) {
                    return;
                } else {
                    iconImage.startAnimation(fadeInAnimation);
                    Intent admIntent;
                    if (CredentialStore.hasSavedCredentials(HomeActivity.this))
                        if (CredentialStore.isRememberMe(HomeActivity.this)) {
                            admIntent = new Intent(HomeActivity.this, SendNotificationActivity.class);
                        } else {
                            admIntent = new Intent(HomeActivity.this, LoginActivity.class);

                        }

                    else
                        admIntent = new Intent(HomeActivity.this, LoginActivity.class);

                    startActivity(admIntent);
                }
            }
        };

                Log.e("Admin Button ABSENT", getString(R.string.flavour));
                // The admin button is wired only when the flavour string resource equals this one
                // value. Other flavours just log the flavour.
                if(getString(R.string.flavour).equals("bloomberg")) {
                    FloatingActionButton fab_Admin= findViewById(R.id.fab_Admin);
                    fab_Admin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("Admin Button", "BUTTON WORKS");
                            Intent admIntent;
                            // Same routing as the fadeIn runnable: saved credentials plus
                            // remember-me skip login, and any other combination opens
                            // LoginActivity.
                            if (CredentialStore.hasSavedCredentials(HomeActivity.this))
                                if (CredentialStore.isRememberMe(HomeActivity.this)) {
                                    admIntent = new Intent(HomeActivity.this, SendNotificationActivity.class);
                                } else {
                                    admIntent = new Intent(HomeActivity.this, LoginActivity.class);

                                }

                            else
                                admIntent = new Intent(HomeActivity.this, LoginActivity.class);

                            startActivity(admIntent);
                        }
                    });
                }else
                { Log.e("Admin Button ABSENT", getString(R.string.flavour));}
        // 360000000 ms with a 1000 ms step is 100 hours of one-second ticks. Both callbacks are
        // empty, and the timer is only built here.
        countDownTimer = new CountDownTimer(360000000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

            }
        };
        // With readAgain false, the defaults from pref_general are written only the first time, so
        // values the user has already changed are kept.
        android.support.v7.preference.PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        // Runs on every create, before the delayed load. It clears EVENT_HIGHLIGHTS (so the load asks
        // the server) and hides the react button.
        markEventHighlightsEnded();
        // The first load is deferred by 2000 ms on a Handler made on the UI thread, so it runs on
        // the main thread; until then highlightsController stays null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String urlString = VohApi.eventsUrl();
                // The controller gets every card view it updates, the events URL and this
                // activity. The last view arguments are the react button and text, which
                // markEventHighlightsEnded hid just before.
                highlightsController = new HighlightsCardController(getLocalClassName(), progressBar, messageBox, HomeActivity.this, urlString, eventTitleText, eventVenueText, eventDateText, eventTimeText, eventsCard, cardTitleText, messageLayout, reloadButton, messageText, eventImage, coordinatorLayout, reactButton, reactText);
                highlightsController.loadHighlights();

            }
        }, 2000);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // The icon follows the stored flag, but the checked state is inverted: checked means
        // online. For example, a stored true gives the offline icon and unchecked.
        offlineMenuItem = menu.findItem(R.id.action_offline);
        appPrefs = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
        boolean offlineEnabled = appPrefs.getBoolean(getString(R.string.network_status_preference), false);
        if (offlineEnabled) {
            offlineMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));
            offlineMenuItem.setChecked(false);
        } else {
            offlineMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_online));
            offlineMenuItem.setChecked(true);

        }
        // Kept for onResume, which needs the inflated menu to resync the offline item. Until this
        // runs it is null and that resync is skipped.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent actIntent;
        getSupportFragmentManager().getFragments();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_about) {
            actIntent = new Intent(this, AboutActivity.class);
            startActivity(actIntent);

        } else if (id == R.id.action_offline) {
            appPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
            boolean offlineEnabled = appPrefs.getBoolean(getString(R.string.network_status_preference), false);
            prefsEditor = appPrefs.edit();
            // Flips the stored flag. If it was true (offline), the item switches to the online
            // icon and true is written back as false; the else branch does the reverse. The
            // snackbar reports the new mode.
            if (offlineEnabled) {
                offlineMode = false;
                item.setIcon(getResources().getDrawable(R.drawable.ic_action_online));
                item.setChecked(true);
                MessageNotifier.getInstance(HomeActivity.this).showSnackbar("ONLINE MODE IS ACTIVE", coordinatorLayout);
                offlineEnabled = false;
            } else {
                offlineMode = true;

                item.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));
                item.setChecked(false);
                MessageNotifier.getInstance(HomeActivity.this).showSnackbar("OFFLINE MODE ACTIVATED", coordinatorLayout);
                offlineEnabled = true;

            }
            prefsEditor.putBoolean(getString(R.string.network_status_preference), offlineEnabled);
            prefsEditor.apply();
        } else if (id == R.id.action_share) {
            // Shares a fixed promo line plus a store link built from this app's package name.
            AppUtils.ShareHelper.shareLink(this, "*Download the Example Ministry App and listen to encouraging messages from the Bible*", "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());

        } else if (id == R.id.action_search) {

            // Search is consumed here and returns true without reaching super.
            return true;
        } else if (id == R.id.action_settings) {
            actIntent = new Intent(this, Settings2Activity.class);
            startActivity(actIntent);
        } else if (id == R.id.home) {
            // Goes to the parent activity declared for this screen, within the same task.
            android.support.v4.app.NavUtils.navigateUpFromSameTask(this);

        }
        // All handled branches except search fall through to super, which returns false for items
        // it does not know.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Any launch intent that carries extras, such as one from a tapped notification, gets its
        // "message" shown as a custom toast once the activity is set up.
        Intent broadcastIntent = getIntent();
        if (broadcastIntent != null && broadcastIntent.getExtras() != null)
            showCustomToast(broadcastIntent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        int notifyCount;
        // appPrefs was assigned in onCreate, so it is ready here. A count above 0 animates the
        // badge to full size and opacity; otherwise the badge shrinks and is hidden.
        notifyCount = appPrefs.getInt("notifyCount", 0);
        if (notifyCount > 0) {
            if (notifyBadge != null) {
                notifyBadge.setText(String.valueOf(notifyCount));
                notifyBadge.animate().alpha(1).scaleY(1).scaleX(1).setDuration(500).start();
                notifyBadge.setVisibility(View.VISIBLE);
            }
        } else {
            if (notifyBadge != null) {
                notifyBadge.setText(String.valueOf(notifyCount));
                notifyBadge.animate().alpha(0).scaleY(0).scaleX(0).setDuration(500).start();
                notifyBadge.setVisibility(View.GONE);
            }
        }
        // Reads the offline flag again, since another screen such as settings may have changed it.
        // When the menu exists, the icon and checked state are resynced and offlineMode is brought
        // into line. The same value is then written back.
        appPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        boolean offlineEnabled = appPrefs.getBoolean(getString(R.string.network_status_preference), false);
        prefsEditor = appPrefs.edit();
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_offline);
            if (offlineEnabled) {
                menuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));
                menuItem.setChecked(false);
                if (offlineMode != offlineEnabled) {
                    offlineMode = offlineEnabled;

                }
            } else {
                menuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_online));
                menuItem.setChecked(true);
                if (offlineMode != offlineEnabled) {
                    offlineMode = offlineEnabled;

                }

            }
        }
        prefsEditor.putBoolean(getString(R.string.network_status_preference), offlineEnabled);
        prefsEditor.apply();
        try {
            // The indicator shows only when the shared PlaybackManager has a player and it is
            // playing. Any exception from that check is ignored and leaves the indicator as it
            // was.
            if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null
                    && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
                playingIndicator.setVisibility(View.VISIBLE);

            } else {
                playingIndicator.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }

        // Same badge logic for new records: a count of 0 or less shrinks and hides the badge, and
        // a positive count animates it in with the number.
        if (newRecordsBadge != null) {
            if (getNewRecordsCount() <= 0) {
                newRecordsBadge.setText(String.valueOf(getNewRecordsCount()));
                newRecordsBadge.animate().alpha(0).scaleY(0).scaleX(0).setDuration(500).start();
                newRecordsBadge.setVisibility(View.GONE);
            } else {
                newRecordsBadge.setText(String.valueOf(getNewRecordsCount()));
                newRecordsBadge.animate().alpha(1).scaleY(1).scaleX(1).setDuration(500).start();
                newRecordsBadge.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Runs on a "BroadcastNotification" local broadcast. It rereads notifyCount to show or hide
     * the badge, cancels the notification by "notifyid" (default 0), then shows the broadcast's
     * message as a toast.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notifyCount = appPrefs.getInt("notifyCount", 0);
            if (notifyCount > 0) {
                notifyBadge.setText(String.valueOf(notifyCount));
                notifyBadge.animate().alpha(1).scaleY(1).scaleX(1).setDuration(500).start();
                notifyBadge.setVisibility(View.VISIBLE);
            } else {
                notifyBadge.setText(String.valueOf(0));
                notifyBadge.setVisibility(View.GONE);
            }

            try {
                android.support.v4.app.NotificationManagerCompat.from(getApplicationContext()).cancel(intent.getIntExtra("notifyid", 0));
            } catch (Exception ignored) {
            }
            showCustomToast(intent);

        }
    };

    /**
     * Runs on "HighlightNotification". It reloads the event card through reloadEvents, then
     * cancels the matching notification; a failed cancel is ignored.
     */
    private BroadcastReceiver highlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            reloadEvents();

            try {
                android.support.v4.app.NotificationManagerCompat.from(getApplicationContext()).cancel(intent.getIntExtra("notifyid", 0));
            } catch (Exception ignored) {
            }

        }
    };


    /**
     * Runs on "BroadcastTodaysDevotion". It cancels the notification by "notifyid" (default 1
     * here, not 0), then shows the message in a snackbar whose action opens AudioParentActivity.
     */
    private BroadcastReceiver devotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                android.support.v4.app.NotificationManagerCompat.from(HomeActivity.this).cancel(intent.getIntExtra("notifyid", 1));
            } catch (Exception ignored) {
            }
            MessageNotifier.getInstance(HomeActivity.this).showSnackbarWithAction(intent.getStringExtra("message"), coordinatorLayout, R.string.devotion_notification_action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent audioIntent = new Intent(HomeActivity.this, AudioParentActivity.class);
                    startActivity(audioIntent);

                }
            });

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered only while the activity is started. Broadcasts sent while it is
        // stopped are not delivered here, so onResume rebuilds the badges from preferences
        // instead.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(highlightReceiver, new IntentFilter("HighlightNotification"));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("BroadcastNotification"));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(devotionReceiver, new IntentFilter("BroadcastTodaysDevotion"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every receiver registered in onStart is removed here, so LocalBroadcastManager holds no
        // reference to this activity after it stops.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(devotionReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(highlightReceiver);
    }
}
