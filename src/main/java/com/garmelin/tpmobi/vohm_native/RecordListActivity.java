/*
 * Shows the recorded audios in a RecyclerView, filled by RecordingsLoader on the UI thread, with a
 * hideable bottom-sheet player, a toolbar search mode and a clear-all action. onCreate binds the
 * views, marks recorded audios as the current source in OfflinePinStore, hides the sheet and
 * starts the first load; onResume hides the sheet again each time. The sheet's state callback
 * moves the parent layout's bottom margin and switches the action_player menu item, so it relies
 * on the menu kept by onCreateOptionsMenu. Search input posts delayed runnables on the shared
 * Handler; each one cancels the previous RecordSearcher task before starting a new search, and
 * searchActive records whether a search session is already open. A local broadcast receiver,
 * registered only between onStart and onStop, turns devotion broadcasts into a snackbar.
 */
package com.garmelin.tpmobi.vohm_native;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.narayanacharya.waveview.WaveView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RecordListActivity extends AppCompatActivity {


    public String selectedTitle;
    public CoordinatorLayout rootView;
    public CoordinatorLayout parentLayout;
    public View selectedRowView;
    public RecyclerView audioList;
    public TextView messageText;
    public RecordAudiosApiModel currentRecord;
    public List<RecordAudiosApiModel> records;
    public LinearLayout bottomSheet;
    public WaveView waveIcon;
    public TextView titleText;
    public TextView presenterText;
    public TextView categoryText;
    public TextView durationText;
    public TextView playerDurationText;
    public TextView subtitleText;
    public ConstraintLayout playerLayout;
    public ImageButton closeButton;
    public ImageButton stopButton;
    public SeekBar seekBar;
    public FloatingActionButton playButton;
    public ProgressBar progressBar;
    public TextView currentPosText;
    /**
     * True from the first search of an action-mode session until onDestroyActionMode resets it;
     * runSearch uses it to tell the first search of a session from later ones.
     */
    private boolean searchActive;
    public ImageView directionIcon;
    public ProgressBar playProgressBar;
    public FloatingActionButton radioFab;
    public int selectedIndex;
    public double selectedFileSize;
    public Menu menu;
    public String selectedFileName;
    public Animation pulseAnimation;
    LinearLayoutManager layoutManager;
    RecordListAdapter adapter;
    List<RecordAudiosApiModel> recordList;
    Toolbar toolbar;
    public BottomSheetBehavior bottomSheetBehavior;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; the delayed search runnables run here.
     */
    Handler handler = new Handler();
    MenuItem clearAllItem;

    /**
     * Task of the most recent RecordSearcher, kept so the next search runnable can cancel it
     * before starting another.
     */
    private RecordSearcher.SearchTask searchTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        // Marks recorded audios as the current source in OfflinePinStore before anything below reads
        // state.
        OfflinePinStore.getInstance(getApplicationContext()).setCurrentAudioId("RECORDED_AUDIOS");

        // Must run before the toolbar setup below, which reads getRecordedAudios to build the
        // subtitle.
        OfflinePinStore.getInstance(getApplicationContext()).loadRecordedAudios();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Recorded Audios");
            if (!(OfflinePinStore.getInstance(getApplicationContext()).getRecordedAudios().isEmpty())
                    && OfflinePinStore.getInstance(getApplicationContext()).isShowingRecentMedia()) {
                // The subtitle is "Recent: " followed by getRecordedAudios' value, shown only when
                // that value is non-empty and the store reports recent media as shown;
                // clearAllRecords later empties the value and removes the subtitle.
                getSupportActionBar().setSubtitle("Recent: " + OfflinePinStore.getInstance(getApplicationContext()).getRecordedAudios());
            }
        } else if (!(OfflinePinStore.getInstance(getApplicationContext()).getRecordedAudios().isEmpty()
                    || !OfflinePinStore.getInstance(getApplicationContext()).isShowingRecentMedia())) {
                getSupportActionBar().setSubtitle("Recent: " + OfflinePinStore.getInstance(getApplicationContext()).getRecordedAudios());
        }


        progressBar = findViewById(R.id.progressBar);

        /*
        #############################################################
        INITIALIZING RecyclerView TO DISPLAY ALL RECORDINGS MADE IF ANY
        #############################################################
         */

        audioList = findViewById(R.id.recyclerAudioList);
        layoutManager = new LinearLayoutManager(this);
        audioList.setLayoutManager(layoutManager);


        messageText = findViewById(R.id.txtMsg);
        rootView = (CoordinatorLayout) findViewById(R.id.parentView);

        bottomSheet = (LinearLayout) findViewById(R.id.svBottomSheet);

        waveIcon = (WaveView) findViewById(R.id.imgIcon);


        titleText = (TextView) findViewById(R.id.tvTitle);

        presenterText = (TextView) findViewById(R.id.tvPresenter);

        categoryText = (TextView) findViewById(R.id.tvCategory);

        playerDurationText = (TextView) findViewById(R.id.tv_Duration);

        subtitleText = (TextView) findViewById(R.id.tvSubtitle);

        playerLayout = (ConstraintLayout) findViewById(R.id.cl_Player);

        closeButton = (ImageButton) findViewById(R.id.btnClose);

        stopButton = (ImageButton) findViewById(R.id.btnStop);

        playButton = (FloatingActionButton) findViewById(R.id.btnPlay);

        seekBar = (SeekBar) findViewById(R.id.seek_NowPlaying);

        playProgressBar = (ProgressBar) findViewById(R.id.progressBarPlay);

        currentPosText = (TextView) findViewById(R.id.tv_CurPos);

        parentLayout = (CoordinatorLayout) findViewById(R.id.codl_Parent);

        // BottomSheetBehavior.from throws IllegalArgumentException unless the sheet view is a
        // CoordinatorLayout child with a bottom-sheet behavior, so the layout must keep that
        // structure.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        durationText = (TextView) findViewById(R.id.tvDuration);

        directionIcon = (ImageView) findViewById(R.id.imgDirection);

        radioFab = (FloatingActionButton) findViewById(R.id.fab_Radio);

        records = new ArrayList<>();

        // Tapping the message hides it and retries the load; returning true consumes the touch so
        // no other handler receives it.
        messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.setVisibility(View.GONE);
                reloadRecords();
                return true;
            }
        });


        AppUtils.WaveAnimations.stopWave(waveIcon, RecordListActivity.this);



        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);
        // In onCreate the player has usually not been measured yet, so this is often 0; the peek
        // height is set again in onStateChanged and onResume once real sizes exist.
        bottomSheetBehavior.setPeekHeight((int) playerLayout.getMeasuredHeight());

        // The sheet starts hidden; it only becomes visible when something sets another state, such
        // as collapseBottomSheet or a tap on the player.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // getLayoutTransition returns null when a layout has no transition, which would throw
        // here; the catch lets onCreate continue either way.
        try {
            bottomSheet.getLayoutTransition().setAnimateParentHierarchy(false);
            parentLayout.getLayoutTransition().setAnimateParentHierarchy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float v) {

            }

            @Override
            public void onStateChanged(View view, int i) {

                if (i == BottomSheetBehavior.STATE_HIDDEN) {

                    // When hidden, the parent layout's bottom margin returns to 0 so content uses
                    // the full height again.
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parentLayout.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    parentLayout.setLayoutParams(layoutParams);
                    // getPlayState is a string, and any value other than "false" counts as active,
                    // so the shortcut appears only while the sheet is hidden and playback is on.
                    if (!(AudioPlayerManager.getInstance(RecordListActivity.this).getPlayState().equals("false"))) {
                        //If player is active, show the menu item here.
                        MenuItem menuItem = menu.findItem(R.id.action_player);
                        menuItem.setEnabled(true);
                        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                    }


                } else {
                    // Reads the measured height again here because the player has been laid out by
                    // the time the sheet changes state.
                    bottomSheetBehavior.setPeekHeight((int) playerLayout.getMeasuredHeight());
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parentLayout.getLayoutParams();
                    // The margin equals the player strip's height so the bottom of the parent
                    // layout is not covered by the visible sheet.
                    layoutParams.bottomMargin = playerLayout.getMeasuredHeight();
                    parentLayout.setLayoutParams(layoutParams);
                    //Disable the menu action here if dropped down
                    MenuItem menuItem = menu.findItem(R.id.action_player);
                    menuItem.setEnabled(false);
                    // SHOW_AS_ACTION_NEVER moves the item back into the overflow.
                    menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        });


        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than expanded, including hidden and collapsed, leads to
                // expanding; the arrow turns over 500 ms to match.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    //Animate here the icon pointing upwards
                    directionIcon.animate().rotation(
                            0
                    ).setDuration(500)
                            .start();
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    //Animate here the icon pointing down
                    directionIcon.animate().rotation(
                            180
                    ).setDuration(500)
                            .start();
                }
            }
        });

        // Same toggle as the player layout click, so a tap on the title and a tap elsewhere on the
        // strip act alike; change both together.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    //Animate here the icon pointing upwards
                    directionIcon.animate().rotation(
                            0
                    ).setDuration(500)
                            .start();
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    //Animate here the icon pointing down
                    directionIcon.animate().rotation(
                            180
                    ).setDuration(500)
                            .start();
                }
            }
        });


        try {
            // With radio playback running, the radio button is first snapped to zero alpha and
            // scale (duration 0) and then, in the end listener, grown back to full size over 600
            // ms; otherwise it is removed from layout. The null listener before the second
            // animation stops it from re-entering this callback.
            if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null
                    && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
                radioFab.animate().alpha(
                        0.0f
                ).scaleX(0.0f).scaleY(0.0f).setDuration(
                        0
                )
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                radioFab.setVisibility(View.VISIBLE);
                                radioFab.animate().setListener(null).alpha(
                                        1.0f
                                ).scaleX(1.0f).scaleY(1.0f)
                                        .setDuration(600).start();
                            }
                        })
                        .start();
            } else
                radioFab.setVisibility(View.GONE);
        } catch (Exception e) {

        }


        radioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "radioName" extra holds the int id of R.string.Radio, not the string text.
                Intent radioIntent = new Intent(RecordListActivity.this, RadioFActivity.class);
                radioIntent.putExtra("radioName", R.string.Radio);
                startActivity(radioIntent);
            }
        });

        // Hands the subtitle view to OfflinePinStore before the first load runs.
        OfflinePinStore.getInstance(this).setTitleView(subtitleText);

        // Runs last so the loader sees every view and the sheet state already set up.
        reloadRecords();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recorded_audios, menu);
        // Clear-all starts disabled when the recordings folder is missing or empty.
        clearAllItem = menu.findItem(R.id.clear_all);
        if (AppConfig.getRecordingsDir().list() == null || AppConfig.getRecordingsDir().list().length <= 0)
            clearAllItem.setEnabled(false);
        // Kept so the bottom-sheet callback can look up and switch the action_player item.
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null
                    && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
                float mVolume = 1f;
                // With mVolume at 1, log(1) is 0, so log1 is 0 and both channels are set to 1 - 0
                // = 1, full volume.
                float log1 = (float) (Math.log(mVolume) / Math.log(100));
                PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().setVolume(
                        1 - log1,
                        1 - log1);
            }

            // Any exception during teardown is caught and ignored so onDestroy never throws.
            if (AudioPlayerManager.getInstance(this).player != null) {
                AudioPlayerManager.getInstance(getApplicationContext()).onPlayClicked();
                AudioPlayerManager.getInstance(getApplicationContext()).release();
                OfflinePinStore.getInstance(getApplicationContext()).setNetworkReady(false);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        AlertDialog.Builder alertDialog;

        //noinspection SimplifiableIfStatement
        if (id == R.id.clear_all) {
            alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Remove All Records?");
            alertDialog.setMessage("Do you want to remove all recorded audios there are?\n" +
                    "You cannot undo this action once performed.");
            alertDialog.setPositiveButton("CLEAR ALL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    clearAllRecords();
                    clearAllItem.setEnabled(false);
                }
            });
            alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog listDialog = alertDialog.create();
            listDialog.show();
        } else if (id == R.id.home) {
            android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
        }

        // The if-chain above and this switch both run for every item; clear_all and home match no
        // case here and fall through to super.
        switch (item.getItemId()) {

            case R.id.action_settings:
                startActivity(new Intent(RecordListActivity.this, Settings2Activity.class));
                break;
            case R.id.action_search:
                // Search runs inside an action mode on the toolbar; returning true stops the call
                // from reaching super.
                toolbar.startActionMode(actionModeCallback);
                return true;
            case R.id.action_refresh:
                // With a download active, the user chooses before the reload. Both the stop-once and
                // the don't-stop buttons save "once", so only "always" changes later refreshes.
                if (OfflinePinStore.getInstance(RecordListActivity.this).isDownloadActive()) {
                    final AlertDialog.Builder sbuilder = new AlertDialog.Builder(RecordListActivity.this);
                    sbuilder.setTitle(R.string.stop_download_operation_title);
                    sbuilder.setMessage(R.string.stop_download_operation);
                    sbuilder.setPositiveButton(getString(R.string.btn_stop_always_res_uppercase),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    reloadRecords();
                                    OfflinePinStore.getInstance(RecordListActivity.this).saveStopAction("always");
                                }
                            })

                            .setNeutralButton(R.string.btn_stop_once_res_uppercase,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            reloadRecords();
                                            OfflinePinStore.getInstance(RecordListActivity.this).saveStopAction("once");
                                        }
                                    })
                            .setNegativeButton(R.string.btn_nostop_uppercase,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            OfflinePinStore.getInstance(RecordListActivity.this).saveStopAction("once");
                                            dialogInterface.dismiss();
                                        }
                                    });
                    final AlertDialog sdialog = sbuilder.create();
                    // The dialog is built every time but shown only when the saved stop action is
                    // not "always".
                    if (OfflinePinStore.getInstance(this).readStopAction().equals("always")) {
                        //No need to ask, as user had confirmed it once before.
                        reloadRecords();
                    } else {
                        sdialog.show();
                    }

                } else
                    reloadRecords();
                break;
            case R.id.action_player:
                // Brings the hidden player back at its peek height; the state callback then
                // disables this same menu item.
                collapseBottomSheet();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public void collapseBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    public void reloadRecords() {
        // runOnUiThread runs at once on the main thread and posts otherwise, so callers on any
        // thread get the loader built on the main thread; each call creates a fresh
        // RecordingsLoader.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RecordingsLoader(audioList, adapter, getLocalClassName(), progressBar,
                        messageText, recordList, RecordListActivity.this, RecordListActivity.this.getSupportActionBar(), RecordListActivity.this).loadRecordings();
            }
        });
    }

    private void clearAllRecords() {
        // Only the folder's direct children are deleted; when the folder is missing or empty,
        // nothing below runs, including the preference cleanup, the snackbar and the subtitle
        // reset.
        File dir = new File(Environment.getExternalStorageDirectory(), "VOHMedia/Radio_Recordings");
        File[] children = dir.listFiles();
        if (children != null && children.length > 0) {
            for (File f : children) {
                f.delete();
            }
            //Now remove the preference instances saved so long.
            SharedPreferences pref =
                    getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            final int intendedFiles = pref.getInt(getString(R.string.new_records_count), 0);
            Set<String> newRecords = pref.getStringSet(getString(R.string.newest_recorded_audio), null);
            if (newRecords != null)
                prefEditor.remove(getString(R.string.new_records_count));
            if (intendedFiles > 0)
                prefEditor.remove(getString(R.string.newest_recorded_audio));
            prefEditor.apply();
            // After the preference changes the list is reloaded, clear-all is disabled, the user
            // is told, the stored recent-audios value is emptied and the "Recent:" subtitle set in
            // onCreate is removed.
            reloadRecords();
            clearAllItem.setEnabled(false);
            MessageNotifier.getInstance(this).showSnackbar("Audios were removed successfully!", audioList);
            OfflinePinStore.getInstance(getApplicationContext()).saveRecordedAudios("");
            RecordListActivity.this.getSupportActionBar().setSubtitle(null);
        }
    }

    /*
    ##################################################
    METHOD USED TO SEARCH RECORDED AUDIOS AS REQUIRED
    ##################################################
     */

    public void runSearch(String query, RecyclerView list, TextView noResponse, String model,
                          Object context) {
        RecordSearcher searcher;
        // The first search in a session shows the progress bar and passes null as the searcher's
        // last argument; later ones pass this activity. onDestroyActionMode resets the flag, so
        // the next session starts again from the first branch.
        if (!searchActive) {
            searchActive = true;
            progressBar.setVisibility(View.VISIBLE);
            searcher = new RecordSearcher(list, getLocalClassName(), model, context,
                    progressBar, noResponse, this, this.getSupportActionBar(), null
            );
        } else {
            searcher = new RecordSearcher(list, getLocalClassName(), model, context,
                    progressBar, noResponse, this, this.getSupportActionBar(), this
            );
        }

        // Stored before startSearch so a runnable posted by the next keystroke can cancel it.
        this.searchTask = searcher.getTask();
        searcher.startSearch(query,
                "", "", false);
    }

    /*
    REFRESH EXECUTOR TO DELAY USER INPUT
     */
    Runnable buildSearchTask(final String query, final RecyclerView list, final TextView noResponse,
                             final String model, final RecordListActivity context) {

        // Each runnable cancels whatever search was last started before running its own, so an
        // older query is stopped before a newer one begins.
        return new Runnable() {
            @Override
            public void run() {
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                runSearch(query, list, noResponse, model, context);
            }
        };
    }

    private ActionMode.Callback actionModeCallback
            = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Search mode stays on in the store until onDestroyActionMode turns it off.
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(true);

            mode.setCustomView(getLayoutInflater().inflate(R.layout.custom_search_view, (ViewGroup) findViewById(R.id.viewParent)));
            mode.getCustomView().animate().alpha(1.0f).scaleY(0.5f).
                    scaleY(1.0f).setDuration(500).start();


            final EditText searchInput = (EditText) mode.getCustomView().findViewById(R.id.txtSearch);
            final ImageButton resetButton = (ImageButton) mode.getCustomView().findViewById(R.id.btnClear);
            resetButton.setVisibility(View.INVISIBLE);
            // The keyboard is asked for only if the input actually took focus.
            if (searchInput.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) RecordListActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchInput.setText("");
                }
            });
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Only an empty string or exactly one space is rejected; for example "  " (two
                    // spaces) passes and is searched.
                    if (searchInput.getText().toString().isEmpty() || searchInput.getText().toString().equals(" ")) {
                        MessageNotifier.getInstance(getApplicationContext())
                                .showSnackbar("You need to type something to search for", parentLayout);
                    } else {
                        // Posted with a 10 ms delay on the shared handler rather than run
                        // directly.
                        handler.postDelayed(buildSearchTask(searchInput.getText().toString(), audioList,
                                messageText, "Audios", RecordListActivity.this), 10);
                    }
                    return true;
                }
            });
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (searchInput.getText().length() > 0) {
                        resetButton.setVisibility(View.VISIBLE);
                    } else
                        resetButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every text change posts a search, including an empty query after the clear
                    // button, without the check used on the editor action; each runnable cancels
                    // the previous task when it runs.
                    handler.postDelayed(buildSearchTask(searchInput.getText().toString(), audioList,
                            messageText, "Audios", RecordListActivity.this), 10);
                }
            });
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework nothing in the action mode was updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The custom view is still attached here, so the search field can be found to drop its
            // focus before the keyboard is toggled away.
            final EditText searchInput = (EditText) mode.getCustomView().findViewById(R.id.txtSearch);
            searchInput.clearFocus();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

            // Resetting the flag makes the next session's first search take runSearch's
            // first-search branch again.
            searchActive = false;
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Each return to the screen re-hides the sheet with the same settings as onCreate; any
            // failure is only logged with tag "Records".
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setHideable(true);
                bottomSheetBehavior.setSkipCollapsed(true);
                bottomSheetBehavior.setPeekHeight((int) playerLayout.getMeasuredHeight());

                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } catch (Exception e) {
            Log.e("Records", "Player surface not ready");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so devotion broadcasts are handled only
        // while the activity is visible.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(notificationReceiver, new IntentFilter("BroadcastTodaysDevotion"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(notificationReceiver);
    }


    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Cancels the notification whose id is in "notifyid", defaulting to 1 when the
                // extra is absent; failures are ignored so the snackbar below still shows.
                NotificationManagerCompat.from(RecordListActivity.this).cancel(intent.getIntExtra("notifyid", 1));
            } catch (Exception e) {

            }


            // The snackbar shows the broadcast's "message" extra, and its action opens
            // AudioParentActivity.
            MessageNotifier.getInstance(RecordListActivity.this).showSnackbarWithAction(intent.getStringExtra("message"),
                    parentLayout, R.string.devotion_notification_action,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent bibleLaunch = new Intent(RecordListActivity.this, AudioParentActivity.class);
                            startActivity(bibleLaunch);
                        }
                    });

        }
    };

}
