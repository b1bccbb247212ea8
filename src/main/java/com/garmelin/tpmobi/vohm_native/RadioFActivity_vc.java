/*
 * Plays a network audio stream through a MediaPlayer and shows its live state, play position and
 * connection problems, and lets the user record the stream into numbered files. onCreate binds
 * views, reads the network state and the new-records count, then initViews disables the controls
 * and calls startRadio. startRadio either adopts a player that the RadioService singleton already
 * has playing, or builds a new player and prepares it asynchronously. From there the prepared,
 * info and error listeners and three CountDownTimers decide whether to start playback, turn the
 * radio off, hard reset, retry, or switch streamUrl to the backup URL. Recording state is shared
 * through the recording flag, recordingSession and the service's recording fields, and
 * stopStreaming ends a recording from several stop paths. Local broadcasts are received only
 * between onStart and onStop.
 */
package com.garmelin.tpmobi.vohm_native;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.garmelin.tpmobi.vohm_native.customviews.FontIconView;
import com.narayanacharya.waveview.WaveView;

import java.io.File;

public class RadioFActivity_vc extends AppCompatActivity {

    /**
     * Starts as the configured primary URL; the error listener overwrites it with the backup URL,
     * and nothing in this class sets it back. Once it equals the backup (case-insensitive), later
     * errors report the radio as offline instead of switching again.
     */
    String streamUrl = RadioConfig.getStreamUrl();
    /**
     * Set by createRecordingSession or adopted from the service in startRadio. A non-null value
     * may already be finished, so the stop paths check isFinished before stopping it.
     */
    RecordingSession recordingSession;
    ProgressBar progressBar;
    TextView statusText;
    /**
     * Either built in startRadio or taken from the service while it is playing. Every timer
     * callback dereferences it without a null check, so the timers must only run after startRadio
     * has assigned it.
     */
    MediaPlayer player;
    TextView positionText;
    TextView recordTimeText;
    FrameLayout powerLayout;
    ImageView powerBackground;
    ImageButton itemListButton;
    WaveView visualizer;
    FontIconView recordButton;
    ImageButton resetButton;
    FontIconView goLiveButton;
    Handler handler;
    TextView albumTitleText;
    Animation fadeAnimation;
    /**
     * Advanced by 1000 on each recordTimer tick and zeroed by stopStreaming and onStop, so each
     * recording counts from zero.
     */
    long recordElapsedMillis = 0;
    TimeFormatter timeFormatter;
    ConnectivityManager connectivityManager;
    /**
     * Snapshot of the active network, taken in onCreate and again on each positionTimer tick and
     * each player error before their checks read it. Null means there is no active network, and
     * every check treats that as disconnected.
     */
    NetworkInfo f_network;
    TextView notifyCountText;

    /**
     * True after TurnOffRadio and cleared when playback starts. positionTimer uses it to tell a
     * deliberate stop apart from buffering.
     */
    private boolean b_radioOff = false;
    /**
     * Flipped by toggleRecording and cleared by stopStreaming. It decides whether the next record
     * tap starts or stops a session.
     */
    private boolean recording  = false;

    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                startRadio();
            }
        });
    }

    // Update record time text every second
    CountDownTimer recordTimer = new CountDownTimer(360000000, 1000) {

        // The count advances on every tick, even while the player is paused, but the label only
        // changes while playing. For example, 65 ticks pass 65000 ms to timeFormatter. The timer
        // is handed to each RecordingSession and is cancelled in stopStreaming and onDestroy.
        public void onTick(long millisUntilFinished) {
            recordElapsedMillis += 1000;
            if (player.isPlaying()) {
                recordTimeText.setText(timeFormatter.format(recordElapsedMillis)); // elapsed time
            }
        }

        public void onFinish() {

        }

    };

    // 60 seconds
    CountDownTimer connectTimer = new CountDownTimer(60000, 1000) {

        public void onTick(long millisUntilFinished) {

        }

        // Runs 60 s after connectTimer.start in startRadio unless an earlier success or reset
        // cancels it. If the player still is not playing by then, the connection attempt is
        // abandoned with a hard reset.
        public void onFinish() {
            if (!player.isPlaying()) {
                hardResetRadio(resetButton);
                statusText.setText("BAD CONNECTIVITY");
                albumTitleText.setText("Bad Network Connectivity");
            }

            this.cancel();
        }
    };

    /**
     * Ticks once per second for up to 360,000,000 ms (100 hours). It is started when playback
     * begins and is cancelled by TurnOffRadio, onDestroy, onBackPressed and the home button.
     */
    CountDownTimer positionTimer = new CountDownTimer(360000000, 1000) {

        public void onTick(long millisUntilFinished) {
            if (player.isPlaying()) {
                positionText.setText(formatTime(player.getCurrentPosition()));
            }
            if (player.isPlaying() && statusText.getText() != getString(R.string.radio_live)) {
                statusText.setText(R.string.radio_live);
            } else if(!player.isPlaying() && !b_radioOff) {
                // Not playing without b_radioOff set means the stream stalled on its own, so the
                // status shows buffering instead of off.
                statusText.setText(R.string.radio_buffering);
            }
            // make sure we are still connected to the network
            f_network = connectivityManager.getActiveNetworkInfo();
            // Only a missing network or the SUSPENDED, DISCONNECTED and DISCONNECTING states turn
            // the radio off here; CONNECTING and UNKNOWN keep it on. TurnOffRadio cancels this
            // very timer, so the tick that sees the loss is the last one until playback starts
            // again.
            if(f_network == null ||
                    f_network.getState() == NetworkInfo.State.SUSPENDED ||
                    f_network.getState() == NetworkInfo.State.DISCONNECTED ||
                    f_network.getState() == NetworkInfo.State.DISCONNECTING ) {
                RadioFActivity_vc.this.TurnOffRadio(goLiveButton);
                // These texts are set after TurnOffRadio so that they replace the "OFF" and "Radio
                // Is Off" texts it writes.
                statusText.setText("INTERNET UNAVAILABLE");
                albumTitleText.setText("Network connectivity interrupted");
            }

        }

        public void onFinish() {

        }
    };

    /**
     * Needs setContentView, timeFormatter and connectivityManager to be in place first, because
     * the startRadio call at its end and the listeners it installs use them. onCreate therefore
     * calls it last.
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressInit);
        visualizer = (WaveView) findViewById(R.id.imgVisualizer);
        albumTitleText = (TextView) findViewById(R.id.tv_albumTitle);
        statusText = (TextView) findViewById(R.id.tv_Tag);
        positionText = (TextView) findViewById(R.id.tv_radioFCurrPos);
        recordButton = (FontIconView) findViewById(R.id.btnRecord1);
        resetButton = (ImageButton) findViewById(R.id.btnReset);
        goLiveButton = (FontIconView) findViewById(R.id.btnGoLive1);
        itemListButton = (ImageButton) findViewById(R.id.btnItemList);
        recordTimeText = (TextView) findViewById(R.id.tv_RecordTime);
        handler = new Handler();
        AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
        AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right);
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_fade_in_center);
        AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

        // disable buttons by default until initialization
        recordButton.setEnabled(false);
        goLiveButton.setEnabled(false);
        albumTitleText.setText("Starting up...");
        recordButton.setTextColor(Color.LTGRAY);
        goLiveButton.setTextColor(Color.LTGRAY);

        // Start the stream
        startRadio();
    }

    /**
     * Prime a stream to be played via media player
     *
     */
    private void startRadio() {
        // All three controls are disabled before either branch runs. The adopt branch re-enables
        // them at once, while the new-player branch leaves that to onPrepared, the error listener
        // or the reset methods.
        goLiveButton.setEnabled(false);
        recordButton.setEnabled(false);
        resetButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // intercept player from background service
        if (RadioService.getInstance(getApplicationContext()).getPlayer() != null &&
                RadioService.getInstance(getApplicationContext()).getPlayer().isPlaying()) {
            // Reusing the service's playing player lets playback continue into this activity
            // instance. The recording session is taken from the service only when it holds one;
            // otherwise the current field is kept.
            player = RadioService.getInstance(getApplicationContext()).getPlayer();
            statusText.setText(R.string.radio_ready);
            goLiveButton.setEnabled(true);
            recordButton.setEnabled(true);
            resetButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if(RadioService.getInstance(getApplicationContext()).getRecordingSession() != null) {
                recordingSession = RadioService.getInstance(getApplicationContext()).getRecordingSession();
            }
            resetButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_reload_white_128));
            // Applies the same playing look as startPlayback, without calling player.start on a
            // player that is already running.
            if (player.isPlaying()) {
                // button showing STOP
                goLiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
                goLiveButton.setText(R.string.icon_stop_circle);
                goLiveButton.setActivated(true);
                albumTitleText.setText("Streaming Live");
                statusText.setText(R.string.radio_live);
                recordButton.setTextColor(getResources().getColor(R.color.red_light));
                recordButton.setText(R.string.icon_record_circle);
                recordButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                VisualizerAnimator.start(visualizer, RadioFActivity_vc.this);
                startPositionTimer();
                positionText.setText(formatTime(player.getCurrentPosition()));
                b_radioOff = false;
            } else {
                goLiveButton.setTextColor(Color.GRAY);
                goLiveButton.setText(R.string.icon_play_circle);
                goLiveButton.setActivated(false);
                recordButton.setTextColor(Color.LTGRAY);
                recordButton.setText(R.string.icon_record_circle);
                recordButton.setEnabled(false);
                positionTimer.cancel();
                VisualizerAnimator.stop(visualizer, RadioFActivity_vc.this);
                positionText.setText(formatTime(player.getCurrentPosition()));
                albumTitleText.setText("Radio Is Off");
                statusText.setText(R.string.radio_off);
            }
            // No preparation is pending on this path, so the 60 s connect check is not needed.
            connectTimer.cancel();
        } else {
            // prepare player to get album title and play stream
            statusText.setText(R.string.radio_init);
            albumTitleText.setText("Starting up...");
            String url = streamUrl;
            player = new MediaPlayer();
            // Routes the stream through the music audio stream, so the music volume controls it.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // A failure here only updates the texts. Execution still goes on to set the
                // listeners and call prepareAsync, whose failure is caught further down.
                player.setDataSource(url);
            } catch (Exception e) {
                statusText.setText(R.string.radio_offline);
                albumTitleText.setText("Radio could not be reached");
            }

            // Turn the radio off when info code 100 is reported
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {

                    if (what == 100) {
                        RadioFActivity_vc.this.TurnOffRadio(goLiveButton);
                    }
                    // Returning true reports every info event as handled; only code 100 has any
                    // effect.
                    return true;
                }
            });

            // buffering updates are not shown
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }

            });

            // Catch connection error, reset and attempt again
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // f_network is refreshed first, so every branch below judges the network as it
                    // is at the moment of the error, not as of the last timer tick.
                    try {
                        f_network = connectivityManager.getActiveNetworkInfo();
                        // Returns the player to its idle state, so any branch that calls
                        // startRadio or the reset methods starts from a clean player.
                        mp.reset();
                        recordButton.setTextColor(Color.LTGRAY);
                        recordButton.setText(R.string.icon_record_circle);
                        resetButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_reload_white_128));
                        goLiveButton.setTextColor(Color.GRAY);
                        goLiveButton.setText(R.string.icon_play_circle);
                        goLiveButton.setEnabled(true);
                        recordButton.setEnabled(false);
                        // MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_SERVER_DIED and MEDIA_ERROR_TIMED_OUT
                        // each return from their case. Any other code breaks out to the
                        // network-based decision after the switch.
                        switch (what) {
                            // With no usable network the player is just reset. With a network, the
                            // rest of this case picks between retrying the same URL, switching to
                            // the backup, and giving up.
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                // ignore playback error when internet is not available
                                if(f_network == null || f_network.getState() == NetworkInfo.State.DISCONNECTED ||
                                        f_network.getState() == NetworkInfo.State.UNKNOWN ||
                                        f_network.getState() == NetworkInfo.State.DISCONNECTING ||
                                        f_network.getState() == NetworkInfo.State.SUSPENDED){
                                    // player has stopped
                                    hardResetRadio(resetButton);
                                    statusText.setText("INTERNET UNAVAILABLE");
                                    albumTitleText.setText("Network Disconnected");
                                } else {
                                    // The disconnected states were excluded above, so the states
                                    // left are CONNECTING, which retries the same URL here, and
                                    // CONNECTED, which goes to the source-switch branch below.
                                    if (f_network != null && f_network.getState() != NetworkInfo.State.CONNECTED){
                                        if (f_network == null || f_network.getState() == NetworkInfo.State.CONNECTING) {
                                            hardResetRadio(resetButton);
                                            // retry connecting
                                            startRadio();
                                            // The title is set after startRadio, so it replaces
                                            // the "Starting up..." text that startRadio writes.
                                            albumTitleText.setText("Reconnecting...");
                                        } else if(streamUrl.equalsIgnoreCase(RadioConfig.getBackupUrl())) {
                                            hardResetRadio(resetButton);
                                            statusText.setText(R.string.radio_offline);
                                            albumTitleText.setText("Radio Currently Offline");
                                        } else {
                                            streamUrl = RadioConfig.getBackupUrl();
                                            albumTitleText.setText("Attempting source switch...");
                                            startRadio();
                                        }
                                    } else {
                                        // On a connected network the first failure switches to the
                                        // backup and restarts; a failure on the backup stops
                                        // retrying. For example, primary fails, so streamUrl
                                        // becomes the backup and startRadio runs; then the backup
                                        // fails, so the status reads "RADIO IS OFF".
                                        if(streamUrl.equalsIgnoreCase(RadioConfig.getBackupUrl())) {
                                            hardResetRadio(resetButton);
                                            statusText.setText("RADIO IS OFF");
                                            albumTitleText.setText("Broadcast currently unavailable");
                                        } else {
                                            streamUrl = RadioConfig.getBackupUrl();
                                            albumTitleText.setText("Attempting source switch...");
                                            startRadio();
                                        }
                                    }
                                }
                                return true;
                            // A dead server gets no retry and no source switch; the user has to
                            // restart.
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                hardResetRadio(resetButton);
                                statusText.setText("CONNECTION DIED");
                                albumTitleText.setText("Network Connection Interrupted");
                                return true;

                            // A timeout shows bad connectivity and then follows the same
                            // one-switch rule: try the backup once, and report offline if the
                            // backup itself timed out.
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                hardResetRadio(resetButton);
                                statusText.setText("BAD CONNECTIVITY");
                                albumTitleText.setText("Bad Network Connectivity");
                                if(streamUrl.equalsIgnoreCase(RadioConfig.getBackupUrl())) {
                                    hardResetRadio(resetButton);
                                    statusText.setText(R.string.radio_offline);
                                    albumTitleText.setText("Radio Currently Offline");
                                } else {
                                    streamUrl = RadioConfig.getBackupUrl();
                                    albumTitleText.setText("Attempting source switch...");
                                    startRadio();
                                }
                                return true;
                            default:
                                break;
                        }
                        // ensure player doesn't restart if radio is off
                        if(f_network == null || f_network.getState() == NetworkInfo.State.DISCONNECTED ||
                                f_network.getState() == NetworkInfo.State.UNKNOWN ||
                                f_network.getState() == NetworkInfo.State.DISCONNECTING ||
                                f_network.getState() == NetworkInfo.State.SUSPENDED) {
                            // Unlisted error codes get the same network checks as
                            // MEDIA_ERROR_UNKNOWN, so a lost network never restarts the player.
                            hardResetRadio(resetButton);
                            statusText.setText("INTERNET UNAVAILABLE");
                            albumTitleText.setText("Network Disconnected");

                        } else if (f_network != null && f_network.getState() != NetworkInfo.State.CONNECTED) {
                            if (f_network == null || f_network.getState() == NetworkInfo.State.CONNECTING) {
                                // retry connecting
                                hardResetRadio(resetButton);
                                startRadio();
                                albumTitleText.setText("Reconnecting...");
                            } else if(streamUrl.equalsIgnoreCase(RadioConfig.getBackupUrl())) {
                                hardResetRadio(resetButton);
                                statusText.setText(R.string.radio_offline);
                                albumTitleText.setText("Radio Currently Offline");
                            } else {
                                streamUrl = RadioConfig.getBackupUrl();
                                albumTitleText.setText("Attempting source switch...");
                                startRadio();
                            }
                        } else {
                            // On a connected network the bad-connectivity texts are written first,
                            // then replaced by either the offline texts or the source-switch
                            // texts.
                            hardResetRadio(resetButton);
                            statusText.setText("BAD CONNECTIVITY");
                            albumTitleText.setText("Bad Network Connectivity");
                            if(streamUrl.equalsIgnoreCase(RadioConfig.getBackupUrl())) {
                                hardResetRadio(resetButton);
                                statusText.setText(R.string.radio_offline);
                                albumTitleText.setText("Radio Currently Offline");
                            } else {
                                streamUrl = RadioConfig.getBackupUrl();
                                albumTitleText.setText("Attempting source switch...");
                                startRadio();
                            }
                        }
                    } catch (Exception ex) {

                    }
                    // presume an error is not fatal
                    return true;
                }
            });
          // activate listener after data is ready to stream
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // If the activity was destroyed while preparing, the prepared player is left
                    // unstarted and no views are touched.
                    if (isDestroyed()) {
                        // check if context is still around
                    } else {
                        try {
                            // identify album
                            statusText.setText(R.string.radio_ready);
                            goLiveButton.setEnabled(true);
                            goLiveButton.setPressed(true);
                            resetButton.setEnabled(true);
                            progressBar.setVisibility(View.INVISIBLE);
                            positionText.setText(formatTime(mp.getCurrentPosition()));
                            goLiveButton.setPressed(false);
                            albumTitleText.setText("Streaming Live");
                            // startPlayback calls player.start and updates the controls only if
                            // the player then reports playing.
                            startPlayback(goLiveButton);
                            startPositionTimer();
                            // Registering the player with the service is what lets startRadio in a
                            // later instance find it playing and adopt it.
                            RadioService.getInstance(getApplicationContext()).attachPlayer(mp);
                        } catch (Exception ex) {
                            statusText.setText(R.string.radio_offline);
                            albumTitleText.setText("Radio could not be started");
                            progressBar.setVisibility(View.INVISIBLE);
                            TurnOffRadio(goLiveButton);
                        }
                    }
                }

            });
            // Prepare player
            try {
                // prepareAsync returns at once, and the outcome arrives through onPrepared or
                // onError. connectTimer bounds the wait at 60 s.
                player.prepareAsync();
                // start a connection timer
                connectTimer.start();
            } catch (Exception e) {
                 statusText.setText(R.string.radio_offline);
                 progressBar.setVisibility(View.INVISIBLE);
            }
        }

        // listen for record button click
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Without the storage permission a request with code 1 is made.
                // onRequestPermissionsResult then starts the recording if the first permission is
                // granted.
                if (hasStoragePermission()) {
                    toggleRecording();
                } else {
                    ActivityCompat.requestPermissions(RadioFActivity_vc.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }

            }
        });

        // list button
        itemListButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                Intent listIntent = new Intent(v.getContext(), RecordListActivity.class);
                v.getContext().startActivity(listIntent);
            }
        });
        // Pressed state is set by hand on ACTION_DOWN, and the start/stop toggle fires only on
        // ACTION_UP.
        goLiveButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //set button pressed
                        v.setPressed(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        //set button released and click
                        v.setPressed(false);
                        toggleStartStop(goLiveButton);
                        break;
                }
                // Returning true consumes every touch event, so no separate click handling on this
                // button runs.
                return true;
            }
        });
    }

    /**
     * Below API 23 storage permissions are granted at install time, so true is returned. From API
     * 23 on, only WRITE_EXTERNAL_STORAGE is checked, although both storage permissions are
     * requested.
     */
    public boolean hasStoragePermission() {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        } else {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    // toggles between recording the stream and stopping the recording
    private void toggleRecording() {
        // record block
        if (!recording) {

            // get recording directory file list and generate file name
            File file = RadioConfig.getRecordingDir(getApplicationContext());
            // The next number comes from the count of entries in the recording directory, or 0 if
            // the directory is absent. For example, 3 entries give Recording_4.mp3; if that name
            // exists, the loop below tries Recording_5.mp3.
            int fn  = file.exists() ? file.listFiles().length : 0;
            String fileName = String.format("Recording_%s.mp3",String.valueOf(fn + 1));
            // A name still taken (after a delete or rename) moves on to the next number, so no
            // earlier recording is overwritten.
            while (new File(file, fileName).exists()) {
                fileName = String.format("Recording_%s.mp3", String.valueOf(++fn + 1));
            }
            // recording directory
            File fileDir = RadioConfig.getRecordingDir(getApplicationContext());
            // ensure directory exists and create a recording session instance
            if(!fileDir.exists()) {
                // make dir
                fileDir.mkdirs();
            }
            // create target file
            String sdRecordFile = String.format("%s/%s",fileDir.getAbsolutePath(),fileName);
            // initialize a new recording session to start a new recording
            createRecordingSession(sdRecordFile, fileName);
            // The flag is set only after the session has been created and started, so the next tap
            // takes the stop branch.
            recording = true;
            // update service singleton recording state
            RadioService.getInstance(getApplicationContext()).setRecording(recording);
            // While recording, the button shows the pause icon as the way to stop.
            recordButton.setTextColor(getResources().getColor(R.color.red_light));
                recordButton.setText(R.string.icon_pause_circle);
        } else {
            // The service is told that recording stopped and is set to record mode 1 before
            // stopStreaming finishes the session and clears the local fields.
            RadioService.getInstance(getApplicationContext()).setRecording(false);
            RadioService.getInstance(getApplicationContext()).setRecordMode(1);
            recording = false;
            stopStreaming();
            recordButton.setTextColor(getResources().getColor(R.color.red_light));
            recordButton.setText(R.string.icon_record_circle);
        }
    }

    /**
     * The order matters: the layout and the views come first, then timeFormatter and
     * connectivityManager, and initViews runs last because it starts the stream.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_f);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Add Toolbar to activity
        if( toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The "radioName" extra is read as a string resource id, with app_name as the default
            // when the extra is absent.
            getSupportActionBar().setTitle(getString(getIntent().
                    getIntExtra("radioName", R.string.app_name)));
        }
        // initialize local Objects
        powerLayout = (FrameLayout) findViewById(R.id.cl_layoutPower);
        powerBackground = (ImageView) findViewById(R.id.imgPowerBack);
        notifyCountText = findViewById(R.id.txtNotifyCount);
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_fade_in_center);
        timeFormatter = new TimeFormatter();
        // Load network state
       connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        f_network = connectivityManager.getActiveNetworkInfo();
        //get new records count from shared preference
        SharedPreferences shaPref = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
        // A positive count shows the badge with the fade animation; zero hides it, with "1" left
        // as its text. onResume repeats this check, so the badge is refreshed on every return to
        // the activity.
        int count = shaPref.getInt(getString(R.string.new_records_count), 0);
        if (count > 0) {
            notifyCountText.setText(String.valueOf(count));
            notifyCountText.startAnimation(fadeAnimation);
            notifyCountText.setVisibility(View.VISIBLE);
        } else {
            notifyCountText.setText("1");
            notifyCountText.setVisibility(View.INVISIBLE);
        }
        initViews();
    }

    /**
     * Destroy player and stop streamer on exit
     */
    protected void onDestroy() {
        // Only the timers and the recording sessions are stopped here. The player itself is not
        // reset, which lets a later instance's startRadio adopt it while it is still playing.
        super.onDestroy();
        positionTimer.cancel();
        connectTimer.cancel();
        RadioService.getInstance(getApplicationContext()).setRecordMode(0);
        // Both the activity's session and the service's session are finished, since the service
        // may hold one adopted from another instance.
        if(recordingSession != null) {recordingSession.finish(true);}
        if(RadioService.getInstance(getApplicationContext()).getRecordingSession() != null) {RadioService.getInstance(getApplicationContext()).getRecordingSession().finish(true);}
        recordTimer.cancel();
    }

    protected void onResume() {
        super.onResume();
        //get new records count from shared preference
        SharedPreferences shaPref = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
        int count = shaPref.getInt(getString(R.string.new_records_count), 0);
        if (count > 0) {
            notifyCountText.setText(String.valueOf(count));
            notifyCountText.startAnimation(fadeAnimation);
            notifyCountText.setVisibility(View.VISIBLE);
        } else {
            notifyCountText.setText("1");
            notifyCountText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only grantResults[0], the write permission, decides the outcome, and the request code is
        // not checked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            toggleRecording();
        }
    }

    /**
     *  Start playing the stream.  This is called after the media player has been prepared.
     *
     */
    private void startPlayback(View view) {
        // player.start is called only here, from onPrepared. If the player is not playing right
        // after start, the controls stay in the ready state and connectTimer keeps running, so its
        // 60 s finish can still reset the player.
        player.start();
        //animate background switch
        if (player.isPlaying()) {
            // The state flag is cleared only once playback is confirmed, so positionTimer goes
            // back to reporting buffering on stalls.
            VisualizerAnimator.start(visualizer, RadioFActivity_vc.this);
            b_radioOff = false;
            startPositionTimer();
            //set state animations and update notifications
            Transition t_stateAnimate = new AutoTransition();
            // The transition must begin before the button and background change, so that
            // AutoTransition animates those changes over 300 ms inside powerLayout.
            t_stateAnimate.addTarget(view);
            t_stateAnimate.addTarget(powerBackground);
            t_stateAnimate.setDuration(300);
            TransitionManager.beginDelayedTransition(powerLayout, t_stateAnimate);
            goLiveButton.setActivated(true);
            recordButton.setEnabled(true);
            recordButton.setTextColor(getResources().getColor(R.color.red_light));
            recordButton.setText(R.string.icon_record_circle);
            // button showing STOP
            goLiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
            goLiveButton.setText(R.string.icon_stop_circle);
            statusText.setText(R.string.radio_live);
            albumTitleText.setText("Streaming Live");
            // Playback has started, so the 60 s connection check is no longer needed.
            connectTimer.cancel();
        }
    }

    /**
     *  Turn the radio off and reset the controls
     * @param view
     */
    public void TurnOffRadio(View view) {
        // Stops the timers, resets the player and puts the controls in the off state. Callers such
        // as positionTimer may overwrite the status texts afterwards.
        albumTitleText.setText("Radio Is Off");

        positionTimer.cancel();
        connectTimer.cancel();
        // formatTime(0) gives "00:00".
        positionText.setText(formatTime(0));
        // After this reset, the next play request goes through startRadio, which builds a new
        // player unless the service's player is playing.
        player.reset();
        // Set before any later timer tick can run, so the status reads off rather than buffering.
        b_radioOff = true;
        //set state animations and update notifications
        Transition t_stateAnimate = new AutoTransition();
        t_stateAnimate.addTarget(view);
        t_stateAnimate.addTarget(powerBackground);
        t_stateAnimate.setDuration(300);
        TransitionManager.beginDelayedTransition(powerLayout, t_stateAnimate);
        goLiveButton.setActivated(false);
        recordButton.setEnabled(false);
        //disable stream recording
        if (recordingSession != null) {
            // Recording stops only when a session exists and is not already finished, which avoids
            // finishing the same session twice.
            if(!recordingSession.isFinished()) {
                stopStreaming();
            }
        }
        recordButton.setEnabled(false);
        VisualizerAnimator.stop(visualizer, RadioFActivity_vc.this);
        goLiveButton.setTextColor(Color.GRAY);
        goLiveButton.setText(R.string.icon_play_circle);
        recordButton.setTextColor(Color.LTGRAY);
        recordButton.setText(R.string.icon_record_circle);
        // The play button stays enabled in the off state, so the user can restart the stream.
        goLiveButton.setEnabled(true);
        // hide spinner
        progressBar.setVisibility(View.INVISIBLE);
        // track stream status
        statusText.setText("OFF");
    }

    /**
     *  Restart a stream
     * @param view
     */
    public void resetRadio(View view) {
        // Shows the blue reload icon on the pressed button while reconnecting. The white icon
        // comes back when the error listener runs or when startRadio adopts a playing service
        // player.
        albumTitleText.setText("Reconnecting...");
        Glide.with(this)
                .load(R.drawable.icon_reload_blue_128)
                .into((ImageButton) view);
        // The current player is reset before startRadio either adopts the service's playing player
        // or builds a new one.
        player.reset();
        resetButton.setEnabled(false);
        startRadio();
    }

    /**
     *  Reset the player and show the radio as offline
     * @param view
     */
    public void hardResetRadio(View view) {
        player.reset();
        // The player is reset even after destruction, but the views are updated only while the
        // activity is alive. Callers overwrite the status text after this call.
        if (isDestroyed()) {
            // check if context is still around
        } else {
            goLiveButton.setTextColor(Color.GRAY);
            goLiveButton.setText(R.string.icon_play_circle);
            recordButton.setTextColor(Color.LTGRAY);
            recordButton.setText(R.string.icon_record_circle);
            recordButton.setEnabled(false);
            goLiveButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setText(R.string.radio_offline);
            connectTimer.cancel();
            if (recordingSession != null) {
                if(!recordingSession.isFinished()) {
                    stopStreaming();
                }
            }
        }
    }

    /**
     * Restart the stream if it is playing
     * @param view
     */
    public void toggleOnOff(View view) {
        // Acts only on a playing player. If the service holds that same playing player, startRadio
        // just refreshes the controls.
        if (player != null) {
            if (player.isPlaying()) {
                startRadio();
            }
        }
    }

    /**
     *  Toggle visual indicator and stream state
     * @param view
     */
    public void toggleStartStop(View view) {

        // A playing player is turned off; otherwise startRadio either adopts the service's player
        // or builds a new one. This assumes startRadio has already assigned player.
        if (player.isPlaying()) {
            TurnOffRadio(goLiveButton);
        } else {
            startRadio();
        }
    }

    /**
     * Create a new recording sessionInfo flagged for file export only
     * @param filePath
     */
    public void createRecordingSession(String filePath, String fileName) {
        // The session receives the views and recordTimer it updates while it runs. Registering it
        // with the service lets onDestroy and a later startRadio reach it.
        recordingSession = new RecordingSession(getApplicationContext(), progressBar, albumTitleText, null, filePath, fileName, recordButton, recordTimeText, itemListButton, recordTimer, notifyCountText);
        //start streaming to new streamId
        recordingSession.start(streamUrl, filePath, null);
        // Hold reference to current recording service
        RadioService.getInstance(getApplicationContext()).setRecordingSession(recordingSession);
    }

    /**
     * Stop the current recording and reset the record timer
     */
    public void stopStreaming() {

        // This runs from several stop paths even when nothing is recording, and it always restores
        // the "Streaming Live" title.
        recordTimeText.setText("");
        albumTitleText.setText("Streaming Live");

        if(recordingSession != null) {
            // finish the current recording
            recordingSession.finish(true);
        }
        // The service's reference is cleared, but the local recordingSession field is kept, which
        // is why the stop paths check isFinished before stopping it.
        RadioService.getInstance(getApplicationContext()).setRecordingSession(null);
        recordTimer.cancel();
        recordElapsedMillis = 0;
        recording = false;
    }

    /**
     * Format a position in milliseconds as mm:ss or hh:mm:ss
     *
     * @param mills position in milliseconds
     * @return formatted time
     */
    private String formatTime(double mills){
        // Worked example: 3,725,000 ms gives secs 3725, hour 1, min 2, sec 5, so "01:02:05".
        // 65,000 ms gives hour 0, so "01:05". Each part is zero-padded to two digits.
        double secs = mills / 1000;
        int hour = (int) Math.floor(secs / 3600);
        int min  = (int) Math.floor((secs % 3600) / 60);
        int sec  = (int) Math.floor(secs % 60);

        String str_min = String.valueOf(min);
        String str_hour = String.valueOf(hour);
        String str_sec = String.valueOf(sec);
        if (min < 10)   str_min  = "0" + str_min;
        if (hour < 10)  str_hour = "0" + str_hour;
        if (sec < 10)   str_sec  = "0" + str_sec;

        if (hour>0) return str_hour + ":" + str_min + ":" + str_sec;
        else if (hour>0) return null;
        else return str_min + ":" + str_sec ;
    }

    /**
     * Start position timer, must halt later
     */
    private void startPositionTimer() {
        // Each start must be matched by a cancel before the activity goes away; the cancels are in
        // TurnOffRadio, onDestroy, onBackPressed and the home-button handler.
        positionTimer.start();
    }

    /**
     *  Go back when the up arrow is pressed
      * @return a boolean 
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle back button display
        int id = item.getItemId();
        // The timers are cancelled before leaving so that their ticks no longer touch this
        // activity's views; onBackPressed cancels them again.
        if (id == android.R.id.home) {
            // Halt timers on exit
            positionTimer.cancel();
            connectTimer.cancel();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     *  handle post create body
     * @param savedInstanceState
     * @param persistentState
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);

    }

    /**
     * Stop recording and timers when going back
     */
    public void onBackPressed() {
        // The recording and the timers are stopped after the back navigation has been handed to
        // super, and any failure while stopping is ignored.
        super.onBackPressed();
        try {
            // halt watchers and disconnect radio stream
            stopStreaming();
            positionTimer.cancel();
            connectTimer.cancel();
        } catch (Exception ex) { }
    }

    /**
     * Any recording ends once the activity is no longer visible, and the receivers registered in
     * onStart are removed here.
     */
    protected void onStop() {
        super.onStop();
        // stop recording
        stopStreaming();
        recordElapsedMillis = 0;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    protected void onStart() {
        super.onStart();
        // "BroadcastNotification" intents go to toastReceiver, and "BroadcastTodaysDevotion"
        // intents go to notificationReceiver. Both stay registered only until onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver,
                new IntentFilter("BroadcastNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("BroadcastTodaysDevotion"));

    }


    private BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LayoutInflater inflater = getLayoutInflater();
            // The custom toast layout is inflated against the container found in this activity,
            // and the intent's "message" extra is shown with it.
            View toastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));
            MessageHelper.getInstance(RadioFActivity_vc.this).showToast(intent.getStringExtra("message"), toastLayout);
        }
    };


    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // remove notification by id
            try {
                // The "notifyid" extra defaults to -1 when it is absent, and any failure to cancel
                // is ignored so that the message below is still shown.
                NotificationManagerCompat.from(RadioFActivity_vc.this).cancel(intent.getIntExtra("notifyid", -1));
            } catch (Exception e) {
                //no notification to dismiss
            }
            // The message is shown on powerLayout with an action that opens AudioParentActivity.
            MessageHelper.getInstance(RadioFActivity_vc.this).showNotification(intent.getStringExtra("message"), powerLayout, R.string.devotion_notification_action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent audioIntent = new Intent(RadioFActivity_vc.this, AudioParentActivity.class);
                    RadioFActivity_vc.this.startActivity(audioIntent);
                }
            });
        }

    };

}
