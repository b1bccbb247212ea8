/*
 * Shows a paged, searchable list of presenters in a RecyclerView, with a switch between the full
 * list and pinned bookmarks. onCreateView wires the views and listeners and starts the first load
 * through PresenterLoader. Later pages come from loadMorePresenters or, in search mode,
 * loadMoreSearch, and both append to the presenters list and notify the adapter field. Page
 * numbers come from the "presenters_main" counter in OfflinePinStore. That store's request-ongoing
 * flag gates scroll-triggered loading: the load-more methods set it before queuing, and each of
 * their response and error paths clears it.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PresentersFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnChildScrollUpCallback {
    /**
     * Log tag, also passed to every PresenterLoader; it is built from TopicsFragment2's class
     * name.
     */
    public String tag = TopicsFragment2.class.getName();
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    ProgressBar progressBar, loadMoreProgressBar;
    LinearLayout loadMoreContainer;
    TextView messageText;
    Button loadMoreButton;
    Boolean networkStatus;
    FrameLayout cardView;
    /**
     * Raw, unencoded text of the last search whose encoding succeeded; loadMoreSearch encodes it
     * again for each page.
     */
    String lastSearchQuery;
    SwipeRefreshLayout swipeRefresh;
    CoordinatorLayout coordinatorLayout;
    /**
     * Passed to PresenterLoader.displayBookmarks. The pin switch puts key 2334 when bookmarks are
     * shown and deletes the same key when they are hidden.
     */
    public SparseBooleanArray bookmarkFlags = new SparseBooleanArray();
    boolean showBookmarks;
    SharedPreferences preferences;
    /**
     * The list the load-more callbacks append to; searchPresenters replaces it with the search
     * results and builds a new adapter around it.
     */
    List<PresenterApiModel> presenters;
    public SwitchCompat pinSwitch;
    private ConstraintLayout loadingMoreLayout, loadMoreLayout;
    private View rootView;

    public static PresentersFragment newInstance(int sectionNumber) {
        PresentersFragment fragment = new PresentersFragment();
        Bundle args = new Bundle();
        // The section number is stored in the arguments bundle under "section_number"; nothing in
        // this class reads it back.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public PresentersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.garmelin.tpmobi.vohm_native.R.layout.fragment_presenters, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(com.garmelin.tpmobi.vohm_native.R.id.rev_presentersRecycler);

       //do not cache recycled views
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // The network-status flag is read from the app-wide preference file named by
        // app_preference. It defaults to false when never stored, which shows the card and passes
        // false to loadPresenters.
        preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(com.garmelin.tpmobi.vohm_native.R.string.app_preference), Context.MODE_PRIVATE);
        boolean networkStatus = preferences.getBoolean(getString(com.garmelin.tpmobi.vohm_native.R.string.network_status_preference), false);
        this.networkStatus = networkStatus;
        cardView = (FrameLayout) rootView.findViewById(R.id.cardView);
        progressBar = (ProgressBar) rootView.findViewById(com.garmelin.tpmobi.vohm_native.R.id.progressBar);
        loadMoreContainer = (LinearLayout) rootView.findViewById(R.id.mainLayoutLoadMore);
        loadMoreProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        loadingMoreLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_LoadingMore);
        loadMoreLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_LoadMore);
        loadMoreButton = (Button) rootView.findViewById(R.id.btnLoadMore);
        pinSwitch = (SwitchCompat) rootView.findViewById(R.id.switchPin);
        loadMoreButton = (Button) rootView.findViewById(R.id.btnLoadMore);

        if(OfflinePinStore.getOfflinePresenterCount(getContext()) <= 0){ //if user has not bookmarked anything yet, disable this switch
            pinSwitch.setEnabled(false);
        }

        //handle toggle switch
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener and the message, load-more row and refresh listeners read the flag
                // again at event time, so they honour a change made after the view was built.
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                final boolean networkStatus = preferences.getBoolean(getString(com.garmelin.tpmobi.vohm_native.R.string.network_status_preference), false);
                progressBar.setVisibility(View.VISIBLE);

                if (isChecked) {//show bookmarks
                    // The favourites choice is recorded in OfflinePinStore as well as in the local
                    // showBookmarks field.
                    OfflinePinStore.setShowingFavourites(getContext(), true);
                    bookmarkFlags.put(2334, true);
                    showBookmarks = true;
                    loadBookmarks();
                } else {//show all presenters
                    OfflinePinStore.setShowingFavourites(getContext(), false);
                    bookmarkFlags.delete(2334);
                    showBookmarks = false;
                    // Switching off goes through reloadPresenters, which clears the
                    // request-ongoing flag and then loads page 0 again.
                    reloadPresenters(networkStatus);
                }
            }
        });


        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRef);
        // The swipe gesture is disabled here; the message-text touch handler still shows the
        // refresh spinner directly with setRefreshing.
        swipeRefresh.setEnabled(false);

        messageText = (TextView) rootView.findViewById(R.id.txtMsg);
        // Touching the message text works as a retry: it hides the message, shows the refresh
        // spinner and reloads page 0.
        messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                final boolean networkStatus = preferences.getBoolean(getString(com.garmelin.tpmobi.vohm_native.R.string.network_status_preference), false);
                swipeRefresh.setRefreshing(true);
                messageText.setVisibility(View.GONE);
                reloadPresenters(networkStatus);
                return true;
            }
        });


        //load more listener button
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other listeners, the button passes the network-status value captured
                // when the view was created, not a fresh read.
                loadMorePresenters(networkStatus);
            }
        });

       //load more clayut onclick listener
        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                final boolean networkStatus = preferences.getBoolean(getString(com.garmelin.tpmobi.vohm_native.R.string.network_status_preference), false);
                showLoadingMore();
                loadMorePresenters(networkStatus);
            }
        });

        // The scroll listener casts the layout manager back to LinearLayoutManager to find the
        // last visible positions, so it must stay this type.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        //listener to onclick of swiperefreshlayout progressbar to handle display of reload
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                final boolean networkStatus = preferences.getBoolean(PresentersFragment.this.getString(com.garmelin.tpmobi.vohm_native.R.string.network_status_preference), false);
                swipeRefresh.setRefreshing(true);
                reloadPresenters(networkStatus);
            }
        });

        // The flag passed on is the stored one: false asks the server. The card is shown whenever
        // the flag is false.
        boolean shouldLoadPresenters = true;
        if (!networkStatus) { //if offline, instruct user
            cardView.setVisibility(View.VISIBLE);
            shouldLoadPresenters = false;
        } else{
            cardView.setVisibility(View.GONE);
        }

        // loadPresenters also turns search mode off, so a freshly built view pages the presenter
        // list and not an earlier search.
        loadPresenters(shouldLoadPresenters);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // findLastCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when
                // no item is fully visible, and getItemCount() - 1 is -1 for an empty adapter, so
                // an empty list also passes the end-of-list test.
                super.onScrolled(recyclerView, dx, dy);
                // The branch below needs isPresentersRequestOngoing to be false. Load-more requests set it before
                // queuing, so scrolling while one is in flight queues no second request. dy != 0
                // skips callbacks that report no vertical movement.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                //user scrolled past end of list while offline and nothing is loading yet
                if (layoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1 && !OfflinePinStore.getInstance(getContext()).isPresentersRequestOngoing()
                        && !networkStatus && dy != 0) {
                    // Search mode pages the last search, once one has run, instead of the presenter
                    // list. loadPresenters always clears it.
                    if (OfflinePinStore.getInstance(getContext().getApplicationContext()).isSearchMode() && lastSearchQuery != null) {
                        loadMoreSearch(lastSearchQuery, true);
                    } else {
                        loadMorePresenters(networkStatus);
                    }
                    // The container is shown after the request is queued; loadMorePresenters hides
                    // it again when its page arrives.
                    showLoadMoreContainer();
                } else if ((layoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 2) && (layoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1)) {
                    hideLoadMoreContainer();
                }
            }
        });


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    /**
     * Starts over from page 0. It clears the request-ongoing flag and search mode, then hands the
     * views, the adapter and presenters fields and the preference keys to a new PresenterLoader,
     * which does the fetch. getActivity() must not be null here, so this call is valid only while
     * the fragment is attached.
     */
    public void loadPresenters(Boolean networkStatus){
        //handle search mode
        OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);

        String presenterEndpoint = VohApi.presentersUrl(0);

        PresenterLoader presenterLoader = new PresenterLoader(recyclerView, adapter, tag, progressBar, messageText, presenters,
                swipeRefresh, getContext(), presenterEndpoint, getActivity().getApplicationContext().getString(com.garmelin.tpmobi.vohm_native.R.string.presenters_parent_preference),
                getActivity().getApplicationContext().getString(com.garmelin.tpmobi.vohm_native.R.string.presenters_model), false, coordinatorLayout);

        presenterLoader.loadPresenters(networkStatus, loadMoreButton, this);
    }//loadPresenters

    /**
     * Runs a search as one GET. On a non-empty JSON array reply it replaces presenters and the
     * adapter with the results and resets the page counter. If encoding fails, the raw query is
     * sent and lastSearchQuery keeps its old value. Search mode is not set here; the scroll
     * listener pages the search only when OfflinePinStore reports search mode.
     */
    public void searchPresenters(String query, boolean isConnected){
        String rawQuery = query;
        try {
            query = URLEncoder.encode(query, "UTF-8");
            lastSearchQuery = rawQuery;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        progressBar.setVisibility(View.VISIBLE);

        // A new Volley queue is built on every call; NotificationSender uses the shared
        // RequestQueueManager instead.
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        // Offline uses the unpaged search URL. Online asks for the first page; loadMoreSearch takes
        // the later ones from the "presenters_main" counter, reset when these results arrive.
        final String url = (!isConnected) ? VohApi.presentersSearchUrl(query) :
                VohApi.presentersSearchUrl(query, 0);

        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        // A reply counts as no results when it is empty, is the bare text [] or
                        // the quoted string "[]", or does not start with [. Only a JSON array
                        // reaches Gson. Example: {"error":1} shows the snackbar and leaves the
                        // list unchanged.
                        if (response.isEmpty() || response.equals("\"[]\"") || response.equals("[]") || !response.startsWith("[")) {
                            MessageNotifier.getInstance(getContext()).showSnackbar("No records matched your query", ((AudioParentActivity) getActivity()).parentLayout);
                        } else {
                            Log.e(tag, "Response is not empty");
                            // Arrays.asList returns a fixed-size list, so it is wrapped in an
                            // ArrayList that later pages can addAll to.
                            presenters = new ArrayList<PresenterApiModel>(Arrays.asList(gson.fromJson(response, PresenterApiModel[].class)));

                            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                            recyclerView.setLayoutAnimation(controller);
                            // A new SparseBooleanArray starts the result rows with no flags,
                            // separate from bookmarkFlags.
                            adapter = new PresenterListAdapter(presenters, recyclerView, new SparseBooleanArray(), PresentersFragment.this);
                            recyclerView.setAdapter(adapter);
                            // New results: their next page is 1.
                            OfflinePinStore.getInstance(getContext()).resetCount("presenters_main");
                        }
                        // Both the success and error paths hide the progress bar and clear
                        // the request-ongoing flag, so scroll load-more is possible again afterwards.
                        progressBar.setVisibility(View.INVISIBLE);
                        OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not perform you search at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
            }
        });

        // A 9-second timeout with no retries sends a slow search to the error listener once,
        // without resending it.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000,
                0,
                1));

        queue.add(stringRequest);

    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return false;
    }

    public void showLoadingMore(){
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(1).scaleY(1).alpha(1.0f).setDuration(500).start();
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the outer container visible while only the loading row shrinks away, so the row that
     * can be tapped to load more stays in place after an error.
     */
    public void hideLoadingMore(){
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(0).scaleY(0).alpha(0.0f).setDuration(500).start();
        loadingMoreLayout.setVisibility(View.GONE);
    }

    public void showLoadMoreContainer(){
        loadMoreContainer.animate().scaleX(1).scaleY(1).alpha(1.0f).setDuration(500).start();
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole container but leaves the inner loading row marked visible, so the next
     * showLoadMoreContainer brings both back together.
     */
    public void hideLoadMoreContainer(){
        loadMoreContainer.animate().scaleX(0).scaleY(0).alpha(0.0f).setDuration(500).start();
        loadMoreContainer.setVisibility(View.GONE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows pinned presenters instead of the server list. A new PresenterLoader, built the same
     * way as in loadPresenters, is told to display the presenter_bookmarks_model entries using
     * bookmarkFlags. Unlike loadPresenters, this leaves search mode and the request-ongoing flag
     * as they are.
     */
    public void loadBookmarks(){
        progressBar.setVisibility(View.VISIBLE);
        String presenterEndpoint = VohApi.presentersUrl(0);
        PresenterLoader presenterLoader = new PresenterLoader(recyclerView, adapter, tag, progressBar, messageText, presenters,
                swipeRefresh, getContext(), presenterEndpoint, getContext().getString(com.garmelin.tpmobi.vohm_native.R.string.presenters_parent_preference),
                getContext().getString(com.garmelin.tpmobi.vohm_native.R.string.presenters_model), false, coordinatorLayout);
        presenterLoader.displayBookmarks(getContext().getString(R.string.presenter_bookmarks_model), bookmarkFlags , PresentersFragment.this);
    }

    /**
     * Used by the refresh, retry and switch-off paths: it clears the request-ongoing flag and then
     * loads page 0.
     */
    public void reloadPresenters(Boolean shouldLoadPresenters){
        OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
        loadPresenters(shouldLoadPresenters);
    }

    /**
     * Fetches the next page of a search and appends it. Online, incrementCount advances
     * "presenters_main" and returns the page to ask for, so the first call after searchPresenters
     * resets the counter asks for page 1. Offline, the unpaged search URL is requested. An empty
     * or non-array reply adds nothing and shows no message.
     */
    public void loadMoreSearch(String query, boolean isConnected){
        loadMoreProgressBar.setVisibility(View.VISIBLE);
        String rawQuery = query;
        try {
            query = URLEncoder.encode(query, "UTF-8");
            lastSearchQuery = rawQuery;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(true);
        final String url = (!isConnected) ? VohApi.presentersSearchUrl(query) :
                VohApi.presentersSearchUrl(query, OfflinePinStore.getInstance(getContext()).incrementCount("presenters_main"));

        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        if (response.isEmpty() || response.equals("\"[]\"") || response.equals("[]") || !response.startsWith("[")) {
                        } else {
                            Log.e(tag, "Response is not empty");
                            List<PresenterApiModel> newPresenters = new ArrayList<PresenterApiModel>(Arrays.asList(gson.fromJson(response, PresenterApiModel[].class)));
                            presenters.addAll(newPresenters);
                            // The insert range starts at the old end of the list, which holds only
                            // while presenters is the list the adapter shows.
                            adapter.notifyItemRangeInserted(adapter.getItemCount() - newPresenters.size(), newPresenters.size());
                        }
                        loadMoreProgressBar.setVisibility(View.INVISIBLE);
                        OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                loadMoreProgressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not load more at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
            }
        });

        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000,
                0,
                1));

        queue.add(stringRequest);
    }


    /**
     * Fetches the next page of the full presenter list and appends it. It shares the
     * "presenters_main" counter with search paging, so a search reset also rewinds this paging.
     */
    public void loadMorePresenters(Boolean networkStatus){
        showLoadingMore();
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(true);
        final String url = VohApi.presentersUrl(OfflinePinStore.getInstance(getContext()).incrementCount("presenters_main"));

        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        if (response.isEmpty() || response.equals("\"[]\"") || response.equals("[]") || !response.startsWith("[")) {
                            Log.e(tag, "Response is EMPTY");
                        } else {
                            Log.e(tag, "Response is not empty");
                            List<PresenterApiModel> newPresenters = new ArrayList<PresenterApiModel>(Arrays.asList(gson.fromJson(response, PresenterApiModel[].class)));
                            presenters.addAll(newPresenters);
                            // getItemCount() already includes the new rows. Example: 20 old rows
                            // plus 10 new gives a count of 30, so positions 20 to 29 are announced
                            // as inserted.
                            adapter.notifyItemRangeInserted(adapter.getItemCount() - newPresenters.size(), newPresenters.size());
                        }
                        // Success hides the container. The request-ongoing flag is cleared below, so scrolling
                        // on pages again, as loadPresenters, reloadPresenters, a search or an error
                        // clears it.
                        hideLoadMoreContainer();
                        OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On error the container stays visible while the loading row is hidden, so the row
                // can be tapped again to retry.
                showLoadMoreContainer();
                hideLoadingMore();
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not load more at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setPresentersRequestOngoing(false);
            }
        });

        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000,
                0,
                1));

        queue.add(stringRequest);
    }


    @Override
    public void onResume() {
        // The refresh item is disabled while the progress bar is visible. Any exception is
        // swallowed, such as a host activity that is not AudioParentActivity or a menu without
        // action_refresh, so super.onResume() still runs.
        try {
            if (((AudioParentActivity) getActivity()).optionsMenu != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    ((AudioParentActivity) getActivity()).optionsMenu.findItem(com.garmelin.tpmobi.vohm_native.R.id.action_refresh).setEnabled(false);
                } else {
                    if (isAdded()) {
                        ((AudioParentActivity) getActivity()).optionsMenu.findItem(com.garmelin.tpmobi.vohm_native.R.id.action_refresh).setEnabled(true);
                    }
                }
            }
        } catch (Exception ex) {
        }
        super.onResume();
    }

}
