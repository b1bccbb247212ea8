/*
 * Shows the audios of one topic or series in a paged list, with a bottom-sheet player, an
 * offline/online toggle, pull-to-refresh and a search action mode. onCreate reads the topic name
 * and category id from the intent, wires the views and starts the first load through reloadAudios,
 * which hands list filling to AudioListController. Later pages come from loadNextPage, or from
 * searchMoreAudios after a search, when the list is scrolled to its end. Paging state lives in the
 * OfflinePinStore singleton: the auto-sync flag blocks a second page request while one is in
 * flight, the search-mode flag decides whether paging follows the last search, and the
 * "topic_audios" counter holds the last page loaded. The stored network-status preference also
 * serves as the offline flag and is read again at each refresh, toggle and search.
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.narayanacharya.waveview.WaveView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class TopicAudiosActivity extends AppCompatActivity {

    /**
     * Intent extra "TopicName": index 0 is the title shown in the action bar and name text, and
     * index 2 is the category id, so the list must hold at least three entries.
     */
    private ArrayList<CharSequence> topicNames;
    CharSequence categoryId;
    private CharSequence topicName;
    /**
     * Backing list for the current audios; AudioListController receives it, and loadNextPage and
     * searchMoreAudios append to it. A successful searchAudios replaces it with the search
     * results.
     */
    List<AudioApiModel> audioItems;
    public List<AudioApiModel> currentAudios;
    private TextView nameText;
    TextView messageText;
    private ImageView profileImage;
    public ScrollView bottomSheetScroll;
    private ConstraintLayout loadingMoreLayout;
    private ConstraintLayout loadMorePrompt;
    public ConstraintLayout playerLayout;
    LinearLayout mainLoadMoreLayout;
    public NestedScrollView nestedScrollView;
    SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private ProgressBar loadProgressBar;
    public ImageButton downloadButton;
    private RecyclerView presenterAudiosRecycler;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Posts search runnables from the search field with a 10 ms delay on the main thread.
     */
    Handler handler = new Handler();
    FloatingActionButton offlineFab, radioFab;
    Animation growFadeAnimation;

    Button loadMoreButton;
    public Button currentRemoveButton;
    Button notifyButton;
    private ScrollView presenterScrollView;
    SharedPreferences prefs, appPrefs;
    SharedPreferences.Editor prefsEditor, appPrefsEditor;

    public Toolbar toolbar;

    public Menu optionsMenu;
    public RecyclerView currentRecyclerView;

    public View currentItemView;

    public Animation currentAnimation;
    public String currentSizeText;
    public CoordinatorLayout coordinatorLayout;
    public Boolean isSeries;
    /**
     * It starts as the stored offline flag; the offline menu toggle sets it. Scroll paging is skipped while
     * it is true.
     */
    public boolean offlineMode;
    public double currentDuration;
    public ImageButton cancelDownloadButton;

    //Bottom sheet views
    public ImageButton stopButton;
    public ImageButton permissionButton;
    public ImageView directionArrow;

    public String currentFileName;
    public FloatingActionButton playButton;
    public TextView presenterText, categoryText, subtitleText;
    public TextView titleText, durationLabel;
    public SeekBar nowPlayingSeekBar;
    public TextView currentPositionText, totalDurationText;
    private ProgressBar downloadProgressBar;
    public ProgressBar playProgressBar;
    public WaveView waveView;

    /**
     * Replaced by searchAudios with a new adapter over the search results; the paging methods
     * notify whichever adapter is current.
     */
    public AudioListAdapter2 audioAdapter;
    public BottomSheetBehavior bottomSheetBehavior;

    public int currentPosition;
    public AppCompatImageView mapImage;
    /**
     * Last query typed for a search, before URL encoding; the scroll listener pages it only while
     * search mode is on.
     */
    public String lastQuery;

    public String logTag = TopicsFragment2.class.getName();
    public UUID currentAudioId;
    public AudioApiModel currentAudio;

    /**
     * True after the first search started in the current action mode; onDestroyActionMode resets
     * it, and startSearch uses it to pick the last argument for OfflineSearchManager.
     */
    private boolean searchInProgress;
    /**
     * Task of the most recent OfflineSearchManager, kept so the next posted search can cancel it
     * before starting.
     */
    private OfflineSearchManager.SearchTask currentTask;

    /**
     * The footer has three parts: the outer container, the spinner layout and the tap-to-load
     * prompt. Here the container stays visible, the spinner grows in over 500 ms and the prompt is
     * hidden, so only one of the two shows.
     */
    public void showLoading(){
        mainLoadMoreLayout.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).start();
        loadingMoreLayout.setVisibility(View.VISIBLE);
        loadMorePrompt.setVisibility(View.GONE);
    }

    /**
     * Opposite of showLoading: the spinner shrinks out and is hidden, and the prompt takes its
     * place; the container stays visible so the prompt can be tapped.
     */
    public void hideLoading(){
        mainLoadMoreLayout.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(0).scaleY(0).alpha(0).setDuration(500).start();
        loadMorePrompt.setVisibility(View.VISIBLE);
        loadingMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the whole footer with the spinner inside it, used while a page is being fetched or
     * right after one finishes.
     */
    public void showLoadMore(){
        mainLoadMoreLayout.animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).start();
        mainLoadMoreLayout.setVisibility(View.VISIBLE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
        loadMorePrompt.setVisibility(View.GONE);
    }

    /**
     * Hides the whole footer; used when the list is scrolled back off its last row and after a
     * search page arrives.
     */
    public void hideLoadMore(){
        mainLoadMoreLayout.animate().scaleX(0).scaleY(0).alpha(0).setDuration(500).start();
        mainLoadMoreLayout.setVisibility(View.GONE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
        loadMorePrompt.setVisibility(View.GONE);
    }

    /**
     * AudioListController calls this pair when a first load brings a full page (20 or more
     * audios): the footer ends with the tap-to-load prompt shown, as after loadNextPage.
     */
    public void prepareLongList(){
        showLoadMore();
    }

    public void showLongListControls(){
        hideLoading();
    }

    /**
     * Receives local "BroadcastNotification" broadcasts while the activity is started and shows
     * their message as a custom toast.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getLayoutInflater();
            try {
                // Cancels the notification whose id came in the "notifyid" extra, 0 if missing;
                // any failure here is swallowed so the toast is still shown.
                NotificationManagerCompat.from(TopicAudiosActivity.this).cancel(intent.getIntExtra("notifyid", 0));
            } catch (Exception e) {

            }
            // The toast layout is inflated with the activity's custom_toast_container view as
            // parent.
            View customToast = layoutInflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));

            // Call toast service
            MessageNotifier.getInstance(TopicAudiosActivity.this).showToast(intent.getStringExtra("message"), customToast);
        }
    };

    /**
     * Receives local "BroadcastTodaysDevotion" broadcasts and shows a snackbar whose action opens
     * AudioParentActivity.
     */
    private BroadcastReceiver devotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The default notification id here is 1, unlike 0 in notificationReceiver; a
                // failure to cancel is ignored.
                NotificationManagerCompat.from(TopicAudiosActivity.this).cancel(intent.getIntExtra("notifyid", 1));
            } catch (Exception e) {

            }
            MessageNotifier.getInstance(TopicAudiosActivity.this).showSnackbarWithAction(intent.getStringExtra("message"), coordinatorLayout, R.string.devotion_notification_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TopicAudiosActivity.this, AudioParentActivity.class);
                            startActivity(intent);
                        }
                    }
            );

        }
    };

    /**
     * Setup order matters: all views are found before listeners use them, the bottom sheet is
     * hidden before its callback is attached, and the scroll listener is added before the first
     * load fills the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_audios);

        //Set shared preferences
        prefs = this.getSharedPreferences(
                getString(R.string.app_preference), Context.MODE_PRIVATE);
        // appPrefs reads the same preference file as prefs; its editor is kept for the notify
        // button, which clears the stored notification count.
        appPrefs = this.getSharedPreferences(
                getString(R.string.app_preference), Context.MODE_PRIVATE);
        appPrefsEditor = appPrefs.edit();


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Stored network-status flag, false when never set; true means offline mode, as the
        // offline fab icon chosen below shows.
        boolean networkStatus = getSharedPreferences(
                getString(R.string.app_preference), Context.MODE_PRIVATE).getBoolean(getString(R.string.network_status_preference), false);
        offlineMode = networkStatus;

        growFadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow_fade_in_center);
        //Initialize Views

        nameText = (TextView) this.findViewById(R.id.tvName);

        profileImage = (ImageView) this.findViewById(R.id.imgProfile);

        presenterScrollView = (ScrollView) this.findViewById(R.id.presenter_audio_scrollview);

        Intent intent = getIntent();

        // A missing "TopicName" extra makes topicNames null and the next line throws.
        topicNames = intent.getCharSequenceArrayListExtra("TopicName");
        // The boolean "Category" extra marks a series rather than a topic; it chooses the model
        // preference key and which active item OfflinePinStore loads.
        isSeries = intent.getBooleanExtra("Category", false);
        topicName = topicNames.get(0);
        getSupportActionBar().setTitle((CharSequence) topicName);

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        mainLoadMoreLayout = (LinearLayout) this.findViewById(R.id.mainLayoutLoadMore);
        loadProgressBar = (ProgressBar) this.findViewById(R.id.progressBarLoad);
        loadingMoreLayout = (ConstraintLayout)this.findViewById(R.id.cl_LoadingMore);
        loadMorePrompt = (ConstraintLayout) this.findViewById(R.id.cl_LoadMore);
        loadMoreButton = (Button) this.findViewById(R.id.btnLoadMore);
        offlineFab = (FloatingActionButton) this.findViewById(R.id.fab_Offline);
        radioFab = (FloatingActionButton) this.findViewById(R.id.fab_Radio);
        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.codl_Parent);
        notifyButton = (Button) this.findViewById(R.id.btnNotify);
        notifyButton.setAnimation(growFadeAnimation);

        loadMoreButton = (Button) this.findViewById(R.id.btnLoadMore);
        loadProgressBar = (ProgressBar) this.findViewById(R.id.progressBarLoad);

        //Set presenter text
        nameText.setText(topicNames.get(0));

        // Category id used by every list, page and search URL.
        categoryId = topicNames.get(2);
        //Get support action bar
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        presenterAudiosRecycler = (RecyclerView) this.findViewById(R.id.rev_presenterAudiosRecycler);

        layoutManager = new LinearLayoutManager(this);

        swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipeRef);

        messageText = (TextView) this.findViewById(R.id.txtMsg);
        //view_parent bottomSheet
        bottomSheetScroll = (ScrollView) findViewById(R.id.svBottomSheet);

        waveView = (WaveView) this.findViewById(R.id.imgIcon);
        titleText = (TextView) this.findViewById(R.id.tvTitle);
        presenterText = (TextView) this.findViewById(R.id.tvPresenter);
        categoryText = (TextView) this.findViewById(R.id.tvCategory);
        durationLabel = (TextView)this.findViewById(R.id.tv_Duration);
        subtitleText = (TextView) this.findViewById(R.id.tvSubtitle);
        playerLayout = (ConstraintLayout) this.findViewById(R.id.cl_Player);
        nestedScrollView = (NestedScrollView) this.findViewById(R.id.nsv_parent);

        downloadButton = (ImageButton) this.findViewById(R.id.btnDownload);
        stopButton = (ImageButton) this.findViewById(R.id.btnStop);
        playButton = (FloatingActionButton) this.findViewById(R.id.btnPlay);
        nowPlayingSeekBar = (SeekBar) this.findViewById(R.id.seek_NowPlaying);
        playProgressBar = (ProgressBar) this.findViewById(R.id.progressBarPlay);
        currentPositionText = (TextView) this.findViewById(R.id.tv_CurPos);
        downloadProgressBar = (ProgressBar) this.findViewById(R.id.progressDownload);
        cancelDownloadButton = (ImageButton) this.findViewById(R.id.btnCancelDownload);
        totalDurationText = (TextView) this.findViewById(R.id.tvDuration);
        directionArrow = (ImageView) this.findViewById(R.id.imgDirection);
        mapImage = (AppCompatImageView) this.findViewById(R.id.imgIconMap);

        //Toggle offline fab icon
        if (networkStatus) {
            offlineFab.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_offline_white_50));
        } else {
            offlineFab.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_online_white_50));
        }

        //Disable message text for clicks during intialization
        messageText.setClickable(false);

        // If the drawable cannot be set directly, Glide loads the same resource with a circle
        // crop.
        try {
            profileImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_bible_studies_128));
        } catch (Exception e) {
            Glide
                    .with(TopicAudiosActivity.this)
                    .load(Integer.valueOf(R.drawable.icon_bible_studies_128))
                    .apply(RequestOptions.circleCropTransform())
                    .into(profileImage);
        }

        // The wave animation starts stopped because nothing is playing yet.
        AppUtils.WaveAnimations.stopWave(waveView, this);
        downloadButton.setContentDescription("download");
        downloadButton.setBackground(ContextCompat.getDrawable(this, R.drawable.icon_download_128));

        //Listen to bottom Sheet slides
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetScroll);

        //Hidden by default
        bottomSheetBehavior.setHideable(true);
        // The sheet starts hidden, and skipCollapsed lets a drag from expanded go straight to
        // hidden; the 67 px peek height is what the collapsed state shows.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setPeekHeight(67);

        // getLayoutTransition returns null when the layout does not animate its changes; the
        // exception is caught and logged so setup continues.
        try {
            bottomSheetScroll.getLayoutTransition().setAnimateParentHierarchy(false);
            coordinatorLayout.getLayoutTransition().setAnimateParentHierarchy(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //bottom sheet callback
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheetView, float offset) {
            }

            @Override
            public void onStateChanged(View srcView, int currentState) {
                // When the sheet hides, the list's bottom margin returns to 0, and the player menu
                // item is shown again if the player reports a play state other than "false".
                // optionsMenu must already be set by onCreateOptionsMenu when this runs.
                if (currentState == BottomSheetBehavior.STATE_HIDDEN) {
                    CoordinatorLayout.LayoutParams originalLayoutParams = (CoordinatorLayout.LayoutParams) nestedScrollView.getLayoutParams();
                    originalLayoutParams.bottomMargin = 0;
                    nestedScrollView.setLayoutParams(originalLayoutParams);

                    if (!AudioPlayerManager.getInstance(TopicAudiosActivity.this).getPlayState().equals("false")) {

                        //Show menu player item
                        MenuItem item = (MenuItem) optionsMenu.findItem(R.id.action_player);
                        item.setEnabled(true);
                        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                } else {
                    // In any visible state the list gets a bottom margin equal to the player bar's
                    // measured height, so the bar does not cover the last rows, and the player
                    // menu item is disabled and hidden.
                    CoordinatorLayout.LayoutParams originalLayoutParams = (CoordinatorLayout.LayoutParams) nestedScrollView.getLayoutParams();
                    originalLayoutParams.bottomMargin = playerLayout.getMeasuredHeight();
                    nestedScrollView.setLayoutParams(originalLayoutParams);

                    MenuItem item2 = (MenuItem) optionsMenu.findItem(R.id.action_player);
                    item2.setEnabled(false);
                    item2.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        });

        // Tapping the player bar, or the title below, toggles between expanded and collapsed and
        // turns the arrow to 180 or 0 degrees over 500 ms.
        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    directionArrow.animate().rotation(0).setDuration(500).start();
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    directionArrow.animate().rotation(180).setDuration(500).start();
                }
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    directionArrow.animate().rotation(0).setDuration(500).start();
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    directionArrow.animate().rotation(180).setDuration(500).start();
                }
            }
        });

        // The tap-to-load prompt switches the footer to its spinner at once and then asks for the
        // next page.
        loadMorePrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isOnline = OfflinePinStore.isOfflineMode(getApplicationContext());

                showLoading();
                loadNextPage(isOnline);
            }
        });

        // The message text acts as a retry control: a touch hides it and refreshes through
        // loadAudiosLocal with the stored network flag, and the touch is consumed by returning
        // true.
        messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                prefs = getApplicationContext().getSharedPreferences(
                        getString(R.string.app_preference), Context.MODE_PRIVATE);
                Boolean networkStatus = prefs.getBoolean(getString(R.string.network_status_preference), false);
                swipeRefresh.setRefreshing(true);

                v.setVisibility(View.GONE);

                loadAudiosLocal(categoryId, topicName.toString(), networkStatus, isSeries);

                return true;
            }
        });

        // Pull-to-refresh first stops and releases the shared player and clears the network-ready
        // flag, then refreshes the list with the stored network flag.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                AudioPlayerManager.getInstance(getApplicationContext()).onPlayClicked();
                AudioPlayerManager.getInstance(getApplicationContext()).release();
                OfflinePinStore.getInstance(getApplicationContext()).setNetworkReady(false);

                prefs = getApplicationContext().getSharedPreferences(
                        getString(R.string.app_preference), Context.MODE_PRIVATE);
                Boolean networkStatus = prefs.getBoolean(getString(R.string.network_status_preference), false);
                swipeRefresh.setRefreshing(true);

                loadAudiosLocal(categoryId, topicName.toString(), networkStatus, isSeries);
            }
        });

        // Dismisses the notify button and removes the stored notification count and list.
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyButton.setAnimation(growFadeAnimation);
                notifyButton.setVisibility(View.GONE);

                //Reset notification count in app prefs
                appPrefsEditor.remove("notifyCount");
                appPrefsEditor.remove("notifications");
                appPrefsEditor.apply();
            }
        });

        // Drives paging: reaching the last row fetches one more page, and moving back one row
        // hides the footer.
        presenterAudiosRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The condition needs four things at once: the last row fully visible, no page
                // request in flight (auto-sync false), offline mode off, and a real scroll (dy
                // non-zero) rather than a layout pass. With 20 items, the fetch starts when index
                // 19 is fully visible.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Load the next page once the end of the list is reached while scrolling
                if ((layoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1) && !OfflinePinStore.getInstance(TopicAudiosActivity.this).isAutoSync() && !offlineMode && dy != 0) {

                    // Search mode is set to true only while the search action mode is open (see
                    // onCreateActionMode). In that state, once a search has run, reaching the end
                    // pages the last search instead of the topic list.
                    if (OfflinePinStore.getInstance(getApplicationContext()).isSearchMode() && lastQuery != null) {
                        searchMoreAudios(lastQuery, true);

                    } else {
                        loadNextPage(offlineMode);

                    }

                    // The footer with its spinner is shown while the fetch runs.
                    showLoadMore();

                } else if (layoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 2 && layoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                    // Reached when, with 20 items, index 18 is the last fully visible row and
                    // index 19 is only partly on screen, so scrolling back up hides the footer.
                    hideLoadMore();
                }
            }
        });

        // The first load below fills this recycler, so the layout manager is set before it.
        presenterAudiosRecycler.setLayoutManager(layoutManager);
        //Set visibility
        progressBar.setVisibility(View.VISIBLE);

        // The network-ready flag tells whether this activity has loaded before without onDestroy
        // or a refresh clearing it. When it is set, the load forces true; on the first run it sets
        // the flag and loads with the stored preference.
        if (OfflinePinStore.getInstance(getApplicationContext()).isNetworkReady()) {

            reloadAudios(categoryId, topicName.toString(), true, isSeries);

        } else {

            OfflinePinStore.getInstance(getApplicationContext()).setNetworkReady(true);
            reloadAudios(categoryId, topicName.toString(), networkStatus, isSeries);

        }

        //Run animation
        if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer()!= null && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
            // While the radio plays, the fab is first set to zero size and alpha in 0 ms, and its
            // end listener then grows it over 600 ms. The listener is removed before the second
            // animation so its end does not start the grow again.
            radioFab.animate().alpha(0).scaleX(0).scaleY(0).setDuration(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    radioFab.setVisibility(View.VISIBLE);
                    radioFab.animate().setListener(null).alpha(1).scaleX(1).scaleY(1).setDuration(600).start();
                }
            }).start();
        } else {
            // With nothing playing, the radio fab is removed from the layout.
            radioFab.setVisibility(View.GONE);
        }

        radioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopicAudiosActivity.this, RadioFActivity.class);
                // The extra holds the string resource id, an int, not the text itself.
                intent.putExtra("radioName", R.string.Radio);
                startActivity(intent);
            }
        });

        // Stores the topic name under the series or presenter key with a marker audio id, and
        // loads the matching active item from OfflinePinStore.
        if (isSeries) {
            OfflinePinStore.getInstance(getApplicationContext()).setStudyPrefKey(topicNames.get(0).toString());
            OfflinePinStore.getInstance(getApplicationContext()).setCurrentAudioId("SERIES_AUDIOS");
            OfflinePinStore.getInstance(getApplicationContext()).loadActiveSeries();
        } else {
            OfflinePinStore.getInstance(getApplicationContext()).setSeriesPrefKey(topicNames.get(0).toString());
            OfflinePinStore.getInstance(getApplicationContext()).setCurrentAudioId("TOPIC_AUDIOS");
            OfflinePinStore.getInstance(getApplicationContext()).loadActivePresenter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_audio_parent, menu);

        // The offline item's icon and checked state follow the stored flag: checked means online.
        MenuItem item = (MenuItem) menu.findItem(R.id.action_offline);
        prefs = getApplicationContext().getSharedPreferences(
                getString(R.string.app_preference), Context.MODE_PRIVATE);

        if (prefs.getBoolean(getString(R.string.network_status_preference), false)) {
            item.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));
            item.setChecked(false);
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.ic_action_online));
            item.setChecked(true);
        }
        // Kept so the bottom-sheet callback can show or hide the player item; that callback reads
        // it without a null check.
        optionsMenu = menu;

        return true;
    }

    /**
     * On leaving, the player is stopped and released and the network-ready flag is cleared, so the
     * next onCreate loads with the stored preference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioPlayerManager.getInstance(getApplicationContext()).onPlayClicked();
        AudioPlayerManager.getInstance(getApplicationContext()).release();
        OfflinePinStore.getInstance(getApplicationContext()).setNetworkReady(false);
    }

    /**
     * Every branch except search falls through to the superclass call at the end; search returns
     * true at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.action_player:
                expandPlayer();
                break;

            case R.id.action_search:
                // Opens the search action mode on the toolbar; actionModeCallback builds the
                // search field.
                toolbar.startActionMode(actionModeCallback);
                return true;

            case R.id.action_refresh:
                // While a download runs, a refresh asks first, unless the user chose to always
                // stop. Stop-always reloads and saves "always", stop-once reloads and saves
                // "once", and the negative button saves "once" and only closes the dialog, so the
                // list is not reloaded.
                if (OfflinePinStore.getInstance(this).isDownloadActive()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.stop_download_operation_title);
                    builder.setMessage(R.string.stop_download_operation);
                    builder.setPositiveButton(getString(R.string.btn_stop_always_res_uppercase),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    swipeRefresh.setRefreshing(true);
                                    reloadAudios(categoryId, topicName.toString(), offlineMode, isSeries);
                                    OfflinePinStore.getInstance(TopicAudiosActivity.this).saveStopAction("always");
                                }
                            }).setNeutralButton(R.string.btn_stop_once_res_uppercase, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            swipeRefresh.setRefreshing(true);
                            reloadAudios(categoryId, topicName.toString(), offlineMode, isSeries);
                            OfflinePinStore.getInstance(TopicAudiosActivity.this).saveStopAction("once");
                        }
                    }).setNegativeButton(R.string.btn_nostop_uppercase, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OfflinePinStore.getInstance(TopicAudiosActivity.this).saveStopAction("once");
                            dialog.dismiss();
                        }
                    });
                    AlertDialog mainDialog = builder.create();

                    // A stored "always" answer skips the dialog and reloads at once.
                    if (!OfflinePinStore.getInstance(this).readStopAction().equals("always")) {
                        mainDialog.show();
                    } else {
                        swipeRefresh.setRefreshing(true);
                        reloadAudios(categoryId, topicName.toString(), offlineMode, isSeries);
                    }

                } else {
                    // With no active download, refresh reloads directly using the current offline
                    // mode.
                    swipeRefresh.setRefreshing(true);
                    reloadAudios(categoryId, topicName.toString(), offlineMode, isSeries);
                }

                break;

            // Flips the stored network-status flag, updates the menu icon and offlineMode, reloads
            // the list with the new mode, shows a snackbar, and saves the new flag.
            case R.id.action_offline:

                prefs = getApplicationContext().getSharedPreferences(
                        getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean prevNetworkStatus = prefs.getBoolean(getString(R.string.network_status_preference), false);
                boolean networkStatus;

                prefsEditor = prefs.edit();

                // An expanded player sheet is collapsed first through the title's click handler.
                if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                    titleText.performClick();
                }
                // Stored true (offline) becomes false, which reloads online; stored false becomes
                // true, which reloads offline.
                if (prevNetworkStatus == true) {

                    networkStatus = false;
                    offlineMode = false;
                    item.setIcon(getResources().getDrawable(R.drawable.icon_online_white_50));
                    item.setChecked(true);
                    progressBar.setVisibility(View.VISIBLE);
                    reloadAudios(categoryId, topicName.toString(), false, isSeries);
                    MessageNotifier.getInstance(getApplicationContext()).showSnackbar("ONLINE MODE IS ACTIVE", coordinatorLayout);
                } else {

                    networkStatus = true;
                    offlineMode = true;
                    item.setIcon(getResources().getDrawable(R.drawable.icon_offline_white_50));
                    item.setChecked(false);
                    progressBar.setVisibility(View.VISIBLE);
                    reloadAudios(categoryId, topicName.toString(), true, isSeries);
                    MessageNotifier.getInstance(getApplicationContext()).showSnackbar("OFFLINE MODE ACTIVATED", coordinatorLayout);

                }

                // The flag is saved with apply after the reload has started; the reload itself
                // receives the new value as an argument.
                prefsEditor.putBoolean(getString(R.string.network_status_preference), networkStatus);
                prefsEditor.apply();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the search bar in the toolbar action mode and turns search mode on while it is open.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Search mode marks that the search bar is open; the scroll listener uses it to page
            // search results. It is cleared when the action mode closes and by every list reload.
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(true);
            // The custom view comes from custom_search_view; the search field and clear button
            // below are looked up inside it.
            mode.setCustomView(getLayoutInflater().inflate(R.layout.custom_search_view, (ViewGroup) findViewById(R.id.viewParent)));
            mode.getCustomView().animate().alpha(1).scaleY(0.5f).scaleY(1f).setDuration(500).start();

            final EditText searchField = (EditText) mode.getCustomView().findViewById(R.id.txtSearch);

            final ImageButton clearButton = (ImageButton) mode.getCustomView().findViewById(R.id.btnClear);

            // The soft keyboard is only asked for if the field took focus.
            if(searchField.requestFocus()){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
            // Clearing the text also fires the text watcher, which hides the clear button and may
            // post another search.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchField.setText("");
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // This reads the stored network-status flag, the same one the offline menu
                    // item sets to true when switching offline.
                    final boolean isOnline = isNetworkOnline();

                    // A blank field and a field that is exactly one space count as empty; two
                    // spaces pass. With the flag false, only the IME search action runs
                    // searchAudios, and always with false, which gives the URL without a page
                    // number.
                    if (!isOnline && (!searchField.getText().toString().isEmpty() && !searchField.getText().toString().equals(" "))) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if(isSeries){
                                searchAudios(searchField.getText().toString(), false);
                            }else{
                                searchAudios(searchField.getText().toString(), false);
                            }
                        }
                    } else if (isOnline && (!searchField.getText().toString().isEmpty() && !searchField.getText().toString().equals(" "))) {

                        // The section passed is "Audios" (downloads) when isSeries is true and
                        // otherwise.
                        if (isSeries) {
                            // With the flag true, any editor action posts a search task after 10
                            // ms; that task cancels the previous OfflineSearchManager task before
                            // running.
                            handler.postDelayed(buildSearchTask(searchField.getText().toString(), presenterAudiosRecycler, messageText, "Audios", TopicAudiosActivity.this), 10);
                        } else {
                            handler.postDelayed(buildSearchTask(searchField.getText().toString(), presenterAudiosRecycler, messageText, "Audios", TopicAudiosActivity.this), 10);
                        }

                    } else {
                        // Reached for empty text in either mode.
                        MessageNotifier.getInstance(getApplicationContext()).showSnackbar("You need to type something to search for", coordinatorLayout);
                    }

                    return true;
                }
            });

            // Keeps the clear button visible only while the field has text, and re-runs the search
            // on each change while the flag is true.
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (searchField.getText().length() <= 0) {
                        clearButton.setVisibility(View.INVISIBLE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // This runs on every text change while the preference is true, including when
                    // the text becomes empty. It always passes the "Audios" section, whatever
                    // isSeries is.
                    final boolean isOnline = isNetworkOnline();
                    if (isOnline) {

                        handler.postDelayed(buildSearchTask(searchField.getText().toString(), presenterAudiosRecycler, messageText, "Audios", TopicAudiosActivity.this), 10);
                    }
                }


            });

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // No contextual items are handled; every click is reported as consumed.
            item.getItemId();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The custom view still holds the search field here, so its focus can be cleared
            // before the keyboard is hidden.
            final EditText searchField = (EditText) mode.getCustomView().findViewById(R.id.txtSearch);
            searchField.clearFocus();
            //Hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(3, 3);

            // Resetting searchInProgress makes the next search in a new action mode start as a
            // first search; search mode off makes scroll paging return to the topic list.
            searchInProgress = false;
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);
        }

    };

    /**
     * This path clears the offline-synced flag and refreshes through the controller. reloadAudios
     * clears the auto-sync flag and does a full load instead. Both start at page 0 and clear search
     * mode.
     */
    private void loadAudiosLocal(final CharSequence categoryId, final String topicName, final Boolean networkStatus, Boolean isSeries) {

        // Clearing the offline-synced flag comes before the controller runs.
        OfflinePinStore.getInstance(this).setOfflineSynced(false);

        //Store search mode
        OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);

        // Page 0 of the category's audio list, passed to the controller as its query URL.
        String encodedQuery = VohApi.topicAudiosUrl(categoryId.toString(), 0);
        // The controller receives the list views, backing list, adapter and refresh widget; the
        // model preference key is the series key when isSeries is true and the topic key
        // otherwise.
        AudioListController controller = new AudioListController(presenterAudiosRecycler, audioAdapter, logTag, progressBar, messageText, audioItems, swipeRefresh,
                TopicAudiosActivity.this, encodedQuery, getString(R.string.topics_parent_preference),
                getString((isSeries) ? R.string.series_audios_model : R.string.topic_audios_model), getSupportActionBar());
        controller.refreshTopicAudios(networkStatus, topicName, TopicAudiosActivity.this);
    }

    /**
     * Wraps a search in a Runnable so it can be posted to the handler; run cancels the last stored
     * task and then starts a new search.
     */
    Runnable buildSearchTask(final String query, final RecyclerView recycler, final TextView errorText, final String section, final TopicAudiosActivity activity) {

        return new Runnable() {
            @Override
            public void run() {
                // currentTask is null until the first startSearch; after that, each run cancels
                // the previous task before starting another.
                if (currentTask != null) {
                    currentTask.cancel(true);
                }
                startSearch(query, recycler, errorText, section, activity);
            }
        };
    }

    /**
     * The isOnline argument is not read; each call asks for one page after the stored counter and
     * appends it to the list.
     */
    public void loadNextPage(final Boolean isOnline) {
        // Auto-sync true blocks the scroll listener from asking again until the response or error
        // clears it.
        OfflinePinStore.getInstance(this).setAutoSync(true);
        //Set visibility
        showLoading();
        // A new Volley request queue is created for each page request.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The stored "topic_audios" counter moves on only when a page arrives, so a failed page
        // is asked for again. Paged searches use the same counter, so topic paging and search
        // paging share one sequence.
        String url = VohApi.topicAudiosUrl(categoryId.toString(), OfflinePinStore.getInstance(this).getCountFor("topic_audios") + 1);
        Log.e(logTag, "URL: " + url);
        // The body is logged in full before parsing.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e(logTag, "Response " + response);

                Gson gson = new GsonBuilder().create();
                // Only a non-empty body that starts with "[" and is not "[]" is parsed as an array
                // of AudioApiModel; anything else is logged as empty and leaves the list and
                // counter unchanged.
                if (!response.isEmpty() && !response.equals("[]") && response.startsWith("[")) {

                    Log.e(logTag, "Response is not empty");
                    // The parsed array is copied into a growable list before appending.
                    List<AudioApiModel> loadedItems = new ArrayList<AudioApiModel>(Arrays.asList(gson.fromJson(response, AudioApiModel[].class)));
                    audioItems.addAll(loadedItems);
                    // The insert range starts at the adapter count minus the batch size, so with
                    // 20 items and 10 new ones the adapter count of 30 gives positions 20 to 29.
                    // This assumes the adapter already reports the grown list.
                    audioAdapter.notifyItemRangeInserted(audioAdapter.getItemCount() - loadedItems.size(), loadedItems.size());
                    // The counter moves on only after a page has arrived.
                    OfflinePinStore.getInstance(TopicAudiosActivity.this).incrementCount("topic_audios");
                } else {
                    Log.e(logTag, "Response is EMPTY");
                }

                // Success and error both end with the footer shown and the tap prompt in place of
                // the spinner, then clear auto-sync so scrolling can page again.
                showLoadMore();
                hideLoading();
                OfflinePinStore.getInstance(TopicAudiosActivity.this).setAutoSync(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadMore();
                hideLoading();
                MessageNotifier.getInstance(TopicAudiosActivity.this).showSnackbar("Could not load more at this time", coordinatorLayout);

                Log.d(logTag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(TopicAudiosActivity.this).setAutoSync(false);
            }
        });

        // 9-second timeout, no retries, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 1));
        queue.add(request);
    }

    /**
     * Full load through the controller; also used by refresh, the offline toggle and onCreate.
     */
    public void reloadAudios(final CharSequence categoryId, final String topicName, final Boolean networkStatus, Boolean isSeries) {

        // Auto-sync false lets scroll paging run again once the list is shown.
        OfflinePinStore.getInstance(this).setAutoSync(false);

        //Store search mode
        OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);

        // Reloads always start at page 0 of the category.
        String encodedQuery = VohApi.topicAudiosUrl(categoryId.toString(), 0);
        AudioListController controller = new AudioListController(presenterAudiosRecycler, audioAdapter, logTag, progressBar, messageText, audioItems, swipeRefresh,
                TopicAudiosActivity.this, encodedQuery, getString(R.string.topics_parent_preference),
                getString((isSeries) ? R.string.series_audios_model : R.string.topic_audios_model), getSupportActionBar());
        // loadTopicAudios is the full-load path, where loadAudiosLocal calls refreshTopicAudios.
        controller.loadTopicAudios(networkStatus, topicName, TopicAudiosActivity.this);
    }

    /**
     * Creates a new OfflineSearchManager for each search and stores its task so the next
     * buildSearchTask run can cancel it.
     */
    public void startSearch(String query, RecyclerView recycler, TextView messageText, String mode, Object object) {

        OfflineSearchManager searchManager = null;
        // The first search in an action mode shows the progress bar and passes null as the last
        // argument; later ones pass this activity and leave the progress bar alone.
        if (!searchInProgress) {
            searchInProgress = true;
            progressBar.setVisibility(View.VISIBLE);
            searchManager = new OfflineSearchManager(recycler, getLocalClassName(), mode, object, progressBar, messageText, TopicAudiosActivity.this, getSupportActionBar(), null);
        } else {
            searchManager = new OfflineSearchManager(recycler, getLocalClassName(), mode, object, progressBar, messageText, TopicAudiosActivity.this, getSupportActionBar(), TopicAudiosActivity.this);
        }

        // The task is taken before search starts, so a task posted next can still cancel it while
        // it runs.
        currentTask = searchManager.getCurrentTask();

        // The search is limited to this category and topic, and told whether it is a series.
        searchManager.search(query, categoryId.toString(), topicName.toString(), isSeries);
    }

    /**
     * Replaces the list with the first page of server results for the query in this category.
     */
    public void searchAudios(String query, boolean isOnline) {

        progressBar.setVisibility(View.VISIBLE);

        //Encode  query
        try {
            // lastQuery keeps the typed text, as searchMoreAudios encodes it again. If encoding
            // fails, the query stays raw.
            lastQuery = query;
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        RequestQueue queue = Volley.newRequestQueue(this);
        String url;

        // The shown callers pass false, which gives the URL without a page number. With true, the
        // value returned by incrementCount becomes the page.
        if (!isOnline) {
            url = VohApi.topicAudiosSearchUrl(query, categoryId.toString());
        } else {
            url = VohApi.topicAudiosSearchUrl(query, categoryId.toString(), OfflinePinStore.getInstance(this).incrementCount("topic_audios"));
        }

        Log.e(logTag, "URL: " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e(logTag, "Response " + response);

                Gson gson = new GsonBuilder().create();
                // Besides an empty body and "[]", the quoted string "\"[]\"" also counts as no
                // results.
                if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {

                    Log.e(logTag, "Response is not empty");
                    // A new list and a new adapter replace the old ones with a layout animation,
                    // so later appends by searchMoreAudios and loadNextPage go into this list.
                    audioItems = new ArrayList<AudioApiModel>(Arrays.asList(gson.fromJson(response, AudioApiModel[].class)));
                    LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(TopicAudiosActivity.this, R.anim.recycler_layout_animation);
                    presenterAudiosRecycler.setLayoutAnimation(animation);
                    audioAdapter = new AudioListAdapter2(audioItems, getSupportActionBar(), presenterAudiosRecycler, TopicAudiosActivity.this);
                    presenterAudiosRecycler.setAdapter(audioAdapter);
                    // New results: their next page is 1.
                    OfflinePinStore.getInstance(TopicAudiosActivity.this).resetCount("topic_audios");

                } else {
                    MessageNotifier.getInstance(TopicAudiosActivity.this).showSnackbar("No records matched your search query", coordinatorLayout);
                }

                // Success and error both hide the progress bar and clear the offline-synced flag.
                progressBar.setVisibility(View.INVISIBLE);
                OfflinePinStore.getInstance(TopicAudiosActivity.this).setOfflineSynced(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(TopicAudiosActivity.this).showSnackbar("Could not perform your search at this time", coordinatorLayout);

                Log.d(logTag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(TopicAudiosActivity.this).setOfflineSynced(false);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 1));
        queue.add(request);
    }

    /**
     * Appends the next page of the last search; the scroll listener calls it only while search
     * mode is on and lastQuery is set.
     */
    public void searchMoreAudios(String query, boolean isOnline) {

        // Auto-sync guards this fetch the same way as loadNextPage.
        OfflinePinStore.getInstance(this).setAutoSync(true);
        showLoading();

        //Encode  query
        try {
            lastQuery = query;
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        RequestQueue queue = Volley.newRequestQueue(this);
        String url;

        if (!isOnline) {
            url = VohApi.topicAudiosSearchUrl(query, categoryId.toString());
        } else {
            // When isOnline is true, the page is the shared "topic_audios" counter plus 1, moved
            // on only after results arrive.
            url = VohApi.topicAudiosSearchUrl(query, categoryId.toString(), OfflinePinStore.getInstance(this).getCountFor("topic_audios") + 1);
        }

        Log.e(logTag, "URL: " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e(logTag, "Response " + response);

                Gson gson = new GsonBuilder().create();
                // The same empty and placeholder checks as in searchAudios; no results shows a
                // snackbar and keeps the list.
                if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {

                    Log.e(logTag, "Response is not empty");
                    List<AudioApiModel> loadedItems = new ArrayList<AudioApiModel>(Arrays.asList(gson.fromJson(response, AudioApiModel[].class)));
                    audioItems.addAll(loadedItems);
                    audioAdapter.notifyItemRangeInserted(audioAdapter.getItemCount() - loadedItems.size(), loadedItems.size());
                    OfflinePinStore.getInstance(TopicAudiosActivity.this).incrementCount("topic_audios");

                } else {
                    MessageNotifier.getInstance(TopicAudiosActivity.this).showSnackbar("No records matched your search query", coordinatorLayout);
                }

                // On success the footer is hidden entirely; on error it is shown with the tap
                // prompt so the user can retry.
                hideLoadMore();
                // The auto-sync flag is cleared on both success and error.
                OfflinePinStore.getInstance(TopicAudiosActivity.this).setAutoSync(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                showLoadMore();
                hideLoading();
                MessageNotifier.getInstance(TopicAudiosActivity.this).showSnackbar("Could not perform your search at this time", coordinatorLayout);
                Log.d(logTag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(TopicAudiosActivity.this).setAutoSync(false);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 1));
        queue.add(request);
    }

    /**
     * Up in the action bar acts as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Returns the stored network-status flag, false when unset; this is the flag the offline
     * toggle sets to true for offline mode.
     */
    public boolean isNetworkOnline() {

        prefs = getApplicationContext().getSharedPreferences(
                getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        return prefs.getBoolean(getString(R.string.network_status_preference), false);
    }

    /**
     * After a grant, the button that asked for the permission is clicked again so its action
     * resumes; nothing happens if no button has been stored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //resume tasks needing this permission

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e("Permission", "Permissions GRANTED!");
            if (permissionButton != null) {
                permissionButton.performClick();
            }
        }
    }

    /**
     * Repeats the radio fab check from onCreate each time the activity returns, so the fab follows
     * whether the radio is still playing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Run animation
        if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
            radioFab.startAnimation(growFadeAnimation);
            radioFab.setVisibility(View.VISIBLE);
        } else {
            radioFab.startAnimation(growFadeAnimation);
            radioFab.setVisibility(View.GONE);
        }

    }

    /**
     * The receivers are registered in onStart and removed in onStop, so broadcasts reach this
     * screen only while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The action strings must match the ones the senders broadcast locally.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("BroadcastNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(devotionReceiver, new IntentFilter("BroadcastTodaysDevotion"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(devotionReceiver);
    }

    /**
     * On API 23 and later, write access to external storage is a runtime permission and is checked
     * each time; before that it is granted when the app is installed.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("Topic Audios", "Permission is granted");
                return true;

            } else {
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.e("Topic Audios", "Permission is granted");
            return true;
        }
    }

    /**
     * Moves the sheet to collapsed, showing the player bar at its peek height and triggering the
     * state callback that adds the list's bottom margin.
     */
    public void expandPlayer(){
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
