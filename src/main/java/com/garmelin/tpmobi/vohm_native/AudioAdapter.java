/*
 * Binds a list of AudioApiModel entries to RecyclerView rows and connects each row to a shared
 * bottom-sheet player, to file downloads and to multi-select deletion. On each bind,
 * bindViewHolder points the holder's player fields at the host AudioParentActivity's sheet views
 * and fills the row's own texts and icon. It then builds an AudioItemBinder and calls its run()
 * directly. run() works out the row's state (downloaded, downloading or remote) from the
 * "_OFFLINE" preference, the audio file on disk and the OfflinePinStore position cache, and then
 * installs the row's listeners. State is shared through the OfflinePinStore, AudioPlayerManager
 * and PlaybackManager singletons, through public activity fields the binder writes before player
 * or download actions, and through SharedPreferences; a long-click opens a contextual action mode
 * whose pinned ids are gathered by later row clicks until share, clear_all or dismissal resets the
 * store.
 */
package com.garmelin.tpmobi.vohm_native;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.MenuInflater;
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
 * Each position is its own view type and its own item id, both equal to the index. Only a holder
 * made for that same position is reused, because RecyclerView pools holders by view type.
 */
public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The reference is final, but the contents change: removeAudioRow removes entries from it. The
     * same list object is handed to activity.audioList and to DownloadRequest, so those callers
     * see the removals too.
     */
    private final List<AudioApiModel> audios;
    /**
     * Passed unchanged to AudioPlayerManager.attach when a row starts playback.
     */
    android.support.v7.app.ActionBar actionBar;
    /**
     * Handed to removeAudioRow, to the activity's recyclerView field and to the download tasks, so
     * they can refresh rows after a download finishes or a file is deleted.
     */
    RecyclerView recyclerView;

    /**
     * The fragment that owns the list. Its activity supplies the shared player views. Its concrete
     * type (DevotionalsFragment or AudioListFragment) decides which loadAudios(true) runs after
     * the last offline audio is deleted.
     */
    private final android.support.v4.app.Fragment host;
    private Drawable placeholder;
    /**
     * Cached once in the constructor. The binder writes its public fields (audioFileName,
     * audioUuid, currentAudio, pageIndex and others) before each download or playback step, so the
     * activity's own controls act on the most recently touched audio.
     */
    AudioParentActivity activity;
    /**
     * Held on the adapter, not per row, so it refers to the progress animation of the download
     * started most recently through startDownload.
     */
    AnimationDrawable progressDrawable;

    /**
     * JSON of a single AudioApiModel, or null when the key is absent. Both are read once per
     * adapter instance. run() parses them to decide whether this row shows the "today's devotion"
     * or "New" label, so preference changes show up only in a newly built adapter.
     */
    final String newAudio, todaysDevotion;

    // Provide a suitable constructor (depends on the kind of dataset)
    public AudioAdapter(List<AudioApiModel> audios, android.support.v7.app.ActionBar actionBar, RecyclerView recyclerView, android.support.v4.app.Fragment host) {
        this.audios = audios;
        this.actionBar = actionBar;
        this.recyclerView = recyclerView;
        this.host = host;
        // host.getActivity() must return an AudioParentActivity, or construction throws ClassCastException.
        activity = (AudioParentActivity) this.host.getActivity();
        // Opened from the application context under the app_preference name. The fallback value is
        // null, which run() reads as "no label to show" for that category.
        SharedPreferences prefs = recyclerView.getContext().getApplicationContext()
                .getSharedPreferences(recyclerView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        newAudio = prefs.getString("new_audio", null);
        todaysDevotion = prefs.getString("todays_dev", null);
    }

    /**
     * Removes the audio with this id from a list and its RecyclerView, at the audio's position now.
     * Throws IndexOutOfBoundsException when the list does not hold it.
     */
    static void removeAudioRow(List<AudioApiModel> audios, String audioId, RecyclerView list) {
        // Linear scan that compares the UUID's string form with audioId. Example: with ids [a, b,
        // c] and audioId "c", at goes 0, 1, 2, stops at 2, and index 2 is removed.
        int at = 0;
        while (!audios.get(at).getAudioId().toString().equals(audioId)) at++;
        audios.remove(at);
        // Notifies the given list's adapter, not necessarily this instance, since the method is
        // static and works only on its arguments.
        list.getAdapter().notifyItemRemoved(at);
        // The range starts at the removed index and is sized by the new item count. Rows that
        // moved up are therefore rebound, and their binders pick up fresh adapter positions.
        list.getAdapter().notifyItemRangeChanged(at, list.getAdapter().getItemCount());
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class AudioViewHolder extends RecyclerView.ViewHolder {

        /**
         * Same object as itemView. The binder stores the row's playable URL in its tag and gives
         * it a distinct view id.
         */
        public View rootView;
        /**
         * currentTimeView, thumbnailView, playingTitleView and playingAuthorView are not looked up
         * in the row layout. They are only set in bindViewHolder, from the activity's sheet views.
         */
        TextView currentTimeView;
        AppCompatImageView thumbnailView;
        TextView playingTitleView;
        TextView playingAuthorView;
        SeekBar seekBar;
        ProgressBar playProgress, downloadProgress;
        public ConstraintLayout playerLayout;
        public ConstraintLayout innerLayout;
        public CircularNetworkImageView iconImage;
        public WaveView waveView;
        public TextView titleView;
        public TextView authorView;
        public TextView durationLabel;
        TextView positionView;
        public TextView durationView;
        public TextView newLabel;
        public TextView todaysDevLabel;
        public ImageButton bookmarkButton;
        public ImageButton closeButton;
        public ImageButton stopButton;
        public FloatingActionButton playButton;
        public Button removeButton;

        /**
         * Looks up the row layout's widgets. bindViewHolder later replaces durationView,
         * playerLayout, playButton, seekBar, playProgress, closeButton and positionView with the
         * activity's shared views. stopButton, removeButton, bookmarkButton and the labels stay
         * row-local.
         */
        public AudioViewHolder(View itemView) {
            super(itemView);

            iconImage = (CircularNetworkImageView) itemView.findViewById(R.id.imgIcon);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            durationView = (TextView)itemView.findViewById(R.id.tv_Duration);
            bookmarkButton = (ImageButton) itemView.findViewById(R.id.btnBookmark);
            removeButton = (Button) itemView.findViewById(R.id.btnRemove);
            authorView = (TextView) itemView.findViewById(R.id.tv_Author);
            playerLayout = (ConstraintLayout) itemView.findViewById(R.id.cl_Player);
            innerLayout = (ConstraintLayout)itemView.findViewById(R.id.cl_Inner);
            closeButton = (ImageButton) itemView.findViewById(R.id.btnClose);
            stopButton = (ImageButton) itemView.findViewById(R.id.btnStop);
            playButton = (FloatingActionButton) itemView.findViewById(R.id.btnPlay);
            seekBar = (SeekBar)itemView.findViewById(R.id.seek_NowPlaying);
            playProgress = (ProgressBar)itemView.findViewById(R.id.progressBar);
            downloadProgress = (ProgressBar)itemView.findViewById(R.id.progressDownload);
            durationLabel = (TextView)itemView.findViewById(R.id.tvDuration);
            positionView = (TextView)itemView.findViewById(R.id.tv_CurPos);
            newLabel = (TextView)itemView.findViewById(R.id.tvNew);
            todaysDevLabel = (TextView)itemView.findViewById(R.id.tv_TodaysDev);
            rootView = itemView;
        }
    }

    /**
     * RecyclerView passes the position as viewType (see getItemViewType), but the inflated layout
     * is the same for every type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAudioViewHolder(parent, viewType);
    }

    /**
     * Holds one row's data and installs its listeners. It implements Runnable, but bindViewHolder
     * calls run() directly, so everything here runs on the thread that binds the row.
     */
    private class AudioItemBinder implements Runnable {
        private final AudioViewHolder holder;
        /**
         * bindViewHolder passes an empty string. The constructor applies it to rootView, and run()
         * later replaces it with the local file URI or the remote URL.
         */
        String tag;
        String audioUrl;
        /**
         * Receives getSize(), which bindViewHolder divides by 1024*1024 to display megabytes, so
         * the stored value is a byte count.
         */
        double durationMb;
        UUID audioId;
        /**
         * The audio file path under VohApi.audioFile for this row's file name. Whether the file
         * exists decides the "downloaded" state and whether selection clicks and long-clicks do
         * anything.
         */
        File localFile;
        AudioApiModel audio;
        private SharedPreferences prefs;
        private String offlineUrl;
        private String remoteUrl;
        private File outputFile;
        ProgressBar progressBar;
        private final Animation slideIn;
        String playState = "false";
        boolean autoplayed = false;

        /**
         * The slideIn field receives the fadeAnimation argument, which bindViewHolder loads from
         * grow_fade_in_repeated. startDownload and the row click hand it on as the activity's
         * fadeAnimation.
         */
        private AudioItemBinder(AudioViewHolder holder,
                                int position,
                                boolean touchMode,
                                Animation slideIn,
                                Animation slideOut,
                                ProgressBar progressBar,
                                String tag,
                                String audioUrl,
                                double durationMb,
                                UUID audioId,
                                File localFile,
                                AudioApiModel audio,
                                Animation fadeAnimation,
                                Animation fadeOutAnimation,
                                Animation slideInAnimation,
                                SharedPreferences prefs,
                                final String offlineUrl,
                                final String remoteUrl,
                                final File outputFile)

        {
            this.holder = holder;
            this.slideIn = fadeAnimation;
            this.progressBar = progressBar;
            this.tag = tag;
            this.audioUrl = audioUrl;
            this.durationMb = durationMb;
            this.audioId = audioId;
            this.localFile = localFile;
            this.audio = audio;
            this.prefs = prefs;
            // Tags the row right away so it has a tag before run() sets the final URL.
            this.holder.rootView.setTag(tag);
            this.offlineUrl = offlineUrl;
            this.remoteUrl = remoteUrl;
            this.outputFile = outputFile;
        }

        /**
         * Inflates the custom toast layout, using the activity's custom_toast_container as the
         * parent for layout parameters, and hands it to MessageNotifier for a short toast.
         */
        public void showToast(String message) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast_gp,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_container));

            // The "" + prefix turns a null message into the text "null" instead of passing null
            // on.
            MessageNotifier.getInstance(activity).showShortToast("" + message, layout);
        }

        /**
         * One callback per binder. The long-click handler starts it through
         * startSupportActionMode. Its create and destroy steps switch OfflinePinStore between
         * selection mode and normal mode.
         */
        private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Inflates the share / clear_all menu into the contextual bar.
                MenuInflater inflater = host.getActivity().getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);

                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(mode); // contextual action menu
                // The refreshing flag is what the row click checks. While it is true, clicks on
                // downloaded rows pin or unpin them instead of starting playback.
                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(true);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed during
                // preparation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // share and clear_all are handled. Any other item is consumed without effect,
                // because true is returned for every id.
                switch (item.getItemId()) {
                    case R.id.share:
                        // Each selected audio's file is shared, with its title.
                        for (AudioApiModel selected : audios) {
                            // Walks the whole adapter list and makes one share call for each audio
                            // whose id is pinned. Selection order is not kept; the list order is
                            // used.
                            if (OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(selected.getAudioId().toString()) > -1)
                                AppUtils.ShareHelper.shareAudioFile(activity, VohApi.audioFile(selected.getFileName(), holder.itemView.getContext()), selected.getTitle());
                        }
                        break;
                    // deleteOfflineAudios finishes the action mode and clears the store itself
                    // once it is done.
                    case R.id.clear_all:
                        deleteOfflineAudios();
                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Restores the theme's selectableItemBackground on the row that started the mode.
                // Other selected rows are reset by clearSelectedViews, which receives the same
                // resource id.
                TypedValue outValue = new TypedValue();
                holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
                holder.rootView.setBackgroundResource(outValue.resourceId);

                // Clearing the action mode and the refreshing flag returns row clicks to playback.
                // Pinned ids, selected views and caches are emptied so the next long-click starts
                // a fresh selection.
                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);
                OfflinePinStore.getInstance(holder.itemView.getContext()).clearPinnedIds();
                OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(outValue.resourceId);
                OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

                // Rebinds the originating row so its background and buttons reflect the cleared
                // selection.
                notifyItemChanged(holder.getAdapterPosition());
            }
        };

        /**
         * Deletes the audio file of each pinned id, updates the stored download list and row tags,
         * removes rows in offline mode, reports the outcome in a snackbar, and then closes
         * selection mode.
         */
        private void deleteOfflineAudios() {
            List<String> pinnedIds = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds();
            ConcurrentHashMap<String, String> cache = OfflinePinStore.getInstance(holder.itemView.getContext()).getStringCache();
            int countOfDeleted = 0;
            // For each id, the store's string cache gives the name that VohApi.audioFile turns
            // into the path to delete.
            for (String id : pinnedIds) {
                // Create file
                File audioFileToDelete = VohApi.audioFile(cache.get(id), holder.itemView.getContext());

                // If the file is missing or delete() fails, the id is skipped entirely: its
                // preferences are left as they are, its row is not refreshed, and countOfDeleted
                // is not increased.
                if (audioFileToDelete.exists()) {
                    if (audioFileToDelete.delete()) { // Deleting file
                        SharedPreferences prefs = holder.itemView.getContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
                        String offlineJson = prefs.getString(holder.itemView.getContext().getString(R.string.offline_audios), "");
                        SharedPreferences.Editor editor = prefs.edit();
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        // An empty string (the default) means no download list is stored; in that
                        // case only the id's "_OFFLINE" key is removed below.
                        if (!offlineJson.isEmpty()) {
                            // Arrays.asList gives a fixed-size list, so it is copied into an
                            // ArrayList to allow remove().
                            List<AudioApiModel> offlineAudios = new ArrayList<AudioApiModel>(Arrays.asList(gson.fromJson(offlineJson, AudioApiModel[].class)));
                            for (int x = 0; x < offlineAudios.size(); x++) {
                                if (offlineAudios.get(x).getAudioId().toString().equals(id)) {
                                    offlineAudios.get(x).getFileName();
                                    // The presenter id is read before the entry is removed, then
                                    // passed to showRemovePresenterDialog for that presenter.
                                    UUID audioIdToDelete = offlineAudios.get(x).getPresenterId();
                                    offlineAudios.remove(offlineAudios.get(x));
                                    // When the last entry is removed, the key itself is deleted
                                    // rather than storing an empty array, so later reads fall back
                                    // to "".
                                    if (offlineAudios.size() > 0)
                                        editor.putString(holder.itemView.getContext().getString(R.string.offline_audios), gson.toJson(offlineAudios));
                                    else
                                        editor.remove(holder.itemView.getContext().getString(R.string.offline_audios)); // Remove offline audio collection
                                    // Applies inside the loop before break. The write after the
                                    // loop then stores the same shortened list again.
                                    editor.apply();
                                    OfflinePinStore.getInstance(activity).showRemovePresenterDialog(audioIdToDelete);
                                    break;
                                }
                            }
                            // Runs whether or not a match was found, so the stored value always
                            // equals the current offlineAudios content, or the key is removed when
                            // the list is empty.
                            if (offlineAudios.size() > 0)
                                editor.putString(holder.itemView.getContext().getString(R.string.offline_audios), gson.toJson(offlineAudios));
                            else
                                editor.remove(holder.itemView.getContext().getString(R.string.offline_audios)); // Remove offline audio collection
                        }

                        // Remove Offline preference
                        editor.remove(id + "_OFFLINE");

                        // Apply change
                        editor.apply();

                        // The row showing this audio is found by a tag equal to the id. If found,
                        // its tag becomes the stored "_ONLINE" value, which is null when that key
                        // is absent.
                        View v;
                        v = OfflinePinStore.getInstance(holder.itemView.getContext()).findViewByTag(id);
                        if (v != null) {
                            v.setTag(prefs.getString(id + "_ONLINE", null)); // Set view tag to online mp3
                        }

                        // The row is removed from the adapter list only in offline mode (the
                        // stored flag), where lists hold downloads. Online, it is only refreshed.
                        if (OfflinePinStore.isOfflineMode(holder.itemView.getContext())) {
                            // removeAudioRow throws IndexOutOfBoundsException when this adapter's
                            // list does not hold the id. That and any other exception here are
                            // ignored, and deletion goes on with the next steps.
                            try {
                                // Remove offline audio item and collection: this id's own row
                                removeAudioRow(audios, id, recyclerView);
                            } catch (Exception exception) {
                            }
                            // When no offline audios remain, the host fragment reloads its list.
                            // Hosts of other types do nothing.
                            if(OfflinePinStore.getOfflineAudioCount(holder.itemView.getContext()) <= 0)
                            {
                                if (host instanceof DevotionalsFragment) {
                                    DevotionalsFragment df = (DevotionalsFragment) host;
                                    df.loadAudios(true);
                                } else if (host instanceof AudioListFragment) {
                                    AudioListFragment df = (AudioListFragment) host;
                                    df.loadAudios(true);
                                }
                            }
                        }
                        // Rebinds the row at the position cached for this id, so a row that is
                        // still shown loses its "downloaded" state.
                        notifyItemChanged(OfflinePinStore.getInstance(holder.itemView.getContext()).getCachedPosition(id));
                        countOfDeleted++;
                    }
                }

            }
            // With more than one pinned id, a plural message is shown: for example 3 pinned and 3
            // deleted gives "All audios were successfully removed.", while 3 pinned and 2 deleted
            // gives "Not all audios were removed." With one pinned id (or none, since 0 <= 0), the
            // file_deleted string or the single failure text is shown instead.
            if (pinnedIds.size() > 1) {
                if (pinnedIds.size() <= countOfDeleted) {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("All audios were successfully removed.", ((AudioParentActivity) host.getActivity()).parentLayout);
                } else {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("Not all audios were removed.", ((AudioParentActivity) host.getActivity()).parentLayout);
                }
            } else {
                if (pinnedIds.size() <= countOfDeleted) {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("" + holder.itemView.getContext().getString(R.string.file_deleted), ((AudioParentActivity) host.getActivity()).parentLayout);
                } else {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("File was not removed!", ((AudioParentActivity) host.getActivity()).parentLayout);
                }
            }

            // Resets the background of the row whose action mode ran the deletion, using the
            // theme's selectableItemBackground.
            TypedValue outValue = new TypedValue();
            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            holder.rootView.setBackgroundResource(outValue.resourceId);

            // getActionMode() must still be set here; finish() is called on it before the store's
            // reference is cleared.
            OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
            // Same reset as onDestroyActionMode, done here as well, so the store is cleared
            // however the action mode itself reacts to finish().
            OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);
            OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);
            OfflinePinStore.getInstance(holder.itemView.getContext()).clearPinnedIds();
            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(outValue.resourceId);
            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

            // Rebinds the originating row after the store is reset, so it no longer shows as
            // selected.
            notifyItemChanged(holder.getAdapterPosition());
        }

        /**
         * Records the audio in the activity's fields, shows the row's download progress and stop
         * button, and either starts new download tasks or only switches the progress bar to
         * determinate when a session for this id already exists.
         */
        public void startDownload() {
            // These assignments let the activity's own download controls act on this audio. The
            // same fields are written in showDownloadProgress and in the row click.
            activity.audioFileName = this.audioUrl;
            activity.audioUuid = this.audioId;
            activity.currentAudio = this.audio;
            activity.audioSize = this.durationMb;
            activity.actionButton = this.holder.removeButton;
            activity.pageIndex = this.holder.getAdapterPosition();
            activity.overlayView = this.holder.rootView;
            activity.recyclerView = recyclerView;
            activity.fadeAnimation = this.slideIn;
            activity.sizeText = this.holder.durationLabel.getText().toString();
            activity.audioList = audios;
            String audioName = this.audioUrl;
            // Only spaces are encoded. For example "morning talk.mp3" becomes
            // "morning%20talk.mp3", and other characters pass through unchanged. A null file name
            // throws here; the exception is caught and audioName stays null.
            try{
                audioName = audioName.replaceAll(" ", "%20");
            }catch(Exception exception)
            {}

            // audioSource is the remote audio URL. audioFileSource is the icon image URL built
            // from the icon name. audioDestination is the local audio path that existence checks
            // use elsewhere in the binder.
            String audioSource = VohApi.audioFileUrl(audioName);
            String audioFileSource = VohApi.imageFileUrl(this.remoteUrl.replaceAll(" ", "%20"));
            String audioDestination = VohApi.audioFile(this.audioUrl, holder.itemView.getContext()).getAbsolutePath();
            // The bookmark button starts downloads, so it is hidden while the row shows download
            // progress and the stop button.
            this.holder.bookmarkButton.setVisibility(View.INVISIBLE);
            this.holder.downloadProgress.setVisibility(View.VISIBLE);
            this.holder.stopButton.setVisibility(View.VISIBLE);
            // A new download starts when no download is active or when this id has no session yet.
            // For example, with audio A already downloading, tapping B still starts B, because
            // findSession(B) is null.
            if (!OfflinePinStore.getInstance(holder.itemView.getContext()).isDownloadActive() || OfflinePinStore.getInstance(holder.itemView.getContext()).findSession(audioId) == null) { // Check if there is an Active download
                DownloadRequest downloadRequest = new DownloadRequest(
                        this.audioUrl,
                        audioId,
                        audio,
                        durationMb,
                        this.holder.removeButton,
                        this.holder.getAdapterPosition(),
                        this.holder.rootView,
                        recyclerView,
                        this.slideIn,
                        holder.durationLabel.getText().toString(),
                        audios
                );

                // The session is registered first so that rebinds see it through findSession. Then
                // the close button is clicked programmatically. After bindViewHolder that button
                // is the activity's stop button, so its listener stops playback and hides the
                // player sheet.
                OfflinePinStore.getInstance(holder.itemView.getContext()).addSession(downloadRequest);

                // Hide bottom sheet
                this.holder.closeButton.performClick();

                // The cast requires the progress bar's indeterminate drawable to be an
                // AnimationDrawable. Any other drawable type makes this throw ClassCastException.
                progressDrawable = (AnimationDrawable) this.holder.downloadProgress.getIndeterminateDrawable();
                progressDrawable.setEnterFadeDuration(800);
                progressDrawable.start();

                // Marks a download as active in the store. run() and showDownloadProgress use this
                // flag, with findSession, to reattach to the running task.
                OfflinePinStore.getInstance(holder.itemView.getContext()).setDownloadActive(true);

                // Caches this id's adapter position. Later binds find it through getCachedIndex
                // and show progress instead of the idle buttons.
                OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).cachePosition(audioId.toString(), this.holder.getAdapterPosition());

                // Make sure the download folders exist
                File phoneFolder = VohApi.audiosDir(this.holder.itemView.getContext());
                // Both the audio folder and the image folder are created when missing, before any
                // task writes into them.
                File savedFilePath = VohApi.imagesDir(this.holder.itemView.getContext());
                if (!phoneFolder.exists())
                    phoneFolder.mkdirs();
                if (!savedFilePath.exists())
                    savedFilePath.mkdirs();

                // Two icon-image download tasks are built with identical arguments: the icon URL,
                // the icon file path, the type "image" and a starting value of 0.0. Both are
                // handed to the audio task, which receives them as its last two constructor
                // arguments.
                FileDownloadTask fileDownload = new FileDownloadTask(
                        holder.itemView.getContext(),
                        audioId,
                        audioFileSource,
                        this.outputFile.getAbsolutePath(),
                        this.holder.rootView,
                        0.0,
                        ((AudioParentActivity) host.getActivity()).parentLayout,
                        this.remoteUrl,
                        this.audio,
                        this.holder.getAdapterPosition(),
                        recyclerView,
                        "image"
                );

                FileDownloadTask fileDownloadTask = new FileDownloadTask(
                        holder.itemView.getContext(),
                        audioId,
                        audioFileSource,
                        this.outputFile.getAbsolutePath(),
                        this.holder.rootView,
                        0.0,
                        ((AudioParentActivity) host.getActivity()).parentLayout,
                        this.remoteUrl,
                        this.audio,
                        this.holder.getAdapterPosition(),
                        recyclerView,
                        "image"
                );

                // The audio task receives the row's own progress bar, size label, bookmark and
                // remove buttons, plus the shared list and recycler, so it can update this row
                // while it runs.
                AudioDownloadTask audioDownloadTask = new AudioDownloadTask(holder.itemView.getContext(),
                        this.holder.downloadProgress,
                        this.holder.durationLabel,
                        audioId,
                        audioSource,
                        audioDestination,
                        this.holder.bookmarkButton,
                        this.holder.rootView,
                        durationMb,
                        this.holder.removeButton,
                        holder.itemView.getContext().getString(R.string.audio_downloads_model),
                        ((AudioParentActivity) host.getActivity()).parentLayout,
                        this.audioUrl,
                        this.audio,
                        this.slideIn,
                        this.holder.getAdapterPosition(),
                        recyclerView,
                        fileDownload,
                        fileDownloadTask);

                // The three execute arguments are the remote URL, the local path and the size
                // label text, in that order.
                audioDownloadTask.execute(audioSource, audioDestination, holder.durationLabel.getText().toString());

                // Registered under the audio file name, not the id. The stop button and
                // showDownloadProgress look the task up by the same key, so two audios with the
                // same file name would share one slot.
                OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).registerHandler(this.audioUrl, audioDownloadTask);
            } else {
                // A session already exists for this id, so only the bar's mode changes. The task
                // is looked up here, but the returned task is not used.
                this.holder.downloadProgress.setIndeterminate(false);
                OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getHandler(this.audioUrl);
            }
        }

        /**
         * Reattaches a running download to freshly bound views. It acts only when the store
         * reports an active download and holds a session for this id. loading_BTN is the bookmark
         * button, and actionButton is the row's stop button.
         */
        public void showDownloadProgress(final Context context,
                                         final ProgressBar downloadProgress,
                                         final TextView sizeText,
                                         final UUID id,
                                         final ImageButton loading_BTN,
                                         final View rootRootView,
                                         final double totalBytes,
                                         final Button remove_BTN,
                                         final String prefsName,
                                         final String audioUrl,
                                         final AudioApiModel audio,
                                         final Animation fadeIn, // Animation object
                                         final int position, // Items position in adapter

                                         final RecyclerView listView, // The recyclerview to be updated
                                         final ImageButton actionButton) {

            if (OfflinePinStore.getInstance(holder.itemView.getContext()).isDownloadActive() && OfflinePinStore.getInstance(holder.itemView.getContext()).findSession(id) != null) {
                String source = audioUrl;
                AudioApiModel audioApiModel = audio;
                // Refills the activity's fields from the arguments, except recyclerView, which
                // comes from the adapter and not from listView.
                activity.audioFileName = source;
                activity.audioUuid = id;
                activity.currentAudio = audioApiModel;
                activity.audioSize = totalBytes;
                activity.actionButton = remove_BTN;
                activity.pageIndex = position;
                activity.overlayView = rootRootView;
                activity.recyclerView = recyclerView;
                activity.fadeAnimation = fadeIn;
                activity.sizeText = sizeText.getText().toString();
                activity.audioList = AudioAdapter.this.audios;
                try {
                    source = audioUrl.replaceAll(" ", "%20");
                } catch (Exception exception) {
                }

                // Rebuilds the same source URL and destination path as startDownload, so the task
                // is reinitialized with identical endpoints.
                String audioSource = VohApi.audioFileUrl(source);
                String audioDestination = VohApi.audioFile(audioUrl, holder.itemView.getContext()).getAbsolutePath();

                // The bar is made determinate because the task is already reporting numeric
                // progress.
                downloadProgress.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);

                downloadProgress.setIndeterminate(false);

                // The task registered by startDownload under this file name. If none is
                // registered, the call below throws, and run()'s outer catch shows the error in
                // infoView.
                AudioDownloadTask audioDownloadTask = OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getHandler(audioUrl);
                // Rebinds the task's progress bar, labels, buttons and position to the current
                // holder, so updates go to the row that is shown now and not to the one it had at
                // start.
                audioDownloadTask.reinitialize(context,
                        downloadProgress,
                        sizeText,
                        id,
                        audioSource,
                        audioDestination,
                        loading_BTN,
                        rootRootView,
                        totalBytes,
                        remove_BTN,
                        prefsName,
                        activity.parentLayout,
                        audioUrl,
                        audio,
                        fadeIn,
                        position,
                        listView);
            }
        }

        @Override
        public void run() {
            try {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                // The stored path of this audio's downloaded file, or null when it was never
                // downloaded or was deleted.
                String savedFilePath = prefs.getString(audioId.toString() + "_OFFLINE", null);
                String audio_source, audioLabel;
                // Dates in the stored and current models are parsed and reformatted with this
                // pattern. The label choice below depends only on id equality, but a date that
                // fails to parse ends the label step through the inner catch.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                try {
                    // Only the exact category "Devotionals" is compared with today's devotion.
                    // Every other category is compared with the stored newest audio.
                    if (this.audio.getCategory().equals("Devotionals")) {
                        if (todaysDevotion == null) {
                            Log.e("DEVOTION", "IS NULL");
                            holder.todaysDevLabel.setVisibility(View.GONE);
                        } else {
                            // The stored JSON is a single model, and only its id and date are
                            // read.
                            AudioApiModel todayDevotion = gson.fromJson(todaysDevotion, AudioApiModel.class);
                            // Parse date
                            String todaysDevDate = simpleDateFormat.format(simpleDateFormat.parse(todayDevotion.getDateAdded()));
                            String audioDateAdded = simpleDateFormat.format(simpleDateFormat.parse(audio.getDateAdded()));
                            String currentDate = simpleDateFormat.format(new Date());

                            // UUID equality: the label appears only on the row whose id matches
                            // the stored devotion.
                            if (!audio.getAudioId().equals(todayDevotion.getAudioId())) {
                                Log.e("DEVOTIONS NOT MATCH", "THIS => " + todaysDevDate + "NEW => " + todayDevotion.getAudioId());
                                holder.todaysDevLabel.setVisibility(View.GONE);
                            } else {
                                Log.e("DEVOTIONS M", "SHOW TODAY'S DEV");
                                holder.todaysDevLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Non-devotional rows reuse todaysDevLabel for the "New" badge. The
                        // separate newLabel view is not touched here.
                        if (newAudio == null) {
                            holder.todaysDevLabel.setVisibility(View.GONE);
                        } else {
                            AudioApiModel latest = gson.fromJson(newAudio, AudioApiModel.class);
                            // Parse date
                            String latestAudioDate = simpleDateFormat.format(simpleDateFormat.parse(latest.getDateAdded()));
                            String audioDateAdded = simpleDateFormat.format(simpleDateFormat.parse(this.audio.getDateAdded()));
                            String currentDate = simpleDateFormat.format(new Date());

                            if (!audio.getAudioId().equals(latest.getAudioId())) {
                                holder.todaysDevLabel.setVisibility(View.GONE);
                            } else {
                                // The text is set only for "New". In the Devotionals branch the
                                // label keeps whatever text it already has.
                                holder.todaysDevLabel.setText("New");
                                holder.todaysDevLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception tdEx) {
                    // A failure in the label step is only logged. The label keeps its previous
                    // visibility, and the button logic below still runs.
                    Log.e("Adding new Devotion", "Exception: " + (tdEx.getMessage() != null ?
                            tdEx.getLocalizedMessage() + "\n" + tdEx.getMessage() : "An error occured"));
                }
                // A row counts as downloaded only when the file exists and the stored "_OFFLINE"
                // path contains its absolute path. An existing file without the preference, or a
                // preference for a file that has since been deleted, is treated as remote.
                if (localFile.exists() && savedFilePath != null && savedFilePath.contains(localFile.getAbsolutePath())) {
                    audioLabel = "file:///" + localFile.getAbsolutePath();
                    // The content description serves as the row's state marker. The row click
                    // reads "delete" or "download" from it to choose the icon for the sheet's
                    // download button.
                    holder.removeButton.setContentDescription("delete");
                    // A cached index for this id means a download of it is in progress. The row
                    // then shows progress and the stop button, and hands its views to the running
                    // task.
                    if (OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getCachedIndex(audioId.toString()) > -1) {
                        try{holder.stopButton.setVisibility(View.VISIBLE);}catch(Exception exception){Log.e("All Audios Adapter", exception.getMessage());}
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.INVISIBLE);
                        showDownloadProgress(holder.itemView.getContext(),
                                holder.downloadProgress,
                                holder.durationLabel,
                                audioId,
                                holder.bookmarkButton,
                                holder.rootView,
                                durationMb,
                                holder.removeButton,
                                holder.itemView.getContext().getString(R.string.audio_downloads_model),
                                audioUrl,
                                audio,
                                slideIn,
                                holder.getAdapterPosition(),
                                recyclerView,
                                holder.stopButton
                        ); // Activate event listeners on previous downloadTask
                    } else {
                        // Idle downloaded state: only the remove button is visible.
                        try{holder.stopButton.setVisibility(View.INVISIBLE);}catch(Exception exception){Log.e("All Audios Adapter", exception.getMessage());}
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Download base Url
                    audioLabel = VohApi.audioFileUrl(
                            audioUrl
                    );
                    // Remote state: the tag URL is built from the raw file name, so spaces are not
                    // encoded here as they are in startDownload and the row click. The
                    // cached-index check below works the same way as in the downloaded branch.
                    holder.removeButton.setContentDescription("download");
                    if (OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getCachedIndex(audioId.toString()) > -1) {
                        try{holder.stopButton.setVisibility(View.VISIBLE);}catch(Exception exception){Log.e("All Audios Adapter", exception.getMessage());}
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.bookmarkButton.setVisibility(View.INVISIBLE);
                        holder.removeButton.setVisibility(View.INVISIBLE);
                        showDownloadProgress(holder.itemView.getContext(),
                                holder.downloadProgress, holder.durationLabel,
                                audioId, holder.bookmarkButton, holder.rootView,
                                durationMb, holder.removeButton, holder.itemView.getContext().getString(R.string.audio_downloads_model), audioUrl, audio, slideIn, holder.getAdapterPosition(),
                                recyclerView, holder.stopButton
                        ); // Activate event listeners on previous downloadTask
                    } else {

                        // Idle remote state: only the bookmark button, which starts a download, is
                        // visible.
                        try{holder.stopButton.setVisibility(View.INVISIBLE);}catch(Exception exception){Log.e("All Audios Adapter", exception.getMessage());}
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.bookmarkButton.setVisibility(View.VISIBLE);
                        holder.removeButton.setVisibility(View.INVISIBLE);
                    }
                }

                // Set the audio url to the tag of this item's root view
                final String aLabel = audioLabel;
                // The tag is later passed to AudioPlayerManager.attach as the initial URL when the
                // row is clicked, and it is compared in the long-click handler.
                holder.rootView.setTag(aLabel);

                activity.bottomSheetScroll.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                // closeButton is the activity's stop button after bindViewHolder.
                // setOnClickListener replaces any earlier listener, so the most recently bound
                // row's binder handles this button for every row.
                holder.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the buffering spinner and saves the current URL before playback is
                        // stopped.
                        holder.playProgress.setVisibility(View.INVISIBLE);
                        // Save url
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).saveUrl();
                        // Restore full volume, if still playing
                        MediaPlayer mediaPlayer = PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                // The value is log(1) / log(100) = 0, so both channels are set to
                                // 1 - 0 = 1.0, which is full volume. The row click lowers the
                                // volume while it switches audio.
                                final int MAX_VOLUME = 100;
                                final float log1 = (float) (Math.log(MAX_VOLUME - 99) / Math.log(MAX_VOLUME));
                                PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer().setVolume(1 - log1, 1 - log1);
                            }
                        }

                        // Stop audio
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).stop(holder.closeButton, R.drawable.close_gray);

                        // Set playback state
                        AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("false");

                        // Refresh items
                        notifyItemChanged(holder.getAdapterPosition());

                        // With the sheet closed, the seek bar is disabled until attach is called
                        // again.
                        holder.seekBar.setEnabled(false);
                        holder.playProgress.setVisibility(View.INVISIBLE);

                        // Posted so that the player layout's measured height is available when it
                        // is used as the peek height. The sheet is then hidden.
                        activity.bottomSheetScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                // Hide the player sheet
                                activity.directionArrow.clearAnimation();
                                activity.directionArrow.invalidate();
                                activity.bottomSheet.setPeekHeight(activity.playerLayout.getMeasuredHeight());
                                activity.bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                            }
                        });

                        // Remove the main view's bottom margin reserved for the player layout
                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.parentLayout.getLayoutParams();
                        // Gives back the space that the row click reserved for the sheet when it
                        // opened.
                        params.bottomMargin = 0;
                        activity.parentLayout.setLayoutParams(params);
                    }
                });

                // Play state is a string in AudioPlayerManager. From "false", the player is
                // attached and the state becomes "true". "true" toggles and becomes "stopped".
                // "stopped" toggles and becomes "true". Any other value does nothing.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String playbackState = AudioPlayerManager.getInstance(holder.itemView.getContext()).getPlayState();
                        switch (playbackState) {
                            case "false":
                                String source = AudioItemBinder.this.audioUrl.replaceAll(" ", "%20");
                                // The last saved URL and title are the initial values for attach,
                                // and the encoded file name is the new source.
                                String initialAudioUrl = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getSavedUrl(); // Stored url of the last created player
                                String  initialAudioTitle = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getTitle();

                                // Attach player to MediaPlayer instance
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).attach(null,
                                        holder.waveView,
                                        holder.playProgress,
                                        holder.positionView,
                                        holder.durationView,
                                        holder.seekBar,
                                        holder.playButton,
                                        holder.closeButton,
                                        null,
                                        initialAudioUrl,
                                        source,
                                        actionBar,
                                        initialAudioTitle,
                                        recyclerView,
                                        AudioItemBinder.this.audio.getCategory(), holder.rootView);
                                // Set play state to true
                                AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("true");
                                break;
                            case "true":
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).toggleStartStop(holder.playButton);
                                // Set play state to stopped
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("stopped");
                                break;
                            case "stopped":
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).toggleStartStop(holder.playButton);
                                // Set play state to true
                                AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("true");
                                break;
                            default:
                                break;
                        }
                    }
                });

                // Without storage permission, the tapped button is kept in activity.pendingButton
                // and both storage permissions are requested with request code 1. In that case no
                // download starts on this tap.
                holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!activity.hasStoragePermission())
                        {
                            activity.pendingButton = (ImageButton) view;
                            android.support.v4.app.ActivityCompat.requestPermissions(activity,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    1);

                            Log.e("Permission", "Write Permission revoked!");
                        }
                        else
                            startDownload();

                    }
                });

                // Cancels the task registered under this file name and removes any partial file.
                // If no task is found, the exception is logged and the file cleanup still runs.
                holder.stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel download request
                        try {
                            // The stop button stays disabled until the next bind, because
                            // bindViewHolder re-enables it.
                            holder.stopButton.setEnabled(false);
                            showToast("Cancelling download...");
                            OfflinePinStore.getInstance(holder.itemView.getContext().getApplicationContext()).getHandler(audioUrl).cancel(true);
                        } catch (Exception exception) {
                            Log.e("Cancel download", "Task cannot be found");
                        }
                        // Delete file if it exists
                        File downloadedAudio = VohApi.audioFile(audioUrl, holder.itemView.getContext());
                        // deleteOnExit is only used when an immediate delete() fails. The file is
                        // then removed when the JVM exits.
                        if (downloadedAudio.exists()) {
                            if (!downloadedAudio.delete()) {
                                downloadedAudio.deleteOnExit();
                            }
                        }
                        // Rebinding runs the state checks in run() again, so the row returns to
                        // its idle layout once the store no longer caches this id.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });

                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress changes made by the player itself pass
                        // through without seeking.
                        if (fromUser) {
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).seekTo(progress, holder.playButton);
                            holder.playProgress.setVisibility(View.VISIBLE);
                        }
                        // Reaching the end resets the play state to "false", whether from a drag
                        // or from playback. The next play tap then attaches the player again. For
                        // example, with max 100, progress 100 triggers the reset.
                        if (seekBar.getProgress() == seekBar.getMax()) {
                            // Set play state to false [Reset]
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

                // Returns false for every action, so the click and long-click listeners below
                // still receive the touch.
                holder.rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_CANCEL:
                                break;
                            case MotionEvent.ACTION_DOWN:
                                break;
                            case MotionEvent.ACTION_HOVER_ENTER:
                                break;
                            case MotionEvent.ACTION_UP:
                                break;
                        }
                        return false;
                    }
                });

                // Outside selection mode, a click loads this audio into the sheet and attaches the
                // player. In selection mode, a click on a downloaded row pins or unpins it. In
                // selection mode, a click on a row without a local file does nothing.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs before the mode check, so the activity records this host even for
                        // selection clicks.
                        activity.setCurrentFragment(host);
                        if (!OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing()) {
                            activity.audioFileName = AudioItemBinder.this.audioUrl;
                            activity.audioUuid = AudioItemBinder.this.audioId;
                            activity.currentAudio = AudioItemBinder.this.audio;
                            activity.audioSize = AudioItemBinder.this.durationMb;
                            activity.actionButton = AudioItemBinder.this.holder.removeButton;
                            activity.pageIndex = AudioItemBinder.this.holder.getAdapterPosition();
                            activity.overlayView = AudioItemBinder.this.holder.rootView;
                            activity.recyclerView = recyclerView;
                            activity.fadeAnimation = AudioItemBinder.this.slideIn;
                            activity.sizeText = AudioItemBinder.this.holder.durationLabel.getText().toString();
                            activity.audioList = audios;
                            // A non-empty icon URL is shown in the sheet's mapIcon in place of the
                            // wave view. An empty or null URL clears the icon and shows the wave
                            // view.
                            if(AudioItemBinder.this.offlineUrl != null) {
                                try{
                                    if(!AudioItemBinder.this.offlineUrl.isEmpty())
                                    {
                                        Glide.with(holder.itemView.getContext()).load(AudioItemBinder.this.offlineUrl).into(activity.mapIcon);
                                        activity.mapIcon.setVisibility(View.VISIBLE);
                                        activity.waveView.setVisibility(View.INVISIBLE);
                                    }
                                    else
                                    {
                                        activity.mapIcon.setImageDrawable(null);
                                        activity.waveView.setVisibility(View.VISIBLE);
                                    }
                                }catch(Exception exception){}
                            }
                            else {
                                activity.mapIcon.setImageDrawable(null);
                                activity.waveView.setVisibility(View.VISIBLE);
                            }

                            // Before switching audio, the volume of any audio still playing is
                            // lowered to about 0.0022, since 1 - log(99) / log(100) ≈ 1 - 0.9978.
                            // The close button later restores it to 1.0.
                            MediaPlayer mediaPlayer = PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    final int MAX_VOLUME = 99;
                                    final float log1 = (float) (Math.log(MAX_VOLUME - 0) / Math.log(100));
                                    PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer().setVolume(1 - log1, 1 - log1);
                                }
                            }

                            // Uses the marker set in run(): "delete" shows the trash icon. Any
                            // other value shows the download icon. In both cases the sheet's
                            // cancel button is hidden.
                            if (holder.removeButton.getContentDescription().toString().equals("delete")) {
                                activity.downloadButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.trash_can_1_gray));
                                activity.cancelDownloadButton.setVisibility(View.GONE);
                                activity.downloadButton.setVisibility(View.VISIBLE);
                                activity.downloadButton.setContentDescription("delete");
                            } else {
                                activity.downloadButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_download_128));
                                activity.cancelDownloadButton.setVisibility(View.GONE);
                                activity.downloadButton.setVisibility(View.VISIBLE);
                                activity.downloadButton.setContentDescription("download");
                            }

                            // Stops current playback and resets the state to "false" before the
                            // new audio is attached, so the play button starts from the attach
                            // branch.
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).stop(holder.playButton, R.drawable.ic_media_play);
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).setPlayState("false");

                            activity.titleView.setText(holder.titleView.getText());
                            activity.presenterView.setText(audio.getPresenter());
                            // playingTitleView is the activity's categoryView, so the sheet shows
                            // the category here and the title in titleView.
                            holder.playingTitleView.setText(audio.getCategory());
                            activity.durationText.setText(holder.durationLabel.getText().toString());

                            // Passes the row tag (a local file URI or remote URL) as the initial
                            // URL, together with the space-encoded file name as the source.
                            String source = AudioItemBinder.this.audioUrl.replaceAll(" ", "%20");
                            AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).attach(null,
                                    holder.waveView,
                                    holder.playProgress,
                                    holder.positionView,
                                    holder.durationView,
                                    holder.seekBar,
                                    holder.playButton,
                                    holder.closeButton,
                                    null,
                                    holder.rootView.getTag().toString(),
                                    source,
                                    actionBar,
                                    holder.titleView.getText().toString(),
                                    recyclerView,
                                    AudioItemBinder.this.audio.getCategory(), holder.rootView);


                            // The sheet is opened only when it is hidden. The work is posted so
                            // that the measured player height is available. The sheet expands when
                            // the expanded-player setting is on, or on the first play, which
                            // clears that flag; otherwise it collapses.
                            if (activity.bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                activity.bottomSheetScroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show the player sheet
                                        activity.bottomSheet.setPeekHeight(activity.playerLayout.getMeasuredHeight());
                                        boolean isFullFeature = OfflinePinStore.getInstance(holder.itemView.getContext()).isPlayerExpanded();
                                        if (isFullFeature) {
                                            activity.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                                        } else {
                                            if (OfflinePinStore.getInstance(holder.itemView.getContext()).isFirstTimeAudioPlay()) {
                                                activity.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                                                OfflinePinStore.getInstance(holder.itemView.getContext()).setFirstTimeAudioPlay(false);
                                            } else {
                                                activity.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                            }
                                        }
                                        // increase the main view's padding in order to accommodate the player layout
                                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.parentLayout.getLayoutParams();
                                        // Reserves the player's height below the list. For
                                        // example, a 160 px sheet sets a 160 px bottom margin, and
                                        // the close button later sets it back to 0.
                                        params.bottomMargin = activity.playerLayout.getMeasuredHeight();
                                        activity.parentLayout.setLayoutParams(params);
                                    }
                                });
                            }
                        } else if (localFile.exists()) {
                            final View view = v;

                            holder.itemView.setBackground(placeholder);

                            int size;
                            // A click on a pinned row unpins it and restores its background. When
                            // no pinned ids remain, finish() is called on the action mode; otherwise
                            // the new count is passed to setTitle().
                            if (OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(audioId.toString()) > -1) {
                                // Unpin the audio
                                OfflinePinStore.getInstance(holder.itemView.getContext()).removePinned(audioId.toString());

                                TypedValue outValue = new TypedValue();
                                holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);

                                // Remove selected view
                                OfflinePinStore.getInstance(holder.itemView.getContext()).removeSelectedView(view, outValue.resourceId);

                                // Remove cached strings
                                OfflinePinStore.getInstance(holder.itemView.getContext()).removeCachedString(audioId.toString());

                                // Set normal background
                                holder.rootView.setBackgroundResource(outValue.resourceId);

                                if (OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size() > 0) {
                                    size = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                    if (size > 0) {
                                        // Set Action Reload
                                        OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(size));
                                    }
                                } else {
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
                                }
                            } else {
                                // Pins the id together with its file name and position. The file
                                // name is the store's cached string that deleteOfflineAudios
                                // resolves back into a file.
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(audioId.toString(), audioUrl, holder.getAdapterPosition());
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);
                                // The row is highlighted and the title updated only if the id is
                                // pinned now. Otherwise the click ends here without a visual
                                // change.
                                if (OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(audioId.toString()) > -1) {
                                    // Set highlighted background
                                    holder.rootView.setBackground(ContextCompat.getDrawable(
                                            holder.itemView.getContext(), R.color.colorLightSelection));

                                    size = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                    if (size > 0) {
                                        // Set Action Reload
                                        OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(size));
                                    }
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                });

                // Long-clicks act only on audio with a local file. Outside selection mode they
                // start the action mode with this row as the first pin. Inside it they add this
                // row and update the count.
                holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (localFile.exists()) {
                            View view = v;
                            if (!OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing() && view.getTag() == holder.rootView.getTag()) {
                                // Create new Action mode
                                TypedValue outValue = new TypedValue();
                                holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
                                holder.rootView.setBackgroundResource(outValue.resourceId);


                                // Clears any leftover selection before the new action mode starts,
                                // so the count begins at 1.
                                OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(outValue.resourceId);
                                OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

                                ((AudioParentActivity) host.getActivity()).startSupportActionMode(actionModeCallback).setTitle(String.valueOf(1));

                                // Add selected Id to the pinned ids
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(audioId.toString(), audioUrl, holder.getAdapterPosition());
                                // Add selected view to the collection of selected views
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);

                                // Set highlighted background
                                holder.rootView.setBackground(ContextCompat.getDrawable(
                                        holder.itemView.getContext(), R.color.colorLightSelection));

                                // Returning true consumes the long press, so a click is not
                                // delivered for the same gesture.
                                return true;
                            } else {
                                // Add selected Id to the pinned ids
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(audioId.toString(), audioUrl, holder.getAdapterPosition());

                                // Add selected view to the collection of selected views
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);
                                // Set highlighted background
                                holder.rootView.setBackground(ContextCompat.getDrawable(
                                        holder.itemView.getContext(), R.color.colorLightSelection));
                                // The title shows the number of pinned ids after this row was
                                // added.
                                int size = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                if (size > 0) {
                                    // Invalidate contextual menu bar
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(size));
                                }
                            }
                        }
                        // True is also returned for rows without a local file, so a long press on
                        // remote audio is consumed with no effect.
                        return true;
                    }
                });

            } catch (Exception ex) {
                // Shows the message, the localized message, and the class and method of the first
                // stack frame. A null message shows the fixed text instead. Nothing is shown when
                // the activity has no infoView.
                if (activity.infoView != null) {
                    activity.infoView.setText(ex.getMessage() != null ? ex.getMessage() + "\n" + ex.getLocalizedMessage() + "\n" + ex.getStackTrace()[0].getClassName() + "\n" + ex.getStackTrace()[0].getMethodName()  : "An error occured in adapter");
                    activity.infoView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Points the holder at the shared sheet views, fills the row's title, author, size and icon,
     * creates an AudioItemBinder and runs it at once on the binding thread.
     */
    public void bindViewHolder(AudioViewHolder holder, final int position) {
            // Every holder's player fields are replaced by the activity's single set of sheet
            // views. Listeners that run() sets on playButton, closeButton and seekBar therefore
            // replace those set by earlier binds.
            holder.waveView = activity.waveView;
            holder.durationView = activity.durationLabel;
            holder.playerLayout = activity.playerLayout;
            holder.playButton = activity.playFab;
            holder.seekBar = activity.seekBar;
            holder.playProgress = activity.playProgressBar;
            holder.closeButton = activity.stopButton;
            holder.currentTimeView = activity.presenterView;
            holder.positionView = activity.currentPositionView;
            holder.playingTitleView = activity.categoryView;
            holder.playingAuthorView = activity.subtitleView;
            holder.thumbnailView = activity.mapIcon;

            // Both flags are set so the click and long-click listeners installed by run() receive
            // events.
            holder.rootView.setLongClickable(true);
            holder.rootView.setClickable(true);

            // Allocate preference object
            SharedPreferences prefs = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);

            // Five animations are loaded. The binder keeps only fadeInAnim
            // (grow_fade_in_repeated), in its slideIn field.
            Animation slide_in_left = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(),
                    android.R.anim.slide_in_left);
            Animation slide_out_right = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(),
                    android.R.anim.slide_out_right);

            Animation fadeInAnim = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(),
                    R.anim.grow_fade_in_repeated);
            Animation fadeOutAnim = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(),
                    R.anim.slide_down_to_zero);
            Animation slideInAnim = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(),
                    R.anim.slide_up_from_zero);

            // The row's model is passed to the binder as a whole. The fields below are read from
            // the same list entry.
            AudioApiModel audio = this.audios.get(position);

            holder.titleView.setText(this.audios.get(position).getTitle());
            holder.authorView.setText(this.audios.get(position).getPresenter());
            // These are the sheet's shared labels: a bind clears them only while no audio is in it.
            if (AudioPlayerManager.getInstance(holder.itemView.getContext()).getPlayState().equals("false")) {
            // Resets the shared position and duration labels and the seek bar only while the play
            // state is "false".
            holder.positionView.setText("00:00");
            holder.durationView.setText("00:00");
            holder.seekBar.setProgress(0);
            }

            // Bytes to megabytes with two decimals. For example, 5,242,880 bytes gives "5.00 MB".
            // String.format uses the default locale, so the decimal separator can be a comma.
            final double sizeMb = this.audios.get(position).getSize();
            String size = String.format("%.2f MB", sizeMb / (1024L * 1024L));
            holder.durationLabel.setText(size);

            final String fileUrl = this.audios.get(position).getFileName();

            final String map = this.audios.get(position).getIconMap();
            final File icon = VohApi.imageFile(map, holder.itemView.getContext());
            String iconUrl = icon.exists() ? String.format("file://%s", icon.getAbsolutePath()) : VohApi.imageFileUrl(map.replace(" ", "%20"));
            final double durationMb = this.audios.get(position).getSize(); // Size in bytes
            final UUID audioId = this.audios.get(position).getAudioId();

            final String offlineName = audioId.toString() + "_OFFLINE";
            // The default icon is set first, so an empty icon name or a failed load leaves it in
            // place. Exceptions while loading the icon are ignored.
            try {
                holder.iconImage.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext().getApplicationContext()
                        , R.drawable.icon_audio_256_white));
                if (!map.isEmpty()) {
                    // A local icon is loaded at 120x120, downsampled, disk-cached and
                    // circle-cropped. A remote icon goes through the app's image loader instead.
                    if (icon.exists()) {
                        Glide.with(holder.itemView.getContext())
                                .load(Uri.parse(iconUrl))
                                .apply(com.bumptech.glide.request.RequestOptions.overrideOf(120, 120)
                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                        .downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.AT_MOST)
                                )
                                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                .into(holder.iconImage);
                    } else {
                        holder.iconImage.setImageUrl(iconUrl, ImageLoaderManager.getInstance(holder.itemView.getContext().getApplicationContext()).getImageLoader());
                    }
                }
            } catch (Exception exx) {
            }
            // The local path for the audio itself. It becomes the binder's localFile, while the
            // icon file is passed as the binder's outputFile.
            final File outputFile = VohApi.audioFile(fileUrl, holder.itemView.getContext());

            // Argument order matters: the file name goes in as audioUrl, the icon URL (or null for
            // an empty icon name) as offlineUrl, the raw icon name as remoteUrl, and the icon file
            // as outputFile.
            AudioItemBinder audioItemBinder = new AudioItemBinder(holder,
                    position,
                    holder.rootView.isInTouchMode(),
                    slide_in_left,
                    slide_out_right,
                    holder.playProgress,
                    "",
                    fileUrl,
                    durationMb,
                    audioId,
                    outputFile,
                    audio,
                    fadeInAnim,
                    fadeOutAnim,
                    slideInAnim,
                    prefs,
                    map.isEmpty() ? null : iconUrl,
                    map,
                    icon);

            // Undoes the disabling done by the stop button's listener, so a rebound row can cancel
            // again.
            holder.stopButton.setEnabled(true);
            holder.removeButton.setClickable(false);
            // Gives each row a distinct view id, offset by its adapter position.
            holder.rootView.setId(225010 + holder.getAdapterPosition());

            // Runs on the same thread that binds the row, so all listeners are in place before the
            // bind returns.
            audioItemBinder.run();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from createAudioViewHolder, so the cast holds for all view types.
            bindViewHolder((AudioViewHolder) holder, position);
        }

        /**
         * Inflates the row without attaching it (attachToRoot false), because RecyclerView adds
         * the view itself.
         */
        public AudioViewHolder createAudioViewHolder(ViewGroup parent, final int viewType)
        {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audiorv_list_item, parent, false);
            AudioViewHolder vh = new AudioViewHolder(v);
            return vh;
        }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The live size of the shared list, so removals made by removeAudioRow show up at once.
        return audios.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an id belongs to a slot in the list and not to a
        // particular audio.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, as noted on the class.
        return position;
    }
}
