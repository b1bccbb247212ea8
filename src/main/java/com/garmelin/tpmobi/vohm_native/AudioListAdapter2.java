/*
 * Binds a list of audio items to rows of a RecyclerView and drives each row's download, offline
 * removal, multi-select and playback. Each bind copies the hosting activity's shared player
 * widgets into the row's holder, loads the row icon, then builds an AudioItemHandler and runs it
 * at once on the calling thread. The handler sets the row's button state from stored offline data
 * and any running download, and installs every listener for the row and the shared player
 * controls. Download sessions, cached positions, pinned ids and the action mode live in the
 * OfflinePinStore instance from getInstance. Playback goes through AudioPlayerManager, whose
 * string play state ("false", "true", "stopped") is shared by all rows, and a row's view tag
 * carries the URL that a row click plays.
 */
package com.garmelin.tpmobi.vohm_native;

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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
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

/**
 * Adapter over a single view type: onCreateViewHolder always produces an AudioViewHolder and
 * onBindViewHolder casts to it, so any other holder type would fail the cast in onBindViewHolder.
 */
public class AudioListAdapter2 extends RecyclerView.Adapter {

    /**
     * The same list object is handed to the activity as currentAudios, to DownloadRequest and
     * AudioDownloadTask, and to AudioAdapter.removeAudioRow, so any change made through those
     * references changes getItemCount and which item each position binds.
     */
    private final List<AudioApiModel> audios;
    android.support.v7.app.ActionBar actionBar;
    RecyclerView recyclerView;
    TopicAudiosActivity activity;
    /**
     * Holds the animation most recently started by startDownload for any row; each new download
     * replaces it, so it is not tied to one row.
     */
    AnimationDrawable loadingAnimation;

    private int selectedId;

    public AudioListAdapter2(List<AudioApiModel> audios, android.support.v7.app.ActionBar actionBar, RecyclerView recyclerView, TopicAudiosActivity activity) {
        this.audios = audios;
        this.actionBar = actionBar;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Counts straight from the backing list, so the list must not be null and must be changed
        // together with the matching notify call.
        return this.audios.size();
    }

    public AudioViewHolder inflateItem(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view to the parent itself;
        // attaching here would add it twice.
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.audiorv_list_item, parent, false);
        return new AudioViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAudio((AudioViewHolder) holder, position);
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView.Adapter, which returns RecyclerView.NO_ID, so rows carry no
        // stable ids.
        return super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    /**
     * Fills one row and hands the rest of the work to an AudioItemHandler built from the row's
     * data. Text, size label and icon are set here; button visibility, the view tag and all
     * listeners are set by the handler's run(), which is called directly at the end, so everything
     * is in place before the method returns.
     */
    public void bindAudio(final AudioViewHolder holder, int position) {

        // These assignments replace views that the holder constructor found in the row layout
        // (duration, playButton, seekBar, progressBar, closeButton) with the activity's single set
        // of player widgets. Every holder therefore points at the same player controls, and
        // setting a listener on them in run() replaces whatever listener an earlier bind had put
        // there.
        holder.waveView = activity.waveView;
        holder.duration = activity.durationLabel;
        holder.playerLayout = activity.playerLayout;
        holder.playButton = activity.playButton;
        holder.seekBar = activity.nowPlayingSeekBar;
        holder.progressBar = activity.playProgressBar;
        holder.closeButton = activity.stopButton;
        holder.nowPlayingTitle = activity.presenterText;
        holder.currentPosition = activity.currentPositionText;
        holder.nowPlayingAuthor = activity.categoryText;
        holder.nowPlayingDuration = activity.subtitleText;
        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);
        holder.coverImage = activity.mapImage;

        // Preferences file named by the audio_downloads_model string; it is passed to the handler,
        // whose run() reads the "<id>_OFFLINE" entry from it to decide whether the audio is stored
        // on the device.
        SharedPreferences prefs = holder.itemView.getContext().getApplicationContext()
                .getSharedPreferences(holder.itemView.getContext().getString(R.string.audio_downloads_model),
                        Context.MODE_PRIVATE);

        AudioApiModel model = this.audios.get(position);
        holder.title.setText(this.audios.get(position).getTitle());
        holder.author.setText(this.audios.get(position).getPresenter());
        // Because these views are the activity's shared player labels and seek bar, binding any
        // row resets the player display to 00:00 and zero progress.
        holder.currentPosition.setText("00:00");
        holder.duration.setText("00:00");
        holder.seekBar.setProgress(0);
        // Size is shown in mebibytes with two decimals; for example a size of 5242880 divides by
        // 1048576 to 5.0 and is shown as "5.00 MB".
        String size = String.format("%.2f MB", this.audios.get(position).getSize() / (1024.0 * 1024.0));
        holder.totalDuration.setText(size);

        final String fileName = this.audios.get(position).getFileName();
        String imgUrl = this.audios.get(position).getIconMap();
        final File localImage = VohApi.imageFile(imgUrl, holder.itemView.getContext());
        final String url;
        // A downloaded icon is loaded from its file URL; otherwise the server URL is used, with
        // spaces encoded so that an icon name such as "a b.png" becomes "a%20b.png" before VohApi
        // builds the address.
        if (localImage.exists())
            url = String.format("file:///%s", localImage.getAbsolutePath());
        else
            url = VohApi.imageFileUrl(imgUrl.replace(" ", "%20"));
        // The audio's size value; it is handed to the handler as its duration argument and travels
        // from there into the activity fields and download tasks.
        final double AUDIO_FILE_SIZE = this.audios.get(position).getSize();
        final UUID resourceId = this.audios.get(position).getAudioId();
        String offlineResItem = resourceId.toString() + "_OFFLINE";
        final File localResource = VohApi.audioFile(fileName, holder.itemView.getContext());

        // Re-enables the stop button, which the stop listener disables while a download is being
        // cancelled; rebinding the row after that cancellation makes it usable again.
        holder.stopButton.setEnabled(true);
        holder.removeButton.setClickable(false);

        final Animation slideInAnimation = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), android.R.anim.slide_in_left);
        final Animation slideOutAnimation = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), android.R.anim.slide_out_right);

        final Animation fadeAnimation = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), R.anim.grow_fade_in_repeated);

        // The default tile icon is loaded first so a recycled row never keeps the previous item's
        // picture; it stays in place when the item has no icon name.
        try {
            Glide.with(holder.itemView.getContext())
                    .load(Integer.valueOf(R.drawable.icon_audiotile_256))
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .into(holder.thumbnail);

            // With an icon name, a stored file goes through Glide with a circle crop, while a
            // remote icon goes through the view's own setImageUrl with the shared image loader.
            if (!imgUrl.isEmpty()) {
                if (localImage.exists()) {
                    Glide.with(holder.itemView.getContext())
                            .load(Uri.parse(url))
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(holder.thumbnail)
                            .onLoadStarted(holder.itemView.getResources().getDrawable(R.drawable.icon_audio_256_white));
                } else {
                    holder.thumbnail.setImageUrl(url, ImageLoaderManager.getInstance(holder.itemView.getContext().getApplicationContext()).getImageLoader());
                }
            }
        } catch (Exception iex) {
            // Image loading errors are logged under a tag built from the audio title and do not
            // stop the bind; the rest of the row is still filled.
            Log.e("Image For Audio: " + this.audios.get(position).getTitle(), iex.getMessage());
        }
        // Gives each bound row a distinct view id derived from its position; position 3, for
        // instance, gives 225013.
        holder.itemView.setId(225010 + position);
        // Clears any tag from a previous item; run() sets the real playback URL as the tag a
        // moment later.
        holder.itemView.setTag("");

        // The handler receives the shared playback progress bar, an empty series name, and null as
        // imageUri when the item has no icon name, which makes the row click show the wave view
        // instead of a cover.
        AudioItemHandler audioItemHandler = new AudioItemHandler(
                holder, position, holder.itemView.isInTouchMode(), slideInAnimation, slideOutAnimation,
                holder.progressBar, "", fileName, AUDIO_FILE_SIZE, resourceId, localResource, model,
                fadeAnimation, prefs,
                imgUrl.isEmpty() ? null : url , imgUrl, localImage);

        // run() is called directly rather than posted, so the row state and listeners are
        // installed synchronously during onBindViewHolder.
        audioItemHandler.run();
    }

    /**
     * Holds one row's bound data and views and, when run, sets the row's visible state and
     * installs its listeners. A new handler is created on every bind, so listeners always capture
     * the item currently bound to the holder.
     */
    private class AudioItemHandler implements Runnable {

        private final Animation slideInAnimation;
        private final Animation slideOutAnimation;
        private final Animation fadeAnimation;
        private final int position;
        private final AudioViewHolder holder;
        String seriesName;
        ProgressBar progressBar;
        boolean selected = false;
        String audioFileName;
        /**
         * Receives the size value that bindAudio passes as its duration argument, and is forwarded
         * under that name to activity.currentDuration and the download classes.
         */
        double duration;
        UUID audioId;
        File localFile;
        AudioApiModel audio;
        /**
         * The downloads preferences from bindAudio; run() reads the offline entry from this field,
         * while its own local prefs variable points to a different preferences file.
         */
        private SharedPreferences prefs;
        /**
         * Null when the item has no icon name, otherwise the local file URL or the encoded server
         * URL chosen in bindAudio; the row click uses it as the cover image source.
         */
        private String imageUri;
        private File iconFile;
        private String iconMap;
        private final boolean inTouchMode;
        String autoPlayState = "false";

        private AudioItemHandler(AudioViewHolder holder, int position, boolean inTouchMode,
                                 Animation slideInAnimation, Animation slideOutAnimation,
                                 ProgressBar progressBar, String seriesName, String audioFileName,
                                 double duration, UUID audioId, File localFile, AudioApiModel audio,
                                 Animation fadeAnimation, SharedPreferences prefs, String imageUri, String iconMap, File iconFile) {

            this.holder = holder;
            this.position = position;
            this.inTouchMode = inTouchMode;
            this.slideInAnimation = slideInAnimation;
            this.slideOutAnimation = slideOutAnimation;
            this.fadeAnimation = fadeAnimation;
            this.progressBar = progressBar;
            this.seriesName = seriesName;
            this.audioFileName = audioFileName;
            this.duration = duration;
            this.audioId = audioId;
            this.localFile = localFile;
            this.audio = audio;
            this.prefs = prefs;
            this.imageUri = imageUri;
            this.iconMap = iconMap;
            this.iconFile = iconFile;
        }

        /**
         * Creating the mode stores it in OfflinePinStore and sets the refreshing flag. While that
         * flag is set, row clicks toggle selection instead of starting playback.
         */
        private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
            // Called when a long click starts selection; storing the mode lets other rows update
            // its title and lets deleteDownloads finish it later.
            @Override
            public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

                // inflate contextual menu
                AudioListAdapter2.this.activity.getMenuInflater().inflate(R.menu.context_menu, menu);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(mode);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

                // Returning false tells the framework the menu did not change, so the menu
                // inflated at creation is used as is.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {

                // Every item returns true, so the framework treats all clicks as handled,
                // including unknown ids that do nothing.
                switch (item.getItemId()) {
                    case R.id.share:
                        // Shares the file of the row whose long click created this callback, not
                        // the set of pinned rows.
                        AppUtils.ShareHelper.shareAudioFile(AudioListAdapter2.this.activity, localFile, audio.getTitle());
                        break;
                    case R.id.clear_all:
                        // Removes the files of every pinned id, not only this row's file.
                        deleteDownloads();

                        break;
                    default:
                        break;
                }

                return true;
            }

            @Override
            public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {

                // Resolves the theme's selectableItemBackground so the row can drop the selection
                // highlight set with colorLightSelection.
                TypedValue outCol = new TypedValue();
                holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outCol, true);

                holder.itemView.setBackgroundResource(outCol.resourceId);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);

                // Clearing pins, restoring the selected views' backgrounds and resetting caches
                // together returns the store to its state before selection began; finishing the
                // mode from deleteDownloads also brings the framework back here.
                OfflinePinStore.getInstance(holder.itemView.getContext()).clearPinnedIds();
                OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(outCol.resourceId);
                OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

                // Rebinds this row so run() recomputes its buttons now that selection mode is
                // over.
                notifyItemChanged(holder.getAdapterPosition());
            }
        };

        /**
         * Deletes the stored file of every pinned id and undoes its offline bookkeeping, then
         * reports the outcome and ends selection mode. Only files that exist and are actually
         * deleted change stored data, so a failed deletion leaves that item's offline entry in
         * place. The count of deleted files drives the final snackbar.
         */
        private void deleteDownloads() {

            List<String> pinnedIds = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds();
            ConcurrentHashMap<String, String> caches = OfflinePinStore.getInstance(holder.itemView.getContext()).getStringCache();
            int count = 0;

            // Each pinned id is mapped to its file name through the store's string cache, which
            // addPinnedId fills with the id and file name of the selected row.
            for (String key : pinnedIds) {
                String fileName = caches.get(key);
                File audioFile = VohApi.audioFile(fileName, holder.itemView.getContext());

                if (audioFile.exists()) {
                    if (audioFile.delete()) {
                        count++;

                        SharedPreferences prefs = holder.itemView.getContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
                        String offlineItems = prefs.getString(holder.itemView.getContext().getString(R.string.offline_audios), "");

                        SharedPreferences.Editor editor = prefs.edit();

                        com.google.gson.Gson mapper = new com.google.gson.GsonBuilder()
                                .create();

                        // The offline list is kept as a JSON array of AudioApiModel under the
                        // offline_audios key; an empty or missing value skips the list update but
                        // the per-id entry is still removed below.
                        if (!offlineItems.isEmpty()) {
                            List<AudioApiModel> items = new ArrayList<>(Arrays.asList(mapper.fromJson(offlineItems, AudioApiModel[].class)));

                            // The entry whose audio id equals the pinned id is dropped; the
                            // shortened list is written back, or the key is removed when it
                            // becomes empty, and a dialog is shown with the removed item's topic
                            // and presenter.
                            for (int x = 0; x < items.size(); x++) {
                                if (items.get(x).getAudioId().toString().equals(key)) {
                                    String topic = items.get(x).getTopic();
                                    UUID presenterId = items.get(x).getPresenterId();
                                    items.remove(items.get(x));

                                    if (items.size() > 0)
                                        editor.putString(holder.itemView.getContext().getString(R.string.offline_audios), mapper.toJson(items));
                                    else
                                        editor.remove(holder.itemView.getContext().getString(R.string.offline_audios));
                                    editor.apply();

                                    OfflinePinStore.getInstance(activity).showRemoveAudioDialog(topic,
                                                activity.isSeries, presenterId);
                                }
                            }

                            // Writes the list once more after the loop; if no entry matched, this
                            // stores the same contents that were read.
                            if (items.size() > 0)
                                editor.putString(holder.itemView.getContext().getString(R.string.offline_audios), mapper.toJson(items));
                            else
                                editor.remove(holder.itemView.getContext().getString(R.string.offline_audios));
                        }

                        // Removing "<id>_OFFLINE" is what makes run() treat the audio as not
                        // downloaded, so on rebind the row shows the download button again.
                        editor.remove(key + "_OFFLINE");
                        editor.apply();

                        // The row's tag is the URL a row click plays, so a row still on screen is
                        // switched back to the stored "<id>_ONLINE" value; if that value is absent
                        // the tag becomes null.
                        View vv = OfflinePinStore.getInstance(holder.itemView.getContext()).findViewByTag(key);

                        if (vv != null) {
                            String onlineData = prefs.getString(key + "_ONLINE", null);
                            vv.setTag(onlineData);
                        }

                        // The row is removed from the list only in offline mode (the stored
                        // flag). Online, it stays so it can still be shown. Any failure during removal
                        // is ignored.
                        if (OfflinePinStore.isOfflineMode(holder.itemView.getContext())) {
                            try {
                                // This key's own row
                                AudioAdapter.removeAudioRow(audios, key, recyclerView);

                            } catch (Exception ex) {

                            }

                            // After removal in offline mode, an offline count of zero or less
                            // reloads the activity's audios for the current category and this
                            // handler's topic.
                            int offlineAudioCount = OfflinePinStore.getOfflineAudioCount(holder.itemView.getContext());

                            if (offlineAudioCount <= 0)
                                activity.reloadAudios(activity.categoryId.toString(), this.audio.getTopic(), true, AudioListAdapter2.this.activity.isSeries);
                        }

                        // Rebinds the row at the position cached for this id when the download
                        // started, so its buttons reflect the deleted file.
                        notifyItemChanged(OfflinePinStore.getInstance(holder.itemView.getContext()).getCachedPosition(key));
                    }
                }
            }

            // With several pins the message reports whether every file was deleted, for example 3
            // pinned and 2 deleted gives "Not all audios were removed."; with one pin or none,
            // count at least equal to the size shows the file_deleted text, and otherwise "File
            // was not removed!".
            if (pinnedIds.size() > 1) {
                if (pinnedIds.size() <= count)
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("All audios were successfully removed.",
                            activity.coordinatorLayout);
                else
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("Not all audios were removed.",
                            activity.coordinatorLayout);
            } else if (pinnedIds.size() <= count) {
                MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar(holder.itemView.getContext().getString(R.string.file_deleted),
                        activity.coordinatorLayout);
            } else {
                MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("File was not removed!",
                        activity.coordinatorLayout);
            }

            // Drops the selection highlight from this row before the shared selection state is
            // cleared.
            TypedValue tv2 = new TypedValue();
            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, tv2, true);

            holder.itemView.setBackgroundResource(tv2.resourceId);

            // This needs the action mode stored in OfflinePinStore to be non-null. The menu
            // callback that calls this method guarantees that.
            OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
            OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);
            OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);

            OfflinePinStore.getInstance(holder.itemView.getContext()).clearPinnedIds();
            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(tv2.resourceId);
            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

            notifyItemChanged(holder.getAdapterPosition());
        }

        /**
         * Starts a download of this row's audio, or reconnects to one already running for it. It
         * records the row as the activity's current item, marks downloading as active, caches the
         * row position for run(), and creates an AudioDownloadTask that carries two icon download
         * tasks.
         */
        public void startDownload() {
            activity.currentFileName = audioFileName;
            activity.currentAudioId = audioId;
            activity.currentAudio = audio;
            activity.currentDuration = duration;
            activity.currentRemoveButton = holder.removeButton;
            activity.currentPosition = holder.getAdapterPosition();
            activity.currentItemView = holder.itemView;
            activity.currentRecyclerView = recyclerView;
            activity.currentAnimation = fadeAnimation;
            activity.currentSizeText = holder.totalDuration.getText().toString();
            activity.currentAudios = audios;

            // The raw file name is kept for the local path and the handler key; only the URL form
            // gets spaces encoded as %20.
            String fileName = audioFileName;

            try {
                fileName = fileName.replaceAll(" ", "%20");
            } catch (Exception ex) {

            }

            final String audioUrl = VohApi.audioFileUrl(fileName);
            // iconMap is the icon name that bindAudio passed in as imgUrl, so imageUrl is the
            // encoded icon address; the audio address is audioUrl, built just above.
            final String imageUrl = VohApi.imageFileUrl(this.iconMap.replaceAll(" ", "%20"));
            // Target file for the finished download, resolved from the raw file name by
            // VohApi.audioFile.
            File movedFile = VohApi.audioFile(audioFileName, holder.itemView.getContext());

            holder.downloadProgress.setVisibility(View.VISIBLE);
            holder.stopButton.setVisibility(View.VISIBLE);

            // If a download is active and a session for this audio already exists, the row only
            // switches its progress bar to determinate and returns, so a second task is not
            // started for the same audio.
            if (OfflinePinStore.getInstance(holder.itemView.getContext()).isDownloadActive()) {
                if (OfflinePinStore.getInstance(holder.itemView.getContext()).findSession(audioId) != null) {
                    holder.downloadProgress.setIndeterminate(false);
                    OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getHandler(audioFileName);
                    return;
                }
            }

            // The session is registered before the task starts, so findSession in
            // showDownloadProgress and later startDownload calls can see it.
            DownloadRequest downloadSession = new DownloadRequest(audioFileName, audioId, audio, duration, holder.removeButton,
                    holder.getAdapterPosition(), holder.itemView, recyclerView, fadeAnimation, holder.totalDuration.getText().toString(), audios);

            OfflinePinStore.getInstance(holder.itemView.getContext()).addSession(downloadSession);
            // Runs the click listener currently on the shared close button, which run() sets to
            // stop playback and hide the player sheet before the download begins.
            holder.closeButton.performClick();
            // The cast requires the row's download progress bar to have an AnimationDrawable as
            // its indeterminate drawable; any other drawable type throws ClassCastException here.
            loadingAnimation = (AnimationDrawable) holder.downloadProgress.getIndeterminateDrawable();
            loadingAnimation.setEnterFadeDuration(800);
            loadingAnimation.start();

            final String downloadPrefsFile = holder.itemView.getContext().getString(R.string.audio_downloads_model);

            OfflinePinStore.getInstance(holder.itemView.getContext()).setDownloadActive(true);
            final int adapterIndex = holder.getAdapterPosition();
            // The cached position for this audio id is what run() reads with getCachedIndex; a
            // value above -1 keeps the progress bar and stop button showing when the row is
            // rebound.
            OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).cachePosition(audioId.toString(), adapterIndex);

            // Creates the audio and image directories if missing so the tasks can write their
            // files; mkdirs results are not checked.
            File xDir = VohApi.audiosDir(holder.itemView.getContext());
            File iDir = VohApi.imagesDir(holder.itemView.getContext());

            if (!xDir.exists())
                xDir.mkdirs();

            if (!iDir.exists())
                iDir.mkdirs();

            // Both icon tasks write to the local icon file path from bindAudio, fetching the icon
            // from the server address, never from imageUri (the local file once it exists).
            FileDownloadTask imageDownloadTask = new FileDownloadTask(holder.itemView.getContext(),
                    audioId, imageUrl, iconFile.getAbsolutePath(), holder.itemView,
                    0.0, activity.coordinatorLayout, this.iconMap, audio, holder.getAdapterPosition(), recyclerView, "image");
            FileDownloadTask iconDownloadTask = new FileDownloadTask(holder.itemView.getContext(),
                    audioId, imageUrl, iconFile.getAbsolutePath(), holder.itemView,
                    0.0, activity.coordinatorLayout, this.iconMap, audio, holder.getAdapterPosition(), recyclerView, "image");

            AudioDownloadTask downloadTask = new AudioDownloadTask(holder.itemView.getContext(), holder.downloadProgress,
                    holder.totalDuration, audioId, audioUrl, movedFile.getAbsolutePath(), holder.bookmarkButton,
                    holder.itemView, duration, holder.removeButton, downloadPrefsFile,
                    activity.coordinatorLayout, audioFileName, audio, fadeAnimation, holder.getAdapterPosition(), recyclerView, imageDownloadTask, iconDownloadTask);

            // The task is registered under the raw file name before it starts. run(),
            // showDownloadProgress and the stop button all look it up by that same key, so a rebound
            // row can find a download that is already running.
            OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext())
                    .registerHandler(audioFileName, downloadTask);

            // Starts the task with the encoded audio URL, the target path and the size label text
            // as its parameters.
            downloadTask.execute(audioUrl, movedFile.getAbsolutePath(), holder.totalDuration.getText().toString());
        }

        /**
         * Reattaches a running download to a freshly bound row. It acts only when downloading is
         * active and a session exists for this audio; then it records the row as the activity's
         * current item and passes the row's new views to the registered task through reinitialize.
         * The caller must make sure a task is registered under the file name, because the lookup
         * result is used without a null check.
         */
        public void showDownloadProgress(Context ctx, ProgressBar progressView, TextView totalDuration, UUID audioId, ImageButton downloadButton,
                                     View itemView, double duration, Button removeButton, String downloadPrefsFile,
                                     String originalFileName, AudioApiModel audio, Animation shakeAnimation, int position,
                                     RecyclerView recyclerView, ImageButton stopButton) {
            String fileName = originalFileName;

            if (OfflinePinStore.getInstance(holder.itemView.getContext()).isDownloadActive()) {
                if (OfflinePinStore.getInstance(holder.itemView.getContext()).findSession(audioId) != null) {
                    activity.currentFileName = originalFileName;
                    activity.currentAudioId = audioId;
                    activity.currentAudio = audio;
                    activity.currentDuration = duration;
                    activity.currentRemoveButton = removeButton;
                    activity.currentPosition = position;
                    activity.currentItemView = itemView;
                    activity.currentRecyclerView = AudioListAdapter2.this.recyclerView;
                    activity.currentAnimation = shakeAnimation;
                    activity.currentSizeText = totalDuration.getText().toString();
                    activity.currentAudios = audios;

                    try {
                        fileName = fileName.replaceAll(" ", "%20");
                    } catch (Exception ex) {

                    }

                    String audioUrl = VohApi.audioFileUrl(fileName);
                    File movedFile = VohApi.audioFile(originalFileName, holder.itemView.getContext());

                    progressView.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    progressView.setIndeterminate(false);

                    // The handler is found by the raw file name, the same key startDownload
                    // registered it under, while the URL passed on uses the encoded name.
                    OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getHandler(originalFileName)
                            .reinitialize(ctx, progressView, totalDuration, audioId, audioUrl, movedFile.getAbsolutePath(),
                                    downloadButton, itemView, duration, removeButton, downloadPrefsFile,
                                    activity.coordinatorLayout, originalFileName, audio, shakeAnimation, position, recyclerView);
                }
            }
        }

        /**
         * Inflates the custom toast layout against the activity's toast container and lets
         * MessageNotifier show it for a short time.
         */
        public void showToast(String message) {
            View toastLayout = activity.getLayoutInflater().inflate(R.layout.custom_toast_gp, (ViewGroup) activity.findViewById(R.id.custom_toast_container));
            MessageNotifier.getInstance(activity).showShortToast(message, toastLayout);
        }

        /**
         * Sets the row's visible state and installs all listeners for the row and the shared
         * player controls. First it shows the today badge, then picks the playback URL and
         * download buttons from stored offline data and the cached download position, reattaches
         * any running download, and finally stores the URL as the row's tag.
         */
        @Override
        public void run() {
            com.google.gson.Gson mapper = new com.google.gson.GsonBuilder().create();
            // This local prefs points to the app_preference file and hides the field of the same
            // name; the offline lookup below uses this.prefs instead.
            final SharedPreferences prefs = holder.itemView.getContext().getApplicationContext()
                    .getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference),
                            Context.MODE_PRIVATE);

            try {
                // Both dates are parsed and reformatted as MM-dd-yyyy so they compare by calendar
                // day; the stored "todays_dev" item and this item must have parseable dateAdded
                // values or the catch below runs and the badge is left unchanged.
                SimpleDateFormat formattedDate = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                String oldDevData = prefs.getString("todays_dev", null);

                if (oldDevData != null) {
                    AudioApiModel dev = mapper.fromJson(oldDevData, AudioApiModel.class);
                    if (dev != null) {
                        String devotionDate = formattedDate.format(formattedDate.parse(dev.getDateAdded()));
                        String itemDate = formattedDate.format(formattedDate.parse(audio.getDateAdded()));
                        String currentDate = formattedDate.format(new Date());

                        // Badge rule: same day as the stored item and that day is today shows it;
                        // a different day hides it; same day but not today leaves the visibility
                        // as it was.
                        if (devotionDate.equals(itemDate)) {
                            if (currentDate.equals(devotionDate)) {
                                holder.todaysDevBadge.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.todaysDevBadge.setVisibility(View.GONE);
                        }
                    } else
                        holder.todaysDevBadge.setVisibility(View.GONE);
                } else
                    holder.todaysDevBadge.setVisibility(View.GONE);
            } catch (Exception ex) {
                // The log text joins the localized and plain messages when a message exists, and
                // uses a fixed text otherwise.
                String msg = "";

                if (ex.getMessage() != null) {
                    msg = ex.getLocalizedMessage() + "\n" + ex.getMessage();
                } else {
                    msg = "An error occured";
                }

                Log.e("Adding new Devotion", "Exception: " + msg);
            }

            // The offline entry for this audio must both exist and contain the local file's
            // absolute path; a file on disk without a matching entry is treated as not downloaded.
            String offlineResItem = audioId.toString() + "_OFFLINE";
            String cachedRes = this.prefs.getString(offlineResItem, null);
            String pullUrl;

            if (localFile.exists() && cachedRes != null) {
                // File has been found offline
                if (cachedRes.contains(localFile.getAbsolutePath())) {
                    pullUrl = "file:///" + localFile.getAbsolutePath();
                    int cachedIndex = OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getCachedIndex(audioId.toString());

                    // A cached index above -1 means startDownload cached this audio's position
                    // when it started a download. The row then shows the progress bar and stop
                    // button instead of the bookmark or remove button, including after the row is
                    // rebound.
                    if (cachedIndex <= -1) {
                        holder.stopButton.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.stopButton.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // The file exists but the stored entry does not name its path, so the row
                    // streams from the server and offers a download.
                    pullUrl = VohApi.audioFileUrl(audioFileName);
                    int cachedIndex = OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getCachedIndex(audioId.toString());

                    if (cachedIndex <= -1) {
                        holder.stopButton.setVisibility(View.INVISIBLE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.bookmarkButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.stopButton.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                    }

                    holder.removeButton.setVisibility(View.INVISIBLE);
                }
            } else {
                // No local file or no offline entry: the row streams from the server, and the
                // bookmark button serves as the download button unless a download is cached for
                // this audio.
                pullUrl = VohApi.audioFileUrl(audioFileName);
                // Enable download button. File was not found locally
                int cachedIndex = OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getCachedIndex(audioId.toString());

                if (cachedIndex <= -1) {
                    holder.stopButton.setVisibility(View.INVISIBLE);
                    holder.downloadProgress.setVisibility(View.INVISIBLE);
                    holder.bookmarkButton.setVisibility(View.VISIBLE);
                } else {
                    holder.stopButton.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    holder.bookmarkButton.setVisibility(View.INVISIBLE);
                }

                holder.removeButton.setVisibility(View.INVISIBLE);
            }

            // A task registered under the file name together with the active flag means a download
            // is still running, so the new views of this row are handed to it.
            AudioDownloadTask task = OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getHandler(audioFileName);
            if (task != null) {
                if (OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).isDownloadActive()) {
                    showDownloadProgress(holder.itemView.getContext(), holder.downloadProgress,
                            holder.totalDuration, audioId, holder.bookmarkButton,
                            holder.itemView, duration, holder.removeButton, holder.itemView.getContext().getString(R.string.audio_downloads_model),
                            audioFileName, audio, fadeAnimation, holder.getAdapterPosition(), recyclerView, holder.stopButton);
                }
            }

            // The row click passes this tag as the URL to play, and deleteDownloads later replaces
            // it with the online value.
            holder.itemView.setTag(pullUrl);

            // Because closeButton is the activity's shared stop button, each bind replaces its
            // listener; the last bound row's handler is the one that runs.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.progressBar.setVisibility(View.INVISIBLE);

                    MediaPlayer mp = PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                    if (mp != null && mp.isPlaying()) {
                        // log(1) is 0, so the volume is set to 1 - 0 = 1 on both channels,
                        // restoring full volume before stopping.
                        float volume = (float) (Math.log(1) / Math.log(100));
                        PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer().setVolume(1 - volume, 1 - volume);
                    }

                    // Stopping resets the close button icon and sets the shared play state to
                    // "false", so the next play click attaches the player again.
                    AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).stop(holder.closeButton,
                            R.drawable.close_gray);
                    AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("false");

                    notifyItemChanged(holder.getAdapterPosition());

                    holder.seekBar.setEnabled(false);
                    holder.progressBar.setVisibility(View.INVISIBLE);

                    // Posted so the sheet changes run after pending layout, when the player
                    // layout's measured height is available for the peek height.
                    activity.bottomSheetScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.directionArrow.clearAnimation();
                            activity.directionArrow.invalidate();
                            activity.bottomSheetBehavior.setPeekHeight(activity.playerLayout.getMeasuredHeight());
                            activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        }
                    });

                    // Reset the bottom margin of the content view
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.coordinatorLayout.getLayoutParams();
                    params.bottomMargin = 0;
                    activity.coordinatorLayout.setLayoutParams(params);
                }
            });

            // Shows the buffering indicator on touch when nothing is attached yet; returning false
            // lets the click listener still receive the event.
            holder.playButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    String currentState = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getPlayState();

                    if (currentState.equals("false")) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });

            // A three-state cycle on the shared play state: "false" attaches the saved URL and
            // title and moves to "true", "true" toggles and moves to "stopped", "stopped" toggles
            // and moves back to "true". Any other value does nothing, and a null state throws in
            // the switch.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String currentState = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getPlayState();

                    switch (currentState) {
                        case "false":
                            String correctFileName = audioFileName.replaceAll(" ", "%20");
                            String saveUrl = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getSavedUrl();
                            String saveTitle = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getTitle();

                            // The source tag passed to attach is "TOPIC_AUDIOS" when the store's
                            // current audio id is that value, and "SERIES_AUDIOS" for every other
                            // value.
                            if (OfflinePinStore.getCurrentAudioId().equals("TOPIC_AUDIOS")) {
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).attach(
                                        null, holder.waveView, holder.progressBar, holder.currentPosition, holder.duration, holder.seekBar, holder.playButton,
                                        holder.closeButton, null, saveUrl, correctFileName, actionBar, saveTitle, recyclerView, "TOPIC_AUDIOS", holder.itemView);
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("true");
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("true");
                            } else {
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).attach(
                                        null, holder.waveView, holder.progressBar, holder.currentPosition, holder.duration, holder.seekBar, holder.playButton,
                                        holder.closeButton, null, saveUrl, correctFileName, actionBar, saveTitle, recyclerView, "SERIES_AUDIOS",
                                        holder.itemView);
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("true");
                            }
                            break;

                        case "true":
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).toggleStartStop(holder.playButton);
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("stopped");
                            break;
                        case "stopped":
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).toggleStartStop(holder.playButton);
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("true");
                            break;
                    }
                }
            });

            // The bookmark button starts a download only with storage permission; otherwise the
            // button is kept on the activity and both storage permissions are requested with
            // request code 1.
            holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AudioListAdapter2.this.activity.hasStoragePermission()) {
                        startDownload();
                    } else {
                        AudioListAdapter2.this.activity.permissionButton = (ImageButton) v;
                        android.support.v4.app.ActivityCompat.requestPermissions(AudioListAdapter2.this.activity,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                                1);
                        Log.e("Permission", "Write Permission revoked!");
                    }
                }
            });


            holder.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled at once so repeated taps cannot cancel twice; bindAudio enables it
                    // again when the row is rebound.
                    holder.stopButton.setEnabled(false);
                    showToast("Cancelling download...");

                    AudioDownloadTask task = OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getHandler(audioFileName);
                    // The task is found under the raw file name it was registered with in
                    // startDownload; cancel(true) also interrupts the task's thread if it is
                    // running.
                    task.cancel(true);

                    view.setVisibility(View.GONE);
                    holder.bookmarkButton.setVisibility(View.VISIBLE);

                    // The partial file is looked up in the app's external files directory under
                    // the raw file name; if deleting it fails, it is marked for deletion when the
                    // VM exits.
                    File movedFile = new File(view.getContext().getExternalFilesDir(null), audioFileName);

                    if (movedFile.exists()) {
                        if (!movedFile.delete()) {
                            movedFile.deleteOnExit();
                        }
                    }

                    // Rebinding lets run() recompute the row's buttons after the cancellation.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });

            // The seek bar is the activity's shared one, so this listener belongs to the most
            // recently bound row.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).seekTo(progress, holder.playButton);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }

                    // Reaching the maximum, whether by the user or by playback updates, sets the
                    // play state back to "false", so the next play click attaches the player from
                    // the start.
                    if (seekBar.getProgress() == seekBar.getMax()) {
                        // Resume initial state [starting state]
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("false");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Returns false for every action, so the touch still reaches the click and long-click
            // listeners below.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            int id = selectedId;
                            int itemId = v.getId();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        case MotionEvent.ACTION_SCROLL:
                            break;
                    }
                    return false;
                }
            });

            // A row click either plays the item or, while selection mode is on, toggles the row's
            // selection. Playing records the row as the activity's current item, fills the player
            // sheet, stops whatever was playing, and attaches the player to the URL held in the
            // row's tag.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConstraintLayout innerLayout = (ConstraintLayout) v.findViewById(R.id.cl_Inner);
                    TextView title = v.findViewById(R.id.tvTitle);
                    TextView author = v.findViewById(R.id.tv_Author);
                    TextView duration = v.findViewById(R.id.tv_Duration);

                    if (!OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing()) {
                        activity.currentFileName = audioFileName;
                        activity.currentAudioId = audioId;
                        activity.currentAudio = audio;
                        activity.currentDuration = AudioItemHandler.this.duration;
                        activity.currentRemoveButton = holder.removeButton;
                        activity.currentPosition = holder.getAdapterPosition();
                        activity.currentItemView = holder.itemView;
                        activity.currentRecyclerView = recyclerView;
                        activity.currentAnimation = fadeAnimation;
                        activity.currentSizeText = holder.totalDuration.getText().toString();
                        activity.currentAudios = audios;

                        // A non-empty imageUri shows the cover image and hides the wave view; a
                        // null or empty one clears the cover and shows the wave instead.
                        if (imageUri != null) {
                            try {
                                if (!imageUri.isEmpty()) {
                                    Glide.with(holder.itemView.getContext())
                                            .load(imageUri)
                                            .into(activity.mapImage);

                                    activity.mapImage.setVisibility(View.VISIBLE);
                                    activity.waveView.setVisibility(View.INVISIBLE);
                                } else {
                                    activity.mapImage.setImageDrawable(null);
                                    activity.waveView.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception iex) {
                                Log.e("Image For Audio: " + audio.getTitle(), iex.getMessage());
                            }
                        } else {
                            activity.mapImage.setImageDrawable(null);
                            activity.waveView.setVisibility(View.VISIBLE);
                        }

                        MediaPlayer mp = PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                        if (mp != null && mp.isPlaying()) {
                            // log(99)/log(100) is about 0.9978, so the volume drops to about
                            // 0.0022 on both channels while the new item is set up.
                            float volume = (float) (Math.log(99) / Math.log(100));
                            PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer().setVolume(1 - volume, 1 - volume);
                        }

                        // The sheet's download button copies the row's state from the remove
                        // button's content description; "delete" shows the trash icon, anything
                        // else the download icon. The remove button must have a content
                        // description or toString() throws.
                        if (holder.removeButton.getContentDescription().toString().equals("delete")) {
                            activity.downloadButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.trash_can_1_gray));
                            activity.cancelDownloadButton.setVisibility(View.GONE);
                            activity.downloadButton.setVisibility(View.VISIBLE);
                            activity.downloadButton.setContentDescription("delete");
                        } else {
                            activity.downloadButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.icon_download_128));
                            activity.cancelDownloadButton.setVisibility(View.GONE);
                            activity.downloadButton.setVisibility(View.VISIBLE);
                            activity.downloadButton.setContentDescription("download");
                        }

                        // Stopping before attach and setting the state to "false" makes the play
                        // button start fresh for the newly chosen item.
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).stop(holder.playButton,
                                R.drawable.ic_media_play);
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("false");

                        activity.titleText.setText(holder.title.getText());
                        activity.presenterText.setText(audio.getPresenter());
                        holder.nowPlayingAuthor.setText(audio.getCategory());
                        activity.totalDurationText.setText(holder.totalDuration.getText().toString());

                        final String correctFileName = audioFileName.replaceAll(" ", "%20");

                        // The audio's category is passed where the play button passes
                        // "TOPIC_AUDIOS" or "SERIES_AUDIOS".
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).attach(
                                null, holder.waveView, holder.progressBar, holder.currentPosition, holder.duration, holder.seekBar, holder.playButton,
                                holder.closeButton, null, holder.itemView.getTag().toString(), correctFileName, actionBar, holder.title.getText().toString(),
                                recyclerView, audio.getCategory(), holder.itemView);

                        // The sheet is opened only when hidden; it expands if the player was
                        // expanded before or this is the first play, which also clears the
                        // first-play flag, and otherwise collapses.
                        if (activity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                            activity.bottomSheetScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.bottomSheetBehavior.setPeekHeight(activity.playerLayout.getMeasuredHeight());
                                    boolean isExpanded = OfflinePinStore.getInstance(holder.itemView.getContext()).isPlayerExpanded();

                                    if (isExpanded) {
                                        activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    } else if (OfflinePinStore.getInstance(holder.itemView.getContext()).isFirstTimeAudioPlay()) {
                                        activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                        OfflinePinStore.getInstance(holder.itemView.getContext()).setFirstTimeAudioPlay(false);
                                    } else {
                                        activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    }

                                    // Gives the scrolling content a bottom margin equal to the
                                    // player height so the last rows are not covered by the sheet.
                                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.nestedScrollView.getLayoutParams();
                                    params.bottomMargin = activity.playerLayout.getMeasuredHeight();
                                    activity.nestedScrollView.setLayoutParams(params);
                                }
                            });
                        }
                    } else {
                        // Only downloaded rows can be selected; clicks on other rows in selection
                        // mode do nothing.
                        if (localFile.exists()) {
                            int idPosition = OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(audioId.toString());

                            // An already pinned row is unpinned; if pins remain the mode title
                            // shows their count, and removing the last one finishes the mode,
                            // which runs onDestroyActionMode. For example, unpinning one of 3
                            // pinned rows sets the title to "2".
                            if (idPosition > -1) {
                                OfflinePinStore.getInstance(holder.itemView.getContext()).removePinned(audioId.toString());

                                TypedValue tv = new TypedValue();
                                holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, tv, true);

                                OfflinePinStore.getInstance(holder.itemView.getContext()).removeSelectedView(v, tv.resourceId);
                                OfflinePinStore.getInstance(holder.itemView.getContext()).removeCachedString(audioId.toString());
                                holder.itemView.setBackgroundResource(tv.resourceId);

                                if (OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size() > 0) {
                                    int idCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();

                                    if (idCount > 0) {
                                        OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(idCount));
                                    }
                                } else {
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
                                }
                            } else {
                                // An unpinned row is pinned with its file name and position,
                                // highlighted, and counted in the title; pinning a third row after
                                // two gives "3".
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(audioId.toString(),
                                        audioFileName, holder.getAdapterPosition());
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(v);

                                int idIndex = OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(audioId.toString());

                                if (idIndex > -1) {
                                    holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));

                                    int idCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();

                                    if (idCount > 0) {
                                        OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(idCount));
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // A long click on a downloaded row starts selection mode with this row as the first
            // pin, or adds the row when selection is already running. It returns true in every
            // case, so a long click never also fires the row click.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (localFile.exists()) {
                        // Outside selection mode, earlier selections are cleared before a new
                        // action mode is started with this handler's callback, whose creation sets
                        // the refreshing flag that switches row clicks to selection.
                        if (!OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing() && v.getTag() == holder.itemView.getTag()) {
                            TypedValue tv = new TypedValue();
                            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, tv, true);

                            holder.itemView.setBackgroundResource(tv.resourceId);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(tv.resourceId);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

                            // The title starts at "1" because only this row is pinned when the
                            // mode begins.
                            activity.startSupportActionMode(actionModeCallback).setTitle(String.valueOf(1));

                            OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(audioId.toString(),
                                    audioFileName, holder.getAdapterPosition());
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(v);
                            holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));

                            return true;
                        }

                        // During selection mode the row is added and the title updated with the
                        // pinned count; it is not toggled off as a click would do.
                        OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(audioId.toString(),
                                audioFileName, holder.getAdapterPosition());
                        OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(v);

                        holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));

                        int idCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();

                        if (idCount > 0) {
                            OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(idCount));
                        }
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Holds the row's views found in the item layout. bindAudio replaces several of them with the
     * activity's shared player widgets and sets nowPlayingTitle, nowPlayingAuthor,
     * nowPlayingDuration and coverImage, which the constructor leaves null.
     */
    public static class AudioViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public CircularNetworkImageView thumbnail;
        public TextView duration;
        public ImageButton bookmarkButton;
        public Button removeButton;
        public TextView author;
        public TextView totalDuration;

        TextView nowPlayingTitle;
        TextView nowPlayingAuthor;
        TextView nowPlayingDuration;
        AppCompatImageView coverImage;

        public ConstraintLayout playerLayout;
        public FloatingActionButton playButton;
        public ImageButton stopButton;
        TextView currentPosition;
        ProgressBar downloadProgress;
        ProgressBar progressBar;
        SeekBar seekBar;
        public ImageButton closeButton;
        public WaveView waveView;
        public TextView todaysDevBadge;

        /**
         * Hides the inherited public itemView field; the constructor sets both to the same view,
         * so either name refers to the row.
         */
        public View itemView;

        /**
         * Views are looked up once per holder and reused for every item bound to it; an id missing
         * from the layout leaves the matching field null.
         */
        public AudioViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (com.garmelin.tpmobi.vohm_native.CircularNetworkImageView)
                    itemView.findViewById(R.id.imgIcon);
            this.title = itemView.findViewById(R.id.tvTitle);
            this.duration = itemView.findViewById(R.id.tv_Duration);
            this.bookmarkButton = itemView.findViewById(R.id.btnBookmark);
            this.removeButton = itemView.findViewById(R.id.btnRemove);
            this.author = (TextView) itemView.findViewById(R.id.tv_Author);
            this.playerLayout = itemView.findViewById(R.id.cl_Player);
            this.closeButton = itemView.findViewById(R.id.btnClose);
            this.playButton = itemView.findViewById(R.id.btnPlay);
            this.stopButton = itemView.findViewById(R.id.btnStop);
            this.seekBar = itemView.findViewById(R.id.seek_NowPlaying);
            this.progressBar = itemView.findViewById(R.id.progressBar);
            this.downloadProgress = itemView.findViewById(R.id.progressDownload);
            this.totalDuration = itemView.findViewById(R.id.tvDuration);
            this.currentPosition = itemView.findViewById(R.id.tv_CurPos);
            this.todaysDevBadge = itemView.findViewById(R.id.tv_TodaysDev);
            this.itemView = itemView;
        }
    }
}
