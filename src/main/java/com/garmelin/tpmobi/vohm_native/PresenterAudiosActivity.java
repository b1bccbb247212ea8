/*
 * Shows the audios of one presenter, whose name, contribution count, key and image URL arrive as
 * an intent extra list, and lets the user page through them, search them and play them in a
 * bottom-sheet player. The first page comes through AudioListController (loadAudios or
 * refreshAudios); later pages come from Volley requests that append to audioList and move on the
 * shared "presenter_audios" counter in OfflinePinStore. Searches start from a toolbar action mode
 * and run either through OfflineSearchManager or through a search request, depending on the stored
 * network-status flag. The offline-synced flag in OfflinePinStore is set while a page request is
 * in flight, and the scroll listener checks it before asking for another page. A footer of three
 * views (loadMoreLayout, loadingLayout, loadMoreContainer) switches between spinner, button and
 * hidden states. Two local broadcast receivers are registered in onStart and unregistered in
 * onStop.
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
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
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

import com.bumptech.glide.Glide;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.narayanacharya.waveview.WaveView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Much of the state is public fields, so other classes that receive this activity (such as the
 * adapter and the search manager) can reach the player views and the list.
 */
public class PresenterAudiosActivity extends AppCompatActivity {
    public TextView presenterText;
    public TextView categoryText;
    public TextView subtitleText;
    /**
     * Behavior of bottomSheetView. onCreate starts it hidden and skips the collapsed state on
     * downward drags; the player bar and the title toggle it between expanded and collapsed.
     */
    public BottomSheetBehavior bottomSheet;
    public ImageButton cancelDownloadButton;
    public AudioApiModel currentAudio;
    public double fileSize;
    public Button retryButton;
    public View contentView;
    public Animation fadeAnimation;
    public String sizeText;
    /**
     * When non-null, onRequestPermissionsResult clicks this button again once the first requested
     * permission is granted, so the action that needed the permission runs again.
     */
    public ImageButton pendingButton;
    public ImageView directionArrow;
    public WaveView waveView;
    /**
     * Kept by onCreateOptionsMenu so the bottom-sheet callback can enable or disable the player
     * menu item. It is null until the menu has been created.
     */
    public Menu optionsMenu;
    CoordinatorLayout parentLayout;
    /**
     * Backing list for the first page and for appended pages. searchAudios replaces it with a new
     * list and attaches a new adapter, so later appends go to the search results.
     */
    List<AudioApiModel> audioList;
    TextView messageView;
    public RecyclerView listView;
    /**
     * Third entry of the "PresenterName" extra. It is passed to every list, page and search URL.
     */
    CharSequence presenterKey;
    FloatingActionButton radioFab;
    Toolbar toolbar;
    SwipeRefreshLayout refreshLayout;
    Button notifyButton;
    FloatingActionButton offlineFab;
    Button loadMoreButton;
    Animation growAnimation;
    NestedScrollView nestedScrollView;
    /**
     * pageIndex is not read here; page numbers come from the "presenter_audios" counter in
     * OfflinePinStore.
     */
    public int pageIndex;
    /**
     * Reassigned from the app preference file by several methods before the network-status flag is
     * read, so it always holds the last one opened.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * loadingProgress is also the spinner for searches: runSearch and searchAudios show it, and
     * the search response hides it again.
     */
    ProgressBar loadingProgress, loadMoreProgress;
    AppBarLayout appBarLayout;
    LinearLayout loadMoreLayout;
    /**
     * selectedTitle is not assigned in this activity.
     */
    public String selectedTitle;
    public AppCompatImageView mapIconView;
    private RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    public List<AudioApiModel> audioModels;
    private CircularNetworkImageView profileImage;
    private CharSequence presenterName;
    private ConstraintLayout loadMoreContainer;
    public ImageView appBarImage;
    private ProgressBar downloadProgress;
    /**
     * Holds the "PresenterName" extra: index 0 is the name, 1 the contribution count, 2 the
     * presenter key and 3 the profile image URL.
     */
    private ArrayList<CharSequence> intentExtras;
    private TextView nameText, contributionCountText, recentText;
    public UUID sessionId;
    public String logTag = PresenterAudiosActivity.class.getName();
    public TextView titleText;
    public TextView playDurationText;
    private ConstraintLayout loadingLayout;
    public ConstraintLayout playerLayout;
    public ImageButton downloadButton;
    public ImageButton stopButton;
    public FloatingActionButton playFab;
    public SeekBar progressSeekBar;
    public TextView currentPositionText;
    public ProgressBar playProgress;
    public ScrollView bottomSheetView;
    private ImageView bottomCoverImage;
    /**
     * Set true by the first runSearch of a search session and cleared in onDestroyActionMode; it
     * decides which last argument runSearch passes to OfflineSearchManager.
     */
    private boolean searching;
    /**
     * Task of the latest OfflineSearchManager. Each posted search runnable cancels it before
     * starting the next one.
     */
    private OfflineSearchManager.SearchTask searchTask;
    /**
     * Raw (not URL-encoded) text of the last search request. The scroll listener reuses it to
     * fetch further search pages.
     */
    public String lastQuery;
    public TextView durationText;
    /**
     * Holds the value of the stored network-status flag, copied in onCreate and on each offline
     * toggle. Scroll paging runs only while it is false, and the refresh item passes it to
     * loadAudios.
     */
    public boolean isLoadingMore;
    /**
     * Handler created on the thread that builds the activity, the main thread, so the posted
     * search runnables run there.
     */
    Handler handler = new Handler();
    SharedPreferences appPreferences;
    SharedPreferences.Editor appPreferencesEditor;
    /**
     * Handles "BroadcastNotification" broadcasts while the activity is started: it cancels the
     * notification given by the "notifyid" extra (0 if missing) and shows the "message" extra as a
     * custom toast.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception from cancelling is ignored, so the toast is still shown when the
                // notification cannot be cancelled.
                NotificationManagerCompat.from(PresenterAudiosActivity.this).cancel(intent.getIntExtra("notifyid", 0));
            } catch (Exception exception) {

            }
            // The toast layout is inflated against the container found in the current content
            // view.
            View layout = getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.custom_toast_container));
            MessageNotifier.getInstance(PresenterAudiosActivity.this).showToast(intent.getStringExtra("message"), layout);
        }
    };

    /**
     * Handles "BroadcastTodaysDevotion" broadcasts: it cancels the notification given by
     * "notifyid" (1 if missing) and shows a snackbar whose action opens AudioParentActivity.
     */
    private BroadcastReceiver todaysDevotionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NotificationManagerCompat.from(PresenterAudiosActivity.this).cancel(intent.getIntExtra("notifyid", 1));
            } catch (Exception exception) {

            }

            MessageNotifier.getInstance(PresenterAudiosActivity.this).showSnackbarWithAction(intent.getStringExtra("message"), parentLayout,
                    R.string.devotion_notification_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent devotionIntent = new Intent(PresenterAudiosActivity.this, AudioParentActivity.class);
                            startActivity(devotionIntent);
                        }
                    });
        }
    };
    /**
     * Callback of the search action mode started from the toolbar's search item. It sets up the
     * custom search field and hides the keyboard again when the mode ends.
     */
    private ActionMode.Callback searchActionCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // While search mode is open, the search-mode flag marks the list as holding search
            // results. onDestroyActionMode clears it.
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(true);
            // The mode shows a custom view (text field plus clear button) instead of menu items,
            // so onPrepareActionMode and onActionItemClicked have no work to do.
            mode.setCustomView(getLayoutInflater().inflate(R.layout.custom_search_view, (ViewGroup) findViewById(R.id.viewParent)));
            mode.getCustomView().animate().alpha(1f).scaleY(0.5f).scaleY(1f).setDuration(500).start();
            final EditText searchInput = mode.getCustomView().findViewById(R.id.txtSearch);
            final ImageButton clearButton = mode.getCustomView().findViewById(R.id.btnClear);
            // The clear button starts hidden because the field starts empty; onTextChanged shows
            // it once text is present.
            clearButton.setVisibility(View.INVISIBLE);
            // The soft keyboard is asked for only if the field actually took focus.
            if (searchInput.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchInput.setText("");
                }
            });
            // Enter on the keyboard picks the search path from the stored network-status flag.
            // Text that is empty or exactly one space counts as blank: " " gets the snackbar,
            // while "  " (two spaces) is searched.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    boolean networkIsOnline = isNetworkOnline();
                    // When the flag is false, only the IME search action sends a searchAudios
                    // request; other editor actions do nothing but still return true.
                    if (!networkIsOnline && (!searchInput.getText().toString().isEmpty() &&
                            !searchInput.getText().toString().equals(" "))) {
                        if (i == EditorInfo.IME_ACTION_SEARCH) {
                            searchAudios(searchInput.getText().toString(), false);
                        }
                    } else if (networkIsOnline && (!searchInput.getText().toString().isEmpty() &&
                            !searchInput.getText().toString().equals(" "))) {
                        // When the flag is true, the search goes through a runnable posted with a
                        // 10 ms delay, which cancels any running search task first.
                        handler.postDelayed(createSearchTask(searchInput.getText().toString(), recyclerView,
                                messageView, "Audios", PresenterAudiosActivity.this), 10);
                    } else {
                        MessageNotifier.getInstance(getApplicationContext()).showSnackbar(
                                "You need to type something to search for", parentLayout);
                    }
                    return true;
                }
            });
            // Besides toggling the clear button, every text change starts a new search when the
            // flag is true, so typing "abc" posts three runnables and each one cancels the task of
            // the one before.
            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The clear button's visibility follows the text length: hidden at 0, shown
                    // otherwise.
                    if (searchInput.getText().length() <= 0) {
                        clearButton.setVisibility(View.INVISIBLE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    boolean networkIsOnline = isNetworkOnline();
                    if (networkIsOnline) {
                        handler.postDelayed(createSearchTask(searchInput.getText().toString(),
                                recyclerView, messageView,
                                "Audios", PresenterAudiosActivity.this), 10);
                    }
                }
            });
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework that the mode's menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            item.getItemId();
            // Returning true marks any contextual item click as handled, so it does not reach
            // onOptionsItemSelected.
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((EditText) mode.getCustomView().findViewById(R.id.txtSearch)).clearFocus();
            // Toggling with these flags hides the keyboard that onCreateActionMode showed.
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
            // The next search session then starts with runSearch's first-call branch again.
            searching = false;
            OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);

        }
    };

    /**
     * Builds the delayed search runnable. The query and views are captured when it is built, not
     * when it runs.
     */
    Runnable createSearchTask(final String query, final RecyclerView targetList, final TextView emptyCaption,
                              final String caption, final PresenterAudiosActivity instance){
        return new Runnable() {
            @Override
            public void run() {
                // Cancelling the stored task before starting a new one keeps only the newest query
                // running; searchTask is then replaced inside runSearch.
                if(searchTask != null){
                    searchTask.cancel(true);
                }
                runSearch(query, targetList, emptyCaption, caption, instance);
            }
        };
    }

    /**
     * Fetches the next presenter page and appends it to audioList. The offline-synced flag is set
     * to true for the whole request and cleared in both callbacks, and the scroll listener skips
     * paging while it is true, so one page is in flight at a time.
     */
    private void loadNextPage(Boolean online){
        OfflinePinStore.getInstance(this).setOfflineSynced(true);
        showLoading();
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        // The shared "presenter_audios" counter moves on only when a page arrives, so a failed
        // page is asked for again. The search load-more path uses the same counter.
        String url = VohApi.presenterAudiosUrl(presenterKey.toString(),
                OfflinePinStore.getInstance(this).getCountFor("presenter_audios") + 1);
        // For example, with the counter at 2 the request asks for page 3; only a successful,
        // non-empty page moves the counter to 3, so the next call asks for page 4.
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                // Anything that is empty, "[]", a quoted "[]", or does not start with "[" (such as
                // an error object) is treated as no more items: nothing is appended and the
                // counter stays.
                if(!s.isEmpty() && !s.equals("[]") && !s.equals("\"[]\"") && s.startsWith("[")) {

                    List<AudioApiModel> models = new ArrayList<>(Arrays.<AudioApiModel>asList(gson.fromJson(s, AudioApiModel[].class)));
                    audioList.addAll(models);
                    // The start position is read after addAll, so if the adapter reports 30 items
                    // and 10 were added, the inserted range is positions 20 to 29.
                    adapter.notifyItemRangeInserted(adapter.getItemCount() - models.size(), models.size());
                    OfflinePinStore.getInstance(PresenterAudiosActivity.this).incrementCount("presenter_audios");
                }
                // Calling hide then show leaves the footer with the spinner gone and the load-more
                // button visible, whether or not items came back.
                hideLoadMoreButton();
                showLoadMoreButton();
                OfflinePinStore.getInstance(PresenterAudiosActivity.this).setOfflineSynced(false);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                hideLoadMoreButton();
                showLoadMoreButton();
                MessageNotifier.getInstance(PresenterAudiosActivity.this).showSnackbar("Could not load more at this time", parentLayout);
                OfflinePinStore.getInstance(PresenterAudiosActivity.this).setOfflineSynced(false);
            }
        });
        // Volley's DefaultRetryPolicy with a 9000 ms timeout, zero retries and backoff 1.0: a slow
        // or failed page goes straight to the error listener.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000, 0, 1.0F));
        queue.add(request);
    }

    /**
     * Like loadAudios but asks the controller to refresh; both reset the synced and search-mode
     * flags and start from page 0 of the presenter list.
     */
    private void refreshAudios(final CharSequence prefValue, final Boolean online) {
        OfflinePinStore.getInstance(this).setOfflineSynced(false);
        OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);
        String url = VohApi.presenterAudiosUrl(prefValue.toString(), 0);
        // The controller gets the list, adapter, spinner, message view and refresh layout so it
        // can fill the list and update these views itself.
        AudioListController controller = new AudioListController(recyclerView,
                adapter, logTag, loadingProgress, messageView, audioList,
                refreshLayout, getApplicationContext(), url, getString(R.string.presenters_parent_preference),
                getString(R.string.presenter_audios_model), getSupportActionBar());
        controller.refreshPresenterAudios(online, prefValue.toString(), this);
    }

    /**
     * Loads the first page (index 0) of the presenter's audios through AudioListController.
     * Clearing search mode here means later scroll paging reads the presenter list, not search
     * results.
     */
    public void loadAudios(final CharSequence prefValue, final Boolean online) {
        OfflinePinStore.getInstance(this).setOfflineSynced(false);
        OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);
        String url = VohApi.presenterAudiosUrl(prefValue.toString(), 0);
        AudioListController controller = new AudioListController(recyclerView,
                adapter, logTag, loadingProgress, messageView, audioList,
                refreshLayout, getApplicationContext(), url, getString(R.string.presenters_parent_preference),
                getString(R.string.presenter_audios_model), getSupportActionBar());
        controller.loadPresenterAudios(online, prefValue.toString(), this);
    }

    /**
     * Starts an OfflineSearchManager search limited to this presenter's key and name. The task is
     * stored before search runs so the next posted runnable can cancel it.
     */
    public void runSearch(String targetText, RecyclerView listView, TextView textView,
                          String caption, Object dataSource)
    {
        OfflineSearchManager manager;
        // The first call in a search session shows the spinner and passes null as the manager's
        // last argument; later calls in the same session pass this activity.
        if(!searching){
            // Show the progress bar to indicate that
            // an operation is now in progress.
            searching = true;
            loadingProgress.setVisibility(View.VISIBLE);
            manager = new OfflineSearchManager(listView, getLocalClassName(), caption,
                    dataSource, loadingProgress, textView,
                    this, getSupportActionBar(), null);
        } else {
            manager = new OfflineSearchManager(listView, getLocalClassName(), caption,
                    dataSource, loadingProgress, textView,
                    this, getSupportActionBar(), PresenterAudiosActivity.this);
        }
        searchTask = manager.getCurrentTask();
        manager.search(targetText, presenterKey.toString(), presenterName.toString(), false);
    }

    /**
     * Runs a search request for this presenter and, on results, replaces the list with a fresh
     * adapter. With loadMore true, the page argument is the value incrementCount returns, so the
     * counter moves before the request is sent.
     */
    public void searchAudios(String target, final boolean loadMore) {
        loadingProgress.setVisibility(View.VISIBLE);
        try {
            // The typed text is kept in lastQuery for later pages, which encode it again. For
            // example, "grace of god" goes out as "grace+of+god". UTF-8 is always supported on the
            // platform, so the catch is not expected to run.
            lastQuery = target;
            target = URLEncoder.encode(target, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        String url = "";

        // A new search (loadMore false) uses the search URL without a page number.
        if(!loadMore) {
            url = VohApi.presenterAudiosSearchUrl(target, presenterKey.toString());
        } else {
            url = VohApi.presenterAudiosSearchUrl(target, presenterKey.toString(),
                    OfflinePinStore.getInstance(this).incrementCount("presenter_audios"));
        }

        Log.e(logTag, "URL: " + url);

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(logTag, "Response " + response);
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                // The same check as the paging responses: empty, "[]", quoted "[]" or non-array
                // responses give the no-match snackbar and leave the current list in place.
                if(!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {
                    Log.e(logTag, "Response is not empty");
                        // audioList and adapter are both replaced, so later paging appends go to
                        // these search results and notify this new adapter.
                        audioList = new ArrayList<>(Arrays.<AudioApiModel>asList(gson.fromJson(response, AudioApiModel[].class)));
                        // The layout animation is set before the adapter so the new rows animate
                        // in.
                        LayoutAnimationController animate = AnimationUtils.loadLayoutAnimation(PresenterAudiosActivity.this, R.anim.recycler_layout_animation);
                        recyclerView.setLayoutAnimation(animate);
                        adapter = new AudioListAdapter(audioList, getSupportActionBar(), recyclerView, PresenterAudiosActivity.this);
                        recyclerView.setAdapter(adapter);
                        // New results: their next page is 1.
                        OfflinePinStore.getInstance(PresenterAudiosActivity.this).resetCount("presenter_audios");
                } else {
                    MessageNotifier.getInstance(PresenterAudiosActivity.this).showSnackbar("No records matched your search query",
                        parentLayout);
                }
                // The spinner is hidden after either outcome of a response; the error listener
                // hides it too.
                loadingProgress.setVisibility(View.INVISIBLE);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                loadingProgress.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(PresenterAudiosActivity.this).showSnackbar("Could not perform your search at this time",
                        parentLayout);
                        Log.d(logTag, "Error " +
                                (error != null ? error.getMessage() : "An unknown error occurred"));
                // Clears the synced flag on failure, which lets the scroll listener try paging
                // again.
                OfflinePinStore.getInstance(PresenterAudiosActivity.this).setOfflineSynced(false);
            }
        });
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000, 0, 1.0F));
        queue.add(request);
    }

    /**
     * Fetches the next page of the current search and appends it, using the same counter rules as
     * loadNextPage: count + 1 is asked for and the counter moves only after a non-empty page.
     */
    public void searchMoreAudios(String target, final boolean loadMore) {
        showLoading();
        // Set before the request so the scroll listener does not start a second page while this
        // one is in flight.
        OfflinePinStore.getInstance(this).setOfflineSynced(true);
        try {
            // lastQuery keeps the unencoded text so each later page encodes it again.
            lastQuery = target;
            target = URLEncoder.encode(target, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        String url = "";

        if(!loadMore) {
            url = VohApi.presenterAudiosSearchUrl(target, presenterKey.toString());
        } else {
            url = VohApi.presenterAudiosSearchUrl(target, presenterKey.toString(),
                    OfflinePinStore.getInstance(this).getCountFor("presenter_audios") + 1);
        }

        Log.e(logTag, "URL: " + url);

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(logTag, "Response " + response);
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                // Results are appended rather than replaced, unlike searchAudios, so earlier pages
                // stay on screen.
                if(!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {
                    Log.e(logTag, "Response is not empty");
                    List<AudioApiModel> models = new ArrayList<>(Arrays.<AudioApiModel>asList(gson.fromJson(response, AudioApiModel[].class)));
                    audioList.addAll(models);
                    adapter.notifyItemRangeInserted(adapter.getItemCount() - models.size(), models.size());
                    OfflinePinStore.getInstance(PresenterAudiosActivity.this).incrementCount("presenter_audios");

                } else {
                    MessageNotifier.getInstance(PresenterAudiosActivity.this).showSnackbar("No records matched your search query",
                            parentLayout);
                }
                // After a search page, the whole footer is hidden whether or not rows came back;
                // only the error path brings the load-more button back.
                hideLoadMore();
                OfflinePinStore.getInstance(PresenterAudiosActivity.this).setOfflineSynced(false);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On failure the footer returns to the load-more button so the user can try again
                // by tapping.
                hideLoadMoreButton();
                showLoadMoreButton();
                MessageNotifier.getInstance(PresenterAudiosActivity.this).showSnackbar("Could not perform your search at this time",
                        parentLayout);
                Log.d(logTag, "Error " +
                        (error != null ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(PresenterAudiosActivity.this).setOfflineSynced(false);
            }
        });
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000, 0, 1.0F));
        queue.add(request);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Expands the collapsing app bar by sending its behavior an upward fling (velocity -10000);
     * nothing happens if the app bar has no AppBarLayout.Behavior.
     */
    public void expandAppBar() {
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams()).getBehavior();
        if (behavior != null) {
            behavior.onNestedFling(parentLayout, appBarLayout, null, 0.0f, -10000.0f, false);
        }
    }

    /**
     * Reads the stored network-status flag on each call; false when the key has never been
     * written.
     */
    public boolean isNetworkOnline() {
        preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        boolean networkOnline = preferences.getBoolean(getString(R.string.network_status_preference), false);
        return networkOnline;
    }

    /**
     * Footer state "loading": container and spinner row visible, load-more button gone. The
     * spinner row is also animated back to full scale and alpha, as showLoadMoreButton shrinks it
     * to zero.
     */
    public void showLoading() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        loadingLayout.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(500).start();
        loadingLayout.setVisibility(View.VISIBLE);
        loadMoreContainer.setVisibility(View.GONE);
    }

    /**
     * Footer state "button": spinner row shrinks to zero and becomes gone, load-more button
     * visible.
     */
    public void showLoadMoreButton() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        loadingLayout.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(500).start();
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the same visibilities as showLoading, and is the only method here that animates
     * loadMoreLayout back to full scale and alpha after hideLoadMore has shrunk it.
     */
    public void hideLoadMoreButton() {
        loadMoreLayout.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(500).start();
        loadMoreLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadMoreContainer.setVisibility(View.GONE);
    }

    /**
     * AudioListController calls this pair when a first load brings a full page (20 or more
     * audios): the footer ends with only the load-more button shown, as after loadNextPage.
     */
    public void prepareLongList() {
        hideLoadMoreButton();
    }

    /**
     * Second half of the pair described above: ends with the load-more button showing and the
     * spinner row gone.
     */
    public void showLongListControls() {
        showLoadMoreButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All findViewById lookups below depend on this layout being set first.
        setContentView(R.layout.activity_presnter_audios);

        appPreferences = getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
        appPreferencesEditor = appPreferences.edit();

        preferences = getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The flag is read once here; the scroll listener and the initial load capture this final
        // value, while later toggles only update isLoadingMore and the preference.
        final boolean networkOnline = getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE).
                getBoolean(getString(R.string.network_status_preference), false);
        isLoadingMore = networkOnline;

        growAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.grow_fade_in_center);

        contributionCountText = findViewById(R.id.tvCountContributions);
        nameText = findViewById(R.id.tvName);
        profileImage = findViewById(R.id.imgProfile);
        loadingProgress = findViewById(R.id.progressBar);
        loadMoreLayout = findViewById(R.id.mainLayoutLoadMore);
        loadMoreProgress = findViewById(R.id.progressBarLoad);
        loadingLayout = findViewById(R.id.cl_LoadingMore);
        loadMoreContainer = findViewById(R.id.cl_LoadMore);
        loadMoreButton = findViewById(R.id.btnLoadMore);
        notifyButton = findViewById(R.id.btnNotify);
        notifyButton.setAnimation(growAnimation);

        // Precondition: the intent carries a "PresenterName" list with at least three entries
        // (name, count, key); with fewer, the get calls below throw and creation fails.
        intentExtras = this.getIntent().getCharSequenceArrayListExtra("PresenterName");
        presenterName = intentExtras.get(0);
        getSupportActionBar().setTitle(presenterName);
        nameText.setText(intentExtras.get(0));
        contributionCountText.setText(intentExtras.get(1));
        presenterKey = intentExtras.get(2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.rev_presenterAudiosRecycler);
        // The layout manager is set on the list later, just before the first load.
        layoutManager = new LinearLayoutManager(this);
        refreshLayout = findViewById(R.id.swipeRef);
        nestedScrollView = findViewById(R.id.nsv_parent);
        collapsingToolbar = findViewById(R.id.ctbl_presenterAudios);
        appBarLayout = findViewById(R.id.appbar);
        messageView = findViewById(R.id.txtMsg);
        offlineFab = findViewById(R.id.fab_Offline);
        radioFab = findViewById(R.id.fab_Radio);
        parentLayout = findViewById(R.id.codl_Parent);
        bottomSheetView = findViewById(R.id.svBottomSheet);
        appBarImage = findViewById(R.id.app_bar_image);
        bottomCoverImage = findViewById(R.id.imgBottomCover);
        waveView = findViewById(R.id.imgIcon);

        titleText = findViewById(R.id.tvTitle);
        presenterText = findViewById(R.id.tvPresenter);
        categoryText = findViewById(R.id.tvCategory);
        playDurationText = findViewById(R.id.tv_Duration);
        subtitleText = findViewById(R.id.tvSubtitle);
        playerLayout = findViewById(R.id.cl_Player);
        downloadButton = findViewById(R.id.btnDownload);
        stopButton = findViewById(R.id.btnStop);
        playFab = findViewById(R.id.btnPlay);
        progressSeekBar = findViewById(R.id.seek_NowPlaying);
        playProgress = findViewById(R.id.progressBarPlay);
        currentPositionText = findViewById(R.id.tv_CurPos);

        downloadProgress = findViewById(R.id.progressDownload);
        cancelDownloadButton = findViewById(R.id.btnCancelDownload);

        durationText = findViewById(R.id.tvDuration);
        directionArrow = findViewById(R.id.imgDirection);
        recentText = findViewById(R.id.tvRecent);
        mapIconView = findViewById(R.id.imgIconMap);

        // The offline-mode button's icon shows the mode the flag does not hold: flag true shows
        // the offline icon, false the online icon, matching the menu item.
        if (networkOnline) {
            offlineFab.setImageDrawable(getResources().getDrawable(R.drawable.icon_offline_white_50));
        } else {
            offlineFab.setImageDrawable(getResources().getDrawable(R.drawable.icon_online_white_50));
        }

        messageView.setClickable(false);

        AppUtils.WaveAnimations.stopWave(waveView, this);


        appBarLayout.setNestedScrollingEnabled(true);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

            }

        });

        // The profile view gets the default presenter icon and the fourth extra entry is loaded
        // into the app-bar image; a missing entry or bad URL lands in the catch, which sets the
        // default icon again.
        try {
            profileImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_presenter_128));
            Glide.with(this.getApplicationContext())
                    .load(intentExtras.get(3).toString())
                    .apply(com.bumptech.glide.request.RequestOptions.overrideOf(420, 420).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            Log.e("PROFILE IMAGE URL", "FAILED");
                            // Returning true here marks the failure as handled, so Glide does not
                            // set its own error drawable on the target.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                            try {
                                Log.e("PROFILE IMAGE URL", "READY");
                            } catch (Exception ex) {
                                Log.e("PROF IMAGE LOAD EX", ex.getMessage());
                            }

                            // Returning false lets Glide put the loaded drawable into appBarImage
                            // itself.
                            return false;
                        }
                    }).into(appBarImage);
        } catch (Exception e) {
            profileImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.icon_presenter_128));
            Log.e("Image For Presenter: " + presenterName , e.getMessage());
        }
        downloadButton.setContentDescription("download");

        downloadButton.setBackground(ContextCompat.getDrawable(this, R.drawable.icon_download_128));


        // The sheet starts hidden and skips the collapsed state when dragged down, so a drag goes
        // straight from expanded to hidden.
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setSkipCollapsed(true);



        bottomSheet.setPeekHeight(playerLayout.getMeasuredHeight());

        try {
            // Turning off parent-hierarchy animation on both layout transitions keeps layout
            // changes inside them from animating the parents too. A container without a
            // LayoutTransition makes this throw, which is caught and logged.
            bottomSheetView.getLayoutTransition().setAnimateParentHierarchy(false);
            parentLayout.getLayoutTransition().setAnimateParentHierarchy(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Keeps the list clear of the player: while the sheet is hidden the scroll view gets no
        // bottom margin, and in any other state it gets a margin equal to the player bar's
        // measured height.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        try {
                            if (newState == BottomSheetBehavior.STATE_HIDDEN){
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) nestedScrollView.getLayoutParams();
                                params.bottomMargin = 0;
                                nestedScrollView.setLayoutParams(params);
                                // With the sheet hidden, the player menu item is shown only when
                                // the play state is not the string "false", so it lets the user
                                // bring the player back while audio is still active.
                                if (!AudioPlayerManager.getInstance(PresenterAudiosActivity.this).getPlayState()
                                        .equals("false")) {
                                    MenuItem stopMenu = optionsMenu.findItem(R.id.action_player);
                                    stopMenu.setEnabled(true);
                                    stopMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                                }
                            } else {
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) nestedScrollView.getLayoutParams();
                                params.bottomMargin = playerLayout.getMeasuredHeight();
                                nestedScrollView.setLayoutParams(params);
                                // While the sheet is visible the menu item is disabled and moved
                                // off the action bar. If the options menu does not exist yet, the
                                // exception is ignored after the margin has already been set.
                                MenuItem stopMenu = optionsMenu.findItem(R.id.action_player);
                                stopMenu.setEnabled(false);
                                stopMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                            }
                        }catch (Exception ex){
                            //Ignored
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }
                });

        // Tapping the player bar toggles the sheet between expanded and collapsed; the arrow turns
        // to 180 degrees when expanded and back to 0 when collapsed.
        playerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        directionArrow.animate().rotation(0f).setDuration(500).start();
                    } else {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        directionArrow.animate().rotation(180f).setDuration(500).start();
                    }
                }catch (Exception ex){
                    //Ignored
                }
            }
        });

        // The title text gives the same toggle as the player bar.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        directionArrow.animate().rotation(0f).setDuration(500).start();
                    } else {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        directionArrow.animate().rotation(180f).setDuration(500).start();
                    }
                }catch (Exception ex){
                    //Ignored
                }
            }
        });

        // Tapping the load-more button shows the spinner and asks for the next presenter page. The
        // value read here is passed on, but loadNextPage does not use its argument.
        loadMoreContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean networkIsOnline = OfflinePinStore.isOfflineMode(getApplicationContext());
                showLoading();
                loadNextPage(networkIsOnline);
            }
        });

        // Any touch on the message view hides it and reloads page 0 from the controller, with the
        // swipe spinner shown while it loads.
        messageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                preferences = getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkOnline = preferences.getBoolean(getString(R.string.network_status_preference),
                        false);
                refreshLayout.setRefreshing(true);
                v.setVisibility(View.GONE);
                refreshAudios(presenterKey, networkOnline);
                return true;
            }
        });

        // Swiping is disabled; the refreshing indicator is still driven from code by the message
        // view, the refresh item and the dialog.
        refreshLayout.setEnabled(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before reloading, the audio player is stopped and released, and the
                // network-ready flag is cleared.
                AudioPlayerManager.getInstance(getApplicationContext()).onPlayClicked();
                AudioPlayerManager.getInstance(getApplicationContext()).release();
                OfflinePinStore.getInstance(getApplicationContext()).setNetworkReady(false);
                preferences = getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkOnline = preferences.getBoolean(getString(R.string.network_status_preference),
                        false);
                refreshLayout.setRefreshing(true);
                refreshAudios(presenterKey, networkOnline);
            }
        });

        // Dismisses the notification badge and removes the two notification keys from the app
        // preferences with apply, so they are written in the background.
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    notifyButton.setAnimation(growAnimation);
                    notifyButton.setVisibility(View.GONE);
                    appPreferencesEditor.remove("notifyCount");
                    appPreferencesEditor.remove("notifications");
                    appPreferencesEditor.apply();
                }catch(Exception e){

                }
            }
        });

        // Pages on scroll. A page is asked for only when the last row is fully visible, no page
        // request is in flight, isLoadingMore is false and the scroll actually moved (dy not
        // zero); the moved check keeps layout passes from paging by themselves.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                try {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    if(manager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1
                            && !OfflinePinStore.getInstance(PresenterAudiosActivity.this).isOfflineSynced()
                            && !isLoadingMore
                            && dy != 0){
                        // The search-mode flag is true only while the search action mode is open.
                        // In that state, once a search has run, the next page comes from the search
                        // endpoint using lastQuery; otherwise it comes from the presenter's own list.
                        if(OfflinePinStore.getInstance(getApplicationContext()).isSearchMode() && lastQuery != null){
                            searchMoreAudios(lastQuery, true);
                        } else {
                            // networkOnline here is the value captured in onCreate; loadNextPage
                            // does not use it.
                            loadNextPage(networkOnline);

                        }
                        // Puts the footer in its spinner state right after the page request is
                        // sent.
                        hideLoadMoreButton();
                    } else if(manager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 2
                            && manager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1){
                        // When the last row is only partly visible, the whole footer is hidden.
                        hideLoadMore();
                    }
                }catch (Exception ex){

                }
            }
        });

        // The list needs its layout manager before the first load fills the adapter.
        recyclerView.setLayoutManager(layoutManager);

        // If the screen-open flag is already set, the list loads with true instead of the stored
        // flag; otherwise the flag is set here and onDestroy clears it.
        if(OfflinePinStore.getInstance(getApplicationContext()).isPresenterScreenOpen()){
            loadAudios(presenterKey, true);
        } else {
            OfflinePinStore.getInstance(getApplicationContext()).setPresenterScreenOpen(true);
            loadAudios(presenterKey, networkOnline);
        }

        // The radio button is shown only while PlaybackManager's player exists and is playing.
        if(PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null &&
                PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()){
            // The button is set to zero size and alpha instantly, then grows in over 600 ms. The
            // listener is removed before the second animation so its end does not start the grow
            // again.
            radioFab.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    radioFab.setVisibility(View.VISIBLE);
                    radioFab.animate().setListener(null).alpha(1).scaleX(1f).scaleY(1f).setDuration(600).start();
                }
            }).start();

        } else {
            radioFab.setVisibility(View.GONE);
        }


        // The extra "radioName" carries the string resource id, not the text.
        radioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(PresenterAudiosActivity.this, RadioFActivity.class);
                    intent.putExtra("radioName", R.string.Radio);
                    startActivity(intent);
                }catch (Exception ex){

                }
            }
        });

        // Records this screen and presenter name in OfflinePinStore, then loads the active topic
        // that fills the "recent" text.
        OfflinePinStore.getInstance(getApplicationContext()).setCurrentAudioId("PRESENTER_AUDIOS");
        OfflinePinStore.getInstance(getApplicationContext()).setAudioPrefKey(intentExtras.get(0).toString());
        OfflinePinStore.getInstance(getApplicationContext()).loadActiveTopic();

        // A topic that is empty or a single space shows "---" instead.
        if(OfflinePinStore.getInstance(getApplicationContext()).getActiveTopic().equals("") ||
                OfflinePinStore.getInstance(getApplicationContext()).getActiveTopic().equals(" ")  ||
                OfflinePinStore.getInstance(getApplicationContext()).getActiveTopic().isEmpty()){
            recentText.setText("---");
        } else {
            String currentAudio = OfflinePinStore.getInstance(getApplicationContext()).getActiveTopic();
            recentText.setText(currentAudio);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu resource as the audio parent screen is used here.
        getMenuInflater().inflate(R.menu.menu_audio_parent, menu);
        MenuItem item = menu.findItem(R.id.action_offline);
        preferences = getApplicationContext().getSharedPreferences(getString(R.string.app_preference), Context.MODE_PRIVATE);
        boolean networkOnline = preferences.getBoolean(getString(R.string.network_status_preference),
                false);
        // Flag true shows the offline icon with the item unchecked; false shows the online icon
        // with the item checked.
        if (networkOnline) {
            item.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));
            item.setChecked(false);
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.ic_action_online));
            item.setChecked(true);
        }
        // Stored for the bottom-sheet callback, which may run before this method and then finds it
        // null.
        optionsMenu = menu;
        // Return true if you want the menu to appear,
        // false will cause the menu to never appear
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases the audio player and clears the screen-open flag, so the next
        // onCreate takes its first-open branch.
        AudioPlayerManager.getInstance(getApplicationContext()).onPlayClicked();
        AudioPlayerManager.getInstance(getApplicationContext()).release();
        OfflinePinStore.getInstance(getApplicationContext()).setPresenterScreenOpen(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cases that break fall through to the superclass handler; the search case returns true
        // directly.
        switch (item.getItemId()) {
            case R.id.home:
                android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
                break;
            // Flips the stored flag: true becomes false and the list reloads with false, false
            // becomes true and the list reloads with true. The icon, checked state, snackbar,
            // isLoadingMore and the preference all follow the new value.
            case R.id.action_offline:
                preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkOnline = preferences.getBoolean(getString(R.string.network_status_preference),
                        false);
                preferencesEditor = preferences.edit();
                if (networkOnline) {
                    item.setIcon(getResources().getDrawable(R.drawable.icon_online_white_50));
                    item.setChecked(true);
                    loadAudios(presenterKey, false);

                    MessageNotifier.getInstance(getApplicationContext()).showSnackbar("ONLINE MODE IS ACTIVE", parentLayout);

                    networkOnline = false;
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.icon_offline_white_50));
                    item.setChecked(false);
                    loadAudios(presenterKey, true);
                    MessageNotifier.getInstance(getApplicationContext())
                            .showSnackbar("OFFLINE MODE ACTIVATED", parentLayout);
                    networkOnline = true;
                }
                // The refresh item and scroll paging read the mode from isLoadingMore.
                isLoadingMore = networkOnline;
                preferencesEditor.putBoolean(getString(R.string.network_status_preference), networkOnline);
                preferencesEditor.apply();
                  break;
            // The player item (shown only while the sheet is hidden) brings the sheet back to the
            // collapsed state.
            case R.id.action_player:
                collapseBottomSheet();
                break;
            case R.id.action_search:
                // The search action mode opens on the toolbar, with searchActionCallback setting
                // up its view.
                toolbar.startActionMode(searchActionCallback);
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, Settings2Activity.class);
                startActivity(intent);
                break;
            // Reloads page 0. While a download is active the user is asked first, unless the stop
            // action "always" was saved by an earlier choice.
            case R.id.action_refresh:

                if (OfflinePinStore.getInstance(this).isDownloadActive()) {
                    final AlertDialog stopDownloadDialog;
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle(R.string.stop_download_operation_title);
                    alertBuilder.setMessage(R.string.stop_download_operation);
                    // "Stop always" reloads and saves "always", so later refreshes reload without
                    // the dialog.
                    alertBuilder.setPositiveButton(getString(R.string.btn_stop_always_res_uppercase), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            refreshLayout.setRefreshing(true);
                            loadAudios(presenterKey, isLoadingMore);
                            OfflinePinStore.getInstance(PresenterAudiosActivity.this).saveStopAction("always");
                        }
                    }).setNeutralButton(R.string.btn_stop_once_res_uppercase, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            refreshLayout.setRefreshing(true);
                            loadAudios(presenterKey, isLoadingMore);
                            OfflinePinStore.getInstance(PresenterAudiosActivity.this).saveStopAction("once");
                        }
                    }).setNegativeButton(R.string.btn_nostop_uppercase, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            OfflinePinStore.getInstance(PresenterAudiosActivity.this).saveStopAction("once");
                            dialogInterface.dismiss();
                        }
                    });
                    // The dialog is built before the saved choice is checked but is shown only
                    // when that choice is not "always".
                    stopDownloadDialog = alertBuilder.create();
                    if (OfflinePinStore.getInstance(this).readStopAction().equals("always")) {
                        refreshLayout.setRefreshing(true);
                        loadAudios(presenterKey, isLoadingMore);
                    } else {
                        stopDownloadDialog.show();
                    }
                } else {
                    refreshLayout.setRefreshing(true);
                    loadAudios(presenterKey, isLoadingMore);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; an empty result array, as when the request is
        // cancelled, does nothing.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e("Permission", "Permissions GRANTED!");
            if(pendingButton != null){
                pendingButton.performClick();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen returns, the radio button plays the grow animation and then is
        // shown or hidden by whether the radio is playing.
        if(PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null &&
                PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()){
            radioFab.startAnimation(growAnimation);
            radioFab.setVisibility(View.VISIBLE);
        } else {
            radioFab.startAnimation(growAnimation);
            radioFab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receivers are registered only between onStart and onStop, so broadcasts sent while
        // the activity is stopped are not handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("BroadcastNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(todaysDevotionReceiver,
                new IntentFilter("BroadcastTodaysDevotion"));
        // The app bar is expanded each time the activity starts.
        expandAppBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here matches each registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(todaysDevotionReceiver);
    }

    /**
     * Footer state "hidden": the whole footer shrinks to zero and becomes gone. Only
     * hideLoadMoreButton restores its scale afterwards.
     */
    public void hideLoadMore() {
        loadMoreLayout.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(500).start();
        loadMoreLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadMoreContainer.setVisibility(View.GONE);
    }

    /**
     * Returns whether external-storage writes are allowed. From API 23 this is checked at run
     * time; below 23 it returns true without a check, as those permissions are granted at install.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("All Audios", "Permission is granted");
                return true;
            } else {
                return false;
            }
        } else {
            Log.e("All Audios", "Permission is granted");
            return true;
        }
    }

    /**
     * Called from the player menu item, which is shown while the sheet is hidden, so this brings
     * the sheet back as a collapsed bar.
     */
    public void collapseBottomSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

}
