/*
 * Lists topics in a RecyclerView and pages more in as the user scrolls or taps load-more. First
 * loads, refreshes and the pinned view go to TopicsLoader, which receives the fragment's views,
 * topics list, adapter and the fragment itself. Next pages are fetched here with Volley, parsed
 * with Gson and appended to topics. OfflinePinStore holds the shared state: a request-ongoing flag
 * stops overlapping page loads, a search-mode flag picks search paging over plain paging, and the
 * "topics_main" counter supplies page numbers. The touch, swipe and load-more-layout handlers
 * reread the network flag from preferences, while the load-more button uses the value read once at
 * view creation.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

public class TopicsFragment2 extends android.support.v4.app.Fragment {

    /**
     * The page loaders append to topics and then report the insert to adapter at its end. This
     * relies on adapter showing this same list, so that its count already includes the new items.
     */
    public List<TopicApiModel> topics;
    /**
     * The switch puts key 2334 when turned on and deletes it when turned off. The map is handed to
     * loadSelectedTopics.
     */
    public SparseBooleanArray bookmarkSelections = new SparseBooleanArray();
    /**
     * Serves as the log tag and is also passed to every TopicsLoader.
     */
    public String tag = TopicsFragment2.class.getName();
    protected View rootView;
    Button loadMoreButton;
    RecyclerView topicsRecycler;
    RecyclerView.Adapter adapter;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences preferences;
    /**
     * Holds the unencoded text of the last search given to loadMoreTopics and stays null until
     * then. The scroll listener pages search results only once it is set.
     */
    String searchQuery;
    FrameLayout cardView;
    LinearLayout loadMoreContainer;
    /**
     * Set by the pin switch, true when on and false when off.
     */
    boolean pinned;
    private ConstraintLayout loadingMoreLayout, loadMoreLayout;
    ProgressBar progressBar, loadMoreProgress;
    TextView messageView;
    SwitchCompat pinSwitch;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_topics, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        loadMoreContainer = (LinearLayout) rootView.findViewById(R.id.mainLayoutLoadMore);
        loadMoreProgress = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        loadingMoreLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_LoadingMore);
        loadMoreLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_LoadMore);
        loadMoreButton = (Button) rootView.findViewById(R.id.btnLoadMore);
        pinSwitch = (SwitchCompat) rootView.findViewById(R.id.switchPin);
        topicsRecycler = (RecyclerView) rootView.findViewById(R.id.rev_topicsRecycler);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRef);
        messageView = (TextView) rootView.findViewById(R.id.txtMsg);
        loadMoreButton = (Button) rootView.findViewById(R.id.btnLoadMore);
        cardView = (FrameLayout) rootView.findViewById(R.id.cardView);

        // All handlers read the same private preferences file, named by the app_preference
        // resource.
        preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        // The load-more button listener captures this value, so it keeps the status from view
        // creation even if the preference changes later.
        final boolean networkStatus = preferences.getBoolean(getString(R.string.network_status_preference), false);

        // Touching the message hides it and reloads with a freshly read network status. The reload
        // runs on the first touch event, not on a finished click.
        messageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkStatus = preferences.getBoolean(getString(R.string.network_status_preference), false);


                swipeRefresh.setRefreshing(true);
                view.setVisibility(View.GONE);
                refreshTopics(networkStatus);
                return true;
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        topicsRecycler.setLayoutManager(mLayoutManager);

        // A count of zero or less disables the switch, so the pinned view cannot be turned on.
        if (OfflinePinStore.getOfflineSectionCount(getContext(), false) <= 0) pinSwitch.setEnabled(false);

        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean switchOn) {
                progressBar.setVisibility(View.VISIBLE);
                if (switchOn) {
                    bookmarkSelections.put(2334, true);
                    pinned = true;
                    loadBookmarks();
                } else {
                    bookmarkSelections.delete(2334);
                    pinned = false;
                    refreshTopics(true);
                }
                OfflinePinStore.setShowingTopicPins(getContext(), true);
            }
        });

        // The pull gesture is disabled, so the listener below takes effect only once
        // setEnabled(true) is called.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkStatus = preferences.getBoolean(TopicsFragment2.this.getString(R.string.network_status_preference), false);


                swipeRefresh.setRefreshing(true);
                refreshTopics(networkStatus);
            }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextPage(networkStatus);
            }
        });

        // Shows the loading layout, then pages with a freshly read status. loadNextPage calls
        // showLoadingMore again, which only re-runs the same animation.
        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean status = preferences.getBoolean(getString(R.string.network_status_preference), false);

                showLoadingMore();
                loadNextPage(status);
            }
        });

        topicsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Loads the next page only when the last fully visible row is the item count minus one (19 with 20
                // items), no request ongoing, not offline, and dy is nonzero, so a callback with no
                // vertical movement never loads.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1
                        && !OfflinePinStore.getInstance(getContext()).isTopicsRequestOngoing()
                        && !OfflinePinStore.isOfflineMode(getContext())
                        && dy != 0) {
                    // Search mode pages the search results with the stored searchQuery, once set;
                    // otherwise it pages the plain topics with false.
                    if (OfflinePinStore.getInstance(getContext().getApplicationContext()).isSearchMode() && searchQuery != null) {
                        loadMoreTopics(searchQuery, true);
                    } else loadNextPage(false);
                    showLoadMore();
                } else if (layoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 2
                        && layoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                    // With 20 items, row 18 fully visible and row 19 only partly visible means the
                    // user has moved back from the end, so the load-more container collapses.
                    hideLoadMore();
                }
            }
        });



        // Online, the network is always used. Offline, it is still used when getCounter() is above
        // 1: a counter of 1 gives false and 2 gives true. The card is shown whenever the stored
        // status is offline.
        boolean useNetwork = true;
        if (!networkStatus) {
            cardView.setVisibility(View.VISIBLE);

            if (OfflinePinStore.getInstance(getContext().getApplicationContext()).getCounter() <= 1)
                useNetwork = false;

        } else {
            cardView.setVisibility(View.GONE);
        }


        loadTopics(useNetwork);


        return rootView;
    }

    /**
     * Clears the request-ongoing and search flags first, so the scroll listener goes back to
     * loadNextPage paging.
     */
    public void loadTopics(Boolean networkStatus) {
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);
        String url = VohApi.topicsUrl();

        // The final argument is false for every TopicsLoader built in this class. This variant
        // also gets the load-more button and the fragment.
        new TopicsLoader(topicsRecycler, adapter, tag, progressBar, messageView,
                topics, swipeRefresh, getContext(), url,
                getActivity().getApplicationContext().getString(R.string.topics_parent_preference),
                getActivity().getApplicationContext().getString(R.string.topics_model),
                false)
                .loadTopicsWithButton(networkStatus, false, loadMoreButton, this);
    }

    /**
     * Fetches search results and appends them to topics. Unpaged, it asks for the first search
     * URL. Paged, it asks for the next page number.
     */
    public void loadMoreTopics(String search, boolean paged) {

        try {
            // "UTF-8" is always supported in Java, so the catch is not expected to run.
            // searchQuery keeps the typed text, as the next page encodes it again.
            searchQuery = search;
            // Form encoding, so "a b" becomes "a+b". If the catch ever ran, the raw text would be
            // sent.
            search = URLEncoder.encode(search, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        loadMoreProgress.setVisibility(View.VISIBLE);
        // The request-ongoing flag keeps the scroll listener from asking for another page meanwhile.
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(true);


        // A new RequestQueue is created on every call.
        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());

        // The paged path takes its page number from incrementCount("topics_main"). loadNextPage
        // uses the same key, so both share one counter.
        String url = !paged ? VohApi.topicsSearchUrl(search) : VohApi.topicsSearchUrl(search, OfflinePinStore.getInstance(getContext()).incrementCount("topics_main"));

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,

                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                        // A body is used only when it is non-empty, is neither [] nor the quoted
                        // "[]", and starts with '['. Any other body, such as an object or plain
                        // text, adds nothing, though the spinner and flag below are still reset.
                        if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {

                            Log.e(tag, "Response is not empty");
                            List<TopicApiModel> newTopics = new ArrayList<>(Arrays.asList(gson.fromJson(response, TopicApiModel[].class)));

                            topics.addAll(newTopics);
                            // Arguments are the old item count and the number of new items. For example,
                            // 10 and 5 new gives 10 and 5.
                            adapter.notifyItemRangeInserted(adapter.getItemCount() - newTopics.size(), newTopics.size());

                        }

                        loadMoreProgress.setVisibility(View.INVISIBLE);

                        // topicsRequestOngoing is cleared on both success and failure.
                        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);


                    }
                }, new com.android.volley.Response.ErrorListener() {
            // On failure, no items are added, the spinner is hidden and a snackbar is shown.
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                loadMoreProgress.setVisibility(View.INVISIBLE);
                MessageNotifier notificationHelper = MessageNotifier.getInstance(getContext());
                // The cast requires getActivity() to be an AudioParentActivity; the snackbar attaches to its
                // parentLayout.
                notificationHelper.showSnackbar("Could not load more at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag, "Error " + (error != null ? error.getMessage() : "An unknown error occurred"));

                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);
            }
        });

        // Zero retries with multiplier 1.0 gives exactly one attempt, which is abandoned after 9
        // seconds.
        int socketTimeout = 9000;//9 seconds
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout, 0, 1.0F);
        request.setRetryPolicy(policy);
        queue.add(request);
    }

    /**
     * Makes the container visible and brings the loading layout back to full scale and opacity
     * over 500 ms. This undoes the collapse left by hideLoadingMore.
     */
    public void showLoadingMore() {
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(1f).scaleY(1f).alpha(1)
                .setDuration(500).start();
        loadingMoreLayout.setVisibility(View.VISIBLE);

    }

    /**
     * The container stays visible. The loading layout is set to scale 0 and alpha 0 and is made
     * GONE at once, so it stays collapsed until showLoadingMore restores it.
     */
    public void hideLoadingMore() {
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate().scaleX(0f).scaleY(0f).alpha(0)
                .setDuration(500).start();
        loadingMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the whole container to full scale and opacity, which undoes hideLoadMore's
     * collapse, and shows the loading layout inside it.
     */
    public void showLoadMore() {
        loadMoreContainer.animate().scaleX(1f).scaleY(1f).alpha(1)
                .setDuration(500).start();
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Collapses and hides the whole container. The loading layout inside it is left VISIBLE, so
     * showing the container again brings it back too.
     */
    public void hideLoadMore() {
        loadMoreContainer.animate().scaleX(0f).scaleY(0f).alpha(0)
                .setDuration(500).start();
        loadMoreContainer.setVisibility(View.GONE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the bookmarks model key and the current bookmarkSelections, with or without key 2334,
     * depending on the switch.
     */
    public void loadBookmarks() {
        String url = VohApi.topicsUrl();

        new TopicsLoader(topicsRecycler, adapter, tag, progressBar, messageView,
                topics, swipeRefresh, getContext(), url,
                getContext().getString(R.string.topics_parent_preference),
                getContext().getString(R.string.topics_model),
                false)
                .loadSelectedTopics(getContext().getString(R.string.bookmarks_model), bookmarkSelections, this);
    }

    /**
     * Clears the same two flags as loadTopics but calls the loader's loadTopics, which gets no
     * load-more button.
     */
    public void refreshTopics(Boolean networkStatus) {
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);
        String url = VohApi.topicsUrl();

        new TopicsLoader(topicsRecycler, adapter, tag, progressBar, messageView,
                topics, swipeRefresh, getContext(), url,
                getActivity().getApplicationContext().getString(R.string.topics_parent_preference),
                getContext().getString(R.string.topics_model),
                false)
                .loadTopics(networkStatus, this);
    }

    /**
     * Pages the plain topics list. The flag is set before the request is queued, so the scroll
     * listener cannot start a second page until a response or error clears it.
     */
    public void loadNextPage(Boolean networkStatus) {

        showLoadingMore();
        OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(true);


        com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());

        // The page number comes from the same counter that paged search uses.
        String url = VohApi.topicsUrl(OfflinePinStore.getInstance(getContext()).incrementCount("topics_main"));

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                // Uses the same body test as loadMoreTopics, but here an unusable body is also
                // logged as empty.
                if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") && response.startsWith("[")) {

                    Log.e(tag, "Response is not empty");
                    List<TopicApiModel> newTopics = new ArrayList<>(Arrays.asList(gson.fromJson(response, TopicApiModel[].class)));
                    topics.addAll(newTopics);
                    adapter.notifyItemRangeInserted(adapter.getItemCount() - newTopics.size(), newTopics.size());

                } else {
                    Log.e(tag, "Response is EMPTY");
                }


                // On success the container collapses, whether or not items were added.
                hideLoadMore();

                // The request-ongoing flag is cleared on both success and failure.
                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On error the container is shown again and the loading layout collapses, so the
                // load-more controls stay on screen.
                showLoadMore();
                hideLoadingMore();
                MessageNotifier notificationHelper = MessageNotifier.getInstance(getContext());
                notificationHelper.showSnackbar("Could not load more at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag, "Error " + (error != null ? error.getMessage() : "An unknown error occurred"));

                OfflinePinStore.getInstance(getContext()).setTopicsRequestOngoing(false);
            }
        });

        // Like search paging, this makes one attempt with a 9-second timeout.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000, 0, 1.0F));
        queue.add(request);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Any exception, including the cast of getActivity() failing, is ignored so that super.onResume() still
        // runs.
        try {
            if (((AudioParentActivity) getActivity()).optionsMenu != null) {
                // Refresh is disabled while progressBar is visible. Otherwise it is enabled only
                // when isAdded() is true, and left unchanged when isAdded() is false.
                if (progressBar.getVisibility() == View.VISIBLE) {

                    ((AudioParentActivity) getActivity())
                            .optionsMenu
                            .findItem(R.id.action_refresh).setEnabled(false);
                } else if (isAdded()) {
                    ((AudioParentActivity) getActivity())
                            .optionsMenu
                            .findItem(R.id.action_refresh).setEnabled(true);
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        // Runs after the menu check and is reached even when that check throws.
        super.onResume();
    }
}
