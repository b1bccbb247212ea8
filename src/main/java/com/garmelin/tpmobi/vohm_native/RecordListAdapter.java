/*
 * Binds the recorded-audio list, one row per RecordAudiosApiModel in a list shared with
 * RecordListActivity, and gives each row its behaviour through a RecordItemActions that is built
 * and run on every bind. A tap outside selection mode fills the activity's selection fields, stops
 * the current player, attaches this row's file to the activity's shared player widgets through
 * AudioPlayerManager, and shows the bottom sheet. The play button then cycles a string state among
 * "false", "true" and "stopped". A long press starts an action mode whose selection is kept in
 * OfflinePinStore; later taps toggle pins, and the contextual menu deletes or shares the pinned
 * files, while an edit dialog renames or deletes a single file. Paths that play, remove or rename
 * a recording also update the newest-recordings string set and count in the app's
 * SharedPreferences, which decide whether a row shows its new badge.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.narayanacharya.waveview.WaveView;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RecyclerView adapter for the list of recorded audios.
 */

public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.RecordViewHolder> {
    /**
     * The same list object is handed to listActivity.records on a row tap, so the activity sees
     * removals and replacements made here. Every position the adapter reports comes from this
     * list's current size and order.
     */
    private final List<RecordAudiosApiModel> records;
    /**
     * The activity passed to the constructor, kept cast to RecordListActivity. It owns the shared
     * player controls, the bottom sheet and the selection fields that rows read and write.
     */
    RecordListActivity listActivity;
    /**
     * Passed to AudioPlayerManager.attach each time a row or the play button starts a new source.
     */
    android.support.v7.app.ActionBar actionBar;
    /**
     * The activity's rootView as it was when the adapter was built. A row tap writes it back into
     * listActivity.rootView before attaching the player.
     */
    CoordinatorLayout coordinatorLayout;
    AppCompatActivity activity;

    /**
     * Holds one row's views. The fields not found in the row layout (waveView, headerTitle,
     * subtitle) stay null until onBindViewHolder, which also replaces several of the views found
     * here with the activity's shared player controls.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView duration, headerTitle, subtitle;
        public ImageButton editButton, closeButton;
        public ConstraintLayout playerLayout, innerLayout;
        public WaveView waveView;
        public FloatingActionButton playButton;
        public TextView totalDuration;
        SeekBar seekBar;
        TextView currentPosition;
        public TextView newBadge;
        ProgressBar loadingProgress;
        public View rootView;


        /**
         * Looks up the row's own views from record_list_item. rootView keeps the row itself, which
         * later carries the file path as its tag.
         */
        public RecordViewHolder(View v) {
            super(v);

            icon = (ImageView) v.findViewById(R.id.imgIcon);
            title = (TextView) v.findViewById(R.id.tvTitle);
            duration = (TextView) v.findViewById(R.id.tv_Duration);
            editButton = (ImageButton) v.findViewById(R.id.btnEdit);
            playerLayout = (ConstraintLayout) v.findViewById(R.id.cl_Player);
            innerLayout = (ConstraintLayout) v.findViewById(R.id.cl_Inner);
            closeButton = (ImageButton) v.findViewById(R.id.btnClose);
            playButton = (FloatingActionButton) v.findViewById(R.id.btnPlay);
            seekBar = (SeekBar) v.findViewById(R.id.seek_NowPlaying);
            loadingProgress = (ProgressBar) v.findViewById(R.id.progressBar);
            totalDuration = (TextView) v.findViewById(R.id.tvDuration);
            currentPosition = (TextView) v.findViewById(R.id.tv_CurPos);
            newBadge = (TextView) v.findViewById(R.id.tvNew);
            rootView =  v;
        }
    }

    /**
     * Wires one bound row: run() installs every listener, and the fields carry that row's file,
     * name, size and model as captured at bind time. A rename rewrites fileName and file, so later
     * taps and pins on this row use the new name.
     */
    private class RecordItemActions implements Runnable {

        private final RecordViewHolder holder;
        private final Animation slideInAnimation;
        private final Animation slideOutAnimation;
        Animation pulseAnimation;
        ProgressBar progressBar;
        int position;
        File file;
        String filePath;
        String fileName;
        double fileSize;
        String displayName;
        RecordAudiosApiModel model;

        /**
         * Only stores its arguments; nothing is wired until run() is called.
         */
        private RecordItemActions(RecordViewHolder holder, int position, boolean inputMode, Animation slideInAnimation, Animation slideOutAnimation, ProgressBar progressBar, String filePath, String fileName, double fileSize, String displayName, File file, RecordAudiosApiModel model, Animation pulseAnimation) {
            this.holder = holder;
            this.slideInAnimation = slideInAnimation;
            this.slideOutAnimation = slideOutAnimation;
            this.progressBar = progressBar;
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.file = file;
            this.position = position;
            this.displayName = displayName;
            this.model =  model;
            this.pulseAnimation = pulseAnimation;
        }

        /**
         * Callback for the action mode menu
         */
        private  ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            // Called when a long press starts the action mode. After the menu is inflated, the
            // mode is handed to OfflinePinStore and its refreshing flag is set, which later row
            // taps check so that they toggle selection instead of playing. Returning true lets the
            // mode start.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // inflate contextual menu
                activity.getMenuInflater().inflate(R.menu.context_menu, menu);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(mode);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(true);
                return true;
            }

            // Returning false tells the framework that the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            // Both menu items act on the ids OfflinePinStore currently holds as pinned. Returning
            // true marks the click as handled for these and for any other item id.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.clear_all:
                        deleteSelectedRecords();
                        break;
                    // Each pinned id's file name comes from the string cache, so one share call is
                    // made per selected file. The .mp3 suffix is removed before
                    // VohApi.recordingFile resolves the name.
                    case R.id.share:

                        // Share audio to other apps
                        for (String id : OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds()) {
                            String name = OfflinePinStore.getInstance(holder.itemView.getContext()).getStringCache().get(id);
                            AppUtils.ShareHelper.shareAudioFile(listActivity, VohApi.recordingFile(name.replace(".mp3", "")), name);
                        }
                        break;
                }
                return true;
            }

            // Runs when the mode ends, whether through the back action or through finish() in
            // deleteSelectedRecords. The row's theme background is restored, the store's mode,
            // flag, pins, tracked views and caches are cleared, and the row that started the mode
            // is rebound.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                TypedValue typedValue = new TypedValue();
                holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
                holder.rootView.setBackgroundResource(typedValue.resourceId);

                // remove the references
                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);
                OfflinePinStore.getInstance(holder.itemView.getContext()).clearPinnedIds();
                OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(typedValue.resourceId);
                OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();
                // update this item
                notifyItemChanged(holder.getAdapterPosition());
            }
        };

        /**
         * Deletes each pinned recording from storage and from the list, then reports the result
         * and ends selection. For each id, the cached file name (for example "Morning show.mp3")
         * loses its .mp3 suffix, is resolved through VohApi.recordingFile and is deleted. Only a
         * successful delete updates preferences, the list and the success count. An action mode
         * must be set in OfflinePinStore, because finish() is called on it.
         */
        private void deleteSelectedRecords() {
            List<String> pinnedIds = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds();
            ConcurrentHashMap<String, String> cachedStrings = OfflinePinStore.getInstance(holder.itemView.getContext()).getStringCache();
            OfflinePinStore.getInstance(holder.itemView.getContext()).getIndexCache();

            String recordName;
            File tryFile;
            int count = 0;

            // Iterate the pinned ids and then remove the records if
            // found.
            for (String id : pinnedIds) {
                // Precondition: every pinned id has an entry in the string cache; otherwise get()
                // returns null and the replace call throws.
                recordName = cachedStrings.get(id).replace(".mp3", "");
                tryFile =  VohApi.recordingFile(recordName);

                // A missing file is skipped without being counted, so the summary message reports
                // it as not removed.
                if (tryFile.exists()) {
                    // update the total number of items
                    if (tryFile.delete()) {
                        // remove from new recorded audio
                        SharedPreferences preferences = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                        // The new-records count is read before the set is edited. It is
                        // decremented only when this file was in the set, and never below zero: 3
                        // becomes 2, while 0 stays 0.
                        int newRecordsCount = preferences.getInt(holder.itemView.getContext().getString(R.string.new_records_count), 0);
                        SharedPreferences.Editor editor = preferences.edit();
                        Set<String> newRecords =  preferences.getStringSet(holder.itemView.getContext().getString(R.string.newest_recorded_audio), null);
                        // check if the filename is contained
                        if (newRecords != null && newRecords.contains(cachedStrings.get(id))) {
                            // remove the record from shared prefs
                            newRecords.remove(cachedStrings.get(id));
                            // update preferences
                            editor.putStringSet(holder.itemView.getContext().getString(R.string.newest_recorded_audio), newRecords);
                            editor.apply();
                            holder.newBadge.setVisibility(View.GONE);

                            if (newRecordsCount > 0) {
                                editor.putInt(holder.itemView.getContext().getString(R.string.new_records_count),--newRecordsCount);
                                editor.apply();
                            }
                        }

                        // When the recordings directory lists nothing, or when list() returns null
                        // because it cannot be read as a directory, the activity reloads its
                        // records.
                        if (AppConfig.getRecordingsDir().list() == null || AppConfig.getRecordingsDir().list().length <= 0) {
                            ((RecordListActivity) activity).reloadRecords();
                        }

                        // The position is looked up by name at the moment of removal instead of
                        // using the position cached at selection. After index 1 is deleted from
                        // [a,b,c,d], d has moved from index 3 to 2.
                        int itemIndex = indexOfRecord(cachedStrings.get(id));
                        // The list entry and the removal notice use the same index, so the
                        // data and the view stay aligned.
                        records.remove(itemIndex);
                        notifyItemRemoved(itemIndex);

                        count++;
                    }
                }
            }

            // The summary compares the number of pinned ids with the number of successful deletes.
            // With 3 selected and 2 deleted it reports that some files were not removed; with 1
            // selected and 1 deleted it shows the file_deleted string.
            if (pinnedIds.size() > 1) {
                if (pinnedIds.size() > count) {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("Some audio files were not removed.", ((RecordListActivity)activity).rootView);
                } else {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("Selected audios were successfully removed.", ((RecordListActivity)activity).rootView);
                }
            } else {
                if (pinnedIds.size() > count) {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("Audio file was not removed!", ((RecordListActivity)activity).rootView);
                } else {
                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar(holder.itemView.getContext().getString(R.string.file_deleted), ((RecordListActivity)activity).rootView);
                }
            }

            // reset cached colors
            TypedValue typedValue = new TypedValue();
            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            holder.rootView.setBackgroundResource(typedValue.resourceId);

            // finish the action now
            OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();

            // remove the references
            OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);
            OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);
            OfflinePinStore.getInstance(holder.itemView.getContext()).clearPinnedIds();
            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(typedValue.resourceId);
            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();
        }

        /**
         * Installs all listeners for the bound row. The close, play and seek controls are the
         * activity's shared views, put into the holder by onBindViewHolder, so each bind replaces
         * their listeners and they act through the most recently bound row's instance. The row's
         * own click, long-click and edit listeners stay with each row.
         */
        @Override
        public void run() {
            // Closing stops playback and hides the player. The URL is kept through saveUrl so that
            // the play button's "false" branch can re-attach with getSavedUrl; the state goes back
            // to "false" and the sheet is hidden.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.loadingProgress.setVisibility(ProgressBar.INVISIBLE);
                    AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).saveUrl();
                    // restore the volume
                    MediaPlayer player = PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                    if (player != null && player.isPlaying()) {
                        // log(1)/log(100) is 0, so the volume is set to 1 - 0 = 1 on both channels
                        // before stopping.
                        float fadeVolume = (float) (Math.log(1) / Math.log(100));
                        PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext())
                                .getMediaPlayer().setVolume(1 - fadeVolume, 1 - fadeVolume);
                    }
                    AudioPlayerManager.getInstance(holder.itemView.getContext()).stop(holder.closeButton, R.drawable.close_gray);
                    // set as false to reset audio
                    AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("false");
                    // disable seek anyway
                    notifyItemChanged(holder.getAdapterPosition());
                    holder.seekBar.setEnabled(false);
                    holder.loadingProgress.setVisibility(View.INVISIBLE);

                    // reset bottom sheet
                    listActivity.bottomSheet.post(new Runnable() {
                        @Override
                        public void run() {
                            listActivity.directionIcon.clearAnimation();
                            listActivity.directionIcon.invalidate();
                            // Posted to the bottom sheet so that it runs after pending layout,
                            // when parentLayout's measured height is available. The peek height is
                            // set from that height and the sheet is hidden.
                            listActivity.bottomSheetBehavior.setPeekHeight(listActivity.parentLayout.getMeasuredHeight());
                            listActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        }
                    });

                    // The bottom margin that made room for the player drops to 0, so the list gets
                    // the full height again; the row-tap path sets it to the player's height.
                    CoordinatorLayout.LayoutParams layoutParams =
                            (CoordinatorLayout.LayoutParams) listActivity.parentLayout.getLayoutParams();

                    layoutParams.bottomMargin = 0;
                    listActivity.parentLayout.setLayoutParams(layoutParams);
                }
            });

            // show loading when touched play button
            holder.playButton.setOnTouchListener(new View.OnTouchListener() {
                // The spinner appears on touch only when nothing is attached yet (state "false").
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (AudioPlayerManager.getInstance(holder.itemView.getContext()).getPlayState().equals("false")) {
                        holder.loadingProgress.setVisibility(ProgressBar.VISIBLE);
                    }
                    return false;
                }
            });

            // start, pause or resume playback depending on the play state
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state string drives a three-way cycle. "false" attaches a new source and
                    // moves to "true"; "true" calls toggleStartStop and moves to "stopped";
                    // "stopped" calls toggleStartStop and returns to "true". Any other value does
                    // nothing.
                    String state = AudioPlayerManager.getInstance(holder.itemView.getContext()).getPlayState();
                    switch (state) {
                        // The url is listActivity.selectedFileName with its spaces encoded, so
                        // "Morning show.mp3" becomes "Morning%20show.mp3". selectedFileName is set
                        // by the last row tap, so a row must have been tapped before this branch
                        // runs.
                        case "false":
                            // start playback
                            // replace url
                            String url = listActivity.selectedFileName.replaceAll(" ", "%20");
                            // retrieve url
                            String requestUrl = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getSavedUrl();

                            // retrieve title
                            String title = AudioPlayerManager.getInstance(holder.itemView.getContext().getApplicationContext()).getTitle();

                            // attach receives the shared player widgets, the saved request URL and
                            // title, the activity's root view and this row's view. It is followed
                            // by the state change to "true" that the next press reads.
                            AudioPlayerManager.getInstance(holder.itemView.getContext())
                                    .attach(null, holder.waveView, holder.loadingProgress,
                                            holder.currentPosition, holder.duration,
                                            holder.seekBar, holder.playButton, holder.closeButton, null,
                                            requestUrl,
                                            url, actionBar, title,
                                            ((RecordListActivity)activity).rootView, "RECORDED_AUDIOS", holder.rootView);

                            // update to true for selected now
                            AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("true");
                            break;

                        case "true":
                            AudioPlayerManager.getInstance(holder.itemView.getContext()).toggleStartStop(holder.playButton);
                            // stop method was called meaning playback has stopped
                            AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("stopped");
                            break;

                        case "stopped":
                            AudioPlayerManager.getInstance(holder.itemView.getContext()).toggleStartStop(holder.playButton);
                            // start method was called meaning playback has started
                            AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("true");
                            break;
                    }
                }
            });

            // allow users to rename the audio and also delete it permanently from device storage
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String oldFileName = fileName;
                    // The file is resolved from the displayed title, which has no .mp3 suffix.
                    // This matches how deleteSelectedRecords strips the suffix before calling
                    // VohApi.recordingFile.
                    final File audioFile = VohApi.recordingFile(holder.title.getText().toString());
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                    alertDialogBuilder.setTitle(holder.title.getText().toString().toUpperCase());
                    View viewInflated = activity.getLayoutInflater().inflate(R.layout.dialog_edit, null);
                    final EditText nameInput = ((EditText) viewInflated.findViewById(R.id.txtSearch));
                    nameInput.setText(holder.title.getText().toString());
                    // The dialog has three buttons: RENAME (positive), DELETE (negative) and close
                    // (neutral). The rename and delete handlers act on audioFile as it is on disk
                    // at the moment of the press.
                    alertDialogBuilder.setView(viewInflated).setPositiveButton("RENAME",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The file may have been removed since the dialog opened; in that case
                            // only the file_not_found message is shown.
                            if (audioFile.exists()) {
                                // The typed text is taken as a new title without suffix, in the
                                // same form as the current title. Renaming "Morning show" to
                                // "Evening" targets the file that VohApi.recordingFile gives for
                                // "Evening".
                                File newFile = VohApi.recordingFile(nameInput.getText().toString());

                                // If the name is another recording's, or renameTo fails, no file,
                                // preference, title or tag is changed.
                                if ((newFile.equals(audioFile) || !newFile.exists()) && audioFile.renameTo(newFile)) {
                                    // replace renamed file in shared preferences
                                    Context context = holder.itemView.getContext().getApplicationContext();
                                    // The newest-recordings set stores names with the .mp3 suffix,
                                    // so the old and new titles are formatted the same way before
                                    // the remove and the add. The count is left alone because the
                                    // number of new recordings does not change.
                                    String key = holder.itemView.getContext().getString(R.string.app_preference);
                                    SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    String audioKey = holder.itemView.getContext().getString(R.string.newest_recorded_audio);
                                    Set<String> newRecords = preferences.getStringSet(audioKey, null);
                                    // temporarily remove to update replace new renamed file
                                    if (newRecords != null && newRecords.contains(String.format("%s.mp3", holder.title.getText().toString()))) {
                                        // remove audio pref
                                        newRecords.remove(String.format("%s.mp3", holder.title.getText().toString()));
                                        // re-add the new renamed file
                                        newRecords.add(String.format("%s.mp3", nameInput.getText()));
                                        // copy to shared pref
                                        editor.putStringSet(audioKey, newRecords);
                                        editor.apply();
                                    }
                                    // The title, fileName, tag and file all move to the new name.
                                    // Later taps read fileName for the player, the tag for the
                                    // request path and file for existence checks.
                                    holder.title.setText(nameInput.getText());
                                    fileName = String.format("%s.mp3", nameInput.getText());
                                    holder.rootView.setTag(newFile.getAbsolutePath());
                                    file = newFile;
                                    // The list's entry too, so the row keeps the new name when it is bound again.
                                    records.set(holder.getAdapterPosition(), new RecordAudiosApiModel(newFile.getName(), "Radio recording", java.text.DateFormat.getDateTimeInstance().format(new java.util.Date()), newFile.length(), newFile.getAbsolutePath()));
                                    // also show a notification on screen
                                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("Audio successfully renamed.", ((RecordListActivity)activity).rootView);
                                } else {
                                    MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("Could not rename this file", ((RecordListActivity)activity).rootView);
                                }
                            } else {
                                MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar(holder.itemView.getContext().getString(R.string.file_not_found), ((RecordListActivity)activity).rootView);
                            }
                        }
                    }).setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // delete() also returns false for a missing file, so that case ends in
                            // the failure snackbar.
                            if (audioFile.delete()) {
                                MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("File successfully deleted", ((RecordListActivity)activity).rootView);
                                // update the records adapter in realtime when a file is removed from storage
                                position = holder.getAdapterPosition();
                                // The position is read at press time because earlier removals may
                                // have shifted this row. notifyItemRangeChanged rebinds the rows
                                // that follow, so their captured positions and row ids are
                                // recomputed.
                                records.remove(position);
                                ((RecordListActivity)activity).audioList.getAdapter().notifyItemRemoved(position);
                                ((RecordListActivity)activity).audioList.getAdapter().notifyItemRangeChanged(position, ((RecordListActivity)activity).audioList.getAdapter().getItemCount());

                                // remove from new recorded audio
                                SharedPreferences preferences = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                Set<String> newRecords = preferences.getStringSet(holder.itemView.getContext().getString(R.string.newest_recorded_audio),
                                        null);

                                // Deleting a row that was still marked new removes it from the set
                                // and lowers the count, floored at zero.
                                if (newRecords != null && newRecords.contains(String.format("%s.mp3", holder.title.getText().toString()))) {
                                    newRecords.remove(String.format("%s.mp3", holder.title.getText().toString()));
                                    editor.putStringSet(holder.itemView.getContext().getString(R.string.newest_recorded_audio), newRecords);
                                    editor.apply();
                                    int newRecordsCount = preferences.getInt(holder.itemView.getContext().getString(R.string.new_records_count), 0);
                                    if (newRecordsCount > 0) {
                                        editor.putInt(holder.itemView.getContext().getString(R.string.new_records_count), --newRecordsCount);
                                        editor.apply();
                                    }
                                }

                            } else {
                                MessageNotifier.getInstance(holder.itemView.getContext()).showSnackbar("File could not be deleted", ((RecordListActivity)activity).rootView);
                            }
                        }
                    })
                            .setNeutralButton(view.getContext().getString(R.string.btn_close_uppercase), new DialogInterface.OnClickListener() {
                                // Close only dismisses the dialog; no file or list state changes.
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            // listen to changes (Seek)
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A user drag asks the player to seek and shows the spinner. Any progress that
                // reaches the maximum, including programmatic setProgress calls, sets the state to
                // "false", so the next play press re-attaches instead of toggling.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    // A user drag seeks to the new progress, and shows the
                    // spinner until playback resumes.
                    if (fromUser) {
                        AudioPlayerManager.getInstance(holder.itemView.getContext()).seekTo(progressValue, holder.playButton);
                        holder.loadingProgress.setVisibility(ProgressBar.VISIBLE);
                    }

                    if (seekBar.getProgress() == seekBar.getMax()) {
                        AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("false");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Returns false for every event, so the row's click and long-click listeners still
            // receive the gesture.
            holder.rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    int action = motionEvent.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_SCROLL:
                            break;
                    }

                    return false;
                }
            });

            // A tap has two meanings. Outside selection mode it selects this row for playback: the
            // activity's selection fields are filled, the current player is faded and stopped,
            // this row is attached with state "true", the bottom sheet is shown if hidden, and the
            // row's new mark is cleared. In selection mode it toggles this row's pin instead.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConstraintLayout layout =  (ConstraintLayout) view.findViewById(R.id.cl_Inner);
                    TextView mTitle = (TextView) view.findViewById(R.id.tvTitle);
                    TextView mDuration = (TextView) view.findViewById(R.id.tv_Duration);

                    if (!OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing()) {
                        // start playing now
                        listActivity.selectedFileName = fileName;
                        listActivity.selectedTitle = displayName;
                        listActivity.currentRecord = model;
                        listActivity.selectedFileSize = fileSize;
                        listActivity.selectedIndex = holder.getAdapterPosition();
                        listActivity.selectedRowView = holder.rootView;
                        listActivity.rootView = coordinatorLayout;
                        listActivity.pulseAnimation = pulseAnimation;
                        // The activity receives this adapter's own list object, so it sees later
                        // removals.
                        listActivity.records = records;

                        // initial fading out
                        MediaPlayer player = PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext()).getMediaPlayer();
                        // log(99)/log(100) is about 0.998, so the playing source drops to a volume
                        // of roughly 0.002 before stop() is called.
                        if (player != null && player.isPlaying()) {
                            float fadeVolume = (float) (Math.log(100 - 1) / Math.log(100));
                            PlaybackManager.getInstance(holder.itemView.getContext().getApplicationContext())
                                    .getMediaPlayer().setVolume(1 - fadeVolume, 1 - fadeVolume);
                        }

                        // Stopping and then setting "false" makes the attach below a fresh start
                        // for this row.
                        AudioPlayerManager.getInstance(holder.itemView.getContext()).stop(holder.playButton, R.drawable.ic_media_play);
                        // set as false to reset audio
                        AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("false");

                        // fill in details in the list activity
                        listActivity.titleText.setText(holder.title.getText());
                        // headerTitle is the activity's category text, assigned to the holder in
                        // onBindViewHolder.
                        holder.headerTitle.setText("Live Radio Recordings");

                        // replace url
                        String url = fileName.replaceAll(" ", "%20");
                        // retrieve url
                        AudioPlayerManager.getInstance(holder.itemView.getContext()).attach(null, holder.waveView, holder.loadingProgress,
                                holder.currentPosition, holder.duration,
                                holder.seekBar, holder.playButton, holder.closeButton, null,
                                holder.rootView.getTag().toString(),
                                url, actionBar, holder.title.getText().toString(),
                                ((RecordListActivity)activity).rootView, "RECORDED_AUDIOS", holder.rootView);

                        // update play state now (if paused or resumed)
                        AudioPlayerManager.getInstance(holder.itemView.getContext()).setPlayState("true");

                        // show bottom sheet
                        if (listActivity.bottomSheetBehavior.getState() ==  BottomSheetBehavior.STATE_HIDDEN) {
                            // Reached only when the sheet was hidden; the sheet is then shown
                            // after layout through post.
                            Log.e("BOTTOM_SHEET", "IN ALL AUDIOS ADAPTER => VISIBILITY: GONE");

                            listActivity.bottomSheet.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The sheet opens expanded if the store reports the player as
                                    // expanded, or on the first play ever. The first-play case
                                    // also clears its flag, so later plays open collapsed.
                                    listActivity.bottomSheetBehavior.setPeekHeight(listActivity.playerLayout.getMeasuredHeight());

                                    if (OfflinePinStore.getInstance(holder.itemView.getContext()).isPlayerExpanded()) {
                                        listActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    } else {
                                        if (OfflinePinStore.getInstance(holder.itemView.getContext()).isFirstTimeAudioPlay()) {
                                            listActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                            OfflinePinStore.getInstance(holder.itemView.getContext()).setFirstTimeAudioPlay(false);
                                        } else {
                                            listActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                        }
                                    }

                                    CoordinatorLayout.LayoutParams layoutParams =
                                            (CoordinatorLayout.LayoutParams) listActivity.parentLayout.getLayoutParams();

                                    // The list's bottom margin is set to the measured player
                                    // height, so the peeking sheet does not cover the last rows.
                                    layoutParams.bottomMargin = listActivity.playerLayout.getMeasuredHeight();
                                    listActivity.parentLayout.setLayoutParams(layoutParams);
                                }
                            });
                        }

                        // remove from new recorded audio
                        SharedPreferences preferences = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                        // Here fileName is the model title with its extension, the same form the
                        // set stores. The badge is hidden and the count is lowered, never below
                        // zero.
                        int newRecordsCount = preferences.getInt(holder.itemView.getContext().getString(R.string.new_records_count), 0);
                        SharedPreferences.Editor editor = preferences.edit();
                        Set<String> newRecords =  preferences.getStringSet(holder.itemView.getContext().getString(R.string.newest_recorded_audio), null);
                        // check if the filename is contained
                        if (newRecords != null && newRecords.contains(fileName)) {
                            // remove the record from shared prefs
                            newRecords.remove(fileName);
                            // update preferences
                            editor.putStringSet(holder.itemView.getContext().getString(R.string.newest_recorded_audio), newRecords);
                            editor.apply();
                            holder.newBadge.setVisibility(View.GONE);

                            if (newRecordsCount > 0) {
                                editor.putInt(holder.itemView.getContext().getString(R.string.new_records_count),--newRecordsCount);
                                editor.apply();
                            }
                        }
                    } else {
                        if (file.exists()) {
                            // In selection mode a tap only toggles a pin, and only while the file
                            // still exists. Pins are keyed by the displayed title without
                            // extension, and indexOfPinnedId gives -1 when that title is not
                            // pinned.
                            int itemIndex = OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.title.getText().toString());

                            if (itemIndex > -1) {
                                OfflinePinStore.getInstance(holder.itemView.getContext()).removePinned(holder.title.getText().toString());

                                // reset cached colors
                                TypedValue typedValue = new TypedValue();
                                holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);

                                OfflinePinStore.getInstance(holder.itemView.getContext()).removeSelectedView(view, typedValue.resourceId);
                                OfflinePinStore.getInstance(holder.itemView.getContext()).removeCachedString(holder.title.getText().toString());

                                holder.rootView.setBackgroundResource(typedValue.resourceId);
                                // The action mode title shows the remaining count. When the last
                                // pin is removed, finishing the mode runs onDestroyActionMode,
                                // which clears the rest of the selection state.
                                if (OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size() > 0) {
                                    int selectedCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                    if (selectedCount > 0) {
                                        OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(selectedCount));
                                    }
                                } else {
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
                                }

                            } else {
                                // add to the pinned sets for removal later
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(holder.title.getText().toString(), fileName, holder.getAdapterPosition());

                                // track the views for later selection
                                OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);

                                // The index is looked up again after the add, and the row is
                                // highlighted only if the store now reports it as pinned.
                                itemIndex = OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.title.getText().toString());
                                if (itemIndex > -1) {
                                    holder.rootView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));
                                    int selectedCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();

                                    if (selectedCount > 0) {
                                        OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(selectedCount));
                                    }
                                }
                            }
                        }
                    }

                }
            });

            // A long press starts or extends a selection, and only while the file still exists.
            // Outside selection mode it clears earlier selection state, starts the action mode
            // titled 1 and pins this row. In selection mode it pins this row and updates the count
            // in the title.
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (file.exists()) {
                        // selecting single row with long press when not in action mode
                        // initially when there are no pinned items
                        if (!OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing() && view.getTag() ==  holder.rootView.getTag()) {
                            // reset cached colors
                            TypedValue typedValue = new TypedValue();
                            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
                            holder.rootView.setBackgroundResource(typedValue.resourceId);

                            // clear previous selections
                            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(typedValue.resourceId);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();
                            // startSupportActionMode runs onCreateActionMode before it returns, so
                            // the store already holds the mode and the refreshing flag when this
                            // row is pinned and when later taps call getActionMode().
                            activity.startSupportActionMode(actionModeCallback).setTitle(String.valueOf(1));
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(holder.title.getText().toString(), fileName, holder.getAdapterPosition());
                            // track the view for later selection
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);
                            // manage highlighting of active selection
                            holder.rootView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));
                        } else {
                            // add to the pinned sets for removal later
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addPinnedId(holder.title.getText().toString(), fileName, holder.getAdapterPosition());
                            // track the views for later selection
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);
                            // In selection mode a long press only adds a pin, never removes one;
                            // removing a pin is done with a tap.
                            holder.rootView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));
                            int selectedCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();

                            if (selectedCount > 0) {
                                OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(selectedCount));
                            }
                        }
                    }

                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * The activity must be a RecordListActivity, or the cast throws ClassCastException. Its
     * rootView is read only once, here.
     */
    public RecordListAdapter(List<RecordAudiosApiModel> records, android.support.v7.app.ActionBar actionBar, AppCompatActivity activity) {
        this.records = records;
        this.actionBar = actionBar;
        this.activity = activity;
        this.listActivity = (RecordListActivity)activity;
        this.coordinatorLayout = listActivity.rootView;
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so removals made by the handlers change it at once.
        return records.size();
    }
    @Override
    public  RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached to the parent, because RecyclerView attaches
        // it itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.record_list_item, parent, false);
        return new RecordViewHolder(v);
    }
    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        // The holder's player fields are pointed at the activity's single set of player widgets,
        // so every row drives the same seek bar, play and close buttons, wave view and texts. The
        // lookups made in the holder's constructor are replaced on each bind.
        holder.waveView = listActivity.waveIcon;
        holder.duration = listActivity.durationText;
        holder.playerLayout = listActivity.playerLayout;
        holder.playButton = listActivity.playButton;
        holder.seekBar = listActivity.seekBar;
        holder.loadingProgress = listActivity.playProgressBar;
        holder.closeButton = listActivity.stopButton;
        holder.currentPosition = listActivity.currentPosText;
        holder.headerTitle = listActivity.categoryText;
        holder.subtitle = listActivity.subtitleText;
        holder.rootView.setLongClickable(true);
        holder.rootView.setClickable(true);
        BottomSheetBehavior.from(listActivity.bottomSheet);

        // Preference for new arrivals
        SharedPreferences preferences = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        holder.rootView.setLongClickable(true);

        // Maps audio to respective audio views
        String title = records.get(position).getTitle();
        // Titles must contain a dot, or substring throws. The text shows the name up to the last
        // dot, so "Morning show.mp3" becomes "Morning show"; that shown text is also the pin id
        // and the source name for a rename.
        holder.title.setText(title.substring(0, title.lastIndexOf(".")));
        holder.title.setTextColor(Color.GRAY);
        // Each bind resets the shared position and duration texts and the seek bar, so the player
        // display goes back to 00:00 whenever any row is bound.
        holder.currentPosition.setText("00:00");
        holder.currentPosition.setTextColor(Color.GRAY);
        holder.duration.setText("00:00");
        holder.seekBar.setProgress(0); // reset seekbar too

        // size in megabytes (the formatted text is not used)
        double megabytes = records.get(position).getSize() / (1024 * 1024);
        String.format("%.2f MB", megabytes);
        // Retrieve the file path, size and title from the model class
        String path = records.get(position).getPath();
        // The path becomes both the File used for existence checks and the row tag that a tap
        // passes to the player as its request path.
        File fileObject = new File(path);
        double size = records.get(position).getSize();

        String displayName = records.get(position).getTitle();
        RecordAudiosApiModel mediaModel = records.get(position);
        // Animations for new badge
        Animation slideIn = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), android.R.anim.slide_in_left);
        Animation slideOut = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), android.R.anim.slide_out_right);
        Animation pulseAnimation = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), R.anim.grow_fade_in_repeated);

        // Display new badge if the audio was newly recorded
        Set<String> newRecords =  preferences.getStringSet(holder.itemView.getContext().getApplicationContext().getString(R.string.newest_recorded_audio), null);
        // The set holds full names with extension, compared with the model title as stored. When
        // the set holds this title the badge slides in; otherwise the badge is hidden, which also
        // clears a badge left on a recycled view.
        if (newRecords != null && newRecords.contains(title)) {
            // shown it should
            holder.newBadge.startAnimation(slideIn);
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        // Each row id is a fixed base plus the row's position, so position 3 gives 225013 and
        // different positions get different ids. Rows rebound after a range change get ids for
        // their new positions.
        holder.rootView.setId(225010 + position);
        holder.rootView.setTag(path);

        // manage click stuff here
        RecordItemActions actions = new RecordItemActions(holder, position, holder.rootView.isInTouchMode(), slideIn,
                slideOut, holder.loadingProgress, path, title, size, displayName, fileObject, mediaModel, pulseAnimation);
        // A fresh RecordItemActions is built on every bind and run at once, replacing the
        // listeners from the holder's previous binding. Its fileName is given the model title with
        // extension.
        actions.run();
    }

    /**
     * Where the recording with this file name is in the list now: each removal shifts the rows
     * after it, so the positions cached when they were selected no longer hold.
     */
    private int indexOfRecord(String fileName) {
        // A linear scan by model title with extension, where the first match wins; it returns -1
        // when no title matches.
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getTitle().equals(fileName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Without stable ids, the base class returns RecyclerView.NO_ID.
        return super.getItemId(position);
    }
}
