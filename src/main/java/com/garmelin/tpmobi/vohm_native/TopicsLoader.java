/*
 * Builds a TopicListAdapter for either series or topics and sets it on the RecyclerView, from a
 * server request, from pins stored on the device, or from bookmarked pins read on a background
 * task. Every path ends in finish, which shows or hides the empty text, stops the spinner and
 * pull-to-refresh, writes the list and adapter into the fragment's fields and re-enables the
 * host's refresh item. The online path disables that item first, so no refresh starts while a
 * request is pending. toggleButton is set only by the two button-taking entry points and is kept
 * for later calls.
 */
package com.garmelin.tpmobi.vohm_native;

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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The topic twin of PresenterLoader. It fills the series list (TopicsFragment) or the topic list
 * (TopicsFragment2) from a request to url, or from the pins stored in the "_OFFLINE_SECTION_PINS"
 * preferences ("_OFFLINE_SERIES" and the series of downloaded audios, or "_OFFLINE_TOPICS"), and
 * hands the list and its adapter back to the fragment, whose paging appends to both.
 */
public class TopicsLoader {

    /**
     * Replaced by each load; the list passed in is what stays shown if the first online request
     * fails.
     */
    RecyclerView recyclerView;
    List<TopicApiModel> topics;
    Context context;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    TextView messageView;
    RecyclerView.Adapter adapter;
    String url;
    Button toggleButton;

    public TopicsLoader(RecyclerView recycler, RecyclerView.Adapter adapterParam, String tag, ProgressBar progress,
                        TextView message, List<TopicApiModel> topicsParam, SwipeRefreshLayout swipe, Context context,
                        String urlString, String prefKey, String modelKey, Boolean isOffline) {
        this.recyclerView = recycler;
        this.adapter = adapterParam;
        this.progressBar = progress;
        this.messageView = message;
        this.topics = topicsParam;
        this.swipeRefresh = swipe;
        this.context = context;
        this.url = urlString;
    }

    /** Series list with its load-more button. isOffline true shows the stored pins only. */
    public void loadTopics(Boolean isOffline, boolean isSeries, Button button, TopicsFragment fragment) {
        toggleButton = button;
        load(isOffline, isSeries, fragment);
    }

    /**
     * Keeps any button set by an earlier load, so an empty result can still hide it.
     */
    public void reloadTopics(Boolean isOffline, TopicsFragment fragment) {
        load(isOffline, true, fragment);
    }

    /**
     * Bookmarked series, read off the main thread.
     */
    public void loadBookmarks(String bookmarksName, SparseBooleanArray states, TopicsFragment fragment) {
        new BookmarksTask(states, true, fragment).execute(bookmarksName);
    }

    /** Topic list with its load-more button. */
    public void loadTopicsWithButton(Boolean isOffline, boolean isSeries, Button button, TopicsFragment2 fragment) {
        toggleButton = button;
        load(isOffline, isSeries, fragment);
    }

    /**
     * The same as loadBookmarks, for topics.
     */
    public void loadSelectedTopics(String bookmarksName, SparseBooleanArray states, TopicsFragment2 fragment) {
        new BookmarksTask(states, false, fragment).execute(bookmarksName);
    }

    public void loadTopics(Boolean isOffline, TopicsFragment2 fragment) {
        load(isOffline, false, fragment);
    }

    /**
     * isOffline must not be null at the public entry points, since unboxing a null Boolean throws
     * NullPointerException.
     */
    private void load(boolean isOffline, boolean isSeries, Fragment fragment) {
        if (isOffline) {
            loadOffline(isSeries, fragment);
        } else {
            loadOnline(isSeries, fragment);
        }
    }

    private void loadOnline(final boolean isSeries, final Fragment fragment) {
        // finish turns it back on once the reply or error has been handled.
        setRefreshEnabled(fragment, false);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty body, [] or the quoted "[]" mean no data: the stored pins are shown.
                if (response.isEmpty() || response.equals("[]") || response.equals("\"[]\"")) {
                    // An empty server page thus falls back to what the user pinned, the same list
                    // the offline path shows.
                    topics = readPins(isSeries);
                } else {
                    Gson gson = new GsonBuilder().create();
                    // Copied into an ArrayList so the fragment's paging can append to it.
                    topics = new ArrayList<>(Arrays.asList(gson.fromJson(response, TopicApiModel[].class)));
                    // A fresh first page: the next page request starts again at 1.
                    OfflinePinStore.getInstance(context).resetCount(isSeries ? "series_main" : "topics_main");
                }
                // With nothing to show there is nothing more to load, so the load-more button is
                // hidden.
                if (topics.isEmpty() && toggleButton != null) {
                    toggleButton.setVisibility(View.INVISIBLE);
                }
                show(fragment, R.string.topics_NoDataMain);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Topics Online", "On Error " + error);
                // The list this loader was given stays on screen.
                if (topics == null) {
                    topics = new ArrayList<>();
                }
                if (toggleButton != null) {
                    toggleButton.setVisibility(View.INVISIBLE);
                }
                // Timeouts and lost connections get the connection message; any other error, such
                // as a server error, shows the no-data text.
                show(fragment, (error instanceof TimeoutError || error instanceof NoConnectionError)
                        ? R.string.conn_Error : R.string.topics_NoDataMain);
            }
        });
        // A 9 second timeout, no retries and a backoff multiplier of 1: one attempt only.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 1f));
        // A new request queue is created for each load.
        Volley.newRequestQueue(context).add(request);
    }

    private void loadOffline(boolean isSeries, Fragment fragment) {
        // No request is made, so refresh is never disabled here; finish still enables it.
        topics = readPins(isSeries);
        show(fragment, R.string.topics_NoDataMainOff);
    }

    /**
     * Series: the pinned series, then the series of downloaded audios not pinned already.
     * Topics: the pinned topics.
     */
    private List<TopicApiModel> readPins(boolean isSeries) {
        SharedPreferences pins = context.getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        List<TopicApiModel> result = new ArrayList<>();
        // A missing key reads as "", which addAll skips.
        addAll(result, pins.getString(isSeries ? "_OFFLINE_SERIES" : "_OFFLINE_TOPICS", ""));
        if (isSeries) {
            // Added after the pinned series so those come first and any already pinned are left
            // out: pins with ids A and B plus audio series B and C give A, B, C.
            addAll(result, pins.getString("_OFFLINE_AUDIOS_SERIES", ""));
        }
        return result;
    }

    /**
     * Deduplicates by topic id against everything already in into, including items added earlier
     * from the same string; a topic with a null id is always added.
     */
    private static void addAll(List<TopicApiModel> into, String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        for (TopicApiModel topic : new GsonBuilder().create().fromJson(json, TopicApiModel[].class)) {
            boolean seen = false;
            for (TopicApiModel other : into) {
                // seen becomes true once any earlier entry shares the id; the loop does not stop
                // early.
                seen |= other.getTopicId() != null && other.getTopicId().equals(topic.getTopicId());
            }
            if (!seen) {
                into.add(topic);
            }
        }
    }

    /** Shows topics in a new adapter, or emptyText when there are none, and hands both back. */
    private void show(Fragment fragment, int emptyText) {
        // A new adapter with no selections each time, replacing any previous one.
        adapter = new TopicListAdapter(topics, recyclerView, new SparseBooleanArray(), fragment);
        recyclerView.setAdapter(adapter);
        finish(fragment, emptyText);
    }

    private void finish(Fragment fragment, int emptyText) {
        // An empty list shows emptyText; any rows hide it.
        if (adapter.getItemCount() < 1) {
            messageView.setText(emptyText);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.INVISIBLE);
        swipeRefresh.setRefreshing(false);
        // Hands the list and adapter back so the fragment's paging appends to the same objects the
        // screen shows.
        if (fragment instanceof TopicsFragment) {
            ((TopicsFragment) fragment).topics = topics;
            ((TopicsFragment) fragment).adapter = adapter;
        } else if (fragment instanceof TopicsFragment2) {
            ((TopicsFragment2) fragment).topics = topics;
            ((TopicsFragment2) fragment).adapter = adapter;
        }
        setRefreshEnabled(fragment, true);
    }

    private void setRefreshEnabled(Fragment fragment, boolean enabled) {
        try {
            // Skipped while the fragment is not added; with a host that is not an
            // AudioParentActivity the cast throws ClassCastException, which the catch below
            // swallows so loading still completes.
            if (fragment.isAdded() && ((AudioParentActivity) fragment.getActivity()).optionsMenu != null) {
                ((AudioParentActivity) fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(enabled);
            }
        } catch (Exception e) {
            // Another host has no refresh item to update.
        }
    }

    /**
     * Reads the pinned topics that are marked in the bookmarks preference file (key[0]) in the
     * background, sorted by title, and shows them with the switch's selection states.
     */
    public class BookmarksTask extends AsyncTask<String, Void, List<TopicApiModel>> {
        private final SparseBooleanArray states;
        private final boolean isSeries;
        private final Fragment fragment;

        public BookmarksTask(SparseBooleanArray states, boolean isSeries, Fragment fragment) {
            this.states = states;
            this.isSeries = isSeries;
            this.fragment = fragment;
        }

        @Override
        protected List<TopicApiModel> doInBackground(String... key) {
            List<TopicApiModel> bookmarks = new ArrayList<>();
            // key[0] names the preferences file whose boolean entries, keyed by topic id as a
            // string, mark a pin as bookmarked.
            SharedPreferences marks = context.getSharedPreferences(key[0], Context.MODE_PRIVATE);
            List<TopicApiModel> pinned = new ArrayList<>();
            addAll(pinned, context.getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE)
                    .getString(isSeries ? "_OFFLINE_SERIES" : "_OFFLINE_TOPICS", ""));
            for (TopicApiModel topic : pinned) {
                // Pins without an id, or without a true entry in marks, are left out.
                if (topic.getTopicId() != null && marks.getBoolean(topic.getTopicId().toString(), false)) {
                    bookmarks.add(topic);
                }
            }
            Collections.sort(bookmarks, new Comparator<TopicApiModel>() {
                @Override
                public int compare(TopicApiModel lhs, TopicApiModel rhs) {
                    // String.valueOf turns a null title into "null", so sorting never meets a
                    // null; case is ignored, so "alpha" comes before "Beta".
                    return String.valueOf(lhs.getTitle()).compareToIgnoreCase(String.valueOf(rhs.getTitle()));
                }
            });
            return bookmarks;
        }

        @Override
        protected void onPostExecute(List<TopicApiModel> bookmarks) {
            // Runs on the main thread, where views may be touched; the list replaces the loader's
            // topics before finish hands it to the fragment.
            topics = bookmarks;
            adapter = new TopicListAdapter(topics, recyclerView, states, fragment);
            // Animates the rows in as they first appear.
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.recycler_layout_animation));
            recyclerView.setAdapter(adapter);
            finish(fragment, R.string.topics_NoDataMainOff);
        }
    }
}
