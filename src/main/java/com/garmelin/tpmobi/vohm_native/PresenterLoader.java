/*
 * Fills a RecyclerView with presenter entries, either by fetching a JSON array over HTTP with
 * Volley or by reading JSON arrays cached in the "_OFFLINE_SECTION_PINS" shared preferences. It
 * can also show a name-sorted bookmark list built from that cache on a background task. Each load
 * path builds a new PresenterListAdapter around the loader's presenters field and sets it on the
 * RecyclerView. It then updates the message, progress bar and swipe spinner, and copies the list
 * and adapter into the PresentersFragment. The refresh menu item is disabled when a load starts
 * and enabled again when it ends. loadPresenters must be the entry point, because it stores the
 * toggle button that both network callbacks hide.
 */
package com.garmelin.tpmobi.vohm_native;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the views it updates; presenters and adapter are shared state that every load path and
 * BookmarksTask overwrite, so the value left there is whichever load assigned it last.
 */
public class PresenterLoader {

    RecyclerView recyclerView;
    /**
     * Replaced rather than changed in place by each load; the list passed to the constructor stays
     * here until a load assigns a new one.
     */
    List<PresenterApiModel> presenters;
    Context context;
    View rootView;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    TextView messageView;
    RecyclerView.Adapter adapter;
    private String tag;
    String url;
    String prefKey;
    String modelKey;
    boolean offline;
    /**
     * Set only by loadPresenters; both network callbacks hide it, so it must be set before they
     * run.
     */
    Button toggleButton;


    private Context getContext()
    {
        return this.context;
    }

    /**
     * Only stores references; no view is touched and nothing is loaded until loadPresenters or
     * displayBookmarks is called. isOffline is unboxed here, so a null value throws.
     */
    public PresenterLoader(RecyclerView recycler, RecyclerView.Adapter adapterParam, String tag, ProgressBar progress,
                           TextView message, List<PresenterApiModel> presentersParam, SwipeRefreshLayout swipe, Context context,
                           String urlString, String prefKey, String modelKey, Boolean isOffline, View root){
        this.recyclerView = recycler;
        this.adapter = adapterParam;
        this.tag = tag;
        this.progressBar = progress;
        this.messageView = message;
        this.presenters = presentersParam;
        this.swipeRefresh = swipe;
        this.context = context;
        this.url = urlString;
        this.prefKey = prefKey;
        this.modelKey = modelKey;
        this.offline = isOffline;
        this.rootView = root;
    }

    /**
     * Sends one GET to url and fills the list from its answer, falling back to the cached
     * presenters when the answer holds no array. It returns once the request is queued; the list,
     * adapter and fragment fields change later in the Volley callbacks, which Volley delivers on
     * the main thread.
     */
    @SuppressLint("RestrictedApi")
    private void loadOnline(final Fragment fragment)
    {
        try
        {
            // A new request queue is created on every call.
            RequestQueue requestQ = Volley.newRequestQueue(getContext());
            // Disables the refresh item while the request is in flight; both callbacks enable it
            // again.
            if(fragment.isAdded())
                if(((AudioParentActivity)fragment.getActivity()).optionsMenu != null)
                    ((AudioParentActivity)fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            // A one-element array because the anonymous listeners can only capture effectively
            // final locals but must write this flag; true means neither the server nor the cache
            // supplied data.
            final Boolean[] empty = {true};
            StringRequest stringRequest = new StringRequest(
                    com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

                @SuppressLint("RestrictedApi")
                @Override
                public void onResponse(String response) {
                    Gson gson = new GsonBuilder().create();
                    // Starts from an empty list so nothing from an earlier load is mixed into this
                    // result.
                    presenters = new ArrayList<>();
                    // A body that is no JSON array counts as no data, as do an empty JSON array and that
                    // array sent as a quoted JSON string. In that case the list stored under
                    // "_OFFLINE_PRESENTERS" is shown instead.
                    if(response.isEmpty() || response.equals("[]") || response.equals("\"[]\"") || !response.startsWith("[")) {
                        SharedPreferences prefs = getContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
                        String localData = prefs.getString("_OFFLINE_PRESENTERS", "");
                        // Server and cache both empty: the flag stays true and the toggle button
                        // is hidden.
                        if(localData.isEmpty()) {
                            empty[0] = true;
                            toggleButton.setVisibility(View.INVISIBLE);
                        }
                        else {
                            empty[0] = false;
                            presenters = new ArrayList<>(Arrays.asList(gson.fromJson(localData, PresenterApiModel[].class)));
                        }
                    }
                    else {
                        empty[0] = false;
                        presenters = new ArrayList<>(Arrays.asList(gson.fromJson(response, PresenterApiModel[].class)));
                        // A fresh first page: the next page request starts again at 1.
                        OfflinePinStore.getInstance(getContext()).resetCount("presenters_main");
                    }
                    // A new, empty SparseBooleanArray is passed, so no per-item state carries over
                    // from an earlier adapter.
                    adapter = new PresenterListAdapter(presenters, recyclerView, new SparseBooleanArray(), fragment);
                    recyclerView.setAdapter(adapter);
                    // The message is hidden here only when the adapter holds at least one item;
                    // the wording for the empty case is chosen further down.
                    if(!(adapter != null && adapter.getItemCount() >= 1)) {
                        Log.e("Presenters Online", "No data available");
                    }
                    else
                        messageView.setVisibility(View.GONE);

                    progressBar.setVisibility(View.GONE);

                    swipeRefresh.setRefreshing(false);
                    // Any exception in this block, such as a ClassCastException when the fragment
                    // is not a PresentersFragment, is ignored; the list and adapter already set on
                    // the RecyclerView stay in place.
                    try {
                        if(fragment.isAdded() && ((AudioParentActivity)fragment.getActivity()).optionsMenu != null)
                            ((AudioParentActivity)fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                        ((PresentersFragment) fragment).presenters = presenters;
                        ((PresentersFragment) fragment).adapter = adapter;
                        // With the flag still true, neither server nor cache had data, so the
                        // no-data text shows. With it false, a parsed array was empty: a body "[
                        // ]" starts with "[" yet yields zero items, so the connection error text
                        // shows.
                        if (((PresentersFragment) fragment).presenters.size() <= 0 && empty[0]) {
                            messageView.setText(R.string.pres_NoDataMain);
                            messageView.setVisibility(View.VISIBLE);
                        }
                        else if (((PresentersFragment) fragment).presenters.size() <= 0) {
                            messageView.setText(R.string.conn_Error);
                            messageView.setVisibility(View.VISIBLE);
                        }
                        else {
                            messageView.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {}
                }
            }, new com.android.volley.Response.ErrorListener() {

                @SuppressLint("RestrictedApi")
                @Override
                public void onErrorResponse(VolleyError error) {
                    // presenters still holds the list last assigned to it (from an earlier load or
                    // the constructor), so after a failure that list is shown again.
                    adapter = new PresenterListAdapter(presenters, recyclerView, new SparseBooleanArray(), fragment);
                    recyclerView.setAdapter(adapter);
                    Log.e("Presenters Online", "On Error");
                    if(!(adapter != null && adapter.getItemCount() >= 1)) {
                        // A timeout or missing connection gives the connection error text, a
                        // response with status 204 or 404 gets its own text, and no response at
                        // all gives a retry hint. Any other status leaves the text unchanged. The
                        // message is shown only when the adapter has no items.
                        if (error instanceof TimeoutError|| error instanceof NoConnectionError)
                            messageView.setText(R.string.conn_Error);
                        else {
                            if(error.networkResponse != null) {
                                if(error.networkResponse.statusCode == 204 || error.networkResponse.statusCode == 404)
                                    messageView.setText(R.string.pres_NoDataMain + "\nTap to refresh");
                            }
                            else
                                messageView.setText("Could not get content at this time. \nTap to retry.");
                        }
                        messageView.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);

                    swipeRefresh.setRefreshing(false);
                    // Hidden on every network error, whatever the list holds.
                    toggleButton.setVisibility(View.INVISIBLE);
                    try {
                        if(fragment instanceof PresentersFragment) {
                            ((PresentersFragment) fragment).presenters = presenters.size() > 0 ? presenters : ((PresentersFragment) fragment).presenters;
                            ((PresentersFragment) fragment).adapter = adapter;
                            if (((PresentersFragment) fragment).presenters.size() <= 0 && empty[0]) {
                                messageView.setText(R.string.pres_NoDataMain);
                                messageView.setVisibility(View.VISIBLE);
                            }
                            if (((PresentersFragment) fragment).presenters.size() <= 0) {
                                messageView.setText(R.string.conn_Error);
                                messageView.setVisibility(View.VISIBLE);
                            }
                            else {
                                messageView.setVisibility(View.GONE);
                            }
                        }
                        if(fragment.isAdded())
                            ((AudioParentActivity)fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                    } catch (Exception e) {}
                }
            });
            // Volley's DefaultRetryPolicy with a 96000 ms timeout, zero retries and backoff
            // multiplier 1: the request is tried once and fails with a TimeoutError after about 96
            // seconds.
            stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(96000,
                    0,
                    1f));
            requestQ.add(stringRequest);
        }
        catch (Exception e)
        {
            // Reached when setting up the request throws, for example a ClassCastException when
            // the fragment's activity is not an AudioParentActivity; the text joins the exception
            // messages with the class and method of the top stack frame.
            String errMessage = e.getMessage() + e.getLocalizedMessage() + e.getStackTrace()[0].getClassName() + e.getStackTrace()[0].getMethodName();
            messageView.setText(errMessage);
            messageView.setVisibility(View.VISIBLE);
            MessageNotifier.getInstance(context).showSnackbar("An error occured while getting content. Try again later.", swipeRefresh);
        }
    }

    /**
     * Shows presenters from the two cached JSON arrays, "_OFFLINE_PRESENTERS" and
     * "_OFFLINE_AUDIOS_PRESENTERS". It calls loadOnline when nothing usable is cached and
     * isOffline is false. With isOffline true it never touches the network and shows the offline
     * no-data text instead.
     */
    @SuppressLint("RestrictedApi")
    private void loadOffline(final boolean isOffline, boolean onError, final Fragment fragment)
    {
        List<PresenterApiModel> offlinePresenters = new ArrayList<>();
        if(fragment.isAdded())
            if(((AudioParentActivity)fragment.getActivity()).optionsMenu != null)
                ((AudioParentActivity)fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
        try {
            //Attempt to load from shared preferences
            Log.e("Presenters", "App is offline");
            String sharedValues = getContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE).getString("_OFFLINE_PRESENTERS", "");
            String audioDownloads = getContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE).getString("_OFFLINE_AUDIOS_PRESENTERS", "");
            Gson gson = new GsonBuilder().create();
            // True when at least one of the two cached strings is non-empty.
            if(!(sharedValues.isEmpty() && audioDownloads.isEmpty()))//Data is available offline
            {
                Log.e("Presenters", "Shared values available");
                if(!sharedValues.isEmpty() && audioDownloads.isEmpty())
                    presenters = new ArrayList<>(Arrays.asList(gson.fromJson(sharedValues, PresenterApiModel[].class)));
                else if(sharedValues.isEmpty() && !audioDownloads.isEmpty())
                    presenters = new ArrayList<>(Arrays.asList(gson.fromJson(audioDownloads, PresenterApiModel[].class)));
                else
                {
                    // Both caches present: the arrays are concatenated with no duplicate check, so
                    // 3 pinned and 2 audio entries give 5 items even if some are the same
                    // presenter.
                    presenters = new ArrayList<>(Arrays.asList(gson.fromJson(sharedValues, PresenterApiModel[].class)));
                    List<PresenterApiModel> audioPresenters = new ArrayList<>(Arrays.asList(gson.fromJson(audioDownloads, PresenterApiModel[].class)));
                    presenters.addAll(audioPresenters);
                }
                adapter = new PresenterListAdapter(presenters, recyclerView, new SparseBooleanArray(), fragment);
                recyclerView.setAdapter(adapter);
                if(adapter != null && adapter.getItemCount() >= 1) {
                    Log.e("Presenters", "Data is available offline");
                    messageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                    swipeRefresh.setRefreshing(false);
                }
                else
                {
                    Log.e("Presenters", "NULL => adapter = null OR itemCount < 1");
                    // A cache that parses to zero items falls back to the network unless the
                    // caller asked for offline only.
                    if(isOffline) {
                        Log.e("Presenters", "NULL => param is Offline");
                        messageView.setText(R.string.pres_NoDataMainOff);
                        messageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        swipeRefresh.setRefreshing(false);
                    }
                    else {
                        Log.e("Presenters", "Going Online now");
                        loadOnline(fragment);
                    }
                }
            }
            else
            {
                presenters = new ArrayList<>();
                adapter = new PresenterListAdapter(presenters, recyclerView, new SparseBooleanArray(), fragment);
                recyclerView.setAdapter(adapter);
                Log.e("Presenters", "Shared values EMPTY");
                if(isOffline)
                {
                    Log.e("Presenters", "EMPTY => Last resort offline");
                    messageView.setText(R.string.pres_NoDataMainOff);
                    messageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    swipeRefresh.setRefreshing(false);
                }
                else {
                    Log.e("Presenters", "EMPTY => Going online");
                    loadOnline(fragment);
                }
            }
            if(fragment.isAdded() && ((AudioParentActivity)fragment.getActivity()).optionsMenu != null)
                ((AudioParentActivity)fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
        }
        catch (Exception ex)
        {
            // Reached, for instance, when a cached string is not valid JSON for a presenter array;
            // the list is cleared and the same choice between going online and showing a message
            // is made.
            presenters = new ArrayList<>();
            adapter = new PresenterListAdapter(presenters, recyclerView, new SparseBooleanArray(), fragment);
            recyclerView.setAdapter(adapter);
            if(!isOffline)
            {
                Log.e("Presenters", "ERROR => going online");
                loadOnline(fragment);
            }
            else
            {
                Log.e("Presenters", "ERROR => isOffline");
                messageView.setText("An error occured while getting content. Try again later.");
                messageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        }
        // Hands the current list and adapter to the fragment; when loadOnline was called above,
        // its callback later overwrites them with the network result.
        try {
            if(fragment instanceof PresentersFragment)
            {
                ((PresentersFragment) fragment).presenters = presenters;
                ((PresentersFragment) fragment).adapter = adapter;
            }
            if(fragment.isAdded())
                ((AudioParentActivity)fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
        } catch (Exception e) {}
    }

    /**
     * Stores the toggle button that the network callbacks use, then loads from the cache when
     * offline or from the network otherwise. A null isOffline throws when unboxed.
     */
    public void loadPresenters(Boolean isOffline, Button button, Fragment fragment)
    {
        toggleButton = button;
        if(isOffline)
            loadOffline(true,false, fragment);
        else {
            loadOnline(fragment);
        }
    }

    /**
     * The list is built off the main thread and shown when the task finishes; name is passed
     * through as the task's first argument.
     */
    public void displayBookmarks(String name, SparseBooleanArray arr, Fragment fragment)
    {
        new BookmarksTask(arr, fragment).execute(name);

    }

    /**
     * doInBackground builds the bookmark list and a new adapter on a worker thread, and
     * onPostExecute then sets that adapter on the RecyclerView on the main thread. Both steps go
     * through the outer loader's presenters and adapter fields.
     */
    public class BookmarksTask extends AsyncTask<String, Void, List<PresenterApiModel>> {
        private SparseBooleanArray states;
        private Fragment fragment;

        public BookmarksTask(SparseBooleanArray states, Fragment fragment)
        {
            super();
            this.states = states;
            this.fragment = fragment;
        }
        @Override
        protected List<PresenterApiModel> doInBackground(String... args) {
            return loadBookmarks(args);
        }

        @Override
        protected void onCancelled() {
            messageView.setText("Sorry your request was cancelled.");
            messageView.setVisibility(View.VISIBLE);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<PresenterApiModel> presenterApiModels) {
            showBookmarks(presenterApiModels);
        }

        /**
         * Reads the cached "_OFFLINE_PRESENTERS" array, drops entries equal to one already added,
         * and sorts by name ignoring case, e.g. "bob", "Alice", "Carl" become "Alice", "bob",
         * "Carl". Any Throwable is swallowed and the entries gathered so far are returned. The
         * adapter field keeps its earlier value if the failure came before the adapter was built.
         */
        protected List<PresenterApiModel> loadBookmarks(String ... key)
        {
            List<PresenterApiModel> bookmarks = new ArrayList<>();
            try {
                Log.d("Presenter Bookmarks", "bookmarks available");
                getContext().getSharedPreferences(key[0], Context.MODE_PRIVATE);

                SharedPreferences prefs = getContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
                String presentersData = prefs.getString("_OFFLINE_PRESENTERS", "");
                Log.d("Presenter Bookmarks", presentersData);

                Gson gson = new GsonBuilder().create();
                if(!presentersData.isEmpty()) {
                    Log.d("Presenter Bookmarks", "bookmarks available");
                    presenters = new ArrayList<>(Arrays.asList(gson.fromJson(presentersData, PresenterApiModel[].class)));
                    for (PresenterApiModel p : presenters) {
                        // contains relies on PresenterApiModel's equals, so what counts as a
                        // duplicate is decided there.
                        if (!bookmarks.contains(p))
                            bookmarks.add(p);
                    }
                }
                else
                    Log.d("Presenter Bookmarks", "bookmarks unavailable");
                // Every entry needs a non-null name; a null makes compareToIgnoreCase throw, and
                // the catch then returns the list unsorted without building a new adapter.
                Collections.sort(bookmarks, new Comparator<PresenterApiModel>(){
                    @Override
                    public int compare(PresenterApiModel lhs, PresenterApiModel rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
                // Built here on the worker thread but set on the RecyclerView only in
                // showBookmarks, on the main thread.
                adapter = new PresenterListAdapter(bookmarks, recyclerView, states, fragment);
            }
            catch (Throwable t)
            {}
            return bookmarks;
        }

        /**
         * Sets the layout animation before the adapter so the new items animate in on the next
         * layout; shows the offline no-data text when the adapter has no items.
         */
        protected void showBookmarks(List<PresenterApiModel> bookmarks)
        {
            super.onPostExecute(bookmarks);
            LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
            recyclerView.setLayoutAnimation(animationController);
            recyclerView.setAdapter(adapter);
            if (recyclerView.getAdapter() == null || adapter.getItemCount() < 1) {
                messageView.setText(R.string.pres_NoDataMainOff);
                messageView.setVisibility(View.VISIBLE);
            }
            else
                messageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            swipeRefresh.setRefreshing(false);
        }
    }

}
