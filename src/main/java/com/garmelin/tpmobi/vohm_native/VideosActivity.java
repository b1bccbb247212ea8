/*
 * Shows a paged list of videos in a RecyclerView and fetches each page through VideoLoader, using
 * VohApi URLs with twenty items per page. The shared page field is advanced by the load-more click
 * and by scrolling to the end, and reset to 1 by swipe refresh, the refresh and offline menu
 * items, and search. An offline flag kept in shared preferences (true means offline) is copied
 * into offlineMode and flipped from the options menu. OfflinePinStore holds the downloading and
 * search-mode flags that gate infinite scroll, and RequestRegistry's pending requests are
 * cancelled on refresh and on destroy. Two local broadcasts are received only between onStart and
 * onStop, and a radio button is shown while PlaybackManager's player is playing.
 */
package com.garmelin.tpmobi.vohm_native;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelin.tpmobi.vohm_native.models.VideosInfoModel;
import com.garmelin.tpmobi.vohm_native.models.videossubs.VideoItemCondensed;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity screen for the video list. Its fields are shared by the listeners built in onCreate,
 * the action-mode callback and the two broadcast receivers.
 */
public class VideosActivity extends AppCompatActivity {
    /**
     * Set true by the first search call so the progress bar is shown only once per search session.
     * onDestroyActionMode sets it back to false.
     */
    private boolean searching;
    TextView messageView;
    ProgressBar progressBar, loadProgressBar;
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * The scroll listener compares its size with videosInfo's total result count to decide whether
     * another page may exist.
     */
    List<VideoItemCondensed> videoItems = new ArrayList<>();
    public CoordinatorLayout coordinatorLayout;
    public Toolbar toolbar;
    public AppCompatImageView imageView;
    public Menu menu;
    Button notifyButton;
    LinearLayout loadMoreLayout;
    Button loadMoreButton;
    SwipeRefreshLayout swipeRefreshLayout;
    private ConstraintLayout loadingMoreLayout, loadMoreContainer;
    /**
     * True means offline. It starts from the stored preference in onCreate and is changed only by
     * the action_offline menu item.
     */
    public boolean offlineMode;
    SharedPreferences preferences;
    SharedPreferences.Editor editor, notifyEditor;
    /**
     * Set by loadSearchResults and cleared when the search action mode closes. A non-null value
     * while search mode is on sends scroll paging to the search URL.
     */
    public String searchQuery;
    FloatingActionButton offlineFab, radioFab;
    Animation fadeInAnimation;
    /**
     * May still be null when the first scroll events arrive. The scroll listener then throws a
     * NullPointerException, which its catch block logs.
     */
    public VideosInfoModel videosInfo;

    /**
     * One-based index of the last page requested. Every path that restarts the list sets it back
     * to 1.
     */
    public int page = 1;
    /**
     * Created on the thread that builds the activity. Search tasks are posted to it with a 10 ms
     * delay.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos_final);


        /**
         * Set the toolbar as the action bar
         * Show the up navigation arrow button in the toolbar
         * Set the view Title
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extra holds a string resource ID rather than text. When the extra is absent, the app
        // name is used as the title.
        setTitle(getString(getIntent().getIntExtra("videoName",R.string.app_name)));

        // This one animation instance is shared by notifyButton and radioFab.
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.grow_fade_in_center);

        progressBar = findViewById(R.id.progressBar);

        /**
         * Get the reference to the Load More Views
         */
        loadMoreLayout = findViewById(R.id.mainLayoutLoadMore);
        loadingMoreLayout = findViewById(R.id.cl_LoadingMore);
        loadMoreContainer = findViewById(R.id.cl_LoadMore);
        loadMoreButton = findViewById(R.id.btnLoadMore);

        offlineFab = findViewById(R.id.fab_Offline);
        radioFab = findViewById(R.id.fab_Radio);

        coordinatorLayout = findViewById(R.id.codl_Parent);

        /**
         * Initialize variables
         */
        notifyButton = (Button) findViewById(R.id.btnNotify);
        notifyButton.setAnimation(fadeInAnimation);
        loadProgressBar = (ProgressBar)findViewById(R.id.progressBarLoad);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRef);
        messageView = (TextView) findViewById(R.id.txtMsg);

        /**
         * Initializing recyclerview
         */
        recyclerView = (RecyclerView) findViewById(R.id.rev_videosRecycler);
        layoutManager = new LinearLayoutManager(VideosActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        /**
         * Read the current network status preference
         */
        preferences = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
        boolean networkStatus = preferences.getBoolean(getString(R.string.network_status_preference), false);
        // The default of false means a device that never stored the preference starts online.
        offlineMode = networkStatus;
        // This editor is used only to remove the notification keys when the notify button is
        // pressed.
        notifyEditor = preferences.edit();

        /**
         * Load more button click listener
         */
        loadMoreContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored offline flag is read at click time and handed on as loadVideos'
                // offline flag. page is incremented before loading, so a click on page 2 requests
                // page 3.
                boolean netStat = OfflinePinStore.isOfflineMode(getApplicationContext());
                page++;
                showLoadingMore();
                loadVideos(netStat,page,OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());
            }
        });

        /**
         * Message View onTouch Listener
         */
        messageView.setClickable(false);
        // The listener runs for every touch event, including down, move and up. Each event hides
        // the message and starts a reload of the current page, and returning true consumes the
        // event.
        messageView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        preferences = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
                        swipeRefreshLayout.setRefreshing(true);

                        messageView.setVisibility(View.GONE);

                        // The load uses the offlineMode field, not the preference object re-read
                        // just above.
                        loadVideos(offlineMode,page,OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());
                        return true;
                    }
                }
        );

        /**
         * Swipe refresh layout listener
         */
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pending requests are cancelled and dropped, and the network-ready flag
                        // cleared, before reloading from page 1.
                        RequestRegistry.getInstance(getApplicationContext()).cancelAll();
                        RequestRegistry.getInstance(getApplicationContext()).clear();
                        OfflinePinStore.getInstance(getApplicationContext()).setNetworkReady(false);

                        preferences = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
                        swipeRefreshLayout.setRefreshing(true);
                        // The refresh always restarts from the first page, whatever page was last
                        // loaded.
                        page = 1;
                        loadVideos(offlineMode,page,OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());

                    }
                }

        );

        /**
         * Notification Button click listener
         */
        notifyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        notifyButton.setAnimation(fadeInAnimation);
                        // The button is hidden at once, even though the fade-in animation is
                        // attached to it first.
                        notifyButton.setVisibility(View.GONE);

                        notifyEditor.remove("notifyCount");
                        notifyEditor.remove("notifications");
                        // Removing both keys clears the stored notification count and list.
                        // apply() writes them to disk in the background.
                        notifyEditor.apply();
                    }
                }
        );


        /**
         * RecyclerView Scroll Listener
         */
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                try {
                    // Paging stops once the list holds as many items as the server reported in
                    // total.
                    if (videoItems.size() < videosInfo.getTotalResults()) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

                        // All four tests must pass to load more: the last adapter item is fully
                        // visible, no download is running, the app is online, and the view really
                        // scrolled. The dy != 0 test skips the onScrolled call RecyclerView makes
                        // with zero deltas after a layout pass.
                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount()-1 && !OfflinePinStore.getInstance(VideosActivity.this).isDownloading() && !offlineMode && dy != 0) {
                            page++;
                            // The flag is set before the request starts, so the scroll events that
                            // follow cannot fire a second request for the same page.
                            OfflinePinStore.getInstance(VideosActivity.this).setDownloading(true);

                            // Search mode is switched on while the search action mode is open, so
                            // once a search has run this branch continues paging its results; until
                            // then the full list is paged and the flag is kept.
                            if (OfflinePinStore.getInstance(getApplicationContext()).isSearchMode() && searchQuery != null) {
                                loadSearchResults(searchQuery, offlineMode, page);
                            } else {
                                loadVideos(offlineMode, page, OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());
                            }
                        }
                        else if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount()-2 && linearLayoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount()-1) {
                            hideLoadingMore();
                        }
                    }
                } catch (Exception e) {
                    // getMessage() may return null, which string concatenation turns into the text
                    // "null".
                    Log.e("OnScroll",e.getMessage() + e.getLocalizedMessage());
                }
            }
        });


        progressBar.setVisibility(View.VISIBLE);
        // Auto sync is switched on every time this screen is created, if it was not already on.
        if (!OfflinePinStore.getInstance(getApplicationContext()).isAutoSync()) {
            OfflinePinStore.getInstance(getApplicationContext()).setAutoSync(true);
        }
        // offlineMode holds the stored offline setting read above; the first load asks for page 1.
        loadVideos(offlineMode,1,OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());

        if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
            // With a duration of 0, the first animation hides the button at once at zero scale.
            // Its end listener then makes the button visible and grows it back over 600 ms.
            radioFab.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(0).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            radioFab.setVisibility(View.VISIBLE);
                            // The listener is removed before the second animation, because the end
                            // of that animation would otherwise run this handler again and restart
                            // the grow.
                            radioFab.animate().setListener(null).alpha(1f).scaleX(1f).scaleY(1f).setDuration(600).start();
                        }
                    }
            ).start();
        }
        else {
            // With no active player, the radio shortcut is removed from the layout.
            radioFab.setVisibility(View.GONE);
        }

        radioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent radioIntent = new Intent(VideosActivity.this, RadioFActivity.class);
                // Like videoName, the extra is a string resource ID, not the title text.
                radioIntent.putExtra("radioName",R.string.Radio);
                VideosActivity.this.startActivity(radioIntent);
            }
        });
    }
    /**
     * Loads one page of videos. A page above 1 marks the store as downloading, which gates
     * infinite scroll; page 1 clears it. The search flag is copied into the store so later scroll
     * events know whether a search is active.
     */
    public void loadVideos(Boolean offline, int page, boolean search) {


        if (page > 1) {
            OfflinePinStore.getInstance(this).setDownloading(true);
        }
        else {
            OfflinePinStore.getInstance(this).setDownloading(false);
        }

        if (search) {
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(true);
        }
        else {
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);
        }

        // loadSearchResults uses the same page size of 20, so search paging and list paging move
        // in equal steps.
        String url = VohApi.videosUrl(20,page);
        // The offline argument is forwarded as is. Callers pass true when offline mode is on (see
        // action_offline), not when a connection exists.
        new VideoLoader(getLocalClassName(),VideosActivity.this, url).loadVideos(offline, VideosActivity.this);
    }

    /**
     * As loadVideos, a page above 1 marks the store as downloading, so its results are appended.
     * The query is kept for the scroll listener to ask for the next page of the search.
     */
    public void loadSearchResults(String query, Boolean offline, int page) {

        // Page 1 clears the downloading flag, so a new search is not blocked by an earlier
        // download.
        OfflinePinStore.getInstance(this).setDownloading(page > 1);
        // The query is stored before the request is made, so a scroll during loading already pages
        // the new search.
        searchQuery = query;
        String url = VohApi.videosSearchUrl(query,20,page);
        new VideoLoader(getLocalClassName(),this, url).loadVideos(offline, VideosActivity.this);
    }

    /**
     * Each call captures its own query string, so the tasks posted to the handler run in order
     * with the text as it was when each was posted.
     */
    Runnable createSearchTask(final String query) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                search(query);
            }
        };
        return runnable;
    }

    public void search(String s) {
        // Every search restarts at page 1, and the scroll listener then raises page for the later
        // pages.
        page = 1;

        if (!searching) {
            searching = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        // Uses the offlineMode field, while the editor callbacks that post this task read the
        // stored preference.
        loadSearchResults(s,offlineMode,page);
    }

    /**
     * Swaps the load-more button for the loading indicator. The indicator grows to full scale and
     * opacity over 500 ms.
     */
    public void showLoadingMore() {
        loadMoreLayout.setVisibility(View.VISIBLE);

        loadingMoreLayout.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(500).start();

        loadingMoreLayout.setVisibility(View.VISIBLE);
        loadMoreContainer.setVisibility(View.GONE);

    }

    /**
     * Shrinks and fades the outer load-more layout and marks it gone. The inner button container
     * stays hidden.
     */
    public void hideLoadingMore() {

        loadMoreLayout.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(500).start();
        loadMoreLayout.setVisibility(View.GONE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
        loadMoreContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_parent, menu);

        MenuItem item = menu.findItem(R.id.action_offline);

        preferences = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE);
        boolean networkStatus = preferences.getBoolean(getString(R.string.network_status_preference), false);

        if (networkStatus) {
            item.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));
            item.setChecked(false);
        }
        else {
            item.setIcon(getResources().getDrawable(R.drawable.ic_action_online));
            item.setChecked(true);
        }

        // The inflated menu is kept in the public menu field.
        this.menu = menu;


        return true;
    }

    /**
     * Builds the search bar shown as a custom view in the toolbar's action mode, and handles
     * typing, submitting and clearing. Closing the action mode returns the screen to the full
     * list.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Search mode is on for as long as the action mode stays open. The scroll listener
            // checks this flag.
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(true);

            mode.setCustomView(getLayoutInflater().inflate(R.layout.custom_search_view,(ViewGroup)findViewById(R.id.viewParent)));
            mode.getCustomView().animate().alpha(1f).scaleY(0.5f).scaleY(1).setDuration(500).start();
            final EditText searchField = (EditText)mode.getCustomView().findViewById(R.id.txtSearch);
            final ImageButton clearButton = (ImageButton)mode.getCustomView().findViewById(R.id.btnClear);

            // The soft keyboard is requested only when the field actually gets focus.
            if (searchField.requestFocus()) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the TextWatcher. While offline, afterTextChanged
                    // then posts a search for the empty string.
                    searchField.setText("");

                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The flag is read from preferences on every editor action, so a change made
                    // elsewhere is noticed without the offlineMode field.
                    boolean offline = readOfflineMode();
                    // Online, a search runs only for IME_ACTION_SEARCH and only when the text is
                    // neither empty nor exactly one space. Two spaces pass this test. Other editor
                    // actions are consumed and do nothing.
                    if (!offline && (!searchField.getText().toString().isEmpty() && !searchField.getText().toString().equals(" "))) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            page = 1;
                            loadSearchResults(searchField.getText().toString(), offline,page);
                        }
                    }
                    else if (offline && (!searchField.getText().toString().isEmpty() && !searchField.getText().toString().equals(" "))) {
                        // Offline, any editor action with usable text posts a search after 10 ms,
                        // whatever the action ID is.
                        handler.postDelayed(createSearchTask(searchField.getText().toString()), 10);
                    }
                    else {
                        // Reached when the text is empty or exactly one space, whether the app is
                        // online or offline.
                        MessageNotifier.getInstance(getApplicationContext()).showSnackbar("You need to type something to search for", coordinatorLayout);
                    }
                    // Returning true marks the editor action as handled in every branch.
                    return true;
                }
            });

            searchField.addTextChangedListener(new TextWatcher() {
                                                   @Override
                                                   public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                   }

                                                   @Override
                                                   public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                       // INVISIBLE keeps the clear button's space in the
                                                       // layout, so the search field does not shift when
                                                       // the button appears.
                                                       if (searchField.getText().length() <= 0) {
                                                           clearButton.setVisibility(View.INVISIBLE);
                                                       } else {
                                                           clearButton.setVisibility(View.VISIBLE);
                                                       }

                                                   }

                                                   @Override
                                                   public void afterTextChanged(Editable s) {

                                                       boolean offline = readOfflineMode();
                                                       if (offline) {
                                                           // Earlier tasks are never removed, so each edit runs
                                                           // its own search. Typing "abc" offline posts three
                                                           // searches, for "a", "ab" and "abc", in that order.
                                                           handler.postDelayed(createSearchTask(searchField.getText().toString()), 10);
                                                       }
                                                   }
                                               }
            );

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework the action mode's menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

            }
            return true;
        }

        // Clears focus, resets the search flags and query and reloads page 1 of the unfiltered list, so
        // leaving search always returns to the full list.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            final EditText searchField = (EditText)mode.getCustomView().findViewById(R.id.txtSearch);
            // Clearing focus before the keyboard call stops the field from holding input after the
            // bar closes.
            searchField.clearFocus();

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

            searching = false;
            searchQuery = null;

            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);

            page = 1;
            loadVideos(offlineMode,1,false);

        }
    };


    /**
     * Takes the same steps as swipe refresh: it cancels and drops pending requests and clears the
     * network-ready flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        RequestRegistry.getInstance(getApplicationContext()).cancelAll();
        RequestRegistry.getInstance(getApplicationContext()).clear();
        OfflinePinStore.getInstance(getApplicationContext()).setNetworkReady(false);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.home:
                // Navigate up to the parent activity
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.action_settings:
                // Opens the settings screen and leaves this activity on the back stack.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            // The stored preference holds true for offline. Pressing the item flips it, mirrors
            // the new value into offlineMode and reloads from page 1, then persists the value
            // with apply().
            case R.id.action_offline:

                boolean networkStatus;
                // The flag is read again at press time instead of trusting offlineMode.
                preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_preference),MODE_PRIVATE);
                networkStatus = preferences.getBoolean(getString(R.string.network_status_preference), false);
                editor = preferences.edit();
                page = 1;

                if (networkStatus) {
                    networkStatus = false;
                    offlineMode = false;

                    item.setIcon(getResources().getDrawable(R.drawable.icon_online_white_50));
                    item.setChecked(true);
                    progressBar.setVisibility(View.VISIBLE);

                    // The current search-mode flag from the store is passed through unchanged.
                    loadVideos(false,page,OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());

                    MessageNotifier.getInstance(getApplicationContext()).showSnackbar("ONLINE MODE IS ACTIVE", coordinatorLayout);
                }
                else {
                    networkStatus = true;
                    offlineMode = true;

                    item.setIcon(getResources().getDrawable(R.drawable.icon_offline_white_50));
                    item.setChecked(false);
                    progressBar.setVisibility(View.VISIBLE);

                    loadVideos(true,page,OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());

                    MessageNotifier.getInstance(getApplicationContext()).showSnackbar("OFFLINE MODE ACTIVATED", coordinatorLayout);
                }
                // The new value is stored only after the reload has begun. That load already
                // received the flag as its argument.
                editor.putBoolean(getString(R.string.network_status_preference), networkStatus);
                editor.apply();

                break;
            case R.id.action_refresh:
                // Unlike swipe refresh, this path does not cancel pending requests before
                // reloading page 1.
                swipeRefreshLayout.setRefreshing(true);

                page = 1;
                loadVideos(offlineMode,1,OfflinePinStore.getInstance(getApplicationContext()).isSearchMode());
                break;
            case R.id.action_search:

                // The action mode is started on the toolbar view. Returning true here skips the
                // super call.
                toolbar.startActionMode(actionModeCallback);

                return true;
        }




        // Home, settings, offline and refresh all break out of the switch and reach the super
        // call. Only search returns early.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the stored offline flag, false when it was never written. As a side effect it
     * replaces the preferences field.
     */
    public boolean readOfflineMode() {

        preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_preference), MODE_PRIVATE);
        boolean networkStatus = preferences.getBoolean(getString(R.string.network_status_preference), false);

        return networkStatus;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The player state is checked again each time the screen returns, because playback may
        // have started or stopped while it was hidden.
        if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
            radioFab.startAnimation(fadeInAnimation);
            radioFab.setVisibility(View.VISIBLE);
        }
        else {
            // The fade-in runs in both branches. Here the button is set GONE right after, so the
            // animation has no visible effect.
            radioFab.startAnimation(fadeInAnimation);

            radioFab.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the local "BroadcastNotification" intent. It cancels the system notification whose
     * ID is in "notifyid" (default 0), then shows the "message" extra in a custom toast.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(VideosActivity.this);
                notificationManager.cancel(intent.getIntExtra("notifyid", 0));
            }
            catch (Exception e) {

            }
            LayoutInflater layoutInflater = getLayoutInflater();
            View toastView = layoutInflater.inflate(R.layout.custom_toast,(ViewGroup)findViewById(R.id.custom_toast_container));
            MessageNotifier.getInstance(VideosActivity.this).showToast(intent.getStringExtra("message"), toastView);
        }
    };

    /**
     * Handles "BroadcastTodaysDevotion". It cancels the notification from "notifyid" (default 1)
     * and shows the message in a snackbar whose action opens AudioParentActivity.
     */
    private BroadcastReceiver todaysDevotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(VideosActivity.this);
                notificationManager.cancel(intent.getIntExtra("notifyid", 1));
            }
            catch (Exception e) {

            }
            MessageNotifier.getInstance(VideosActivity.this).showSnackbarWithAction(intent.getStringExtra("message"), coordinatorLayout, R.string.devotion_notification_action,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(VideosActivity.this, AudioParentActivity.class);
                            VideosActivity.this.startActivity(intent);

                        }
                    });
        }
    };

    @Override
    protected void onStart() {
        // LocalBroadcastManager delivers only within this app's process. Registering here and
        // unregistering in onStop means broadcasts reach the screen only while it is visible.
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("BroadcastNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(todaysDevotionReceiver, new IntentFilter("BroadcastTodaysDevotion"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each receiver registered in onStart is unregistered here, so onStart can register both
        // again without duplicates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(todaysDevotionReceiver);
    }
}
