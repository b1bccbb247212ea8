/*
 * Binds each AudioApiModel to a list row that shows its title, presenter, size in megabytes and a
 * round thumbnail, and wires that row to one shared player panel owned by PresenterAudiosActivity.
 * bindAudio swaps the activity's player views into the holder and hands the row values to a new
 * AudioItemBinder, whose run() chooses local or remote playback, reattaches any running download
 * and installs every listener. Playback goes through the AudioPlayerManager singleton, whose
 * play-state string ("false", "true" or "stopped") the listeners read and write. Selection for
 * deletion and download bookkeeping live in the OfflinePinStore singleton, and row clicks,
 * downloads and deletions also write fields on the activity.
 */
package com.garmelin.tpmobi.vohm_native;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.narayanacharya.waveview.WaveView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("UnusedAssignment")
public class AudioListAdapter extends RecyclerView.Adapter {
    /**
     * Set and started by startDownload with the progress drawable of whichever row last began a
     * download, so one field is shared by all rows of this adapter.
     */
    AnimationDrawable indeterminateAnimation;
    /**
     * The constructor sets activity and presenterActivity from the same argument and this class
     * never reassigns either, so both name one object and the code uses them interchangeably.
     */
    PresenterAudiosActivity activity;
    RecyclerView recyclerView;
    android.support.v7.app.ActionBar actionBar;
    /**
     * Positions given to bindAudio index straight into this list. The same reference is handed to
     * the activity as audioModels, to download requests and tasks, and to
     * AudioAdapter.removeAudioRow during offline deletion.
     */
    private final List<AudioApiModel> audios;
    PresenterAudiosActivity presenterActivity;
    private int lastTouchAction;

    /**
     * The action bar and recycler view are stored only to be passed on later, to
     * AudioPlayerManager.attach, download tasks, sessions and row removal.
     */
    public AudioListAdapter(List<AudioApiModel> audios, android.support.v7.app.ActionBar actionBar, RecyclerView recyclerView, PresenterAudiosActivity activity) {
        this.audios = audios;
        this.actionBar = actionBar;
        this.recyclerView = recyclerView;
        this.presenterActivity = activity;
        this.activity = this.presenterActivity;
    }

    /**
     * Resolves one audiorv_list_item row's views once per inflation. bindAudio then overwrites
     * durationText, playerLayout, playButton, seekBar, progressBar and closeButton with the
     * activity's player-panel views, so after binding only the thumbnail, title, author, size
     * text, bookmark, remove and stop buttons and download progress still point into the row.
     */
    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, durationText,
                authorText, totalDurationText;
        public ImageButton bookmarkButton, closeButton, stopButton;
        public Button removeButton;
        public FloatingActionButton playButton;
        public CircularNetworkImageView thumbnail;
        public View rootView;
        public ConstraintLayout playerLayout;
        SeekBar seekBar;
        ProgressBar progressBar, downloadProgress;
        public TextView todaysDevotionText;
        public WaveView waveView;
        TextView currentPositionText;
        TextView nowPlayingTitle, nowPlayingAuthor, nowPlayingExtra;
        AppCompatImageView coverImage;

        /**
         * nowPlayingTitle, nowPlayingAuthor, nowPlayingExtra, coverImage and waveView are not
         * looked up here; they stay null until bindAudio fills them from the activity.
         */
        public AudioViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.imgIcon);
            titleText = v.findViewById(R.id.tvTitle);
            durationText = v.findViewById(R.id.tv_Duration);
            bookmarkButton = v.findViewById(R.id.btnBookmark);
            removeButton = v.findViewById(R.id.btnRemove);
            authorText = v.findViewById(R.id.tv_Author);
            playerLayout = v.findViewById(R.id.cl_Player);
            closeButton = v.findViewById(R.id.btnClose);
            playButton = v.findViewById(R.id.btnPlay);
            stopButton = v.findViewById(R.id.btnStop);
            seekBar = v.findViewById(R.id.seek_NowPlaying);
            progressBar = v.findViewById(R.id.progressBar);
            downloadProgress = v.findViewById(R.id.progressDownload);
            // Despite its name, totalDurationText receives the file size label in bindAudio.
            totalDurationText = v.findViewById(R.id.tvDuration);
            currentPositionText = v.findViewById(R.id.tv_CurPos);
            todaysDevotionText = v.findViewById(R.id.tv_TodaysDev);
            rootView = v;
        }
    }

    /**
     * Returns 0 for a null or empty list, and also when reading the list throws, so RecyclerView
     * shows no rows rather than failing.
     */
    @Override
    public int getItemCount() {
        int sz = 0;
        try {
            if (audios != null && !audios.isEmpty()) {
                sz = audios.size();
            }
        } catch (Exception e) {

        }
        return sz;
    }

    /**
     * Inflates with attachToRoot false, as RecyclerView requires: the parent supplies layout
     * params but RecyclerView adds the view itself.
     */
    public AudioViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audiorv_list_item, parent, false);
        holder = new AudioViewHolder(view);

        return (AudioViewHolder) holder;
    }

    /**
     * Every holder comes from inflateViewHolder, so the cast to AudioViewHolder holds for any view
     * type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
        bindAudio(audioViewHolder, position);
    }

    /**
     * Fills the row's texts and thumbnail, computes the image path and the expected local audio
     * file, then runs a fresh AudioItemBinder synchronously. Because a new binder with new
     * listeners is made on every bind, a recycled holder loses the listeners of the audio it
     * showed before.
     */
    public void bindAudio(AudioViewHolder holder, int position) {
        // All rows point these fields at the activity's single player panel, so every row drives
        // the same seek bar, play button, close button, texts and cover image.
        holder.waveView = activity.waveView;
        holder.durationText = activity.playDurationText;
        holder.playerLayout = activity.playerLayout;
        holder.playButton = activity.playFab;
        holder.seekBar = activity.progressSeekBar;
        holder.progressBar = activity.playProgress;
        holder.closeButton = activity.stopButton;
        holder.nowPlayingTitle = activity.presenterText;
        holder.currentPositionText = activity.currentPositionText;
        holder.nowPlayingAuthor = activity.categoryText;
        holder.nowPlayingExtra = activity.subtitleText;
        holder.coverImage = activity.mapIconView;
        // This is the downloads preference file named by R.string.audio_downloads_model, which
        // holds the "<id>_OFFLINE" keys that run() checks.
        SharedPreferences sharedPrefs = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
        AudioApiModel audio = audios.get(position);
        holder.titleText.setText(audios.get(position).getTitle());
        holder.authorText.setText(audios.get(position).getPresenter());
        // These two views are the shared panel's, so binding any row resets the panel's shown
        // position and duration to "00:00".
        holder.currentPositionText.setText("00:00");
        holder.durationText.setText("00:00");
        // Bytes to megabytes with two decimals; for example getSize() of 5242880 gives 5242880 /
        // 1048576 = 5.0, shown as "5.00 MB".
        holder.totalDurationText.setText(String.format("%.2f MB", audios.get(position).getSize() / (1024.0 * 1024.0)));
        String fileName = audios.get(position).getFileName();
        String fileUrl = audios.get(position).getIconMap();
        File audiosCacheDir = VohApi.imageFile(fileUrl, holder.itemView.getContext());
        String audiosImageCachePath = (audiosCacheDir.exists()) ? String.format("file:///%s", audiosCacheDir.getAbsolutePath()) : VohApi.imageFileUrl(fileUrl.replace(" ", "%20"));
        double fileSize = (audios.get(position).getSize());
        UUID id = audios.get(position).getAudioId();
        // Expected location of this audio's download; its existence later gates local playback,
        // long-click selection and selection-mode clicks.
        File audioFile = VohApi.audioFile(fileName, holder.itemView.getContext());
        holder.stopButton.setEnabled(true);
        holder.removeButton.setClickable(false);
        holder.rootView.setLongClickable(true);
        Animation animFadeIn = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), android.R.anim.slide_in_left);
        Animation animFadeOut = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), android.R.anim.slide_out_right);
        // Of the three animations, anim (the repeating grow-fade) is the one the binder passes on
        // as the fade animation for downloads and the activity.
        Animation anim = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), R.anim.grow_fade_in_repeated);
        try {
            // The round default icon goes in first, so a row with an empty icon name, or whose
            // icon load fails, still shows an image.
            Glide.with(holder.itemView.getContext()).load(Integer.valueOf(R.drawable.icon_audiotile_256)).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(holder.thumbnail);
            if (!fileUrl.isEmpty()) {
                if (audiosCacheDir.exists()) {
                    // A cached icon is loaded by Glide at most 120 by 120 pixels and
                    // circle-cropped; onLoadStarted on the returned target puts the white audio
                    // icon on the view until the load finishes.
                    Glide.with(holder.itemView.getContext()).load(Uri.parse(audiosImageCachePath)).apply(com.bumptech.glide.request.RequestOptions.overrideOf(120, 120).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.AT_MOST)).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(holder.thumbnail).onLoadStarted(holder.itemView.getResources().getDrawable(R.drawable.icon_audio_256_white));
                } else {
                    // Without a cached copy the remote URL is handed to the app's network image
                    // view and its shared image loader instead of Glide.
                    holder.thumbnail.setImageUrl(audiosImageCachePath, ImageLoaderManager.getInstance(holder.itemView.getContext().getApplicationContext()).getImageLoader());
                }
            }
        } catch (Exception e) {
            // Image failures are only logged, tagged with the audio title, and binding carries on
            // with the rest of the row.
            Log.e("Image For Audio: " + audios.get(position).getTitle(), e.getMessage());
        }
        // Offset keeps the row ids apart from other view ids
        holder.rootView.setId(225010 + holder.getAdapterPosition());
        // The tag starts empty and run() replaces it with the audio's local or remote path; the
        // row click calls toString() on it, so it must not be null.
        holder.rootView.setTag("");
        // Passes null as the image path when the icon name is empty; the row click then clears the
        // panel's cover and shows the wave view.
        AudioItemBinder binder = new AudioItemBinder(holder, position, holder.rootView.isInTouchMode(), animFadeIn, animFadeOut, holder.progressBar, "", fileName, fileSize, id, audioFile, audio, anim, sharedPrefs, (fileUrl.isEmpty()) ? null : audiosImageCachePath, fileUrl, audiosCacheDir);
        binder.run();
    }

    /**
     * RecyclerView.Adapter's default returns RecyclerView.NO_ID, so rows have no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * viewType plays no part; every row uses the same layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * Binds one row's buttons, tag and listeners; bindAudio creates one per bind and calls run()
     * directly on the UI thread. Its fields snapshot the row at bind time, so listeners act on the
     * audio that sat at this position when the row was last bound.
     */
    private class AudioItemBinder implements Runnable {
        /**
         * Built once in the constructor and set on the shared play button in run(); since that
         * button belongs to the panel, the listener of the most recently bound row is the one left
         * on it.
         */
        private final ImageButton.OnClickListener playListener;
        private final boolean inTouchMode;
        private final AudioViewHolder holder;
        private final int position;
        private final Animation animFadeIn, animFadeOut, anim;
        ProgressBar progressBar;
        String playState = "false";
        String tag;
        boolean hasOfflineCopy = false;
        double fileSize;
        UUID id;
        /**
         * Expected downloaded file for this audio, as computed in bindAudio.
         */
        File localFile;
        AudioApiModel audio;
        /**
         * The downloads preferences passed from bindAudio; run() reads the "<id>_OFFLINE" entry
         * from it.
         */
        private SharedPreferences sharedPrefs;
        String fileName;
        private String audiosImageCachePath;
        private String fileUrl;
        private File audiosCacheDir;

        private AudioItemBinder(AudioViewHolder holder, int position, boolean inTouchMode, Animation animFadeIn, Animation animFadeOut, ProgressBar progress,
                                String tag, String fileName, double fileSize, UUID id, File localFile, AudioApiModel audio,
                                Animation anim, SharedPreferences sharedPrefs, String audiosImageCachePath, String fileUrl, File audiosCacheDir) {
            this.holder = holder;
            this.position = position;
            this.inTouchMode = inTouchMode;
            this.animFadeIn = animFadeIn;
            this.animFadeOut = animFadeOut;
            this.anim = anim;
            this.progressBar = progress;
            this.tag = tag;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.id = id;
            this.localFile = localFile;
            this.audio = audio;
            this.sharedPrefs = sharedPrefs;
            this.audiosImageCachePath = audiosImageCachePath;
            this.fileUrl = fileUrl;
            this.audiosCacheDir = audiosCacheDir;
            playListener = new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatches on the manager's play state: "false" attaches the player and
                    // marks "true"; "true" calls toggleStartStop and marks "stopped"; "stopped"
                    // calls toggleStartStop and marks "true". Any other value changes nothing and
                    // only reaches the log line.
                    String currentStatus = AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getPlayState();
                    switch (currentStatus) {
                        case "false": {
                            // In the "false" case the source handed to attach is the manager's
                            // saved URL and title, together with this row's file name with spaces
                            // as %20, so "My Talk.mp3" becomes "My%20Talk.mp3".
                            String fileName = AudioItemBinder.this.fileName.replaceAll(" ", "%20");
                            String currentFile = AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getSavedUrl();
                            String currentPresenter = AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getTitle();
                            AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).attach(null, AudioItemBinder.this.holder.waveView, AudioItemBinder.this.holder.progressBar, AudioItemBinder.this.holder.currentPositionText, AudioItemBinder.this.holder.durationText, AudioItemBinder.this.holder.seekBar, AudioItemBinder.this.holder.playButton, AudioItemBinder.this.holder.closeButton, null, currentFile, fileName, AudioListAdapter.this.actionBar, currentPresenter, AudioListAdapter.this.recyclerView, "RECORDED_AUDIOS", AudioItemBinder.this.holder.rootView);
                            AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).setPlayState("true");
                            break;
                        }
                        case "true": {
                            AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).toggleStartStop(AudioItemBinder.this.holder.playButton);
                            AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).setPlayState("stopped");
                            break;
                        }
                        case "stopped": {
                            AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).toggleStartStop(AudioItemBinder.this.holder.playButton);
                            AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).setPlayState("true");
                            break;
                        }
                    }
                    Log.e("Playing Audio", AudioItemBinder.this.fileName.replaceAll(" ", "%20"));
                }
            };
        }

        /**
         * Drives the contextual action bar used for multi-select. Creating it stores the mode in
         * OfflinePinStore and sets refreshing to true, which the row click and long click read as
         * selection mode being on; destroying it undoes all of this.
         */
        private ActionMode.Callback selectionCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                AudioListAdapter.this.presenterActivity.getMenuInflater().inflate(R.menu.context_menu, menu);
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).setActionMode(mode);
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).setRefreshing(true);
                return true;
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                // Share sends this binder's local file and title through the share helper;
                // clear_all deletes every pinned id through deleteOfflineAudios. Both return true,
                // marking the item as handled.
                switch (item.getItemId()) {
                    case R.id.share: {
                        AppUtils.ShareHelper.shareAudioFile(AudioListAdapter.this.activity, AudioItemBinder.this.localFile, AudioItemBinder.this.audio.getTitle());
                        break;
                    }
                    case R.id.clear_all: {
                        deleteOfflineAudios();
                        break;
                    }
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Resolves the theme's selectableItemBackground so this row returns to its normal
                // look; the same resource id is given to clearSelectedViews for the other
                // highlighted rows.
                TypedValue typedValue = new TypedValue();
                AudioItemBinder.this.holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
                AudioItemBinder.this.holder.rootView.setBackgroundResource(typedValue.resourceId);
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).setActionMode(null);
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).setRefreshing(false);
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).clearPinnedIds();
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).clearSelectedViews(typedValue.resourceId);
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).resetCaches();
                // Rebinding this row makes run() recompute its buttons and tag now that selection
                // is over.
                AudioListAdapter.this.notifyItemChanged(AudioItemBinder.this.holder.getAdapterPosition());
            }

            // Returning false tells the framework the menu was not changed during prepare.
            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }
        };

        /**
         * For each pinned id, reads a file name from the store's string cache, deletes that local
         * audio, drops the matching entry from the offline_audios JSON list, removes
         * "<id>_OFFLINE" and retags the row with the stored "<id>_ONLINE" value. Only ids whose
         * file existed and was deleted count towards successfulRemove, which chooses the message.
         */
        private void deleteOfflineAudios() {
            int successfulRemove = 0;
            List<String> selectedItems = OfflinePinStore.getInstance(this.holder.itemView.getContext()).getPinnedIds();
            ConcurrentHashMap<String, String> trackedItems = OfflinePinStore.getInstance(this.holder.itemView.getContext()).getStringCache();
            for (String item : selectedItems) {
                // The store's string cache is looked up by pinned id to get the name passed to
                // VohApi.audioFile; ids whose file does not exist are skipped without any change.
                File file = VohApi.audioFile(trackedItems.get(item), this.holder.itemView.getContext());
                if (file.exists()) {
                    if (file.delete()) {
                        SharedPreferences prefs = this.holder.itemView.getContext().getSharedPreferences(this.holder.itemView.getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
                        String savedAudios = prefs.getString(this.holder.itemView.getContext().getString(R.string.offline_audios), "");
                        SharedPreferences.Editor editor = prefs.edit();
                        Gson gson = new GsonBuilder().create();
                        // The saved value is a JSON array of AudioApiModel; an absent key yields
                        // "" and skips the list update. Removing the last entry deletes the key
                        // rather than storing an empty array.
                        if (!savedAudios.isEmpty()) {
                            List<AudioApiModel> audios = new ArrayList<>(Arrays.asList(gson.fromJson(savedAudios, AudioApiModel[].class)));
                            for (int i = 0; i < audios.size(); i++) {
                                if (audios.get(i).getAudioId().toString().equals(item)) {
                                    String title = audios.get(i).getTopic();
                                    UUID presenterId = audios.get(i).getPresenterId();
                                    audios.remove(audios.get(i));
                                    if (audios.size() > 0) {
                                        editor.putString(this.holder.itemView.getContext().getString(R.string.offline_audios), gson.toJson(audios));
                                    } else {
                                        editor.remove(this.holder.itemView.getContext().getString(R.string.offline_audios));
                                    }
                                    editor.apply();
                                    // Each matching entry shows the store's remove-audio dialog
                                    // with that audio's topic and presenter id.
                                    OfflinePinStore.getInstance(this.holder.itemView.getContext()).showRemoveAudioDialog(title, true, presenterId);
                                }
                            }
                            if (audios.size() > 0) {
                                editor.putString(this.holder.itemView.getContext().getString(R.string.offline_audios), gson.toJson(audios));
                            } else {
                                editor.remove(this.holder.itemView.getContext().getString(R.string.offline_audios));
                            }
                        }
                        // "<id>_OFFLINE" is the key run() checks for a local copy, so after its
                        // removal later binds treat this audio as remote.
                        editor.remove(item + "_OFFLINE");
                        editor.apply();
                        // The row view found by this id gets the stored "<id>_ONLINE" value as its
                        // tag, or null when that key is absent.
                        View view = OfflinePinStore.getInstance(this.holder.itemView.getContext()).findViewByTag(item);
                        if (view != null) {
                            view.setTag(prefs.getString(item + "_ONLINE", null));
                        }
                        ++successfulRemove;
                        // In offline mode the row is also taken out of the shared list; when the
                        // store reports no offline audios left, the activity reloads the list for
                        // this binder's presenter id.
                        if (OfflinePinStore.isOfflineMode(this.holder.itemView.getContext())) {
                            try {
                                // This item's own row
                                AudioAdapter.removeAudioRow(AudioListAdapter.this.audios, item, AudioListAdapter.this.recyclerView);
                            } catch (Exception ex) {
                            }
                            if (OfflinePinStore.getOfflineAudioCount(this.holder.itemView.getContext()) <= 0) {
                                AudioListAdapter.this.presenterActivity.loadAudios(this.audio.getPresenterId().toString(), true);
                            }
                        }
                        AudioListAdapter.this.notifyItemChanged(OfflinePinStore.getInstance(this.holder.itemView.getContext()).getCachedPosition(item));
                    }
                }
            }
            // With several selected, the success message needs every one removed: 3 selected and 2
            // removed gives "Some audio files were not removed.". With one selected the
            // file_deleted string or "Audio file was not removed!" is shown; with none selected, 0
            // <= 0 picks the single success message.
            if (selectedItems.size() > 1) {
                if (selectedItems.size() <= successfulRemove) {
                    MessageNotifier.getInstance(this.holder.itemView.getContext()).showSnackbar("Selected audios were successfully removed.", AudioListAdapter.this.presenterActivity.parentLayout);
                } else {
                    MessageNotifier.getInstance(this.holder.itemView.getContext()).showSnackbar("Some audio files were not removed.", AudioListAdapter.this.presenterActivity.parentLayout);
                }
            } else {
                if (selectedItems.size() <= successfulRemove) {
                    MessageNotifier.getInstance(this.holder.itemView.getContext()).showSnackbar(this.holder.itemView.getContext().getString(R.string.file_deleted), AudioListAdapter.this.presenterActivity.parentLayout);
                } else {
                    MessageNotifier.getInstance(this.holder.itemView.getContext()).showSnackbar("Audio file was not removed!", AudioListAdapter.this.presenterActivity.parentLayout);
                }
            }
            // Resets this row and the store the same way onDestroyActionMode does. finish() on the
            // stored mode also calls the mode's onDestroyActionMode, and getActionMode() must
            // still return that mode at this point.
            TypedValue typedValue = new TypedValue();
            this.holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            this.holder.rootView.setBackgroundResource(typedValue.resourceId);
            OfflinePinStore.getInstance(this.holder.itemView.getContext()).getActionMode().finish();
            OfflinePinStore.getInstance(this.holder.itemView.getContext()).setRefreshing(false);
            OfflinePinStore.getInstance(this.holder.itemView.getContext()).setActionMode(null);
            OfflinePinStore.getInstance(this.holder.itemView.getContext()).clearPinnedIds();
            OfflinePinStore.getInstance(this.holder.itemView.getContext()).clearSelectedViews(typedValue.resourceId);
            OfflinePinStore.getInstance(this.holder.itemView.getContext()).resetCaches();
            AudioListAdapter.this.notifyItemChanged(this.holder.getAdapterPosition());
        }

        /**
         * Acts only when a download is active and the store holds a session for this id. It then
         * points the activity fields at this row and hands the running AudioDownloadTask, found by
         * file name, this row's progress bar, size text and buttons through reinitialize, so a
         * rebound row shows the ongoing download.
         */
        @SuppressWarnings("ConstantConditions")
        private void showDownloadProgress(Context context, ProgressBar progressBar, TextView sizeText, UUID id, ImageButton bookmarkBtn, View contentView, double fileSize, Button removeBtn, String prefsName, String fileName, AudioApiModel audio, Animation fadeAnimation, int position, RecyclerView listView, ImageButton stopButton) {
            String encodedFileName = fileName;
            // Reattach the row to a download that is still running
            if (OfflinePinStore.getInstance(this.holder.itemView.getContext()).isDownloadActive() && OfflinePinStore.getInstance(this.holder.itemView.getContext()).findSession(id) != null) {
                // The same block of activity fields is set in startDownload and in the row click. All
                // three copies must be kept in step.
                AudioListAdapter.this.activity.selectedTitle = fileName;
                AudioListAdapter.this.activity.sessionId = id;
                AudioListAdapter.this.activity.currentAudio = audio;
                AudioListAdapter.this.activity.fileSize = fileSize;
                AudioListAdapter.this.activity.retryButton = removeBtn;
                AudioListAdapter.this.activity.pageIndex = position;
                AudioListAdapter.this.activity.contentView = contentView;
                AudioListAdapter.this.activity.listView = AudioListAdapter.this.recyclerView;
                AudioListAdapter.this.activity.fadeAnimation = fadeAnimation;
                AudioListAdapter.this.activity.sizeText = sizeText.getText().toString();
                AudioListAdapter.this.activity.audioModels = AudioListAdapter.this.audios;
                try {
                    encodedFileName = fileName.replaceAll(" ", "%20");
                } catch (Exception ex) {

                }
                // The URL uses the name with spaces as %20, while the local file uses the raw
                // name, matching how startDownload built them.
                String url = VohApi.audioFileUrl(encodedFileName);
                File file = VohApi.audioFile(fileName, this.holder.itemView.getContext());
                progressBar.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                // Leaves indeterminate mode so the bar shows a fraction rather than the looping
                // animation used when the download was started.
                progressBar.setIndeterminate(false);
                // The task is found under the raw file name that startDownload registered it with.
                AudioDownloadTask task = OfflinePinStore.getInstance(this.holder.itemView.getContext().getApplicationContext()).getHandler(fileName);
                // Records this row's current adapter position for the id before the task is
                // reattached to the row's views.
                OfflinePinStore.getInstance(this.holder.itemView.getContext().getApplicationContext()).updateDownloadPosition(id.toString(), position);
                task.reinitialize(context, progressBar, sizeText, id, url, file.getAbsolutePath(), bookmarkBtn, contentView, fileSize, removeBtn, prefsName, AudioListAdapter.this.activity.parentLayout, fileName, audio, fadeAnimation, position, listView);
            }
        }

        /**
         * Inflates the custom toast layout with the activity's custom_toast_container as parent
         * and lets MessageNotifier show it as a short toast.
         */
        @SuppressWarnings("ConstantConditions")
        private void showToast(String message) {
            LayoutInflater inflater = AudioListAdapter.this.activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast_gp, (ViewGroup) AudioListAdapter.this.activity.findViewById(R.id.custom_toast_container));
            MessageNotifier.getInstance(AudioListAdapter.this.activity).showShortToast(message, layout);
        }

        /**
         * Sets the today's-devotion badge, decides whether the row is a finished local copy, a
         * running download or a remote audio, sets the buttons and tag to match, then installs all
         * listeners. Any exception in the first part is swallowed, leaving the tag as "" and the
         * buttons as they were; the listeners are still installed.
         */
        @SuppressWarnings({"ConstantConditions", "TryWithIdenticalCatches", "ConstantIfStatement"})
        @Override
        public void run() {
            try {
                Gson gson = new GsonBuilder().create();
                SharedPreferences appPrefs = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                // Dates are compared as "MM-dd-yyyy" text after a parse and re-format, so only
                // month, day and year count. parse reads a leading date and ignores trailing text;
                // text not starting with such a date throws, and the inner catch only logs it.
                SimpleDateFormat _SimpleDateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                String savedTodaysDevotion = appPrefs.getString("todays_dev", null);
                try {
                    if (savedTodaysDevotion != null) {
                        AudioApiModel model = gson.fromJson(savedTodaysDevotion, AudioApiModel.class);
                        if (model != null) {
                            String savedDate = _SimpleDateFormat.format(_SimpleDateFormat.parse(model.getDateAdded()));
                            String clickedDate = _SimpleDateFormat.format(_SimpleDateFormat.parse(audio.getDateAdded()));
                            String todaysDate = _SimpleDateFormat.format(new Date());
                            // The badge shows only when the saved devotion's date equals this
                            // audio's date and both are today. Equal dates that are not today
                            // leave the badge's visibility unchanged; a date mismatch, an
                            // unreadable model or a missing preference hides it.
                            if (savedDate.equals(clickedDate)) {
                                if (todaysDate.equals(savedDate)) {
                                    holder.todaysDevotionText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.todaysDevotionText.setVisibility(View.GONE);
                            }
                        } else {
                            holder.todaysDevotionText.setVisibility(View.GONE);
                        }
                    } else {
                        holder.todaysDevotionText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Date problems are only logged, so the rest of the row is still bound.
                    Log.e("Adding new Devotion", "Exception: " + ((e.getMessage() != null) ? e.getLocalizedMessage() + "\n" + e.getMessage() : "An error occured"));
                }
                // A local copy needs three things: the file exists, "<id>_OFFLINE" is stored, and
                // that stored value contains the file's absolute path. Since ?: binds looser than
                // &&, the first two are tested together and a missing key yields false without
                // calling contains on null.
                String offlineKey = id.toString() + "_OFFLINE";
                String offlinePath = this.sharedPrefs.getString(offlineKey, null);
                if (localFile.exists() && offlinePath != null ? offlinePath.contains(localFile.getAbsolutePath()) : false) {
                    offlinePath = "file:///" + localFile.getAbsolutePath();
                    // A cached index of 0 or more for this id marks a download in progress: stop
                    // button and progress show, bookmark and remove hide, and showDownloadProgress
                    // reattaches the task.
                    if (OfflinePinStore.getInstance(this.holder.itemView.getContext().getApplicationContext()).getCachedIndex(id.toString()) > -1) {
                        holder.stopButton.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.INVISIBLE);
                        showDownloadProgress(this.holder.itemView.getContext(), this.holder.downloadProgress, this.holder.totalDurationText, this.id, this.holder.bookmarkButton, this.holder.rootView, this.fileSize, this.holder.removeButton, this.holder.itemView.getContext().getString(R.string.audio_downloads_model), this.fileName, this.audio, this.anim, holder.getAdapterPosition(), AudioListAdapter.this.recyclerView, this.holder.stopButton);
                    } else {
                        // Finished local copy with no download in progress: only the remove button
                        // is shown.
                        holder.stopButton.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without a matching local copy the tag gets a remote address with the raw
                    // file name; VohApi encodes its spaces.
                    offlinePath = VohApi.audioFileUrl(this.fileName);
                    if (OfflinePinStore.getInstance(this.holder.itemView.getContext().getApplicationContext()).getCachedIndex(id.toString()) > -1) {
                        holder.stopButton.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.INVISIBLE);
                        showDownloadProgress(this.holder.itemView.getContext(), this.holder.downloadProgress, this.holder.totalDurationText, this.id, this.holder.bookmarkButton, this.holder.rootView, this.fileSize, this.holder.removeButton, this.holder.itemView.getContext().getString(R.string.audio_downloads_model), this.fileName, this.audio, this.anim, holder.getAdapterPosition(), AudioListAdapter.this.recyclerView, this.holder.stopButton);
                    } else {
                        // Remote audio with no download in progress: only the bookmark button is
                        // shown, and it starts a download.
                        holder.stopButton.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.bookmarkButton.setVisibility(View.VISIBLE);
                        holder.removeButton.setVisibility(View.INVISIBLE);
                    }
                }
                // The tag is what the row click passes to attach as the source, so playback uses
                // the local file when one was found.
                holder.rootView.setTag(offlinePath);
            } catch (Exception ex) {
            }
            // The close button belongs to the shared panel, so the last bound row's listener is
            // the one that stays. It saves the manager's URL, restores volume, stops playback,
            // resets the state to "false", rebinds this row, disables seeking, hides the sheet and
            // removes the list's bottom margin.
            holder.closeButton.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioItemBinder.this.holder.progressBar.setVisibility(View.INVISIBLE);
                    AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).saveUrl();
                    MediaPlayer mediaPlayer = PlaybackManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            // Restore full volume
                            float log = (float) (Math.log(100 - 99) / Math.log(100));
                            mediaPlayer = PlaybackManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                            // With 100 - 99 = 1, log(1) is 0, so both channels are set to 1 - 0 =
                            // 1.0.
                            mediaPlayer.setVolume(1 - log, 1 - log);
                        }
                    }
                    AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).stop(AudioItemBinder.this.holder.closeButton, R.drawable.close_gray);
                    AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).setPlayState("false");
                    AudioListAdapter.this.notifyItemChanged(AudioItemBinder.this.holder.getAdapterPosition());
                    AudioItemBinder.this.holder.seekBar.setEnabled(false);
                    AudioItemBinder.this.holder.progressBar.setVisibility(View.INVISIBLE);
                    // Posted to the sheet view's queue so it runs after the current event; the
                    // peek height is taken from playerLayout's measured height before the sheet is
                    // hidden.
                    AudioListAdapter.this.activity.bottomSheetView.post(new Runnable() {
                        @Override
                        public void run() {
                            AudioListAdapter.this.activity.directionArrow.clearAnimation();
                            AudioListAdapter.this.activity.directionArrow.invalidate();
                            AudioListAdapter.this.activity.bottomSheet.setPeekHeight(AudioItemBinder.this.holder.playerLayout.getMeasuredHeight());
                            AudioListAdapter.this.activity.bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                        }
                    });
                    // The list's bottom margin, set to the player's height when the sheet opens,
                    // goes back to 0 so the list reaches the bottom of the screen.
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) AudioListAdapter.this.activity.nestedScrollView.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    AudioListAdapter.this.activity.nestedScrollView.setLayoutParams(layoutParams);
                }
            });
            // A press that starts in the "false" state shows the loading spinner straight away;
            // returning false leaves the event unconsumed so the click still reaches playListener.
            holder.playButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getPlayState().equals("false"))
                        holder.progressBar.setVisibility(View.VISIBLE);
                    return false;
                }
            });
            holder.playButton.setOnClickListener(playListener);
            // With storage permission the download starts at once; otherwise the pressed button is
            // kept in activity.pendingButton and both external storage permissions are requested
            // with request code 1.
            holder.bookmarkButton.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AudioListAdapter.this.activity.hasStoragePermission()) {
                        startDownload();
                    } else {
                        AudioListAdapter.this.activity.pendingButton = (ImageButton) v;
                        android.support.v4.app.ActivityCompat.requestPermissions(AudioListAdapter.this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        Log.e("Permission", "Write Permission revoked!");
                    }
                }
            });
            // Cancels this file's download task, found by file name, and deletes the partial file,
            // falling back to deleteOnExit when delete fails. The button is disabled so repeat
            // taps do nothing; the rebind at the end runs bindAudio, which enables it again.
            holder.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.stopButton.setEnabled(false);
                    showToast("Cancelling download...");
                    OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getHandler(AudioItemBinder.this.fileName).cancel(true);
                    File file = VohApi.audioFile(AudioItemBinder.this.fileName, AudioItemBinder.this.holder.itemView.getContext());
                    if (file.exists()) {
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }
                    AudioListAdapter.this.notifyItemChanged(AudioItemBinder.this.holder.getAdapterPosition());
                }
            });
            // The seek bar is the shared panel's. Only drags by the user seek; progress set by
            // code arrives with fromUser false and does not. Reaching the maximum sets the state
            // to "false", so the next play press takes playListener's attach branch.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    if (fromUser) {
                        // A user drag seeks to the new progress value.
                        AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).seekTo(i, AudioItemBinder.this.holder.playButton);
                    }
                    if (seekBar.getProgress() == seekBar.getMax())
                        AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).setPlayState("false");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Returns false for every action, so the touch is not consumed and the click and
            // long-click listeners still receive it.
            holder.rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            int previousAction = lastTouchAction;
                            v.getId();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        case MotionEvent.ACTION_SCROLL:
                            break;
                    }

                    return false;
                }
            });
            // Outside selection mode, loads this audio into the shared panel and attaches the
            // player to it. In selection mode (the store reports refreshing) it toggles this row's
            // pinned state instead, but only for rows whose local file exists.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConstraintLayout layout = v.findViewById(R.id.cl_Inner);
                    TextView tvTitle = v.findViewById(R.id.tvTitle);
                    TextView tvSubTitle = v.findViewById(R.id.tv_Author);
                    TextView tvDuration = v.findViewById(R.id.tv_Duration);

                    if (!OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).isRefreshing()) {
                        AudioListAdapter.this.activity.selectedTitle = AudioItemBinder.this.fileName;
                        AudioListAdapter.this.activity.sessionId = AudioItemBinder.this.id;
                        AudioListAdapter.this.activity.currentAudio = AudioItemBinder.this.audio;
                        AudioListAdapter.this.activity.fileSize = AudioItemBinder.this.fileSize;
                        AudioListAdapter.this.activity.retryButton = AudioItemBinder.this.holder.removeButton;
                        // pageIndex takes the adapter position at click time, which can differ
                        // from the position this binder was created with.
                        AudioListAdapter.this.activity.pageIndex = holder.getAdapterPosition();
                        AudioListAdapter.this.activity.contentView = holder.rootView;
                        AudioListAdapter.this.activity.listView = AudioListAdapter.this.recyclerView;
                        AudioListAdapter.this.activity.fadeAnimation = anim;
                        AudioListAdapter.this.activity.sizeText = holder.totalDurationText.getText().toString();
                        AudioListAdapter.this.activity.audioModels = AudioListAdapter.this.audios;
                        // A non-empty image path is loaded into the panel's cover and hides the
                        // wave view; a null or empty path clears the cover and shows the wave
                        // view.
                        if (AudioItemBinder.this.audiosImageCachePath != null) {
                            try {
                                if (!AudioItemBinder.this.audiosImageCachePath.isEmpty()) {
                                    Glide.with(AudioItemBinder.this.holder.itemView.getContext()).load(AudioItemBinder.this.audiosImageCachePath).into(AudioListAdapter.this.activity.mapIconView);
                                    AudioListAdapter.this.activity.mapIconView.setVisibility(View.VISIBLE);
                                    AudioListAdapter.this.activity.waveView.setVisibility(View.INVISIBLE);
                                } else {
                                    AudioListAdapter.this.activity.mapIconView.setImageDrawable(null);
                                    AudioListAdapter.this.activity.waveView.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                Log.e("Image For Audio: " + AudioItemBinder.this.audio.getTitle(), e.getMessage());
                            }
                        } else {
                            AudioListAdapter.this.activity.mapIconView.setImageDrawable(null);
                            AudioListAdapter.this.activity.waveView.setVisibility(View.VISIBLE);
                        }
                        MediaPlayer mediaPlayer = PlaybackManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                // Lower the volume almost to mute
                                float log = (float) (Math.log(100 - 1) / Math.log(100));
                                mediaPlayer = PlaybackManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                                // log(99) / log(100) is about 0.9978, so both channels are set to
                                // about 1 - 0.9978 = 0.0022.
                                mediaPlayer.setVolume(1 - log, 1 - log);
                            }
                        }
                        // The panel's download button mirrors this row: a remove button described
                        // as "delete" turns it into a trash can described "delete", anything else
                        // shows the download icon described "download". The cancel button is
                        // hidden in both cases.
                        if (AudioItemBinder.this.holder.removeButton.getContentDescription().toString().equals("delete")) {
                            AudioListAdapter.this.activity.downloadButton.setBackground(ContextCompat.getDrawable(AudioItemBinder.this.holder.itemView.getContext(), R.drawable.trash_can_1_gray));
                            AudioListAdapter.this.activity.cancelDownloadButton.setVisibility(View.GONE);
                            AudioListAdapter.this.activity.downloadButton.setVisibility(View.VISIBLE);
                            AudioListAdapter.this.activity.downloadButton.setContentDescription("delete");
                        } else {
                            AudioListAdapter.this.activity.downloadButton.setBackground(ContextCompat.getDrawable(AudioItemBinder.this.holder.itemView.getContext(), R.drawable.icon_download_128));
                            AudioListAdapter.this.activity.cancelDownloadButton.setVisibility(View.GONE);
                            AudioListAdapter.this.activity.downloadButton.setVisibility(View.VISIBLE);
                            AudioListAdapter.this.activity.downloadButton.setContentDescription("download");
                        }
                        // The current playback is stopped and the state reset to "false" before
                        // the new source is attached.
                        AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).stop(AudioItemBinder.this.holder.playButton, R.drawable.ic_media_play);
                        AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).setPlayState("false");
                        AudioListAdapter.this.activity.titleText.setText(AudioItemBinder.this.holder.titleText.getText());
                        AudioListAdapter.this.activity.presenterText.setText(AudioItemBinder.this.audio.getPresenter());
                        // nowPlayingAuthor is the activity's categoryText, so the panel shows the
                        // audio's category here.
                        AudioItemBinder.this.holder.nowPlayingAuthor.setText(AudioItemBinder.this.audio.getCategory());
                        AudioListAdapter.this.activity.durationText.setText(AudioItemBinder.this.holder.totalDurationText.getText().toString());
                        String audioFile = AudioItemBinder.this.fileName.replaceAll(" ", "%20");
                        AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getSavedUrl();
                        AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).getTitle();
                        AudioPlayerManager.getInstance(AudioItemBinder.this.holder.itemView.getContext().getApplicationContext()).attach(null, AudioItemBinder.this.holder.waveView, AudioItemBinder.this.holder.progressBar, AudioItemBinder.this.holder.currentPositionText, AudioItemBinder.this.holder.durationText, AudioItemBinder.this.holder.seekBar, AudioItemBinder.this.holder.playButton, AudioItemBinder.this.holder.closeButton, null, AudioItemBinder.this.holder.rootView.getTag().toString(), audioFile, AudioListAdapter.this.actionBar, AudioItemBinder.this.holder.titleText.getText().toString(), AudioListAdapter.this.recyclerView, "PRESENTER_AUDIOS", AudioItemBinder.this.holder.rootView);
                        // Only a hidden sheet is opened. It expands when the store reports the
                        // player as expanded, or while isFirstTimeAudioPlay is true (which is then
                        // cleared); otherwise it collapses. The list's bottom margin becomes the
                        // player height so the last rows stay reachable above the panel.
                        if (AudioListAdapter.this.activity.bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                            Log.e("BOTTOM_SHEET", "IN ALL AUDIOS ADAPTER => VISIBILITY: GONE");
                            AudioListAdapter.this.activity.bottomSheetView.post(new Runnable() {
                                @Override
                                public void run() {
                                    AudioListAdapter.this.activity.bottomSheet.setPeekHeight(AudioListAdapter.this.activity.playerLayout.getMeasuredHeight());
                                    if (OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).isPlayerExpanded()) {
                                        AudioListAdapter.this.activity.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    } else {
                                        if (OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).isFirstTimeAudioPlay()) {
                                            AudioListAdapter.this.activity.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                                            OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).setFirstTimeAudioPlay(false);
                                        } else
                                            AudioListAdapter.this.activity.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    }
                                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) AudioListAdapter.this.activity.nestedScrollView.getLayoutParams();
                                    layoutParams.bottomMargin = AudioListAdapter.this.activity.playerLayout.getMeasuredHeight();
                                    AudioListAdapter.this.activity.nestedScrollView.setLayoutParams(layoutParams);
                                }
                            });
                        }
                    } else {
                        // In selection mode a row without a local file ignores the click.
                        if (AudioItemBinder.this.localFile.exists()) {
                            // Clicking an already selected row unselects it and restores the theme
                            // background. When no selection is left, the action mode's finish() is
                            // called.
                            if (OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).indexOfPinnedId(AudioItemBinder.this.id.toString()) > -1) {
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).removePinned(AudioItemBinder.this.id.toString());
                                TypedValue typedValue = new TypedValue();
                                AudioItemBinder.this.holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).removeSelectedView(v, typedValue.resourceId);
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).removeCachedString(AudioItemBinder.this.id.toString());
                                AudioItemBinder.this.holder.rootView.setBackgroundResource(typedValue.resourceId);
                                // The action mode title shows the remaining pinned count, e.g. "2"
                                // after unpinning one of three.
                                if (OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getPinnedIds().size() > 0) {
                                    int size = OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getPinnedIds().size();
                                    if (size > 0) {
                                        OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(size));
                                    }
                                } else
                                    OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getActionMode().finish();
                            } else {
                                // Pins the id with its file name and current position, adds the
                                // view to the selection, and highlights the row only if the store
                                // now lists the id.
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addPinnedId(AudioItemBinder.this.id.toString(), AudioItemBinder.this.fileName, AudioItemBinder.this.holder.getAdapterPosition());
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addSelectedView(v);
                                if (OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).indexOfPinnedId(AudioItemBinder.this.id.toString()) > -1) {
                                    AudioItemBinder.this.holder.rootView.setBackground(ContextCompat.getDrawable(AudioItemBinder.this.holder.itemView.getContext(), R.color.colorLightSelection));
                                    int size = OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getPinnedIds().size();
                                    if (size > 0) {
                                        OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(size));
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Only rows whose local file exists react. In selection mode the row is added to the
            // selection; otherwise the old selection is cleared, the action mode starts with title
            // "1" and this row is pinned. Every path returns true, consuming the press so the
            // ordinary click does not fire as well.
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (AudioItemBinder.this.localFile.exists()) {
                        if (OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).isRefreshing()) {
                            OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addPinnedId(AudioItemBinder.this.id.toString(), AudioItemBinder.this.fileName, AudioItemBinder.this.holder.getAdapterPosition());
                            OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addSelectedView(v);
                            AudioItemBinder.this.holder.rootView.setBackground(ContextCompat.getDrawable(AudioItemBinder.this.holder.itemView.getContext(), R.color.colorLightSelection));
                            int size = OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getPinnedIds().size();
                            if (size > 0) {
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(size));
                            }
                        } else {
                            if (v.getTag() == AudioItemBinder.this.holder.rootView.getTag()) {
                                TypedValue typedValue = new TypedValue();
                                AudioItemBinder.this.holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
                                AudioItemBinder.this.holder.rootView.setBackgroundResource(typedValue.resourceId);
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).clearSelectedViews(typedValue.resourceId);
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).resetCaches();
                                // startSupportActionMode calls onCreateActionMode at once, which
                                // stores the mode and turns selection mode on before this row is
                                // pinned.
                                AudioListAdapter.this.presenterActivity.startSupportActionMode(selectionCallback).setTitle(String.valueOf(1));
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addPinnedId(AudioItemBinder.this.id.toString(), AudioItemBinder.this.fileName, AudioItemBinder.this.holder.getAdapterPosition());
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addSelectedView(v);
                                AudioItemBinder.this.holder.rootView.setBackground(ContextCompat.getDrawable(AudioItemBinder.this.holder.itemView.getContext(), R.color.colorLightSelection));
                                return true;
                            } else {
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addPinnedId(AudioItemBinder.this.id.toString(), AudioItemBinder.this.fileName, AudioItemBinder.this.holder.getAdapterPosition());
                                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addSelectedView(v);
                                AudioItemBinder.this.holder.rootView.setBackground(ContextCompat.getDrawable(AudioItemBinder.this.holder.itemView.getContext(), R.color.colorLightSelection));
                                int size = OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getPinnedIds().size();
                                if (size > 0) {
                                    OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(size));
                                }
                            }
                        }

                    }
                    return true;
                }
            });
        }

        /**
         * Points the activity fields at this row and shows the progress bar and stop button. A new
         * download starts only when no active session exists for this id; otherwise the existing
         * handler is just looked up.
         */
        private void startDownload() {
            AudioListAdapter.this.activity.selectedTitle = this.fileName;
            AudioListAdapter.this.activity.sessionId = this.id;
            AudioListAdapter.this.activity.currentAudio = this.audio;
            AudioListAdapter.this.activity.fileSize = this.fileSize;
            AudioListAdapter.this.activity.retryButton = holder.removeButton;
            AudioListAdapter.this.activity.pageIndex = holder.getAdapterPosition();
            AudioListAdapter.this.activity.contentView = holder.rootView;
            AudioListAdapter.this.activity.listView = AudioListAdapter.this.recyclerView;
            AudioListAdapter.this.activity.fadeAnimation = this.anim;
            AudioListAdapter.this.activity.sizeText = holder.totalDurationText.getText().toString();
            AudioListAdapter.this.activity.audioModels = AudioListAdapter.this.audios;
            String fileName = this.fileName;
            try {
                // Spaces in the request name become %20; the raw name is kept for the local file
                // and for the handler key.
                fileName = fileName.replaceAll(" ", "%20");
            } catch (Exception e) {
            }
            String audioUrl = VohApi.audioFileUrl(fileName);
            String iconUrl = VohApi.imageFileUrl(this.fileUrl.replaceAll(" ", "%20"));
            File localFile = VohApi.audioFile(this.fileName, this.holder.itemView.getContext());
            this.holder.downloadProgress.setVisibility(View.VISIBLE);
            this.holder.stopButton.setVisibility(View.VISIBLE);
            if (OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).isDownloadActive() && OfflinePinStore.getInstance(this.holder.itemView.getContext()).findSession(this.id) != null) {
                OfflinePinStore.getInstance(this.holder.itemView.getContext().getApplicationContext()).getHandler(this.fileName);
            } else {
                // Registers a DownloadRequest session for this id, then performs a click on the
                // shared close button, which stops any playback and hides the player sheet.
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).addSession(new DownloadRequest(this.fileName, this.id, this.audio, this.fileSize, this.holder.removeButton, this.holder.getAdapterPosition(), this.holder.rootView, AudioListAdapter.this.recyclerView, this.anim, this.holder.totalDurationText.getText().toString(), AudioListAdapter.this.audios));
                this.holder.closeButton.performClick();
                // The cast needs the download bar's indeterminate drawable to be an
                // AnimationDrawable; frames fade in over 800 ms once it starts.
                indeterminateAnimation = (AnimationDrawable) this.holder.downloadProgress.getIndeterminateDrawable();
                indeterminateAnimation.setEnterFadeDuration(800);
                indeterminateAnimation.start();
                OfflinePinStore.getInstance(AudioItemBinder.this.holder.itemView.getContext()).setDownloadActive(true);
                // Stores this row's adapter position under the id; run() checks getCachedIndex for
                // the same id string when deciding to show download progress on later binds.
                OfflinePinStore.getInstance(this.holder.itemView.getContext().getApplicationContext()).cachePosition(this.id.toString(), this.holder.getAdapterPosition());
                File audiosImagesCacheDir = VohApi.audiosDir(this.holder.itemView.getContext());
                File cacheDir = VohApi.imagesDir(this.holder.itemView.getContext());
                // Creates the audio and image directories, with any missing parents, before the
                // tasks write into them.
                if (!audiosImagesCacheDir.exists()) {
                    audiosImagesCacheDir.mkdirs();
                }
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // Two image tasks built from the same inputs, the icon URL with spaces as %20 and
                // the bind-time cache file path, are handed to the audio task along with its own
                // URL and target path.
                FileDownloadTask downloadImageTask = new FileDownloadTask(this.holder.itemView.getContext(), this.id, iconUrl, this.audiosCacheDir.getAbsolutePath(), this.holder.rootView, 0.0, AudioListAdapter.this.activity.parentLayout, this.fileUrl, this.audio, this.holder.getAdapterPosition(), AudioListAdapter.this.recyclerView, "image");
                FileDownloadTask fallbackDownloadImageTask = new FileDownloadTask(this.holder.itemView.getContext(), this.id, iconUrl, this.audiosCacheDir.getAbsolutePath(), this.holder.rootView, 0.0, AudioListAdapter.this.presenterActivity.parentLayout, this.fileUrl, this.audio, this.holder.getAdapterPosition(), AudioListAdapter.this.recyclerView, "image");
                AudioDownloadTask task = new AudioDownloadTask(this.holder.itemView.getContext(), this.holder.downloadProgress, this.holder.totalDurationText, this.id, audioUrl, localFile.getAbsolutePath(), this.holder.bookmarkButton, this.holder.rootView, this.fileSize, this.holder.removeButton, this.holder.itemView.getContext().getString(R.string.audio_downloads_model), AudioListAdapter.this.presenterActivity.parentLayout, this.fileName, this.audio, this.anim, holder.getAdapterPosition(), AudioListAdapter.this.recyclerView, downloadImageTask, fallbackDownloadImageTask);
                // The task is stored under the file name before execute. The stop button and
                // showDownloadProgress both look it up by that same name, so the key must not change
                // between these calls.
                OfflinePinStore.getInstance(this.holder.itemView.getContext().getApplicationContext()).registerHandler(this.fileName, task);
                // execute receives the audio URL, the local target path and the current size label
                // as its three parameters.
                task.execute(audioUrl, localFile.getAbsolutePath(), this.holder.totalDurationText.getText().toString());
            }
        }
    }
}
