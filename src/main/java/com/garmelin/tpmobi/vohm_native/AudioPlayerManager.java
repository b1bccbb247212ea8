/*
 * Keeps one shared audio player per process and drives a set of attached views from its state.
 * attach stores the views, URL, titles and category, then builds a SimpleExoPlayer, registers a
 * PlayerListener and prepares a progressive media source. A later attach while a player exists
 * only toggles play and pause. PlayerListener turns buffering, ready, ended and error states into
 * updates of the title view, progress bar, seek bar and wave animation, and the ready state starts
 * playback through play(). progressTimer refreshes the time text and seek bar every 500 ms while
 * playing. stop or release tears the player down and nulls it, so the next attach builds a fresh
 * one.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Player;
import com.narayanacharya.waveview.WaveView;

public class AudioPlayerManager {
    /**
     * Assigned only in the constructor, so it keeps the context from the first getInstance call;
     * contexts passed to later calls are ignored.
     */
    private static Context appContext;
    private static AudioPlayerManager instance = null;
    ProgressBar progressBar;
    String title;
    SeekBar seekBar;
    View containerView;
    ImageButton playButton;
    android.support.v7.app.ActionBar actionBar;
    String userAgent = VohApi.getUserAgent();
    String playerId = VohApi.getPlayerId();
    SimpleExoPlayer player;
    WaveView waveView;
    MediaMetadataRetriever metadataRetriever;
    TextView currentTimeText;
    TextView durationText;
    Handler handler;
    private String mediaTitle;
    private String category;
    private View rootView;
    private String url = "";
    private String savedUrl = "";
    /**
     * Holds "false", "true" or "stopped" as set in this class; STATE_ENDED leaves it at "false"
     * because it overrides the "stopped" written by resetRadio.
     */
    private String playState = "false";
    private String lastStatus = "";
    private FloatingActionButton playFab;
    private FloatingActionButton secondaryFab;
    private boolean autoPlay;
    /**
     * Set true after each processed seek and back to false once the ready state starts playback.
     */
    private boolean preparing = false;
    private PlayerListener listener;
    /**
     * Refreshed from player.getDuration() on STATE_READY and on each progressTimer tick while
     * playing.
     */
    private int durationMs = 0;
    private Thread looperThread = new Thread(new Runnable() {
        @Override
        public void run() {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        }
    });

    private AudioPlayerManager(Context context) {
        appContext = context;
    }

    /**
     * Synchronized so two threads racing on the first call cannot create two managers.
     */
    public static synchronized AudioPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayerManager(context);
        }
        return instance;
    }

    /**
     * Turns a millisecond count into "mm:ss", or "hh:mm:ss" from one hour up. After the first
     * division the parameter holds seconds. For 3725000 ms: 3725 s, hour = floor(3725 / 3600) = 1,
     * min = floor(125 / 60) = 2, sec = floor(3725 % 60) = 5, giving "01:02:05". For 83000 ms: 83 s
     * gives hour 0, so the hour field is dropped and the result is "01:23".
     */
    private String formatTime(double milliseconds) {
        milliseconds = milliseconds / 1000;
        String minute = "00";
        String time = "00:00";
        String second = "00";

// unit lengths, in seconds
        final double SECOND = 1;
        final double MINUTE = 60;
        final double HOUR = 3600;
        double hour = Math.floor(milliseconds / HOUR);
        double min = Math.floor(milliseconds % HOUR / MINUTE);
        double sec = Math.floor(milliseconds % MINUTE / SECOND);

        if (min < 10)
            minute = "0" + String.valueOf((int) min);
        else
            minute = String.valueOf((int) min);
        // time holds only the zero-padded hour part here; the full string is assembled below.
        if (hour < 10)
            time = "0" + String.valueOf((int) hour);
        else
            time = String.valueOf((int) hour);
        if (sec < 10) second = "0" + String.valueOf((int) sec);
        else
            second = String.valueOf((int) sec);

        if (hour <= 0)
            return minute + ":" + second;
        else if (hour > 0) return time + ":" + minute + ":" + second;


        return null;
    }

    /**
     * Builds the ExoPlayer with default renderers, track selector and load control, then hands off
     * to loadMedia. playFab stays disabled until the listener sees STATE_READY.
     */
    private void initPlayer() {
        playFab.setEnabled(false);

        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(true);
        }
        player = new SimpleExoPlayer.Builder(appContext.getApplicationContext(), new DefaultRenderersFactory(appContext.getApplicationContext())).setTrackSelector(new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(appContext.getApplicationContext())).setLoadControl(new DefaultLoadControl()).build();
        // Set before preparing, so the ready state sees getPlayWhenReady() true and calls play()
        // without a tap.
        player.setPlayWhenReady(true);

        // A failure to read metadata from the URL is swallowed, and the player still loads the
        // media.
        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(this.url);
        } catch (Exception e) {

        }


        // The listener is registered before loadMedia prepares the source, so the buffering and
        // ready events caused by prepare reach it.
        player.addListener(listener);
        loadMedia();

    }

    private void loadMedia() {
        try {
            com.google.android.exoplayer2.source.MediaSource mediaSource = null;
            SimpleExoPlayer player = null;


            if (this.url.contains("http://")) {
                Log.e("Audio URL", this.url);
                Uri rawRingUri = Uri.parse(this.url);
                mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory("VOHHM-player"))
                        .createMediaSource(rawRingUri);
                player = this.player;
            } else {
                Uri rawRingUri = Uri.parse(this.url);
                mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(appContext.getApplicationContext(), "VOHHM-player"))
                        .createMediaSource(rawRingUri);
                player = this.player;
            }
            // resetPosition and resetState are both true, so playback starts from the beginning
            // with no state carried over from an earlier source.
            player.prepare(mediaSource, true, true);
        } catch (SecurityException securityException) {
        } catch (Exception e) {


            // A SecurityException ends the load with no message. Any other failure writes the
            // error to the title view, and only when an action bar was attached.
            if (actionBar != null)
                OfflinePinStore.getInstance(appContext).getTitleView().setText("could not play this media");
        }
    }

    /**
     * Called from play() on every start or resume; pause() and stop() cancel it.
     */
    private void startProgressTimer() {
        progressTimer.start();
    }

    public String getPlayState() {
        return this.playState;
    }

    /**
     * time is in milliseconds, the same unit as the seek bar range. The listener's
     * onPositionDiscontinuity and onSeekProcessed react after the seek.
     */
    public void seekTo(int time, View view) {
        if (actionBar != null)
            OfflinePinStore.getInstance(appContext).getTitleView().setText("seeking...");
        player.seekTo(time);

    }


    /**
     * Starts false, so the first toggle on a fresh manager pauses rather than plays.
     */
    boolean paused = false;

    /**
     * Does nothing while no player exists. Otherwise it requests playback, swaps the given
     * button's icon to pause, restarts the progress timer and records the media title as the last
     * status. The view must be a FloatingActionButton, or the cast throws.
     */
    public void play(View view) {

        if (player != null) {
            player.setPlayWhenReady(true);
            this.paused = false;
            // The wave animation is resumed only when it already has a positive amplitude.
            if (this.waveView.getAmplitude() > 0.0f) this.waveView.play();
            this.seekBar.setEnabled(true);
            ((FloatingActionButton) view).setImageDrawable(appContext.getResources().getDrawable(R.drawable.exo_controls_pause));
            if (actionBar != null)
                OfflinePinStore.getInstance(appContext).getTitleView().setText("Now playing");
            startProgressTimer();

            this.setLastStatus(this.mediaTitle);
            setPlayState("true");
            autoPlay = false;
            progressBar.setVisibility(View.INVISIBLE);
            Log.e("START CALLED", "Paused => " + String.valueOf(this.paused) + ", getPlayWhenReady => " + this.player.getPlayWhenReady());

        }
    }

    /**
     * Does nothing while no player exists. It cancels both timers and releases the player before
     * touching any view, then saves the title under a key chosen by the category. The outer catch
     * swallows any failure, and everything after the failing step is skipped; a null category, for
     * example, throws in the switch, so the last status, paused flag and URL are left unchanged.
     */
    public void stop(View view, int imageResource) {
        if (player != null)
            try {
                connectTimer.cancel();
                progressTimer.cancel();


                player.stop();
                player.clearMediaItems();
                // After release the field is nulled, so a later attach takes the branch that
                // builds a new player.
                player.release();
                player = null;
                // View updates sit in their own try, so a failure here, such as a view that is not
                // a FloatingActionButton, still lets the title be saved below.
                try {
                    seekBar.setProgress(0);
                    view.setEnabled(true);
                    playFab.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.exo_controls_play));
                    playFab.setEnabled(true);
                    ((FloatingActionButton) view).setImageDrawable(appContext.getResources().getDrawable(imageResource));
                    progressBar.setVisibility(View.GONE);
                    seekBar.setEnabled(false);
                    progressBar.setVisibility(View.GONE);
                    AppUtils.WaveAnimations.stopWave(waveView, appContext);

                } catch (Exception e) {
                }
                if (actionBar != null)
                    OfflinePinStore.getInstance(appContext).getTitleView().setText(String.format("%s%s", "Recent: ", title));

                // Each category writes to its own store method. "Bible%20Studies" is matched as
                // the URL-encoded literal, and a category with no case saves nothing.
                switch (this.category) {
                    case "RECORDED_AUDIOS":
                        // A presenter's play button comes here too; its screen reads saveAudioPreference's key.
                        if (rootView.getContext() instanceof RecordListActivity) {
                            OfflinePinStore.getInstance(appContext).saveRecordedAudios(title);
                            break;
                        }
                        OfflinePinStore.getInstance(appContext).saveAudioPreference(title);
                        break;
                    case "TOPIC_AUDIOS":
                        OfflinePinStore.getInstance(appContext).saveSeriesPreference(title);
                        break;
                    case "SERIES_AUDIOS":
                        OfflinePinStore.getInstance(appContext).saveStudyPreference(title);
                        break;
                    case "PRESENTER_AUDIOS":
                        OfflinePinStore.getInstance(appContext).saveAudioPreference(title);
                        break;
                    case "Bible%20Studies":
                        OfflinePinStore.getInstance(appContext).saveLastStudyAudio(title);
                        break;
                    case "Devotionals":
                        OfflinePinStore.getInstance(appContext).saveLastDevotionAudio(title);
                        break;
                }

                setLastStatus("");
                this.paused = true;
                // Clearing the URL lets callers of getUrl see that nothing is loaded, while
                // getSavedUrl still returns any earlier snapshot.
                this.url = "";
                AppUtils.WaveAnimations.stopWave(waveView, appContext);
            } catch (Exception e) {
            }
    }

    /**
     * Only the first call after a player is released takes the arguments. It stores them, shows
     * the loading state and builds the player. While a player exists, every argument is ignored
     * and the call toggles play and pause on the previously stored playFab.
     */
    public void attach(SimpleExoPlayer player, WaveView waveView, ProgressBar progressBar, TextView currentTimeText,
                       TextView durationText, SeekBar seekBar, FloatingActionButton playFab,
                       ImageButton playButton, FloatingActionButton secondaryfab, String url, String mediaTitle,
                       android.support.v7.app.ActionBar actionBar, String title, View rootView, String category, View containerView) {
        if (this.player == null) {
            this.setLastStatus(mediaTitle);
            this.progressBar = progressBar;
            this.waveView = waveView;
            this.url = url;
            this.currentTimeText = currentTimeText;
            this.durationText = durationText;
            this.seekBar = seekBar;
            this.secondaryFab = secondaryfab;
            this.playButton = playButton;
            this.playFab = playFab;
            this.actionBar = actionBar;
            this.title = title;
            this.mediaTitle = mediaTitle;
            // new Handler() binds to the calling thread's Looper, so attach must run on a thread
            // that has one, such as the main thread.
            handler = new Handler();
            this.rootView = rootView;
            this.category = category;
            this.containerView = containerView;
            // The spinner stays visible until STATE_READY or an error hides it.
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
            if (this.actionBar != null)
                OfflinePinStore.getInstance(appContext).getTitleView().setText("loading playback...");
            listener = new PlayerListener();
            initPlayer();
        } else {
            // Uses the stored playFab, not the one passed in.
            toggleStartStop(this.playFab);
        }
    }

    /**
     * Counts 60 s with 1 s ticks that do nothing. On finish it shows the connection message when
     * player.getPlayWhenReady() is false. A null player throws, and the catch only logs.
     */
    CountDownTimer connectTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            try {
                if (!player.getPlayWhenReady()) {
                    Toast.makeText(appContext, "Could not connect to the remote server. Please check your internet connection , and then RELOAD", Toast.LENGTH_SHORT).show();
                    if (actionBar != null)
                        OfflinePinStore.getInstance(appContext).getTitleView().setText("Last Attempted: " + title);
                }
                this.cancel();
            } catch (Exception e) {
                Log.e("Connect Timer", e.getMessage());
            }
        }
    };

    /**
     * Runs for 360000000 ms, which is 100 hours, with a tick every 500 ms, so in practice it stops
     * only when cancelled.
     */
    CountDownTimer progressTimer = new CountDownTimer(360000000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // While the player is paused or gone, each tick only stops the wave. For a
                // position of 83000 ms the text reads "01:23" and the seek bar progress is 83000.
                if (player != null && player.getPlayWhenReady()) {
                    currentTimeText.setText(formatTime((double) player.getCurrentPosition()));
                    // Progress is in milliseconds, matching the max set from getDuration() on
                    // STATE_READY.
                    seekBar.setProgress((int) player.getCurrentPosition());
                    durationMs = (int) player.getDuration();
                } else {

                    AppUtils.WaveAnimations.stopWave(waveView, appContext);
                }
            } catch (Exception e) {

            }
        }


        @Override
        public void onFinish() {
        }


    };

    public void setPlayState(String status) {
        this.playState = status;
    }

    public void setAutoPlay(boolean shouldAutoPlay) {
        this.autoPlay = shouldAutoPlay;
    }

    /**
     * Toggles playback using the paused flag, then fires playButton's own click handler through
     * performClick. Any exception is swallowed, including the one thrown when playButton was never
     * attached.
     */
    public void onPlayClicked() {
        try {
            if (this.player != null) {
                if (!paused)
                    pause(playFab);
                else
                    play(playFab);
            }
            playButton.animate();
            playButton.invalidate();
            playButton.performClick();
        } catch (Exception e) {

        }
    }

    /**
     * Mirror of play(): clears the playback request, swaps the icon to play and cancels the
     * progress timer so the time text freezes. The view must be a FloatingActionButton.
     */
    public void pause(View view) {
        if (player != null) {
            player.setPlayWhenReady(false);
            this.paused = true;
            ((FloatingActionButton) view).setImageDrawable(appContext.getResources().getDrawable(R.drawable.exo_controls_play));
            if (actionBar != null)
                OfflinePinStore.getInstance(appContext).getTitleView().setText("Playback paused");
            waveView.pause();
            progressBar.setVisibility(View.INVISIBLE);
            progressTimer.cancel();
            AppUtils.WaveAnimations.stopWave(waveView, appContext);
            Log.e("STOP CALLED", "Paused => " + String.valueOf(this.paused) + ", getPlayWhenReady => " + this.player.getPlayWhenReady());

        }
    }

    public void setLastStatus(String status) {
        this.lastStatus = status;
    }

    /**
     * The URL is cleared and both timers are cancelled before the player is touched. If no player
     * exists, player.stop() throws into the catch, and these resets have still happened.
     */
    public void release() {
        try {
            url = "";
            progressTimer.cancel();
            connectTimer.cancel();
            player.stop();
            player.removeListener(listener);
            player.release();
            player = null;

        } catch (Exception e) {
        }
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Snapshots the current URL. stop and release clear url, but the snapshot survives until the
     * next call.
     */
    public void saveUrl() {
        this.savedUrl = this.getUrl();
    }

    public String getSavedUrl() {
        return this.savedUrl;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Used when playback ends. It rewinds to 0, zeroes the time text and seek bar, and sets paused
     * to true so the next toggle calls play() from the start. It needs an attached player and
     * views and does not catch.
     */
    public void resetRadio(View view) {
        ((FloatingActionButton) view).setImageDrawable(appContext.getResources().getDrawable(R.drawable.exo_controls_play));
        currentTimeText.setText("00:00");
        seekBar.setProgress(0);
        setPlayState("stopped");
        AppUtils.WaveAnimations.stopWave(waveView, appContext);
        player.seekTo(0L);
        progressBar.setVisibility(View.INVISIBLE);
        this.paused = true;
        AppUtils.WaveAnimations.stopWave(waveView, appContext);
    }

    /**
     * Does nothing while no player exists; otherwise the paused flag picks pause or play for the
     * given view.
     */
    public void toggleStartStop(View view) {
        if (player != null)
            if (!paused) pause(view);
            else play(view);
    }

    /**
     * Receives ExoPlayer events and mirrors them in the attached views and the manager's state.
     */
    private class PlayerListener implements Player.EventListener {

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onIsLoadingChanged(isLoading);
        }

        /**
         * Each completed seek re-requests playback. The next STATE_READY then sees
         * getPlayWhenReady() true and calls play(), which clears the paused flag.
         */
        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();

            preparing = true;
            player.setPlayWhenReady(true);
            if (actionBar != null)
                OfflinePinStore.getInstance(appContext).getTitleView().setText("Preparing playback...");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);

            switch (playbackState) {
                case 0:
                case Player.STATE_IDLE:
                    if (actionBar != null)
                        OfflinePinStore.getInstance(appContext).getTitleView().setText("Seeking...");
                    break;
                // With no action bar, the wave is left untouched as well as the title.
                case Player.STATE_BUFFERING:
                    if (actionBar != null) {
                        OfflinePinStore.getInstance(appContext).getTitleView().setText("buffering...");
                        if (player.getPlayWhenReady())
                            waveView.pause();
                        else
                            AppUtils.WaveAnimations.stopWave(waveView, appContext);
                    }
                    break;
                // Ready: enables playFab and sets the seek bar range, then starts through play()
                // only when player.getPlayWhenReady() is true.
                case Player.STATE_READY:
                    try {
                        if (actionBar != null)
                            OfflinePinStore.getInstance(appContext).getTitleView().setText("Playback ready");
                        playFab.setEnabled(true);
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.e("On PREPARED", "trying to call 'getCurrentPoition()'");
                        currentTimeText.setText(formatTime((double) player.getCurrentPosition()));
                        durationText.setText(formatTime((double) player.getDuration()));
                        // The duration is cast to int milliseconds, so the seek bar range matches
                        // the progress values the timer writes.
                        seekBar.setMax((int) player.getDuration());
                        durationMs = (int) player.getDuration();

                        playFab.setImageDrawable(appContext.getResources().getDrawable(R.drawable.exo_controls_play));
                        if (player.getPlayWhenReady()) {
                            play(playFab);
                            AppUtils.WaveAnimations.startWave(waveView, appContext);
                            preparing = false;
                        }

                    } catch (Exception e) {
                        if (actionBar != null) {
                            OfflinePinStore.getInstance(appContext).getTitleView().setText("Could not play this media");
                            progressBar.setVisibility(View.INVISIBLE);
                            AppUtils.WaveAnimations.stopWave(waveView, appContext);
                        }

                    }
                    // Runs after both the try and the catch, so the spinner is hidden either way.
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case Player.STATE_ENDED:
                    // resetRadio sets playState to "stopped"; the next line overrides it with
                    // "false".
                    resetRadio(playFab);
                    setAutoPlay(true);
                    setPlayState("false");
                    if (actionBar != null)
                        OfflinePinStore.getInstance(appContext).getTitleView().setText("Playback ended");
                    // Cleared after the rewind, so the player stays paused at position 0 instead
                    // of replaying.
                    player.setPlayWhenReady(false);
                    AppUtils.WaveAnimations.stopWave(waveView, appContext);
                    break;
            }
        }


        @Override
        public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }


        /**
         * Only source errors show a snackbar. Every error calls stop(), which releases the player
         * and nulls it, and then the playback views are reset.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Player.EventListener.super.onPlayerError(error);
            if (error.type == ExoPlaybackException.TYPE_SOURCE)
                MessageNotifier.getInstance(appContext).showSnackbar("could not play this media.", rootView);
            stop(playButton, R.drawable.close_gray);
            setPlayState("false");
            setLastStatus("");
            seekBar.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
            if (actionBar != null) OfflinePinStore.getInstance(appContext).getTitleView().setText("playback error");
            AppUtils.WaveAnimations.stopWave(waveView, appContext);

        }

        @Override
        public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }

        /**
         * Shows the spinner on any position jump; the next STATE_READY hides it again.
         */
        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.EventListener.super.onPositionDiscontinuity(reason);

            if (actionBar != null)
                OfflinePinStore.getInstance(appContext).getTitleView().setText("Seeking...");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelection) {
            Player.EventListener.super.onTracksChanged(trackGroups, trackSelection);
        }
    }


}
