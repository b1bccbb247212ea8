/*
 * Plays a live audio stream through MediaPlayer, lets the user switch it on and off, and records
 * it to numbered MP3 files. setupPlayer either reuses a player that PlaybackManager holds and that
 * is still playing, or builds a new one, wires its listeners and prepares it asynchronously;
 * onPrepared then calls startPlayback, which starts the audio and the one-second positionTimer.
 * Failures are caught by onError, by the 60-second watchdogTimer or by the network check on each
 * positionTimer tick. Each shows the cause and then either switches streamUrl once to the fallback
 * stream and rebuilds, or shuts the radio down through hardResetRadio or TurnOffRadio. Recording
 * runs as a RecordTask shared through PlaybackManager and ends through stopRecording, which
 * toggleRecording, TurnOffRadio, hardResetRadio, onStop and onBackPressed reach.
 */
package com.garmelin.tpmobi.vohm_native;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.narayanacharya.waveview.WaveView;

import java.io.File;

public class RadioFActivity extends android.support.v7.app.AppCompatActivity {

    ImageButton recordButton, resetButton, itemListButton, goLiveButton;
    FrameLayout powerLayout;
    WaveView visualizer;
    ImageView powerBackground;
    TextView statusText, titleText, timeText, positionText, notifyCountText;
    ProgressBar progressBar;
    Handler handler;
    RecordTask recordTask;
    Animation slideInAnim, slideOutAnim, growFadeAnim, fadeInAnim;

    /**
     * Seconds counted by recordTimer ticks; stopRecording and onStop set it back to zero.
     */
    long elapsedSeconds = 0;
    /**
     * Set to the number of entries in the recordings directory each time a recording starts.
     */
    int recordCount = 0;
    /**
     * Starts as the primary stream; the error handling may replace it with the fallback URL.
     * Nothing in this activity sets it back, so after one switch every rebuild and every new
     * recording uses the fallback.
     */
    String streamUrl = AppConfig.getStreamUrl();
    String recordFileName;

    FormatUtils formatUtils;
    ConnectivityManager connectivityManager;
    /**
     * First read in onCreate, then read again in onError and on every positionTimer tick, so each
     * decision uses the latest snapshot.
     */
    NetworkInfo networkInfo;

    /**
     * Set by TurnOffRadio and cleared when playback starts or a playing player is reused; while
     * set, a stopped player is not labelled as buffering by positionTimer.
     */
    private boolean radioOff = false;
    /**
     * Chooses between start and stop in toggleRecording; stopRecording also clears it, so stops
     * from other paths keep the button in step.
     */
    private boolean isRecording = false;
    private boolean isLive = false;

    /**
     * Either the player taken from PlaybackManager or a new one built by setupPlayer; each rebuild
     * replaces the reference, and all listeners and timers act on whichever player is current.
     */
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio_f);

        // Initialize Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When the layout has no toolbar, the action bar is left untouched and no title is set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The extra carries a string resource id, not text; without it the app name resource
            // is used.
            int radioNameId = getIntent().getIntExtra("radioName", R.string.app_name);
            String radioTitle = getString(radioNameId);

            getSupportActionBar().setTitle(radioTitle);
        }

        powerLayout = (FrameLayout) findViewById(R.id.cl_layoutPower);
        powerBackground = (ImageView) findViewById(R.id.imgPowerBack);

        notifyCountText = (TextView) findViewById(R.id.txtNotifyCount);
        growFadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_fade_in_center);

        formatUtils = new FormatUtils();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a starting snapshot; the error handler and positionTimer read the network state
        // again before deciding anything.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        // Show the count of new recordings
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);

        // Zero when the key was never stored, which hides the badge below.
        int recordsCount = sharedPreferences.getInt(getString(R.string.new_records_count), 0);

        if (recordsCount > 0) {
            notifyCountText.setText(String.valueOf(recordsCount));
            notifyCountText.startAnimation(growFadeAnim);
            notifyCountText.setVisibility(View.VISIBLE);
        } else {
            // With no new records the badge is hidden but keeps the text "1"; onResume repeats
            // this block so the count is refreshed when the user comes back from the list screen.
            notifyCountText.setText("1");
            notifyCountText.setVisibility(View.INVISIBLE);
        }

        // initViews ends by calling setupPlayer, so opening the screen starts connecting right
        // away.
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Both timers are cancelled before leaving, because pending ticks would otherwise
                // keep reading the player and writing to the views of a finishing activity.
                positionTimer.cancel();
                watchdogTimer.cancel();
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressInit);
        visualizer = (WaveView) findViewById(R.id.imgVisualizer);
        titleText = (TextView) findViewById(R.id.tv_albumTitle);
        statusText = (TextView) findViewById(R.id.tv_Tag);
        positionText = (TextView) findViewById(R.id.tv_radioFCurrPos);

        recordButton = (ImageButton) findViewById(R.id.btnRecord);
        resetButton = (ImageButton) findViewById(R.id.btnReset);
        goLiveButton = (ImageButton) findViewById(R.id.btnGoLive);
        itemListButton = (ImageButton) findViewById(R.id.btnItemList);

        timeText = (TextView) findViewById(R.id.tv_RecordTime);

        handler = new Handler();

        slideInAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
        slideOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right);
        growFadeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_fade_in_center);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

        // Record and power stay disabled until a player is prepared or reused; setupPlayer
        // disables them again on each call.
        recordButton.setEnabled(false);
        goLiveButton.setEnabled(false);

        titleText.setText("Starting up...");
        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_72_gray));
        goLiveButton.setImageDrawable(getResources().getDrawable(R.drawable.power_only_off_white_wf));

        setupPlayer();
    }

    /**
     * Either reuses a playing player from PlaybackManager and restores the live UI, or creates a
     * new MediaPlayer on streamUrl with info, error and prepared listeners and prepares it
     * asynchronously. It is called at start, by the power button, by resetRadio and from the error
     * handler to retry or switch source. Each call also sets the button listeners again (replacing
     * the earlier ones) and attaches the power button to PlaybackManager. The work that follows
     * runs in callbacks, not in this call.
     */
    private void setupPlayer() {
        goLiveButton.setEnabled(false);
        recordButton.setEnabled(false);
        resetButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // A shared player that exists and is playing is reused without reconnecting; a missing
        // shared player, or one that is stopped or reset, leads to a fresh player built on
        // streamUrl.
        if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null) {

            if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
                mediaPlayer = PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer();

                statusText.setText(R.string.radio_ready);
                goLiveButton.setEnabled(true);
                recordButton.setEnabled(true);
                resetButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                // Picks up a recording started by an earlier instance of this screen, so
                // stopRecording and TurnOffRadio can cancel it from here.
                if (PlaybackManager.getInstance(getApplicationContext()).getRecordTask() != null) {
                    recordTask = PlaybackManager.getInstance(getApplicationContext()).getRecordTask();
                }

                resetButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_reload_white_128));

                if (mediaPlayer.isPlaying()) {
                    goLiveButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_stop_circle_blue_128));
                    goLiveButton.setActivated(true);
                    titleText.setText("Streaming Live");
                    statusText.setText(R.string.radio_live);
                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_72_white));
                    recordButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    AppUtils.WaveAnimations.startWave(visualizer, this);

                    startPositionTimer();

                    isLive = true;

                    // Fills the position at once instead of waiting a second for the first
                    // positionTimer tick.
                    positionText.setText(formatTime(mediaPlayer.getCurrentPosition()));

                    radioOff = false;
                } else {
                    goLiveButton.setImageDrawable(getResources().getDrawable(R.drawable.power_only_off_white_wf));
                    goLiveButton.setActivated(false);
                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_72_gray));
                    recordButton.setEnabled(false);

                    positionTimer.cancel();

                    AppUtils.WaveAnimations.stopWave(visualizer, this);

                    positionText.setText(formatTime(mediaPlayer.getCurrentPosition()));
                    titleText.setText("Radio Is Off");
                    statusText.setText(R.string.radio_off);
                }

                // A reused player has no preparation pending, so the watchdog has nothing to
                // guard.
                watchdogTimer.cancel();

            } else {
                statusText.setText(R.string.radio_init);
                titleText.setText("Starting up...");

                String stream = streamUrl;

                // A new player is built on every call; the listeners set below refer to this
                // activity's views and fields.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    // When setDataSource throws, the player stays idle; prepareAsync below then
                    // throws too, and its catch keeps the offline status on screen.
                    mediaPlayer.setDataSource(stream);
                } catch (Exception e) {
                    statusText.setText(R.string.radio_offline);
                    titleText.setText("Radio could not be reached");
                }

                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        switch (what) {
                            // Only info code 100 acts here and turns the radio off; every other
                            // code is ignored. Returning true marks the info as handled.
                            case 100:
                                TurnOffRadio(goLiveButton);
                                break;
                        }
                        return true;
                    }
                });

                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    }
                });


                // Every path returns true, which tells MediaPlayer the error was handled, so no
                // completion callback follows. The work runs in order: read the network again,
                // reset the failed player, grey out recording, leave power enabled for a manual
                // retry, then pick a message and a next step from the error code and network
                // state.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        try {
                            networkInfo = connectivityManager.getActiveNetworkInfo();

                            // Resetting puts the failed player back into the idle state before any
                            // retry; hardResetRadio below resets mediaPlayer as well.
                            mp.reset();

                            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_72_gray));
                            resetButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_reload_white_128));
                            goLiveButton.setImageDrawable(getResources().getDrawable(R.drawable.power_only_off_white_wf));

                            goLiveButton.setEnabled(true);
                            recordButton.setEnabled(false);

                            switch (what) {
                                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                    Log.e(getLocalClassName(), "Error: MEDIA ERROR SERVER DIED");

                                    // A dead server ends in the off state with no automatic retry
                                    // and no source switch.
                                    hardResetRadio(resetButton);

                                    statusText.setText("CONNECTION DIED");
                                    titleText.setText("Network Connection Interrupted");

                                    return true;
                                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                    Log.e(getLocalClassName(), "Error: MEDIA ERROR TIMED OUT");

                                    hardResetRadio(resetButton);

                                    statusText.setText("BAD CONNECTIVITY");
                                    titleText.setText("Bad Network Connectivity");

                                    // Example: the primary stream times out, so streamUrl becomes
                                    // the fallback and setupPlayer builds a new player on it; if
                                    // the fallback also times out, this test is true and the radio
                                    // stays offline. This means at most one switch is made per
                                    // activity instance.
                                    if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                        hardResetRadio(resetButton);
                                        statusText.setText(R.string.radio_offline);
                                        titleText.setText("Radio Currently Offline");
                                    } else {
                                        streamUrl = AppConfig.getFallbackStreamUrl();
                                        titleText.setText("Attempting source switch...");
                                        // setupPlayer sets the title to "Starting up..." on its
                                        // way, so the "Attempting source switch..." text is
                                        // replaced at once, while the reconnect branch below sets
                                        // its text after the call so it stays on screen.
                                        setupPlayer();
                                    }

                                    return true;
                                case MediaPlayer.MEDIA_ERROR_UNKNOWN:

                                    // networkInfo was read again above, so this test sees the
                                    // network state at the time of the error.
                                    if (networkInfo == null ||
                                            (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) || (networkInfo.getState() == NetworkInfo.State.UNKNOWN) ||
                                            (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) || (networkInfo.getState() == NetworkInfo.State.SUSPENDED)) {
                                        Log.e(getLocalClassName(), "Error: MEDIA ERROR INTERNET UNAVAILABLE");

                                        hardResetRadio(resetButton);

                                        statusText.setText("INTERNET UNAVAILABLE");
                                        titleText.setText("Network Disconnected");

                                    } else if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {

                                        // Given the test above, a state that reaches this branch
                                        // is CONNECTING: the player is reset and rebuilt on the
                                        // same URL, and "Reconnecting..." is written after
                                        // setupPlayer so it is what remains visible.
                                        if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.CONNECTING) {

                                            hardResetRadio(resetButton);

                                            setupPlayer();

                                            titleText.setText("Reconnecting...");

                                        } else if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                            hardResetRadio(resetButton);

                                            statusText.setText(R.string.radio_offline);
                                            titleText.setText("Radio Currently Offline");
                                        } else {
                                            streamUrl = AppConfig.getFallbackStreamUrl();
                                            titleText.setText("Attempting source switch...");
                                            setupPlayer();
                                        }

                                    } else if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                        // With the network CONNECTED, an unknown error is treated
                                        // as a problem with the source: the fallback is tried
                                        // once, and if it is already in use the radio stays off.
                                        hardResetRadio(resetButton);

                                        statusText.setText("RADIO IS OFF");
                                        titleText.setText("Broadcast currently unavailable");
                                    } else {
                                        streamUrl = AppConfig.getFallbackStreamUrl();
                                        titleText.setText("Attempting source switch...");
                                        setupPlayer();
                                    }

                                    return true;
                                default:

                                    // Any other error code goes through the same network check as
                                    // MEDIA_ERROR_UNKNOWN; it differs only when the network is
                                    // CONNECTED, where it first shows bad connectivity and then
                                    // tries or gives up on the fallback.
                                    if (networkInfo == null ||
                                            (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) || (networkInfo.getState() == NetworkInfo.State.UNKNOWN) ||
                                            (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) || (networkInfo.getState() == NetworkInfo.State.SUSPENDED)) {

                                        hardResetRadio(resetButton);

                                        statusText.setText("INTERNET UNAVAILABLE");
                                        titleText.setText("Network Disconnected");

                                    } else if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {

                                        if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.CONNECTING) {

                                            hardResetRadio(resetButton);

                                            setupPlayer();

                                            titleText.setText("Reconnecting...");

                                        } else if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                            hardResetRadio(resetButton);
                                            statusText.setText(R.string.radio_offline);
                                            titleText.setText("Radio Currently Offline");
                                        } else {
                                            streamUrl = AppConfig.getFallbackStreamUrl();
                                            titleText.setText("Attempting source switch...");
                                            setupPlayer();
                                        }

                                    } else {
                                        Log.e(getLocalClassName(), "Error (Default): MEDIA ERROR BAD CONNECTIVITY");

                                        // hardResetRadio runs before the fallback test, so when
                                        // the fallback is already in use it runs a second time,
                                        // which repeats the reset and the off state of the views.
                                        hardResetRadio(resetButton);

                                        statusText.setText("BAD CONNECTIVITY");
                                        titleText.setText("Bad Network Connectivity");

                                        if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                            hardResetRadio(resetButton);
                                            statusText.setText(R.string.radio_offline);
                                            titleText.setText("Radio Currently Offline");
                                        } else {
                                            streamUrl = AppConfig.getFallbackStreamUrl();
                                            titleText.setText("Attempting source switch...");
                                            setupPlayer();
                                        }
                                    }

                                    return true;
                            }

                        } catch (Exception e) {
                            // Any exception thrown while handling the error is logged, and the
                            // error still counts as handled through the return below.
                            Log.e("Radio Error", "Parent is null");
                        }

                        return true;
                    }
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {

                        // Preparation can finish after the activity is destroyed; then no view is
                        // touched and the player is neither started nor handed to PlaybackManager.
                        if (!isDestroyed()) {
                            try {
                                statusText.setText(R.string.radio_ready);
                                goLiveButton.setEnabled(true);
                                goLiveButton.setPressed(true);
                                resetButton.setEnabled(true);
                                progressBar.setVisibility(View.INVISIBLE);

                                positionText.setText(formatTime(player.getCurrentPosition()));

                                goLiveButton.setPressed(false);

                                titleText.setText("Streaming Live");

                                // startPlayback begins the audio; the screen switches to live, and
                                // the watchdog stops, only if the player reports playing right
                                // after start.
                                startPlayback(goLiveButton);
                                startPositionTimer();

                                // Handing the prepared player to PlaybackManager lets a later
                                // setupPlayer call, including one from a new instance of this
                                // screen, find it playing and reuse it instead of reconnecting.
                                PlaybackManager.getInstance(getApplicationContext()).setMediaPlayer(player);

                            } catch (Exception e) {
                                // A failure while starting leaves the radio off and the power
                                // button enabled, with the reason in the title.
                                statusText.setText(R.string.radio_offline);
                                titleText.setText("Radio could not be started");
                                progressBar.setVisibility(View.INVISIBLE);

                                TurnOffRadio(goLiveButton);
                            }
                        } else {
                            Log.e("Radio", "Parent is null");
                        }
                    }
                });

                try {
                    // prepareAsync returns at once, and onPrepared or onError follows later; the
                    // watchdog starts now, so a preparation that never finishes ends in a hard
                    // reset after 60 seconds.
                    mediaPlayer.prepareAsync();

                    watchdogTimer.start();
                } catch (Exception e) {
                    statusText.setText(R.string.radio_offline);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // With no shared player at all, a new one is built exactly as in the branch above; a
            // change to the listeners in one copy needs the same change in the other.
            statusText.setText(R.string.radio_init);
            titleText.setText("Starting up...");

            String stream = streamUrl;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                mediaPlayer.setDataSource(stream);
            } catch (Exception e) {
                statusText.setText(R.string.radio_offline);
                titleText.setText("Radio could not be reached");
            }

            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case 100:
                            TurnOffRadio(goLiveButton);
                            break;
                    }
                    return true;
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }
            });


            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    try {
                        // The network is read again at error time; the branches below compare
                        // against this fresh snapshot, not the one from onCreate.
                        networkInfo = connectivityManager.getActiveNetworkInfo();

                        mp.reset();

                        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_72_gray));
                        resetButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_reload_white_128));
                        goLiveButton.setImageDrawable(getResources().getDrawable(R.drawable.power_only_off_white_wf));

                        goLiveButton.setEnabled(true);
                        recordButton.setEnabled(false);

                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                Log.e(getLocalClassName(), "Error: MEDIA ERROR SERVER DIED");

                                hardResetRadio(resetButton);

                                statusText.setText("CONNECTION DIED");
                                titleText.setText("Network Connection Interrupted");

                                return true;
                            // A timeout tries the fallback stream once; the later error on the
                            // fallback takes the offline branch because streamUrl then matches it.
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                Log.e(getLocalClassName(), "Error: MEDIA ERROR TIMED OUT");

                                hardResetRadio(resetButton);

                                statusText.setText("BAD CONNECTIVITY");
                                titleText.setText("Bad Network Connectivity");

                                if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                    hardResetRadio(resetButton);
                                    statusText.setText(R.string.radio_offline);
                                    titleText.setText("Radio Currently Offline");
                                } else {
                                    streamUrl = AppConfig.getFallbackStreamUrl();
                                    titleText.setText("Attempting source switch...");
                                    setupPlayer();
                                }

                                return true;
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:

                                if (networkInfo == null ||
                                        (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) || (networkInfo.getState() == NetworkInfo.State.UNKNOWN) ||
                                        (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) || (networkInfo.getState() == NetworkInfo.State.SUSPENDED)) {
                                    Log.e(getLocalClassName(), "Error: MEDIA ERROR INTERNET UNAVAILABLE");

                                    hardResetRadio(resetButton);

                                    statusText.setText("INTERNET UNAVAILABLE");
                                    titleText.setText("Network Disconnected");

                                } else if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {

                                    // Reached only for a CONNECTING network, as the first test
                                    // takes every other state except CONNECTED; the player is
                                    // rebuilt on the same URL.
                                    if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.CONNECTING) {

                                        hardResetRadio(resetButton);

                                        setupPlayer();

                                        titleText.setText("Reconnecting...");

                                    } else if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                        hardResetRadio(resetButton);

                                        statusText.setText(R.string.radio_offline);
                                        titleText.setText("Radio Currently Offline");
                                    } else {
                                        streamUrl = AppConfig.getFallbackStreamUrl();
                                        titleText.setText("Attempting source switch...");
                                        setupPlayer();
                                    }

                                } else if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                    hardResetRadio(resetButton);

                                    statusText.setText("RADIO IS OFF");
                                    titleText.setText("Broadcast currently unavailable");
                                } else {
                                    streamUrl = AppConfig.getFallbackStreamUrl();
                                    titleText.setText("Attempting source switch...");
                                    setupPlayer();
                                }

                                return true;
                            default:

                                // Same classification as the unknown-error case: a missing,
                                // disconnected, unknown, disconnecting or suspended network ends
                                // in the off state with no retry.
                                if (networkInfo == null ||
                                        (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) || (networkInfo.getState() == NetworkInfo.State.UNKNOWN) ||
                                        (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) || (networkInfo.getState() == NetworkInfo.State.SUSPENDED)) {

                                    hardResetRadio(resetButton);

                                    statusText.setText("INTERNET UNAVAILABLE");
                                    titleText.setText("Network Disconnected");

                                } else if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {

                                    if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.CONNECTING) {

                                        hardResetRadio(resetButton);

                                        setupPlayer();

                                        titleText.setText("Reconnecting...");

                                    } else if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                        hardResetRadio(resetButton);
                                        statusText.setText(R.string.radio_offline);
                                        titleText.setText("Radio Currently Offline");
                                    } else {
                                        streamUrl = AppConfig.getFallbackStreamUrl();
                                        titleText.setText("Attempting source switch...");
                                        setupPlayer();
                                    }

                                } else {
                                    Log.e(getLocalClassName(), "Error (Default): MEDIA ERROR BAD CONNECTIVITY");

                                    hardResetRadio(resetButton);

                                    statusText.setText("BAD CONNECTIVITY");
                                    titleText.setText("Bad Network Connectivity");

                                    if (streamUrl.equalsIgnoreCase(AppConfig.getFallbackStreamUrl())) {
                                        hardResetRadio(resetButton);
                                        statusText.setText(R.string.radio_offline);
                                        titleText.setText("Radio Currently Offline");
                                    } else {
                                        streamUrl = AppConfig.getFallbackStreamUrl();
                                        titleText.setText("Attempting source switch...");
                                        setupPlayer();
                                    }
                                }

                                return true;
                        }

                    } catch (Exception e) {
                        Log.e("Radio Error", "Parent is null");
                    }

                    return true;
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {

                    // The activity may be gone by the time preparation ends; views are written
                    // only while it is alive.
                    if (!isDestroyed()) {
                        try {
                            statusText.setText(R.string.radio_ready);
                            goLiveButton.setEnabled(true);
                            goLiveButton.setPressed(true);
                            resetButton.setEnabled(true);
                            progressBar.setVisibility(View.INVISIBLE);

                            positionText.setText(formatTime(player.getCurrentPosition()));

                            goLiveButton.setPressed(false);

                            titleText.setText("Streaming Live");

                            startPlayback(goLiveButton);
                            startPositionTimer();

                            PlaybackManager.getInstance(getApplicationContext()).setMediaPlayer(player);

                        } catch (Exception e) {
                            statusText.setText(R.string.radio_offline);
                            titleText.setText("Radio could not be started");
                            progressBar.setVisibility(View.INVISIBLE);

                            TurnOffRadio(goLiveButton);
                        }
                    } else {
                        Log.e("Radio", "Parent is null");
                    }
                }
            });

            try {
                // The prepare is asynchronous; the watchdog started next is cancelled by
                // startPlayback, TurnOffRadio or hardResetRadio before its 60 seconds run out, or
                // it resets the radio.
                mediaPlayer.prepareAsync();

                watchdogTimer.start();
            } catch (Exception e) {
                statusText.setText(R.string.radio_offline);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without write permission the request goes out instead, and recording starts from
                // onRequestPermissionsResult once it is granted.
                if (hasStoragePermission()) {
                    toggleRecording();
                } else {
                    Log.e("Radio", "Permission is revoked");

                    // Request code 1; onRequestPermissionsResult acts on the first result without
                    // checking the code.
                    android.support.v4.app.ActivityCompat.requestPermissions(RadioFActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

                    Log.e("Radio Permission", "Write Permission revoked!");
                }
            }
        });

        itemListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list of recordings from the button's own context.
                Intent itemListIntent = new Intent(v.getContext(), RecordListActivity.class);
                v.getContext().startActivity(itemListIntent);
            }
        });

        // Returning true consumes every touch event, so the toggle runs when the finger lifts,
        // also after sliding off the button, and no click listener on this button fires.
        goLiveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        toggleStartStop(goLiveButton);
                        break;
                }
                return true;
            }
        });

        // Runs on every setupPlayer call, including rebuilds started by the error handler.
        PlaybackManager.getInstance(getApplicationContext()).attach(this, goLiveButton);
    }

    /**
     * Runs for 360000000 ms (100 hours) with a tick every 1000 ms. It is handed to RecordTask in
     * startRecording, and stopRecording and onDestroy cancel it.
     */
    CountDownTimer recordTimer = new CountDownTimer(360000000L, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

            // The counter rises on every tick even while the player is stalled, and the text is
            // only written while playing. Example: after 75 ticks elapsedSeconds is 75 and
            // formatDuration receives 75000 ms; a five-second stall makes the shown time jump by
            // five when playback resumes.
            elapsedSeconds++;

            if (mediaPlayer.isPlaying()) {

                timeText.setText(formatUtils.formatDuration(elapsedSeconds * 1000L));

            }
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Starts a new recording of the current stream into a file named from the directory's file
     * count, or stops the running one and tells PlaybackManager. It is reached from the record
     * button and from a granted permission request.
     */
    private void toggleRecording() {
        if (isRecording == false) {

            File dir = AppConfig.getRecordingsDir();
            int numberOfFiles = 0;
            if (dir.exists()) {
                // The count includes every entry in the directory, whatever its name; when the
                // directory is missing the count stays 0.
                numberOfFiles = dir.listFiles().length;
                recordCount = numberOfFiles;
            }

            // Example: a directory holding 3 files gives "Recording_4.mp3"; if that name is taken,
            // numberOfFiles becomes 4 and the loop tries "Recording_5.mp3".
            String recFileName = String.format("Recording_%s.mp3", String.valueOf(numberOfFiles + 1));
            // A name still taken (after a delete or rename) moves on to the next number, so no
            // earlier recording is overwritten.
            while (new File(dir, recFileName).exists()) {
                recFileName = String.format("Recording_%s.mp3", String.valueOf(++numberOfFiles + 1));
            }
            recordFileName = recFileName;

            File recordingsDir = AppConfig.getRecordingsDir();

            // The directory is created only after the name is chosen; when it was missing, the
            // count of 0 yields "Recording_1.mp3".
            if (!recordingsDir.exists()) {
                recordingsDir.mkdirs();
            }

            String filepath = String.format("%s/%s", recordingsDir.getAbsolutePath(), recFileName);

            startRecording(filepath, recFileName);

            isRecording = true;
            // PlaybackManager is told playing true when a recording starts and playing false, with
            // mode 1, when it stops.
            PlaybackManager.getInstance(getApplicationContext()).setPlaying(true);
            Glide.with(this).load(R.drawable.record_72_blue).into(recordButton);
        } else {
            PlaybackManager.getInstance(getApplicationContext()).setPlaying(false);
            PlaybackManager.getInstance(getApplicationContext()).setMode(1);
            isRecording = false;

            stopRecording();
            Glide.with(this).load(R.drawable.record_72_white).into(recordButton);

            Log.e("Record Clicked", "Recording. stopped recording now..");
        }
    }


    /**
     * Turns a position in milliseconds into "mm:ss", or "hh:mm:ss" from one hour up, with each
     * part padded to two digits. Example: 3725000 ms gives 3725 s, so hours 1, 125 s left, minutes
     * 2, seconds 5, and the result "01:02:05"; 65000 ms gives "01:05" and 0 gives "00:00".
     */
    private String formatTime(double pos) {
        double remaining = pos / 1000;

        // Each unit is floored and the remainder carried down, so fractions of a second are
        // dropped and never rounded up.
        int hours = (int) Math.floor(remaining / 3600);
        remaining %= 3600;

        int mins = (int) Math.floor(remaining / 60);
        remaining %= 60;

        int secs = (int) Math.floor(remaining);

        String hour, minute, second;

        if (mins < 10) {
            minute = "0" + String.valueOf(mins);
        } else {
            minute = String.valueOf(mins);
        }

        if (hours < 10) {
            hour = "0" + String.valueOf(hours);
        } else {
            hour = String.valueOf(hours);
        }

        if (secs < 10) {
            second = "0" + String.valueOf(secs);
        } else {
            second = String.valueOf(secs);
        }

        String posString = null;

        // The two tests together cover every int value of hours, so posString is always assigned
        // before it is returned.
        if (hours <= 0) {
            // Return mins and secs
            posString = minute + ":" + second;
        }

        if (hours > 0) {
            // Return hour, mins, and secs
            posString = hour + ":" + minute + ":" + second;
        }

        return posString;
    }

    /**
     * Runs for up to 100 hours with 1-second ticks; on each tick it refreshes the position, sets
     * the live or buffering status and checks the network. It is started through
     * startPositionTimer and cancelled by TurnOffRadio, hardResetRadio, the home button,
     * onBackPressed and onDestroy.
     */
    CountDownTimer positionTimer = new CountDownTimer(360000000L, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

            if (mediaPlayer.isPlaying()) {
                positionText.setText(formatTime(mediaPlayer.getCurrentPosition()));
            }

            // A playing player shows the live status; a stopped one shows buffering unless
            // TurnOffRadio set radioOff, in which case the status is left alone.
            if (mediaPlayer.isPlaying() && (statusText.getText() != getString(R.string.radio_live))) {
                statusText.setText(R.string.radio_live);
            } else if (!mediaPlayer.isPlaying() && !radioOff) {
                statusText.setText(R.string.radio_buffering);
            }

            // This uses the networkInfo read on this tick. When that state is missing or down,
            // each tick turns the radio off.
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || networkInfo.getState() == NetworkInfo.State.SUSPENDED || networkInfo.getState() == NetworkInfo.State.DISCONNECTED
                    || networkInfo.getState() == NetworkInfo.State.DISCONNECTING) {

                TurnOffRadio(goLiveButton);
                statusText.setText("INTERNET UNAVAILABLE");
                titleText.setText("Network connectivity interrupted");
            }
        }

        @Override
        public void onFinish() {

        }
    };

    private void startPositionTimer() {
        positionTimer.start();
    }

    /**
     * Guards a pending preparation: ticks do nothing, and only the end of the full 60 seconds
     * acts.
     */
    CountDownTimer watchdogTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            // The radio is reset only if nothing is playing by then; a player that started in time
            // has normally cancelled this timer through startPlayback.
            if (!mediaPlayer.isPlaying()) {

                hardResetRadio(resetButton);
                statusText.setText("BAD CONNECTIVITY");
                titleText.setText("Bad Network Connectivity");
            }

            watchdogTimer.cancel();
        }
    };

    /**
     * Once posted to handler, it shows the position and reposts itself every 1000 ms until it is
     * removed from the handler.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            positionText.setText(formatTime(mediaPlayer.getCurrentPosition()));
            handler.postDelayed(this, 1000);
        }
    };

    private Runnable positionUpdaterB = new Runnable() {
        public void run() {
            positionText.setText(formatTime(mediaPlayer.getCurrentPosition()));
            handler.postDelayed(this, 1000);
        }
    };

    // Sets up the player on a thread with its own looper
    Thread setupThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            setupPlayer();
        }
    });

    /**
     * Before API 23 storage permission is granted at install, so only the version is checked; from
     * 23 on, only write permission is checked, although both read and write are requested.
     */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < 23 ||
                android.support.v4.app.ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops streaming and any recording, and animates the power control into its off state; the
     * power button stays enabled, so pressing it again rebuilds through setupPlayer.
     */
    public void TurnOffRadio(View v) {

        titleText.setText("Radio Is Off");

        positionTimer.cancel();
        watchdogTimer.cancel();

        positionText.setText(formatTime(0));

        // Reset returns the player to the idle state, so it cannot play again without being
        // prepared anew; toggleStartStop therefore calls setupPlayer.
        mediaPlayer.reset();

        // Marks the stop as wanted, so later positionTimer ticks do not label the stopped player
        // as buffering.
        radioOff = true;

        android.support.transition.Transition slideRight = new android.support.transition.AutoTransition();

        slideRight.addTarget(v);
        slideRight.addTarget(powerBackground);
        slideRight.setDuration(300L);

        // The transition is started before the activation and icon changes below so that they
        // animate together over 300 ms.
        android.support.transition.TransitionManager.beginDelayedTransition(powerLayout, slideRight);

        goLiveButton.setActivated(false);

        recordButton.setEnabled(false);

        // A recording is stopped only when a task exists and has not been cancelled already.
        if (recordTask == null || recordTask.isCancelled()) {

        } else {
            stopRecording();
        }

        recordButton.setEnabled(false);
        isLive = false;
        AppUtils.WaveAnimations.stopWave(visualizer, this);
        Glide.with(this).load(R.drawable.power_only_off_white_wf).into(goLiveButton);
        Glide.with(this).load(R.drawable.record_72_gray).into(recordButton);
        goLiveButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText("OFF");
    }

    /**
     * Shows the blue reload icon on the view passed in, which must be an ImageButton because of
     * the cast, resets the current player and rebuilds through setupPlayer.
     */
    public void resetRadio(View v) {

        titleText.setText("Reconnecting...");

        Glide.with(this).load(R.drawable.icon_reload_blue_128).into((ImageButton) v);

        mediaPlayer.reset();
        resetButton.setEnabled(false);

        setupPlayer();
    }

    /**
     * The player is reset even after the activity is destroyed; views, timers and recording are
     * handled only while it is alive. The offline status set here is usually overwritten by the
     * caller's own message right after.
     */
    public void hardResetRadio(View v) {

        mediaPlayer.reset();

        if (!isDestroyed()) {
            Glide.with(this).load(R.drawable.power_only_off_white_wf).into(goLiveButton);
            Glide.with(this).load(R.drawable.record_72_gray).into(recordButton);

            recordButton.setEnabled(false);
            goLiveButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.radio_offline);

            watchdogTimer.cancel();
            // The radio is down: no ticker writing "buffering" over the status the caller sets, no wave.
            positionTimer.cancel();
            AppUtils.WaveAnimations.stopWave(visualizer, this);

            if (recordTask == null || recordTask.isCancelled()) {

            } else {
                stopRecording();
            }
        }
    }

    public void toggleOnOff(View v) {

        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {

            } else {
                setupPlayer();
            }

        }
    }

    /**
     * Acts as a toggle by what the player reports: a playing stream is turned off, and anything
     * else, including a player still preparing, starts a new setupPlayer run.
     */
    public void toggleStartStop(View v) {

        if (mediaPlayer.isPlaying()) {
            TurnOffRadio(goLiveButton);
        } else {
            setupPlayer();
        }
    }

    /**
     * Starts the prepared player and, only if it then reports playing, switches the screen to
     * live: wave, position timer, 300 ms power animation, record enabled and watchdog cancelled.
     * If it does not report playing, the UI stays as it was and the watchdog keeps running toward
     * its hard reset.
     */
    private void startPlayback(View v) {
        mediaPlayer.start();

        if (mediaPlayer.isPlaying()) {
            AppUtils.WaveAnimations.startWave(visualizer, this);

            radioOff = false;
            startPositionTimer();

            android.support.transition.Transition squareToCircle = new android.support.transition.AutoTransition();

            squareToCircle.addTarget(v);
            squareToCircle.addTarget(powerBackground);
            squareToCircle.setDuration(300L);

            android.support.transition.TransitionManager.beginDelayedTransition(powerLayout, squareToCircle);

            goLiveButton.setActivated(true);

            recordButton.setEnabled(true);
            Glide.with(this).load(R.drawable.record_72_white).into(recordButton);

            Glide.with(this).load(R.drawable.icon_stop_circle_blue_128).into((ImageButton) v);

            statusText.setText(R.string.radio_live);
            titleText.setText("Streaming Live");

            isLive = true;

            watchdogTimer.cancel();
        }
    }

    public void startRecording(String filePath, String fileName) {

        // The task gets the views and recordTimer it updates, with null in the fourth place; it is
        // executed with the current streamUrl, so a recording after a source switch captures the
        // fallback stream.
        recordTask = new RecordTask(getApplicationContext(), progressBar, titleText, null, filePath, fileName, recordButton, timeText, itemListButton, recordTimer, notifyCountText);
        recordTask.execute(streamUrl, filePath);

        // Registering the task with PlaybackManager lets a later instance of this screen reuse it
        // in setupPlayer and cancel it.
        PlaybackManager.getInstance(getApplicationContext()).setRecordTask(recordTask);
        Log.e("Recording", "Filename is => " + fileName);
    }

    /**
     * Cancels both the task held here and the one held by PlaybackManager, which may be the same
     * object, then clears the shared reference and resets the timer and flag. When no task exists,
     * both null checks skip the cancel and the rest still runs.
     */
    public void stopRecording() {
        timeText.setText("");
        titleText.setText("Streaming Live");

        if (recordTask != null) {
            recordTask.cancel(true);
        }

        if (PlaybackManager.getInstance(getApplicationContext()).getRecordTask() != null) {
            PlaybackManager.getInstance(getApplicationContext()).getRecordTask().cancel(true);
        }

        PlaybackManager.getInstance(getApplicationContext()).setRecordTask(null);

        recordTimer.cancel();
        elapsedSeconds = 0;
        isRecording = false;

        Log.e("Stop recording", "reached the end of the method..");
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onBackPressed() {

        // The superclass call comes first and finishes the activity; recording and timers are
        // stopped afterwards, and any exception from that cleanup is only logged.
        super.onBackPressed();
        try {
            stopRecording();
            positionTimer.cancel();
            watchdogTimer.cancel();

        } catch (Exception e) {
            Log.e(getLocalClassName(), "OnBackPressed: " + e.getMessage());
        }

    }

    /**
     * Stops timers and cancels recording tasks and sets PlaybackManager's mode to 0; mediaPlayer
     * is not touched, so a stream handed to PlaybackManager keeps playing and a new instance of
     * this screen can reuse it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        positionTimer.cancel();
        watchdogTimer.cancel();

        PlaybackManager.getInstance(getApplicationContext()).setMode(0);

        if (recordTask != null) {
            recordTask.cancel(true);
        }

        if (PlaybackManager.getInstance(getApplicationContext()).getRecordTask() != null) {
            PlaybackManager.getInstance(getApplicationContext()).getRecordTask().cancel(true);
        }

        recordTimer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which in the request above is write permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toggleRecording();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the badge logic of onCreate so the count matches the stored value each time the
        // screen comes back.
        SharedPreferences sp = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);

        int recordCount = sp.getInt(getString(R.string.new_records_count), 0);

        if (recordCount > 0) {
            notifyCountText.setText(String.valueOf(recordCount));
            notifyCountText.startAnimation(growFadeAnim);
            notifyCountText.setVisibility(View.VISIBLE);
        } else {
            notifyCountText.setText("1");
            notifyCountText.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both receivers are registered here and unregistered in onStop, so broadcasts reach this
        // screen only while it is started.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, new IntentFilter("BroadcastNotification"));

        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("BroadcastTodaysDevotion"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen always ends a running recording, even though the stream itself is not
        // stopped here.
        stopRecording();
        elapsedSeconds = 0;

        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

    }

    /**
     * Shows the broadcast's "message" extra in a toast built from the custom toast layout.
     */
    private BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            View customToastView = getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));
            MessageNotifier.getInstance(RadioFActivity.this).showToast(intent.getStringExtra("message"), customToastView);
        }
    };

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent notificationIntent) {

            try {
                // The notification id comes from the "notifyid" extra and defaults to -1 when it
                // is missing.
                int id = notificationIntent.getIntExtra("notifyid", -1);

                // A failure to cancel the notification is ignored, so the snackbar below is still
                // shown.
                android.support.v4.app.NotificationManagerCompat.from(RadioFActivity.this).cancel(id);
            } catch (Exception e) {

            }

            // The snackbar action opens AudioParentActivity.
            View.OnClickListener buttonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityIntent = new Intent(RadioFActivity.this, AudioParentActivity.class);

                    startActivity(activityIntent);
                }
            };

            // The snackbar is anchored to the power layout and shows the broadcast's "message"
            // extra with the devotion action label.
            MessageNotifier.getInstance(RadioFActivity.this).showSnackbarWithAction(notificationIntent.getStringExtra("message"),
                    powerLayout, R.string.devotion_notification_action, buttonClickListener);

        }
    };


}
