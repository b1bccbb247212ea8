/*
 * Shows the series list in a RecyclerView and hands full loads to TopicsLoader, which loads from
 * the server or from offline pins depending on a stored network-status flag. A pin switch swaps
 * the list between pinned bookmarks and the full series, and swipe-to-refresh or a touch on the
 * message text reloads it. Search and further pages are fetched directly with Volley: a search
 * replaces the topics list and adapter, and later pages append to that list. OfflinePinStore's
 * request-ongoing and search-mode flags decide whether the scroll listener pages automatically,
 * and whether it pages the search or the plain series.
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
import android.view.MenuItem;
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

import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopicsFragment extends android.support.v4.app.Fragment {
    /**
     * Full class name, used as the log tag and passed to every TopicsLoader.
     */
    public String TAG = TopicsFragment.class.getName();
    private View rootView;
    RecyclerView recyclerView;
    /**
     * Current topics list: search replaces it and both paging methods append to it, so it must be
     * non-null before a page arrives.
     */
    List<TopicApiModel> topics;
    /**
     * Search swaps in a new TopicListAdapter here, while paging only notifies it of inserted
     * ranges.
     */
    RecyclerView.Adapter adapter;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    TextView messageText;
    CoordinatorLayout coordinatorLayout;
    FrameLayout cardView;
    Button loadMoreButton;
    LinearLayout mainLoadMoreLayout;
    private ConstraintLayout loadingMoreLayout;
    private ConstraintLayout loadMoreLayout;
    ProgressBar loadMoreProgressBar;
    SharedPreferences preferences;
    SwitchCompat pinSwitch;
    /**
     * Selection keys handed to TopicsLoader.loadBookmarks. The pin switch adds key 2334 when
     * turned on and removes it when turned off.
     */
    public SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * True while the pin switch is on and bookmarks are shown.
     */
    boolean pinned;
    /**
     * Raw, unencoded text of the last search, stored before encoding so that paging can encode it
     * once more without double-encoding. Null until the first search.
     */
    String searchQuery;
    /**
     * Copy of the stored network-status flag taken when the view is built. The listeners below
     * read the preference again instead of using it.
     */
    boolean networkStatus = false;

    /**
     * Stores the section number under "section_number" in the arguments bundle, which the
     * framework keeps when the fragment is recreated.
     */
    public static TopicsFragment newInstance(int sectionNumber) {
        TopicsFragment fragment = new TopicsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_topics, container, false);
        recyclerView = rootView.findViewById(R.id.rev_topicsRecycler);
        progressBar = rootView.findViewById(R.id.progressBar);
        mainLoadMoreLayout = rootView.findViewById(R.id.mainLayoutLoadMore);
        loadMoreProgressBar = rootView.findViewById(R.id.progressBarLoad);
        loadingMoreLayout = rootView.findViewById(R.id.cl_LoadingMore);
        loadMoreLayout = rootView.findViewById(R.id.cl_LoadMore);
        loadMoreButton = rootView.findViewById(R.id.btnLoadMore);
        pinSwitch = rootView.findViewById(R.id.switchPin);
        loadMoreProgressBar = rootView.findViewById(R.id.progressBarLoad);
        loadMoreButton = rootView.findViewById(R.id.btnLoadMore);
        cardView = rootView.findViewById(R.id.cardView);
        swipeRefresh = rootView.findViewById(R.id.swipeRef);
        messageText = rootView.findViewById(R.id.txtMsg);
        // The host activity must be an AudioParentActivity, or this cast throws
        // ClassCastException.
        coordinatorLayout = ((AudioParentActivity) getActivity()).parentLayout;

        // Pull-to-refresh starts disabled, so the refresh listener below fires only after it is
        // enabled.
        swipeRefresh.setEnabled(false);

        preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        // Defaults to false when the key is missing, which leads to the offline branch below.
        boolean isOnline = preferences.getBoolean(getString(R.string.network_status_preference), false);
        networkStatus = isOnline;
        //Use a linear layout manager for the recyclerview
        final LinearLayoutManager manager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(manager);

        // With no offline pinned sections (a count of zero or less), the pin switch is disabled
        // and the bookmark view cannot be chosen.
        if(OfflinePinStore.getOfflineSectionCount(getContext(), true) <=0) {
            pinSwitch.setEnabled(false);
        }

        //Listen for switchPin press
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Re-reads the flag on each toggle, so the current status is used rather than the
                // one read when the view was built.
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean isOnline = preferences.getBoolean(getString(R.string.network_status_preference), false);
                progressBar.setVisibility(View.VISIBLE);
                // Turning on loads bookmarks with key 2334 in selectedItems and records the choice
                // in OfflinePinStore. Turning off removes the key, reloads the full list and
                // records that choice.
                if (b){
                    pinned = true;
                    selectedItems.put(2334, true);
                    loadBookmarks();

                    //Set the corresponding settings on pinSwitch
                    OfflinePinStore.setShowingSeriesPins(getContext(), true);

                } else {
                    pinned = false;
                    selectedItems.delete(2334);
                    reloadTopics(isOnline);

                    //Set the corresponding setting
                    OfflinePinStore.setShowingSeriesPins(getContext(), false);

                }
            }
        });

        messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean isOnline = preferences.getBoolean(getString(R.string.network_status_preference), false);
                // Touching the message hides it, shows the refresh spinner and reloads. Returning
                // true consumes the touch.
                swipeRefresh.setRefreshing(true);
                view.setVisibility(View.GONE);
                reloadTopics(isOnline);
                return true;
            }
        });

        //Implement the swipe refreshLayout
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean isOnline = preferences.getBoolean(TopicsFragment.this.getString(R.string.network_status_preference), false);
                swipeRefresh.setRefreshing(true);
                reloadTopics(isOnline);
            }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses isOnline as read when the view was created, unlike the load-more layout
                // below, which reads the preference again.
                loadNextPage(isOnline);
            }
        });

        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean isOnline = preferences.getBoolean(getString(R.string.network_status_preference), false);
                showLoadingMore();
                loadNextPage(isOnline);
            }
        });

        //Decide whether to load topics
        Boolean load = false;
        // The stored flag alone decides: offline loads the pins, online the server.
        if (isOnline) {
            cardView.setVisibility(View.GONE);

            load = true;
        } else {
            cardView.setVisibility(View.VISIBLE);

        }
        // loadSeriesTopics also resets the request-ongoing and search-mode flags before the loader
        // runs.
        loadSeriesTopics(load);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging fires only when the last fully visible row is the adapter's final item,
                // no request is running, offline mode is off and dy is non-zero. RecyclerView also
                // calls onScrolled with dy 0 after layout changes, and those calls are skipped.
                // Example: with 20 items, last fully visible position 19 triggers a load, while
                // position 18 with row 19 partly visible hides the load-more bar instead.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                //Load more data if the recycler reaches the end
                if ((layoutManager.findLastCompletelyVisibleItemPosition()) == recyclerView.getAdapter().getItemCount() - 1
                        && !OfflinePinStore.getInstance(getContext()).isTopicsRequestOngoing()
                        && !OfflinePinStore.isOfflineMode(getContext()) && dy != 0) {

                    // While a search is active and has run, paging continues that search with the
                    // stored unencoded query. Otherwise it requests the next series page.
                    if (OfflinePinStore.getInstance(getContext().getApplicationContext()).isSearchMode() && searchQuery != null) {
                        loadMoreSearch(searchQuery, true);
                    } else {
                        loadNextPage(false);
                    }

                    // The bar is shown after the request is queued, on both the search and the
                    // series path.
                    showLoadMore();
                } else if ((layoutManager.findLastCompletelyVisibleItemPosition()) == recyclerView.getAdapter().getItemCount() - 2
                        && (layoutManager.findLastVisibleItemPosition()) == recyclerView.getAdapter().getItemCount() - 1) {
                    hideLoadMore();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void loadSeriesTopics(Boolean isOnline) {
        // Clearing both flags before a full load keeps a stale request flag from blocking scroll
        // paging. It also sends later scrolls to plain series paging instead of search paging.
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);
        //Set the last pinned value
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);
        String loadAllSeriesUrl;
        loadAllSeriesUrl = VohApi.seriesUrl();
        //Pass the load more button to the topicstoadapter for referencing
        TopicsLoader topicsLoader = new TopicsLoader(recyclerView, adapter, TAG, progressBar, messageText, topics, swipeRefresh, getContext(),
                loadAllSeriesUrl, getActivity().getApplicationContext().getString(R.string.series_parent_preference), getActivity().getApplicationContext().getString(R.string.series_model), false);
        // The loader gets this fragment's current recycler, adapter, topics list, views, load-more
        // button and the fragment itself, and does the initial load with them.
        topicsLoader.loadTopics(isOnline, true, loadMoreButton, this);

    }

    /**
     * series true asks for a paged search URL, series false for an unpaged one. Results replace
     * the whole list.
     */
    public void search(String queryString, boolean series) {
        progressBar.setVisibility(View.VISIBLE);
        try {
            // The raw text is saved before encoding, and if encoding throws, the raw text is sent
            // unchanged. Example: "holy spirit" is stored as typed and sent as "holy+spirit".
            searchQuery = queryString;
            queryString = URLEncoder.encode(queryString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //If we are only searching a series
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        // With series true, the page is the value returned by OfflinePinStore's incrementCount for
        // "series_main".
        String url = ((!series) ? VohApi.seriesSearchUrl(queryString) : VohApi.seriesSearchUrl(queryString,
                OfflinePinStore.getInstance(getContext()).incrementCount("series_main")));
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Check incase response is empty
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                // A response is used only if it is non-empty, is neither [] nor the quoted string
                // "[]", and starts with "[". Anything else counts as no matches.
                if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {
                    //Deserialize the response here
                    Log.e(TAG, "Response is not empty");

                    // Replaces topics and the adapter outright, so earlier results and any
                    // selection are dropped. The new adapter starts with an empty
                    // SparseBooleanArray.
                    topics = new ArrayList<>(Arrays.asList(gson.fromJson(response, TopicApiModel[].class)));
                    //Initialize the adapter and layout

                    android.view.animation.LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                    recyclerView.setLayoutAnimation(animation);
                    adapter = new TopicListAdapter(topics, recyclerView, new SparseBooleanArray(), TopicsFragment.this);
                    recyclerView.setAdapter(adapter);
                    // New results: their next page is 1.
                    OfflinePinStore.getInstance(getContext()).resetCount("series_main");

                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    //The list is obviously empty

                    MessageNotifier.getInstance(getContext()).showSnackbar("No records matched your search query", ((AudioParentActivity) getActivity()).parentLayout);
                    progressBar.setVisibility(View.INVISIBLE);

                }

                // The request-ongoing flag is cleared on success and on error alike, so scroll
                // paging is unblocked either way.
                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not perform your search at this time", ((AudioParentActivity) getActivity()).parentLayout);

                Log.d(TAG, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);

            }
        });

        //Add timeout to the request
        int socketTimeout = 9000;
        // A 9000 ms timeout with zero retries and a backoff multiplier of 1.0 means a slow request
        // fails once after 9 seconds instead of being repeated.
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
                0, 1.0f);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    /**
     * Shows the outer load-more container, and scales and fades the loading layout in over 500 ms.
     */
    public void showLoadingMore() {
        mainLoadMoreLayout.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(1F).scaleY(1F).alpha(1F).setDuration(500).start();
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the outer container visible and hides the loading layout, starting a 500 ms shrink and
     * fade.
     */
    public void hideLoadingMore() {
        mainLoadMoreLayout.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(0F).scaleY(0F).alpha(0F).setDuration(500).start();
        loadingMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the outer container with a 500 ms grow and fade-in, and makes the inner layout
     * visible too, so both levels show.
     */
    public void showLoadMore(){
        mainLoadMoreLayout.animate().scaleX(1F).scaleY(1F).alpha(1F).setDuration(500).start();
        mainLoadMoreLayout.setVisibility(View.VISIBLE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole bar through the outer container only, leaving the inner layout visible, so
     * showLoadMore has only the outer one to restore.
     */
    public void hideLoadMore() {
        mainLoadMoreLayout.animate().scaleX(0F).scaleY(0F).alpha(0F).setDuration(500).start();
        mainLoadMoreLayout.setVisibility(View.GONE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same series URL and preference keys as the other loads, plus the bookmarks model
     * key and selectedItems, which decide what the loader shows.
     */
    public void loadBookmarks() {
        progressBar.setVisibility(View.VISIBLE);
        String loadAllSeriesUrl;
        loadAllSeriesUrl = VohApi.seriesUrl();
        TopicsLoader topicsLoader = new TopicsLoader(recyclerView, adapter, TAG, progressBar, messageText, topics,
                swipeRefresh, getContext(), loadAllSeriesUrl, getContext().getString(R.string.series_parent_preference), getContext().getString(R.string.series_model), false);
        topicsLoader.loadBookmarks(getContext().getString(R.string.bookmarks_model), selectedItems, this);

    }

    /**
     * Same flag reset as loadSeriesTopics, then hands the reload to TopicsLoader with the online
     * flag the caller read.
     */
    public void reloadTopics(Boolean isOnline) {
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);

        //Set the last pinned value
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);

        String loadAllSeriesUrl;
        loadAllSeriesUrl = VohApi.seriesUrl();
        TopicsLoader topicsLoader = new TopicsLoader(recyclerView, adapter, TAG, progressBar, messageText, topics,
                swipeRefresh, getContext(), loadAllSeriesUrl, getActivity().getApplicationContext().getString(R.string.series_parent_preference),
                getActivity().getApplicationContext().getString(R.string.series_model), false);
        topicsLoader.reloadTopics(isOnline, this);

    }

    public void loadMoreSearch(String queryString, boolean series) {

        // Uses the small progress bar, so the current results stay on screen while more load.
        loadMoreProgressBar.setVisibility(View.VISIBLE);
        // The request-ongoing flag keeps the scroll listener from asking for another page meanwhile.
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(true);
        try {
            searchQuery = queryString;
            queryString = URLEncoder.encode(queryString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //If we are only searching a series
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        // The scroll listener calls this with series true, so each scrolled page uses the next
        // "series_main" counter value.
        String url = ((!series) ? VohApi.seriesSearchUrl(queryString) : VohApi.seriesSearchUrl(queryString,
                OfflinePinStore.getInstance(getContext()).incrementCount("series_main")));
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Check incase response is empty
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                // Same acceptance test as search. A rejected page shows the no-match snackbar but
                // keeps the results already listed.
                if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {
                    //Deserialize the response here
                    Log.e(TAG, "Response is not empty");

                    // Appends and notifies only the new range. Example: 20 rows plus 10 new gives
                    // a count of 30, so rows 20 to 29 are announced as inserted. This requires the
                    // adapter's count to already include the appended rows.
                    List<TopicApiModel> newTopics = new ArrayList<>(Arrays.asList(gson.fromJson(response, TopicApiModel[].class)));
                    topics.addAll(newTopics);
                    adapter.notifyItemRangeInserted(adapter.getItemCount() - newTopics.size(), newTopics.size());

                } else {
                    //The list is obviously empty

                    MessageNotifier.getInstance(getContext()).showSnackbar("No records matched your search query", ((AudioParentActivity) getActivity()).parentLayout);

                }

                loadMoreProgressBar.setVisibility(View.INVISIBLE);
                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                loadMoreProgressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not perform your search at this time", ((AudioParentActivity) getActivity()).parentLayout);

                Log.d(TAG, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);

            }
        });

        //Add timeout to the request
        int socketTimeout = 9000;
        // Same single-attempt, 9-second policy as search.
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
                0, 1.0f);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    /**
     * Shows the loading indicator and marks a request as ongoing before sending, so the scroll
     * listener starts no second page request meanwhile.
     */
    public void loadNextPage(Boolean online) {
        showLoadingMore();
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(true);
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        // The page number is whatever incrementCount("series_main") returns. search resets this
        // counter after new results.
        String url = VohApi.seriesUrl(OfflinePinStore.getInstance(getContext()).incrementCount("series_main"));
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Check incase response is empty
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                // A rejected or empty page adds nothing, but the bar is still hidden below.
                if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {
                    //Deserialize the response here
                    Log.e(TAG, "Response is not empty");
                    List<TopicApiModel> newTopics = new ArrayList<>(Arrays.asList(gson.fromJson(response, TopicApiModel[].class)));
                    topics.addAll(newTopics);
                    // Same range arithmetic as loadMoreSearch, assuming the adapter's count
                    // already includes the new rows.
                    adapter.notifyItemRangeInserted(adapter.getItemCount() - newTopics.size(), newTopics.size());

                }
                hideLoadMore();
                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On failure the load-more bar returns and the spinner goes, so the user can tap
                // to try again.
                showLoadMore();
                hideLoadingMore();
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not load more at this time", ((AudioParentActivity) getActivity()).parentLayout);

                Log.d(TAG, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);

            }
        });

        //Add timeout to the request
        int socketTimeout = 9000;
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
                0, 1.0f);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);

    }


    @Override
    public void onResume() {
        // Any exception while updating the menu is swallowed, so super.onResume() is always reached.
        try {
            // The cast requires an AudioParentActivity. A null optionsMenu leaves the refresh item
            // as it is.
            if (((AudioParentActivity) getActivity()).optionsMenu != null) {
                MenuItem refresh;
                refresh = ((AudioParentActivity) getActivity()).optionsMenu.findItem(R.id.action_refresh);
                // The refresh item is disabled while the main progress bar is visible. It is
                // re-enabled only when the bar is not visible and isAdded() returns true.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    if (isAdded()) {
                        refresh.setEnabled(true);
                    }
                } else {
                    refresh.setEnabled(false);
                }
            }
        } catch (Exception exc) {
            //Do nothing
        }
        super.onResume();
    }
}
