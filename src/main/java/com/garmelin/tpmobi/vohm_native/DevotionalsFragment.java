/*
 * Shows the Devotionals audio list in a RecyclerView and pages more items into it. onCreateView
 * wires the views and listeners, then starts the first load through a new AudioListController.
 * Later pages come from loadMoreAudios, or from searchMoreAudios while the OfflinePinStore is in
 * search mode, started by scrolling to the last item or by the load-more controls. The store's
 * repeating flag is set by both paging methods, and every response and error callback in this
 * class clears it; the scroll listener starts no page while it is set. Plain and search paging
 * share the "devotions_audios" counter.
 */
package com.garmelin.tpmobi.vohm_native;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DevotionalsFragment extends Fragment {
    /**
     * Key under which newInstance stores the section number in the arguments Bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    public RecyclerView audiosRecycler;
    /**
     * Replaced by searchAudios with a new AudioAdapter; both paging methods call
     * notifyItemRangeInserted on it, so it must be the adapter that is showing audios.
     */
    RecyclerView.Adapter adapter;
    private ConstraintLayout loadMoreLayout;
    private ConstraintLayout loadingMoreLayout;
    public String logTag = DevotionalsFragment.class.getName();
    /**
     * Passed by reference to each AudioListController and appended to by both paging methods;
     * searchAudios swaps in a new ArrayList.
     */
    List<AudioApiModel> audios = new LinkedList<>();
    ProgressBar progressBar;
    TextView messageText;
    public CoordinatorLayout parentLayout;
    SharedPreferences preferences;
    SwipeRefreshLayout swipeRefresh;
    Button loadMoreButton;
    LinearLayout mainLayoutLoadMore;
    ProgressBar progressBarLoad;
    /**
     * The last query as typed, before URL encoding; the scroll listener pages it only while it is
     * non-null.
     */
    String searchQuery;

    /**
     * Same steps as loadAudios minus the logging: used by the message tap and pull-to-refresh.
     */
    private void reloadAudios(Boolean isOffline) {
        // Clears the in-flight page flag and leaves search mode, so scroll paging afterwards loads
        // plain pages.
        OfflinePinStore.getInstance(getContext()).setRepeating(false);
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);

        // Page 0 is the first page; loadMoreAudios later asks for the stored count plus one.
        String url = VohApi.audiosUrl("Devotionals", 0);

        AudioListController audioListController = new AudioListController(
                audiosRecycler,adapter, logTag, progressBar,messageText,
                audios,swipeRefresh,getContext(),url,
                getString(R.string.audios_parent_model),
                getString(R.string.all_audios_model),
                ((AudioParentActivity) getActivity()).getSupportActionBar());


        audioListController.loadDevotionals(isOffline, loadMoreButton, this);
    }

    /**
     * Going through setArguments lets the framework restore the section number when it recreates
     * the fragment with its no-argument constructor.
     */
    public static DevotionalsFragment newInstance(int sectionNumber) {
        DevotionalsFragment fragment = new DevotionalsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devotions, container, false);


        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mainLayoutLoadMore = rootView.findViewById(R.id.mainLayoutLoadMore);
        progressBarLoad = rootView.findViewById(R.id.progressBarLoad);
        loadingMoreLayout = rootView.findViewById(R.id.cl_LoadingMore);
        loadMoreLayout = rootView.findViewById(R.id.cl_LoadMore);
        loadMoreButton = (Button) rootView.findViewById(R.id.btnLoadMore);
        audiosRecycler = (RecyclerView) rootView.findViewById(R.id.rev_audiosRecycler);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRef);
        messageText = (TextView)rootView.findViewById(R.id.txtMsg);
        parentLayout = rootView.findViewById(R.id.codl_Parent);
        preferences = getContext().getApplicationContext().
                getSharedPreferences(getContext().getString(R.string.app_preference),Context.MODE_PRIVATE);
        // Read once and final so the anonymous listeners can capture it; only the load-more button
        // uses this snapshot, the other listeners read the preference again when they run.
        final boolean isOffline = preferences.getBoolean(getString(R.string.network_status_preference ),false);

        messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Read again on each tap, since the network status may have changed since the view
                // was created.
                preferences = getContext().getApplicationContext().
                        getSharedPreferences(getContext().getString(R.string.app_preference),Context.MODE_PRIVATE);
                boolean isOffline = preferences.getBoolean(getString(R.string.network_status_preference ),false);
                swipeRefresh.setRefreshing(true);
                // The message is hidden and the refresh spinner shown before the reload starts.
                v.setVisibility(View.GONE);
                reloadAudios(isOffline);
                return  true;
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        audiosRecycler.setLayoutManager(llm);
        // Pull-to-refresh starts disabled, so the listener below only runs from a pull gesture
        // once the layout has been enabled.
        swipeRefresh.setEnabled(false);



        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both AudioCache collections and the loaded flag are cleared before the reload is
                // started.
                AudioCache.getInstance(getContext().getApplicationContext()).clearAudios();
                AudioCache.getInstance(getContext().getApplicationContext()).clearParents();

                OfflinePinStore.getInstance(getContext().getApplicationContext()).setAudioLoaded(false);

                preferences = getContext().getApplicationContext().
                        getSharedPreferences(getContext().getString(R.string.app_preference),Context.MODE_PRIVATE);
                // Qualified with DevotionalsFragment.this: the fragment's getString reads the
                // preference key.
                boolean isOffline = preferences.getBoolean(DevotionalsFragment.this.getString(R.string.network_status_preference ),false);
                swipeRefresh.setRefreshing(true);
                reloadAudios(isOffline);
            }
        });
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMoreAudios(isOffline);
            }
        });

        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
                boolean isOffline = preferences.getBoolean(getString(R.string.network_status_preference), false);
                // Shows the loading part at once; loadMoreAudios calls showLoadingLayout again,
                // which is harmless.
                showLoadingLayout();
                loadMoreAudios(isOffline);
            }
        });

        audiosRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Pages only when the last adapter item is visible, no page request is in flight,
                // the app is not in offline mode, and dy is not 0. RecyclerView also calls
                // onScrolled with 0,0 after a layout pass, so the dy check keeps a mere relayout
                // from starting a page. Example: with 20 items, last visible position 19
                // qualifies.
                if ((linearLayoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1)
                        && !OfflinePinStore.getInstance(getContext()).isRepeating() && !OfflinePinStore.isOfflineMode(getContext())
                        && dy != 0) {

                    // Search paging needs both the store's search mode and a remembered query;
                    // otherwise the plain next page is fetched.
                    if(OfflinePinStore.getInstance(getContext().getApplicationContext()).isSearchMode() && searchQuery != null){
                        searchMoreAudios(searchQuery,true);
                    }else{
                        loadMoreAudios(false);
                    }

                    // Shows the outer load-more container after the request is queued; the
                    // response or error callback hides it again.
                    showMoreLoader();
                }else if((linearLayoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 2)
                        && (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1)){
                    hideMoreLoader();
                }
            }
        });

        // Passes the network status read above as the offline flag.
        if(!isOffline){
            // Online, the list comes from the network.
            loadAudios(false);
        }else{
            loadAudios(true);
        }

        return  rootView;
    }

    /**
     * The first load goes through a fresh AudioListController, which gets the shared views, the
     * audios list and the page-0 URL; offline chooses the path inside loadDevotionals.
     */
    public void loadAudios(Boolean offline) {
        if(offline){
            Log.e("Devotions Offline","is offline? :true");
        }else {
            Log.e("Devotions Online", "is offline? :" + offline);
        }
        OfflinePinStore.getInstance(getContext()).setRepeating(false);
        OfflinePinStore.getInstance(getContext().getApplicationContext()).setSearchMode(false);

        String url = VohApi.audiosUrl("Devotionals", 0);

        AudioListController audioListController = new AudioListController(
                audiosRecycler,adapter, logTag, progressBar,messageText,
                audios,swipeRefresh,getContext(),url,
                getString(R.string.audios_parent_model),
                getString(R.string.all_audios_model),
                ((AudioParentActivity) getActivity()).getSupportActionBar());


        audioListController.loadDevotionals(offline, loadMoreButton, this);
    }


    /**
     * Runs a search and replaces the shown list with its results. When nextPage is true, the value
     * returned by incrementCount becomes the page, so the shared counter advances before the
     * request is sent.
     */
    public void searchAudios(final String queryPara, final boolean nextPage) {
        String query = queryPara;

        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run. If it did, the raw query would be used.
        try {
            // Kept as typed for the scroll listener, which continues paging this search.
            searchQuery = query;
            query = URLEncoder.encode(query , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The progress bar stays visible until either callback runs, and onResume keeps the
        // refresh item disabled while it shows.
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
        String url;
        if(nextPage){
            url = VohApi.audiosSearchUrl(query, "Devotionals", OfflinePinStore.getInstance(getContext()).incrementCount("devotions_audios"));
        }else{
            url = VohApi.audiosSearchUrl(query, "Devotionals");
        }

        StringRequest audioRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().create();
                // An empty body, a JSON string holding [] or an empty JSON array all count as no
                // results.
                if(!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]")){
                    Log.e(logTag, "Response is not empty" );
                    // The array is copied into an ArrayList because Arrays.asList has a fixed
                    // size, and the paging methods later call addAll on audios.
                    audios = new ArrayList<>(Arrays.asList(gson.fromJson(response, AudioApiModel[].class)));

                    // The layout animation runs when the new adapter is attached below.
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                    audiosRecycler.setLayoutAnimation(controller);

                    adapter = new AudioAdapter(audios, ((AudioParentActivity) getActivity()).getSupportActionBar(), audiosRecycler,DevotionalsFragment.this);
                    audiosRecycler.setAdapter(adapter);
                    // New results: their next page is 1.
                    OfflinePinStore.getInstance(getContext()).resetCount("devotions_audios");
                }else{
                    // Shown on the parent activity's layout; the current list is left untouched.
                    MessageNotifier.getInstance(getContext()).showSnackbar("No records matched your search query", ((AudioParentActivity) getActivity()).parentLayout);
                }
                progressBar.setVisibility(View.INVISIBLE);
                // Cleared on both paths so that scroll paging can start again.
                OfflinePinStore.getInstance(getContext()).setRepeating(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not perform your search at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(logTag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setRepeating(false);
            }
        });

        // Volley policy: 9000 ms timeout, 0 retries, backoff multiplier 1, so one attempt that
        // fails after at most about 9 seconds.
        audioRequest.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 1.0f));
        queue.add(audioRequest);
    }


    /**
     * Shows the outer container but shrinks and fades the inner loading part before it is set to
     * GONE.
     */
    public void hideLoadingLayout(){
        mainLayoutLoadMore.setVisibility(View.VISIBLE);

        loadingMoreLayout.animate()
                .scaleX(0.0f)
                .scaleY(0.0f)
                .alpha(0.0f)
                .setDuration(500)
                .start();
        loadingMoreLayout.setVisibility(View.GONE);
    }

    /**
     * Scale and alpha set by animate() persist on the view, so after hideMoreLoader has left the
     * container at 0 this must animate it back to 1; making it VISIBLE alone would leave it
     * unseen.
     */
    public void showMoreLoader(){

        mainLayoutLoadMore.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(500)
                .start();

        mainLayoutLoadMore.setVisibility(View.VISIBLE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The container shrinks to 0 and goes GONE while the inner loading part is left VISIBLE, ready
     * for the next showMoreLoader.
     */
    public void hideMoreLoader(){

        mainLayoutLoadMore.animate()
                .scaleX(0.0f)
                .scaleY(0.0f)
                .alpha(0.0f)
                .setDuration(500)
                .start();

        mainLayoutLoadMore.setVisibility(View.GONE);
        loadingMoreLayout.setVisibility(View.VISIBLE);
    }



    /**
     * Restores the inner loading part's scale and alpha after hideLoadingLayout.
     */
    public void showLoadingLayout(){
        mainLayoutLoadMore.setVisibility(View.VISIBLE);

        loadingMoreLayout.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(500)
                .start();

        loadingMoreLayout.setVisibility(View.VISIBLE);
    }

    public void loadMoreAudios(Boolean offline) {
        // Set before the request so that the scroll listener starts no second page while this one
        // is in flight.
        OfflinePinStore.getInstance(getContext()).setRepeating(true);
        showLoadingLayout();
        RequestQueue queue = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
        // The page counter advances only once a page has arrived, so a failed page is asked for again.
        String url = VohApi.audiosUrl("Devotionals", OfflinePinStore.getInstance(getContext()).getCountFor("devotions_audios") + 1);

        StringRequest audioRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().create();
                // An empty page appends nothing and leaves the counter as it was.
                if(!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]") ){
                    final List<AudioApiModel> moreAudios = new ArrayList<>(Arrays.asList(gson.fromJson(response, AudioApiModel[].class)));

                    int curSize = audios.size();
                    audios.addAll(moreAudios);
                    // Example: 20 items shown and 10 arrive, so positions 20 to 29 are reported as
                    // inserted.
                    adapter.notifyItemRangeInserted(curSize, moreAudios.size());
                    OfflinePinStore.getInstance(getContext()).incrementCount("devotions_audios");
                }else {
                    Log.e(logTag, "Response is EMPTY" );
                }
                // On success the whole load-more container is hidden.
                hideMoreLoader();
                OfflinePinStore.getInstance(getContext()).setRepeating(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the container stays visible at full size with only its loading part
                // hidden.
                showMoreLoader();
                hideLoadingLayout();
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not load more at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(logTag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setRepeating(false);
            }
        });

        // Same single 9-second attempt as the search request.
        audioRequest.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 1.0f));
        queue.add(audioRequest);
    }


    /**
     * Appends search results to the shown list rather than replacing it. With nextPage the shared
     * counter advances before sending, whether or not the page later arrives.
     */
    public void searchMoreAudios(final String typedQuery, final boolean nextPage) {
        OfflinePinStore.getInstance(getContext()).setRepeating(true);
        String query = typedQuery;

        try {
            searchQuery = query;
            query = URLEncoder.encode(query , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Made visible directly, without resetting the scale and alpha that hideMoreLoader may
        // have left at 0.
        mainLayoutLoadMore.setVisibility(View.VISIBLE);
        RequestQueue queue = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
        String url;
        if(nextPage){
            url = VohApi.audiosSearchUrl(query, "Devotionals", OfflinePinStore.getInstance(getContext()).incrementCount("devotions_audios"));
        }else{
            url = VohApi.audiosSearchUrl(query, "Devotionals");
        }

        StringRequest audioRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().create();
                // An empty result appends nothing and shows no message.
                if(!response.isEmpty() && !response.equals("\"[]\"") && !response.equals("[]")){
                    Log.e(logTag, "Response is not empty" );

                    final List<AudioApiModel> moreAudios = new ArrayList<>(Arrays.asList(gson.fromJson(response, AudioApiModel[].class)));

                    int curSize = audios.size();
                    audios.addAll(moreAudios);
                    adapter.notifyItemRangeInserted(curSize, moreAudios.size());

                }
                // INVISIBLE keeps the container's space in the layout, where GONE would remove it.
                mainLayoutLoadMore.setVisibility(View.INVISIBLE);
                OfflinePinStore.getInstance(getContext()).setRepeating(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mainLayoutLoadMore.setVisibility(View.INVISIBLE);
                MessageNotifier.getInstance(getContext()).showSnackbar("Could not more load at this time", ((AudioParentActivity) getActivity()).parentLayout);
                Log.d(logTag, "Error " + ((error != null) ? error.getMessage() : "An unknown error occurred"));
                OfflinePinStore.getInstance(getContext()).setRepeating(false);
            }
        });

        audioRequest.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 1.0f));
        queue.add(audioRequest);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance){
        super.onActivityCreated(savedInstance);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance){
        super.onSaveInstanceState(savedInstance);

    }

    // The refresh action is only enabled while nothing is loading
    @SuppressLint("RestrictedApi")
    @Override
    public void onResume(){
        // Any exception, including the cast of getActivity(), is swallowed, so super.onResume() below still runs.
        try {
            // The menu may not exist yet; when it is null the refresh item is left as it is.
            if(((AudioParentActivity) getActivity()).optionsMenu != null){
                // A visible progress bar means a first load or search is still running.
                if(progressBar.getVisibility() != View.VISIBLE){
                    // Enabling also needs isAdded(). When it is false the item keeps whatever state it
                    // already had.
                    if(isAdded()){
                        ((AudioParentActivity) getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                    }
                }else{
                    ((AudioParentActivity) getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
                }
            }
        }catch(Exception e){
            // do nothing
        }
        super.onResume();
    }
}
