/*
 * Shows a paged list of audio items in a RecyclerView. The first page is loaded through
 * AudioListController, and later pages or search results are fetched with Volley, parsed with Gson
 * and added to the list. OfflinePinStore holds state shared by all of these paths: its
 * audio-loaded flag marks a request in flight and blocks scroll paging, its search-mode flag
 * chooses between plain paging and search paging, and its "all_audios" counter supplies the page
 * number for both. Scrolling to the last row, tapping the footer or a failed page leads back into
 * loadMore or searchNextPage. The expand, collapse and show methods switch the footer between its
 * loading area and its retry area.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AudioListFragment extends android.support.v4.app.Fragment {


    /**
     * Serves as the tag for every Log call in this class and is also passed to
     * AudioListController.
     */
    public String tag = AudioListFragment.class.getName();

    ProgressBar progressBar;


    /**
     * loadingMoreLayout is shown while a page loads; tapping loadMoreLayout shows the loading
     * state and calls loadMore again.
     */
    private ConstraintLayout loadingMoreLayout, loadMoreLayout;
    LinearLayout loadMoreContainer;
    ProgressBar loadMoreProgressBar;
    Button loadMoreButton;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    /**
     * Backing list for the adapter. loadMore and searchNextPage append to it, while a successful
     * searchAudios replaces both this list and the adapter, so both fields must be read at the
     * moment of use and not cached.
     */
    List<AudioApiModel> audios = new LinkedList<>();
    SwipeRefreshLayout swipeRefresh;
    TextView messageText;
    SharedPreferences preferences;
    /**
     * Holds the last query as typed; searchNextPage encodes it. It is null until a search has
     * run.
     */
    String lastSearchQuery;
    public CoordinatorLayout parentLayout;

    /**
     * Reloads the audios list.
     */
    private void reloadAudios(Boolean networkStatus) {
        // Clearing the busy flag and search mode before a reload re-enables scroll paging and
        // routes the next page to loadMore rather than searchNextPage.
        OfflinePinStore offlinePinStore = OfflinePinStore.getInstance(getContext());
        offlinePinStore.setAudioLoaded(false);
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);

        // The reload and initial-load paths build the same controller over this fragment's views,
        // list and adapter; only the method then called on it differs.
        AudioListController controller = new AudioListController(
                recyclerView,
                adapter,
                tag,
                progressBar,
                messageText,
                audios,
                swipeRefresh,
                getContext(),
                VohApi.audiosUrl("Bible%20Studies", 0),
                getString(R.string.audios_parent_model),
                getString(R.string.all_audios_model), ((AudioParentActivity) getActivity()).getSupportActionBar()
        );

        // refreshAudios is reached from a tap on the message text and from onRefresh, while
        // initial display goes through loadAudios.
        controller.refreshAudios(networkStatus, loadMoreButton, this);
    }

    /**
     * Putting the section number in the arguments Bundle means the framework restores it when it
     * recreates the fragment, which constructor parameters would not survive.
     */
    public static AudioListFragment newInstance(int sectionNumber) {
        AudioListFragment fragment = new AudioListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_audios, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        loadMoreContainer = (LinearLayout) rootView.findViewById(R.id.mainLayoutLoadMore);
        loadMoreProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarLoad);
        loadingMoreLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_LoadingMore);
        loadMoreLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_LoadMore);
        loadMoreButton = (Button) rootView.findViewById(R.id.btnLoadMore);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rev_audiosRecycler);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRef);
        messageText = (TextView) rootView.findViewById(R.id.txtMsg);
        parentLayout = (CoordinatorLayout) rootView.findViewById(R.id.codl_Parent);
        // Reads the app-wide preference file named by R.string.app_preference; a network status
        // that was never stored reads as false.
        preferences = getContext().getApplicationContext()
                .getSharedPreferences(getContext()
                        .getString(R.string.app_preference), Context.MODE_PRIVATE);
        // This value is captured once. The load-more button listener and the scroll listener keep
        // using it as it was when the view was created, while the other listeners read the
        // preference again on each event.
        boolean networkStatus = preferences
                .getBoolean(getString(R.string.network_status_preference), false);


        // Touching the message text hides it, shows the refresh indicator and reloads with a
        // freshly read network status; returning true consumes the touch.
        messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View itemView, MotionEvent motionEvent) {

                preferences = getContext().getApplicationContext()
                        .getSharedPreferences(getContext()
                                .getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkStatus = preferences
                        .getBoolean(getString(R.string.network_status_preference), false);
                swipeRefresh.setRefreshing(true);
                itemView.setVisibility(View.GONE);
                reloadAudios(networkStatus);
                return true;
            }
        });



        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        // setEnabled(false) turns off the pull-to-refresh gesture for this layout.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setVerticalFadingEdgeEnabled(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Playback is released and the network-ready flag is cleared before the list is
                // rebuilt.
                AudioPlayerManager.getInstance(getContext().getApplicationContext()).release();
                AudioPlayerManager.getInstance(getContext().getApplicationContext()).release();
                OfflinePinStore.getInstance(getContext().getApplicationContext()).setNetworkReady(false);

                preferences = getContext().getApplicationContext()
                        .getSharedPreferences(getContext()
                                .getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkStatus = preferences
                        .getBoolean(AudioListFragment.this.getString(R.string.network_status_preference), false);
                swipeRefresh.setRefreshing(true);
                reloadAudios(networkStatus);
            }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMore(networkStatus);
            }
        });

        // Used as the retry target after a failed page: it shows the loading area first, then
        // requests the same page again, because loadMore only advances the counter on success.
        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences = getContext().getApplicationContext()
                        .getSharedPreferences(getContext()
                                .getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean networkStatus = preferences
                        .getBoolean(getString(R.string.network_status_preference), false);
                showLoadingMore();
                loadMore(networkStatus);
            }
        });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Paging starts only when all of these hold: the last adapter row is visible, no
                // request is marked busy, the captured network status is false, and the list
                // actually moved vertically. RecyclerView reports dy as 0 after a layout pass that
                // involved no scroll. Example: with 20 items, last visible position 19 triggers
                // paging and 18 does not.
                if (mLayoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount()-1 && !OfflinePinStore.getInstance(getContext()).isAudioLoaded()
                        && !networkStatus && dy != 0)
                {
                    // Search mode switches paging to the next page of results for lastSearchQuery.
                    if (OfflinePinStore.getInstance(getContext().getApplicationContext()).isSearchMode() && lastSearchQuery != null) {
                        searchNextPage(lastSearchQuery, true);
                    } else {
                        loadMore(networkStatus);
                    }
                    // The footer expands right after the request is queued, so the loading area is
                    // visible while the request runs.
                    expandLoadMoreContainer();
                }
                else if(mLayoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount()-2
                    && mLayoutManager.findFirstCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount()-1)
                {
                    collapseLoadMoreContainer();
                }
            }

        });

        // Without a stored network status, false is passed (the server is asked).
        // With it, true is always passed.
        if (!networkStatus) {
            loadAudios(false);
        }else {
            loadAudios(true);
        }

        return rootView;
    }

    /**
     * Loads the audios list.
     */
    public void loadAudios(Boolean networkStatus) {
        // Same reset as reloadAudios, but this path loads page 0 of the regular audios URL.
        OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);

        // This is the initial-load path that onCreateView calls with the stored network status.
        AudioListController controller = new AudioListController(
                recyclerView,
                adapter,
                tag,
                progressBar,
                messageText,
                audios,
                swipeRefresh,
                getContext(),
                VohApi.audiosUrl("Bible%20Studies", 0),
                getString(R.string.audios_parent_model),
                getString(R.string.all_audios_model), ((AudioParentActivity) getActivity()).getSupportActionBar()
        );

        controller.loadAudios(networkStatus, loadMoreButton, this);

    }
    /**
     *  Searches audios on the server and replaces the list with the results
     */
    public void searchAudios(String searchTerm, boolean nextPage) {
        // Encode the query
        try {
            // The raw term is saved before encoding so that scroll paging can hand it to
            // searchNextPage, which encodes it again itself. URLEncoder turns spaces into plus
            // signs, so "john 3" becomes "john+3".
            lastSearchQuery = searchTerm;
            searchTerm = URLEncoder.encode( searchTerm, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the term would stay unencoded.
            e.printStackTrace();
        }

        // progressBar stays visible until a response or error arrives, and onResume reads its
        // visibility to decide whether the refresh menu item is enabled.
        progressBar.setVisibility(View.VISIBLE);
        com.android.volley.RequestQueue queue = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
        String url;

        // With nextPage the paged search URL advances the shared "all_audios" counter, the same
        // counter loadMore uses, so searching and paging share one page number.
        if (!nextPage) {
            url = VohApi.audiosSearchUrl(searchTerm,
                    "Bible%20Studies");
        } else {
            url = VohApi.audiosSearchUrl(searchTerm, "Bible%20Studies",
                    OfflinePinStore.getInstance(getContext()).incrementCount("all_audios"));
        }

        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        // An empty body, a bare [] and the JSON string "[]" all count as no
                        // results, and the current list is left as it is.
                        if (response.isEmpty() || response.equals("\"[]\"") || response.equals("[]")) {
                            // not found
                            MessageNotifier.getInstance(getContext()).showSnackbar("No records matched your search query", ((AudioParentActivity) getActivity()).parentLayout);
                        } else {
                            Log.e(tag, "Response is not empty");
                            // A hit replaces the list and adapter instead of appending, so later
                            // loadMore or searchNextPage calls extend these search results.
                            audios = new ArrayList<AudioApiModel>(Arrays
                                    .asList(gson.fromJson(response, AudioApiModel[].class)));
                            LayoutAnimationController controller = AnimationUtils
                                    .loadLayoutAnimation(getContext(),
                                            R.anim.recycler_layout_animation);
                            recyclerView.setLayoutAnimation(controller);
                            adapter = new AudioAdapter(audios, ((AudioParentActivity) getActivity()).getSupportActionBar(), recyclerView, AudioListFragment.this);
                            recyclerView.setAdapter(adapter);
                            // New results: their next page is 1.
                            OfflinePinStore.getInstance(getContext()).resetCount("all_audios");
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        // Clears the busy flag so scroll paging can resume once the results are
                        // shown; searchAudios itself never sets the flag.
                        OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext())
                        .showSnackbar("Could not perform your search at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag,"Error "+ (error != null? error.getMessage(): "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
            }
        });

        // Uses a 9000 ms timeout, zero retries and a backoff multiplier of 1.0, so a slow or
        // failed request reaches the error listener once instead of being sent again.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000, 0, 1.0f));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Keeps the footer visible but shrinks and hides the loading area, leaving the retry layout
     * for the user; loadMore's error path calls this.
     */
    public void showLoadMoreButton() {
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate()
                .scaleX(0)
                .scaleY(0)
                .alpha(0.0f)
                .setDuration(500)
                .start();
        loadingMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Brings the footer back to full scale and opacity and shows both it and the loading area
     * inside it; called from the scroll listener and from loadMore's error path.
     */
    public void expandLoadMoreContainer() {
        // grow the loader container
        loadMoreContainer.animate()
                .scaleX(1)
                .scaleY(1)
                .alpha(1.0f)
                .setDuration(500)
                .start();
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the footer after each loadMore response, but sets the loading area inside it to
     * visible.
     */
    public void collapseLoadMoreContainer() {
        // shrink the loader container
        loadMoreContainer.animate()
                .scaleX(0)
                .scaleY(0)
                .alpha(0.0f)
                .setDuration(500)
                .start();
        loadMoreContainer.setVisibility(View.GONE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the loading area's scale and alpha, undoing the shrink applied by
     * showLoadMoreButton.
     */
    public void showLoadingMore() {
        loadMoreContainer.setVisibility(View.VISIBLE);
        loadingMoreLayout.animate()
                .scaleX(1)
                .scaleY(1)
                .alpha(1.0f)
                .setDuration(500)
                .start();
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     *  Load the next page of audios from the server
     */
    public void loadMore(final Boolean offline) {
        // The busy flag is set before anything else so the scroll listener cannot queue a second
        // page while this one is in flight.
        OfflinePinStore.getInstance(getContext()).setAudioLoaded(true); // set busy
        showLoadingMore();
        com.android.volley.RequestQueue queue = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
        // The page counter advances only once a page has arrived, so a failed page is asked for
        // again.
        String url = VohApi.audiosUrl(
                "Bible%20Studies",
                OfflinePinStore.getInstance(getContext()).getCountFor("all_audios") + 1
        );

        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                        if (response.isEmpty() || response.equals("\"[]\"") || response.equals("[]")) {
                            Log.e(tag, "Response is EMPTY");
                            // no content
                        } else {
                            Log.e(tag, "Response is not empty");
                            List<AudioApiModel> moreAudios = new ArrayList<AudioApiModel>(Arrays
                                    .asList(gson.fromJson(response, AudioApiModel[].class)));
                            // Inserting a range from the old size notifies only the new rows. For
                            // example, 20 rows plus 10 fetched notifies positions 20 through 29.
                            int curSize = audios.size();
                            audios.addAll(moreAudios);
                            adapter.notifyItemRangeInserted(curSize, moreAudios.size());
                            // The counter advances only here, after the rows are appended. An
                            // empty page leaves it unchanged, so the same page number is requested
                            // next time.
                            OfflinePinStore.getInstance(getContext()).incrementCount("all_audios");
                        }

                        // Both the empty and the non-empty response collapse the footer and clear
                        // the busy flag.
                        collapseLoadMoreContainer();
                        OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // Expanding the footer and then hiding the loading area leaves it open with only
                // the retry target showing. Clearing the busy flag also lets scrolling try again.
                expandLoadMoreContainer();
                showLoadMoreButton();
                MessageNotifier.getInstance(getContext())
                        .showSnackbar("Could not load more at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag,"Error "+ (error != null? error.getMessage(): "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
            }
        });

        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000, 0, 1.0f));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     *  Loads the next page of a search query
     */
    public void searchNextPage(String query, final boolean nextPage) {
        // Marks the request busy as loadMore does, but uses the footer progress bar instead of the
        // loading layout.
        OfflinePinStore.getInstance(getContext()).setAudioLoaded(true); // set busy
        // Encode the query
        try {
            // Receives the raw query and stores it again, so lastSearchQuery is never left in
            // encoded form.
            lastSearchQuery = query;
            query = URLEncoder.encode( query, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        loadMoreProgressBar.setVisibility(View.VISIBLE);
        com.android.volley.RequestQueue queue = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
        String url;

        // With nextPage the counter advances before the request is sent. Unlike in loadMore, it
        // stays advanced even when the page fails or comes back empty. The scroll listener passes
        // true here.
        if (!nextPage) {
            url = VohApi.audiosSearchUrl(query,
                    "Bible%20Studies");
        } else {
            url = VohApi.audiosSearchUrl(query, "Bible%20Studies",
                    OfflinePinStore.getInstance(getContext()).incrementCount("all_audios"));
        }

        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                        // Non-empty results are appended and only the new range is notified; an
                        // empty response just ends the busy state.
                        if (!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]")) {
                            Log.e(tag, "Response is not empty");
                            List<AudioApiModel> moreAudios = new ArrayList<AudioApiModel>(Arrays
                                    .asList(gson.fromJson(response, AudioApiModel[].class)));
                            int curSize = audios.size();
                            audios.addAll(moreAudios);
                            adapter.notifyItemRangeInserted(curSize, moreAudios.size());
                        }

                        loadMoreProgressBar.setVisibility(View.INVISIBLE);
                        OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On failure the progress bar is hidden and the busy flag cleared, so a later
                // scroll can request the next page.
                loadMoreProgressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext())
                        .showSnackbar("Could not more load at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(tag,"Error "+ (error != null? error.getMessage(): "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
            }
        });

        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(9000, 0, 1.0f));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        // The refresh menu item is disabled while progressBar is showing, and enabled otherwise
        // once the fragment is attached. Any exception is swallowed so that super.onResume is
        // still reached, including a host that is not an AudioParentActivity or a missing menu
        // item.
        try {
            if (((AudioParentActivity) getActivity()).optionsMenu != null) {
                if (!(progressBar.getVisibility() == View.VISIBLE)) {
                    if (isAdded())
                        ((AudioParentActivity) getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                } else
                    ((AudioParentActivity) getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
        } catch (Exception e) {}
        super.onResume();
    }


}
