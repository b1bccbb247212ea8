/*
 * Loads AudioApiModel lists for two fragment types and for presenter and topic activities. Each
 * list comes either from downloaded-audio JSON in SharedPreferences, filtered by files present on
 * external storage, or from a Volley GET on url parsed with Gson. Each path installs a new adapter
 * and settles the progress bar, swipe indicator and empty-message text. It then hands the list and
 * adapter to the caller and resets OfflinePinStore state. Local tasks can fall through to online
 * fetches, and online refreshes can fall back to local tasks. The paths share the list fields and
 * adapter, so the last callback to run decides their contents.
 */
package com.garmelin.tpmobi.vohm_native;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the views of one list screen together with the request url. Every load and refresh method
 * writes to these same views, and the inner tasks reach them through the outer instance instead of
 * holding their own copies.
 */
public class AudioListController {
    RecyclerView recyclerView;
    /**
     * The adapter most recently built by any path. Background tasks assign it on a worker thread,
     * showResults installs it on the main thread, and the listeners hand it to the caller
     * afterwards.
     */
    android.support.v7.widget.RecyclerView.Adapter adapter;
    private String tag;
    ProgressBar progressBar;
    TextView emptyMessageView;
    /**
     * Starts as the caller's list. The local presenter and topic loads and the online topic
     * refresh replace it with new lists, so the caller's original list is not filled by them.
     */
    List<AudioApiModel> offlineAudios;
    /**
     * Shared by the general-list and devotional paths, both online and local. Each listener reads
     * the field as it stands at the moment the listener runs.
     */
    List<AudioApiModel> allAudios;
    /**
     * Set to the server list by the presenter online paths, and by PresenterAudiosLoadTask to the
     * whole downloaded list, not only one presenter's entries.
     */
    List<AudioApiModel> presenterAudios;
    /**
     * Set to the server list by fetchTopicAudiosOnline, and by TopicAudiosLoadTask to the whole
     * downloaded list before it is filtered by topic.
     */
    List<AudioApiModel> topicAudios;
    Context context;
    SwipeRefreshLayout refreshLayout;
    android.support.v7.app.ActionBar actionBar;
    /**
     * Every request built here uses this url unchanged. presenterId and topic only feed the local
     * filters, so the url must already name the wanted list.
     */
    String url;
    String cacheKey;
    String cacheName;

    /**
     * Only stores references. Nothing is loaded until a load or refresh method runs, and no
     * argument is checked for null here.
     */
    public AudioListController(RecyclerView recyclerView, RecyclerView.Adapter adapter, String tag, ProgressBar progressBar, TextView emptyMessage, List<AudioApiModel> offlineAudios, SwipeRefreshLayout rLayout, Context context, String url, String cacheName, String cacheKey, android.support.v7.app.ActionBar ab) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.tag = tag;
        this.progressBar = progressBar;
        this.emptyMessageView = emptyMessage;
        this.offlineAudios = offlineAudios;
        this.refreshLayout = rLayout;
        this.context = context;
        this.cacheKey = cacheKey;
        this.cacheName = cacheName;
        this.url = url;
        actionBar = ab;
    }
    /**
     * Online fetch for a general-list or devotional fragment. It disables refresh and queues one
     * GET, and the listeners then build an AudioAdapter, choose the empty-message text and hand
     * list and adapter to an AudioListFragment or DevotionalsFragment. The method itself returns
     * once the request is queued.
     */
    private void fetchAudiosOnline(boolean refresh, Button btnRefresh, android.support.v4.app.Fragment Fragment){
        // A one-element array lets the anonymous listeners write the flag, since a captured local
        // must be final. It stays true unless the response listener sees a body outside the
        // no-data forms.
        final Boolean[] isEmpty = new Boolean[] {true};
        // An empty or failed answer leaves no list: the fragment is handed an empty one.
        allAudios = new ArrayList<>();
        try {
            com.android.volley.RequestQueue rq = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
            com.android.volley.toolbox.StringRequest request;
            if(recyclerView.getAdapter() == null){

            }else{
                recyclerView.getAdapter().getItemCount();
            }
            // The refresh action stays disabled until a listener reaches its re-enable step. It is
            // only touched when isAdded() holds and the menu exists.
            if(Fragment.isAdded() && ((AudioParentActivity)Fragment.getActivity()).optionsMenu != null) {
                ((AudioParentActivity) Fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
            // Volley delivers both listeners on the main thread, which is why they change views
            // directly. By then the fragment may have been removed, hence the isAdded checks
            // before the menu is touched.
            request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

                @SuppressLint("RestrictedApi")
                @Override
                public void onResponse(String response) {
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                    // Three bodies count as no data: an empty string, the JSON array [] and the
                    // JSON string "[]" with its quotes. Any other body is parsed, so "[ ]" with a
                    // space becomes an empty list while isEmpty[0] turns false.
                    if(!response.isEmpty() && !response.equals("[]") && !response.equals("\"[]\"")) {
                        isEmpty[0] = false;
                        // Arrays.asList is fixed-size, so it is copied into an ArrayList. Without
                        // the copy, the remove and add at index 0 below would throw
                        // UnsupportedOperationException.
                        allAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(response, AudioApiModel[].class)));
                        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
                        // new_audio holds one AudioApiModel serialised as JSON. When present, it
                        // is moved to the top of the server list.
                        String todayDevSongString = preferences.getString("new_audio", null);

                        if(todayDevSongString != null){
                            AudioApiModel modifiedDev = gson.fromJson(todayDevSongString, AudioApiModel.class);
                            //compare going through all Audios
                            for(int i = 0; i < allAudios.size(); i++)
                            {
                                // Entries are matched by getAudioId() equality, so the saved copy
                                // inserted below takes the place of the server's entry with the
                                // same id.
                                if(allAudios.get(i).getAudioId().equals(modifiedDev.getAudioId())){
                                    allAudios.remove(i);
                                }
                            }

                            // Example: the server sends [A, B, C] and the saved entry B' has B's
                            // id; B is removed and the list becomes [B', A, C]. A saved entry
                            // whose id is absent is still added, giving four rows.
                            allAudios.add(0, modifiedDev);
                        }

                        // The loaded flag is true only while the list is being built; the
                        // AudioListFragment and DevotionalsFragment hand-overs below set it back
                        // to false.
                        OfflinePinStore.getInstance(getContext()).setAudioLoaded(true);
                        adapter = new AudioAdapter(allAudios, actionBar, recyclerView, Fragment);
                        recyclerView.setAdapter(adapter);
                        // The raw response, not the reordered list, is saved under TopicsModel in
                        // the ONLINE preferences, and only when the new adapter has at least one
                        // row.
                        if(adapter.getItemCount() >= 1){
                            OfflinePinStore.getInstance(getContext().getApplicationContext()).openPreferences("ONLINE", Context.MODE_PRIVATE).putString("TopicsModel", response);
                            OfflinePinStore.getInstance(getContext().getApplicationContext()).openPreferences("ONLINE", Context.MODE_PRIVATE).commit();
                            emptyMessageView.setVisibility(View.GONE);
                            emptyMessageView.setVisibility(View.GONE);
                        }
                    }else{
                        isEmpty[0] = true;
                    }
                    // Both indicators stop whatever the body held, before the hand-over that may
                    // throw.
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    // Anything thrown during the hand-over ends in the empty catch, and the
                    // refresh menu item is then left disabled.
                    try{
                        // The new list replaces the fragment's audios only when it is non-empty.
                        // An empty answer keeps what the fragment had, while the fragment's
                        // adapter field still receives the controller's adapter.
                        if(Fragment instanceof AudioListFragment){
                            ((AudioListFragment) Fragment).audios = allAudios.size() > 0 ? allAudios : ((AudioListFragment) Fragment).audios;
                            ((AudioListFragment) Fragment).adapter = adapter;
                            OfflinePinStore.getInstance(context).resetCount("all_audios");
                            OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                            // Example: the body "[]" with no earlier audios gives
                            // audios_NoDataMain. The body "[ ]" parses to nothing with isEmpty[0]
                            // false, so with no earlier audios it falls to conn_Error.
                            if(((AudioListFragment) Fragment).audios.size() <= 0 && isEmpty[0])
                            {
                                emptyMessageView.setText(R.string.audios_NoDataMain);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }else if(((AudioListFragment) Fragment).audios.size() > 0)
                            {
                                emptyMessageView.setVisibility(View.GONE);
                            }else{
                                emptyMessageView.setText(R.string.conn_Error);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                        }else{
                            // A DevotionalsFragment gets the same hand-over and message choice.
                            // Other fragment types get neither, only the menu step below.
                            if(Fragment instanceof DevotionalsFragment){
                                ((DevotionalsFragment) Fragment).audios = allAudios.size() > 0 ? allAudios : ((DevotionalsFragment) Fragment).audios;
                                ((DevotionalsFragment) Fragment).adapter = adapter;
                                OfflinePinStore.getInstance(context).resetCount("all_audios");
                                OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                                if(((DevotionalsFragment) Fragment).audios.size() <= 0 && isEmpty[0])
                                {
                                    emptyMessageView.setText(R.string.audios_NoDataMain);
                                    emptyMessageView.setVisibility(View.VISIBLE);
                                }else if(((DevotionalsFragment) Fragment).audios.size() > 0)
                                {
                                    emptyMessageView.setVisibility(View.GONE);
                                }else{
                                    emptyMessageView.setText(R.string.conn_Error);
                                    emptyMessageView.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                        // This is the point where the refresh item becomes usable again after the
                        // request.
                        if(Fragment.isAdded() && ((AudioParentActivity)Fragment.getActivity()).optionsMenu != null) {
                            ((AudioParentActivity) Fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                        }
                    }catch (Exception e){

                    }

                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    if(error instanceof com.android.volley.TimeoutError || error instanceof com.android.volley.NoConnectionError) {
                        emptyMessageView.setText(R.string.conn_Error);
                    }else if(error != null && error.networkResponse != null){
                        if(error.networkResponse.statusCode == 204 || error.networkResponse.statusCode == 404){
                            emptyMessageView.setText("2131755065\nTap to refresh");
                        }
                    }else {
                        emptyMessageView.setText("Could not get content at this time. \nTap to retry.");
                    }
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    try{
                        // The hand-over here covers an AudioListFragment alone. For a
                        // DevotionalsFragment, the text chosen above is written but its visibility
                        // stays as it was.
                        if(Fragment instanceof AudioListFragment){
                            ((AudioListFragment) Fragment).audios = allAudios.size() > 0 ? allAudios : ((AudioListFragment) Fragment).audios;
                            ((AudioListFragment) Fragment).adapter = adapter;
                            OfflinePinStore.getInstance(context).resetCount("all_audios");
                            OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                            // Both checks run in sequence. For an empty list the second one leaves
                            // conn_Error showing, even though the first had just set
                            // audios_NoDataMain.
                            if(((AudioListFragment) Fragment).audios.size() <= 0 && isEmpty[0]){
                                emptyMessageView.setText(R.string.audios_NoDataMain);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                            if(((AudioListFragment) Fragment).audios.size() <= 0){
                                emptyMessageView.setText(R.string.conn_Error);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }else{
                                emptyMessageView.setVisibility(View.GONE);
                            }

                        }
                        if(Fragment.isAdded() && ((AudioParentActivity)Fragment.getActivity()).optionsMenu != null) {
                            ((AudioParentActivity) Fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                        }
                    }catch (Exception e){

                    }
                }
            });
            // A 96-second initial timeout with zero retries and backoff multiplier 1 means one
            // attempt; a stalled request reaches the error listener after about 96 seconds.
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(96000, 0, 1.0F));
            // Queuing starts the request asynchronously. The caller sees results only through the
            // views and its own fields once a listener has run.
            rq.add(request);
        }catch (Exception e){
            // Reached when something in the setup above throws, for example a fragment whose
            // activity is not an AudioParentActivity. The exception's messages and top stack frame
            // are shown as they are in the message view.
            String notes = e.getMessage() + e.getLocalizedMessage() + e.getStackTrace()[0].getClassName() + e.getStackTrace()[0].getMethodName();
            emptyMessageView.setText(notes);
            emptyMessageView.setVisibility(View.VISIBLE);
            MessageNotifier.getInstance(context).showSnackbar("An error occured while getting content. Try again later.", refreshLayout);
        }
    }

    /**
     * Online fetch for a presenter screen that builds an AudioListAdapter from the answer. Unlike
     * the general fetch, it shows the progress bar first, and it switches to long-list controls
     * when the answer holds 20 or more items.
     */
    private void fetchPresenterAudiosOnline(boolean refresh, PresenterAudiosActivity activity){
        try {
            progressBar.setVisibility(View.VISIBLE);
            com.android.volley.RequestQueue rq = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
            com.android.volley.toolbox.StringRequest request;
            // isDestroyed() guards the menu access, but activity itself is dereferenced here, so
            // it must not be null when this method is called.
            if(activity.isDestroyed() == false && activity.optionsMenu != null){
                activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
            final Boolean[] isEmpty = new Boolean[] {true};
            // An empty or failed answer leaves no list: a screen with none yet is handed an empty one.
            presenterAudios = new ArrayList<>();
            if(activity.audioList == null) activity.audioList = presenterAudios;
            request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                    new ArrayList<AudioApiModel>();

                    if(!response.isEmpty() && !response.equals("[]") && !response.equals("\"[]\"")) {
                        isEmpty[0] = false;

                        presenterAudios = new ArrayList<>(Arrays.<AudioApiModel>asList(gson.fromJson(response, AudioApiModel[].class)));

                        // The synced flag is true only between parsing and the hand-over below,
                        // which sets it back to false.
                        OfflinePinStore.getInstance(getContext()).setOfflineSynced(true);
                        // Setting the layout animation before installing the adapter lets the
                        // fresh rows use it.
                        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                        recyclerView.setLayoutAnimation(controller);
                        adapter = new AudioListAdapter(presenterAudios, actionBar, recyclerView, activity);
                        recyclerView.setAdapter(adapter);
                        // The message is hidden when rows exist. For an empty parsed list, the
                        // decision is left to the hand-over below.
                        if(adapter.getItemCount() >= 1)
                            emptyMessageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.INVISIBLE);


                    }else{
                        isEmpty[0] = true;
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(false);
                    try {
                        if(activity.isDestroyed() == false) {

                            // activity.audioList keeps its previous list when the answer held no
                            // items; otherwise the new list replaces it.
                            activity.audioList = (presenterAudios.size() > 0) ? presenterAudios : activity.audioList;
                            activity.adapter = adapter;
                            OfflinePinStore.getInstance(context).resetCount("presenter_audios");
                            OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
                            // The threshold uses the freshly parsed list. With 25 items,
                            // prepareLongList runs and then showLongListControls; with 19 items,
                            // neither runs.
                            if(presenterAudios.size() >= 20) {
                                activity.prepareLongList();
                                activity.showLongListControls();

                            }
                            //load error message if empty
                            if(activity.audioList.size() <= 0 && isEmpty[0]){
                                emptyMessageView.setText(R.string.pres_NoData);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                            // This runs after the check above. For an empty list, conn_Error is
                            // shown only when the answer was not one of the no-data forms.
                            else if(activity.audioList.size() <= 0){
                                emptyMessageView.setText(R.string.conn_Error);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }else{
                                emptyMessageView.setVisibility(View.GONE);
                            }
                            // After any handled response the message view accepts taps, whatever
                            // text it shows.
                            emptyMessageView.setClickable(true);
                        }
                        if(activity.isDestroyed() == false && activity.optionsMenu != null) {
                            activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                        }
                    }catch (Exception er){
                        // Reached when the hand-over throws. The refresh item then stays disabled,
                        // and only this generic retry text is shown.
                        emptyMessageView.setText("Could not get audios at this time. \nTap to Retry.");
                        emptyMessageView.setVisibility(View.VISIBLE);
                    }
                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // A timeout or lost connection, and a 204 or 404 status, each set a fixed
                    // text. Other failures keep the current text until the check below.
                    if(error instanceof com.android.volley.TimeoutError || error instanceof com.android.volley.NoConnectionError) {
                        emptyMessageView.setText("2131755122\nTap to refresh");
                    }else if(error.networkResponse != null)
                    {
                        if(error.networkResponse.statusCode == 204 || error.networkResponse.statusCode == 404){
                            emptyMessageView.setText("2131755206\nTap to refresh");
                        }
                    }

                    // When there is no adapter, or its getItemCount() is below 1, this replaces any text
                    // chosen above with the generic retry message.
                    if(recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() < 1){
                        emptyMessageView.setText("Could not get audios at this time. \nTap to Retry.");
                        emptyMessageView.setVisibility(View.VISIBLE);
                    }

                    // Unlike the success path, the swipe indicator is stopped here only when
                    // refresh is true; loadPresenterAudios passes false.
                    if(refresh){
                        refreshLayout.setRefreshing(false);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    try {
                        if(activity != null && activity.isDestroyed() == false) {
                            // presenterAudios is still the empty list made before the request,
                            // unless another path replaced the field meanwhile. So audioList
                            // normally keeps its old value here.
                            activity.audioList = (presenterAudios.size() > 0) ? presenterAudios : activity.audioList;
                            activity.adapter = adapter;
                            OfflinePinStore.getInstance(context).resetCount("presenter_audios");
                            OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
                            //load error message if empty
                            if(activity.audioList.size() <= 0 && isEmpty[0]){
                                emptyMessageView.setText(R.string.pres_NoData);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                            if(activity.audioList.size() <= 0){
                                emptyMessageView.setText(R.string.conn_Error);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }else{
                                emptyMessageView.setVisibility(View.GONE);
                            }
                        }
                    }catch (Exception er){
                        emptyMessageView.setText("Could not get audios at this time. \nTap to Retry.");
                        emptyMessageView.setVisibility(View.VISIBLE);
                    }
                    // The message view becomes tappable after every error, whether or not the
                    // hand-over succeeded.
                    emptyMessageView.setClickable(true);
                }
            });

            // One attempt with a 96-second timeout, as in the general fetch.
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(96000, 0, 1.0F));
            rq.add(request);
        }catch (Exception e){
            // Covers failures while building or queuing the request. In that case the refresh item
            // stays disabled, because only the listeners re-enable it.
            String notes = e.getMessage() + e.getLocalizedMessage() + e.getStackTrace()[0].getClassName() + e.getStackTrace()[0].getMethodName();
            emptyMessageView.setText(notes);
            emptyMessageView.setVisibility(View.VISIBLE);
            emptyMessageView.setClickable(true);
            MessageNotifier.getInstance(context).showSnackbar("An error occurred while getting content. Try again later.", refreshLayout);
        }
    }

    /**
     * Online fetch for a topic screen that builds an AudioListAdapter2 and hands it to
     * TopicAudiosActivity.audioAdapter. It mirrors the presenter fetch but toggles
     * OfflinePinStore's offline mode instead of its synced flag, and it does not show the progress
     * bar itself.
     */
    private void fetchTopicAudiosOnline(boolean refresh, TopicAudiosActivity activity){
        try {
            com.android.volley.RequestQueue rq = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
            com.android.volley.toolbox.StringRequest request;
            if(recyclerView.getAdapter() == null){

            }else{
                recyclerView.getAdapter().getItemCount();
            }
            final Boolean[] isEmpty = new Boolean[] {true};
            // An empty or failed answer leaves no list: a screen with none yet is handed an empty one.
            topicAudios = new ArrayList<>();
            if(activity.audioItems == null) activity.audioItems = topicAudios;
            if(activity.isDestroyed() == false && activity.optionsMenu != null){
                activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
            request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                    if(!response.isEmpty() && !response.equals("[]") && !response.equals("\"[]\"")) {
                        isEmpty[0] = false;
                        // Parsed into a fresh modifiable list that keeps the server's order; only
                        // the local loads sort by title.
                        topicAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(response, AudioApiModel[].class)));

                        // Offline mode is true only until the hand-over below sets it back to
                        // false.
                        OfflinePinStore.getInstance(getContext()).setOfflineMode(true);
                        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                        recyclerView.setLayoutAnimation(controller);
                        adapter = new AudioListAdapter2(topicAudios, actionBar, recyclerView, activity);
                        recyclerView.setAdapter(adapter);
                        if(adapter.getItemCount() >= 1)
                            emptyMessageView.setVisibility(View.GONE);

                    }else{
                        isEmpty[0] = true;
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(false);
                    try {
                        if(activity != null && activity.isDestroyed() == false) {

                            activity.audioItems = (topicAudios.size() > 0) ? topicAudios : activity.audioItems;
                            // activity.audioAdapter needs an AudioListAdapter2. If adapter still
                            // holds another type from an earlier load, the cast throws, and the
                            // rest of this try, including the menu re-enable, is skipped.
                            activity.audioAdapter = (AudioListAdapter2) adapter;
                            OfflinePinStore.getInstance(context).resetCount("topic_audios");
                            OfflinePinStore.getInstance(getContext()).setOfflineMode(false);
                            // Same rule as presenters: 20 or more freshly parsed items switch the
                            // screen to its long-list controls.
                            if(topicAudios.size() >= 20){
                                activity.prepareLongList();
                                activity.showLongListControls();
                            }
                            //load error message if empty
                            if(activity.audioItems.size() <= 0 && isEmpty[0]){
                                emptyMessageView.setText(R.string.topic_NoData);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                            else if(activity.audioItems.size() <= 0){
                                emptyMessageView.setText(R.string.conn_Error);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }else{
                                emptyMessageView.setVisibility(View.GONE);
                            }
                        }
                        if(activity.isDestroyed() == false && activity.optionsMenu != null){
                            activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                        }
                    }catch (Exception e){

                    }


                    // The message view is made tappable whether the hand-over succeeded or not.
                    emptyMessageView.setClickable(true);

                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // Logs the error message and its first stack frame before the text is chosen.
                    Log.e("String Request Topics", error.getMessage() + "; " + error.getStackTrace()[0].toString());
                    if(error instanceof com.android.volley.TimeoutError || error instanceof com.android.volley.NoConnectionError) {
                        emptyMessageView.setText(R.string.conn_Error);
                    }else if(error != null && error.networkResponse != null){
                        if(error.networkResponse.statusCode == 204 || error.networkResponse.statusCode == 404){
                            emptyMessageView.setText("2131755259\nTap to refresh");
                        }
                    }else {
                        emptyMessageView.setText("Could not get content at this time. \nTap to retry.");
                    }

                    // Tests the controller's adapter field, which may still hold an adapter from
                    // an earlier load. In that case the message keeps its previous visibility.
                    if(adapter == null || adapter.getItemCount() <= 0)
                        emptyMessageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(false);
                    try {
                        if(activity.isDestroyed() == false) {
                            // topicAudios is the empty list made before the request unless another
                            // path replaced it, so audioItems normally keeps its old value.
                            activity.audioItems = (topicAudios.size() > 0) ? topicAudios : activity.audioItems;
                            activity.audioAdapter = (AudioListAdapter2) adapter;
                            OfflinePinStore.getInstance(context).resetCount("topic_audios");
                            OfflinePinStore.getInstance(getContext()).setOfflineMode(false);
                            //load error message if empty
                            if(activity.audioItems.size() <= 0 && isEmpty[0]){
                                emptyMessageView.setText(R.string.topic_NoData);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                            if(activity.audioItems.size() <= 0){
                                emptyMessageView.setText(R.string.conn_Error);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }else{
                                emptyMessageView.setVisibility(View.GONE);
                            }
                        }
                        if(activity.isDestroyed() == false) {
                            activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                        }
                    }catch (Exception er){

                    }
                    emptyMessageView.setClickable(true);
                }
            });
            // A single attempt with a 96-second timeout.
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(96000, 0, 1.0F));
            rq.add(request);
        }catch (Exception e){
            // Setup failures show the exception text and a snackbar. The refresh item, disabled
            // above, is not re-enabled on this path.
            String notes = e.getMessage() + e.getLocalizedMessage() + e.getStackTrace()[0].getClassName() + e.getStackTrace()[0].getMethodName();
            emptyMessageView.setText(notes);
            emptyMessageView.setVisibility(View.VISIBLE);
            MessageNotifier.getInstance(context).showSnackbar("An error occured while getting content. Try again later.", refreshLayout);
        }
    }

    /**
     * Online fetch for devotionals, reached from loadDevotionals and from DevotionalsLoadTask when
     * it finds nothing. It reads the saved todays_dev entry, and when the answer has no data or
     * the request fails it shows that saved devotional alone instead of an empty list.
     */
    @SuppressLint("RestrictedApi")
    private void fetchAudiosOnlineReplacingList(boolean refresh, Button btnRefresh, android.support.v4.app.Fragment Fragment){
        try {
            com.android.volley.RequestQueue rq = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();
            com.android.volley.toolbox.StringRequest request;
            if(recyclerView.getAdapter() == null){

            }else{
                recyclerView.getAdapter().getItemCount();
            }
            if(Fragment.isAdded() && ((AudioParentActivity)Fragment.getActivity()).optionsMenu != null) {
                ((AudioParentActivity) Fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
            //reset the list before each call
            allAudios = new ArrayList<>();

            final Boolean[] isEmpty = new Boolean[] {true};
            request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

                @SuppressLint("RestrictedApi")
                @Override
                public void onResponse(String response) {
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                    if(!response.isEmpty() && !response.equals("[]") && !response.equals("\"[]\"")) {
                        isEmpty[0] = false;
                        // The repeating flag set here is reset below only in the
                        // DevotionalsFragment branch; the AudioListFragment branch resets the
                        // loaded flag instead.
                        OfflinePinStore.getInstance(getContext()).setRepeating(true);
                        allAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(response, AudioApiModel[].class)));


                        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
                        // todays_dev is a different preference entry from the new_audio one used
                        // by fetchAudiosOnline; both are parsed as a single AudioApiModel.
                        String todayDevSongString = preferences.getString("todays_dev", null);
                        SimpleDateFormat DateFor = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);

                        //check if todays dev was included
                        if(todayDevSongString != null){
                            AudioApiModel modifiedDev = gson.fromJson(todayDevSongString, AudioApiModel.class);
                            //compare going through all Audios
                            for(int i = 0; i < allAudios.size(); i++)
                            {
                                if(allAudios.get(i).getAudioId().equals(modifiedDev.getAudioId())){
                                    allAudios.remove(i);
                                }
                            }

                            // For [A, B, C] and a saved entry with C's id, the result is [C', A,
                            // B]; the saved entry stays on top because nothing here sorts the
                            // list.
                            allAudios.add(0, modifiedDev);
                        }
                        adapter = new AudioAdapter(allAudios, actionBar, recyclerView, Fragment);
                        recyclerView.setAdapter(adapter);
                        if(adapter.getItemCount() >= 1)
                            emptyMessageView.setVisibility(View.GONE);
                    }else{
                        isEmpty[0] = true;

                        //fall back to the cached devotional, if any
                        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
                        String todayDevSongString = preferences.getString("todays_dev", null);
                        SimpleDateFormat DateFor = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);

                        if(todayDevSongString != null){
                            // Only the saved devotional is listed. Without one, allAudios stays
                            // the empty list made before the request, and the previously installed
                            // adapter remains.
                            allAudios = new ArrayList<>();
                            AudioApiModel modifiedDev = gson.fromJson(todayDevSongString, AudioApiModel.class);
                            allAudios.add(modifiedDev);
                            adapter = new AudioAdapter(allAudios, actionBar, recyclerView, Fragment);
                            recyclerView.setAdapter(adapter);
                        }

                    }
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);

                    // This hand-over is not wrapped in a try, unlike the one in fetchAudiosOnline,
                    // so an exception here leaves onResponse before the menu is re-enabled.
                    if(Fragment instanceof AudioListFragment){
                        ((AudioListFragment) Fragment).audios = (allAudios.size() > 0) ? allAudios : ((AudioListFragment) Fragment).audios;
                        ((AudioListFragment) Fragment).adapter = adapter;
                        OfflinePinStore.getInstance(context).resetCount("all_audios");
                        OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                        // In this branch an empty list shows audios_NoDataMain; this fragment has
                        // no conn_Error case here.
                        if(((AudioListFragment) Fragment).audios.size() > 0){
                            emptyMessageView.setVisibility(View.GONE);
                        }else{
                            emptyMessageView.setText(R.string.audios_NoDataMain);
                            emptyMessageView.setVisibility(View.VISIBLE);
                        }
                    }else if(Fragment instanceof DevotionalsFragment){
                        ((DevotionalsFragment) Fragment).audios = (allAudios.size() > 0) ? allAudios : ((DevotionalsFragment) Fragment).audios;
                        ((DevotionalsFragment) Fragment).adapter = adapter;
                        // Devotionals reset their own counter key, devotions_audios, instead of
                        // all_audios.
                        OfflinePinStore.getInstance(context).resetCount("devotions_audios");
                        OfflinePinStore.getInstance(getContext()).setRepeating(false);
                        // As elsewhere, the second check decides, so an empty list ends with
                        // conn_Error.
                        if(((DevotionalsFragment) Fragment).audios.size() <= 0 && isEmpty[0]){
                            emptyMessageView.setText(R.string.audios_NoDataMain);
                            emptyMessageView.setVisibility(View.VISIBLE);
                        }

                        if(((DevotionalsFragment) Fragment).audios.size() > 0){
                            emptyMessageView.setVisibility(View.GONE);
                        }else{
                            emptyMessageView.setText(R.string.conn_Error);
                            emptyMessageView.setVisibility(View.VISIBLE);
                        }
                    }
                    if(Fragment.isAdded() && ((AudioParentActivity)Fragment.getActivity()).optionsMenu != null) {
                        ((AudioParentActivity) Fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                    }
                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // The saved devotional is looked up before the error type. When one exists,
                    // the list shows it and no error text is written. Example: a timed-out request
                    // with a saved entry gives a one-row list.
                    SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
                    String todayDevSongString = preferences.getString("todays_dev", null);
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                    SimpleDateFormat DateFor = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);

                    //fall back to the cached devotional, if any
                    if(todayDevSongString != null){
                        allAudios = new ArrayList<>();
                        AudioApiModel modifiedDev = gson.fromJson(todayDevSongString, AudioApiModel.class);
                        allAudios.add(modifiedDev);
                        adapter = new AudioAdapter(allAudios, actionBar, recyclerView, Fragment);
                        recyclerView.setAdapter(adapter);
                    }else if(error instanceof com.android.volley.TimeoutError || error instanceof com.android.volley.NoConnectionError) {
                        emptyMessageView.setText(R.string.conn_Error);
                    }else if(error != null && error.networkResponse != null){
                        if(error.networkResponse.statusCode == 204 || error.networkResponse.statusCode == 404){
                            emptyMessageView.setText("2131755065\nTap to refresh");
                        }
                    }else {
                        emptyMessageView.setText("Could not get content at this time. \nTap to retry.");
                    }
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    try{
                        if(Fragment instanceof AudioListFragment){
                            ((AudioListFragment) Fragment).audios = allAudios.size() > 0 ? allAudios : ((AudioListFragment) Fragment).audios;
                            ((AudioListFragment) Fragment).adapter = adapter;
                            OfflinePinStore.getInstance(context).resetCount("all_audios");
                            OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                            // isEmpty[0] is still true here, because the response and error
                            // listeners of one request do not both run. So this hides the message
                            // exactly when the fragment has audios.
                            if(((AudioListFragment) Fragment).audios.size() > 0 || !isEmpty[0]){
                                emptyMessageView.setVisibility(View.GONE);
                            }else{
                                emptyMessageView.setText(R.string.audios_NoDataMain);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                        }else if(Fragment instanceof DevotionalsFragment){
                            ((DevotionalsFragment) Fragment).audios = allAudios.size() > 0 ? allAudios : ((DevotionalsFragment) Fragment).audios;
                            ((DevotionalsFragment) Fragment).adapter = adapter;
                            // Devotionals again use the devotions_audios counter and the repeating
                            // flag.
                            OfflinePinStore.getInstance(context).resetCount("devotions_audios");
                            OfflinePinStore.getInstance(getContext()).setRepeating(false);
                            if(((DevotionalsFragment) Fragment).audios.size() <= 0 && isEmpty[0]){
                                emptyMessageView.setText(R.string.audios_NoDataMain);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                            if(((DevotionalsFragment) Fragment).audios.size() > 0){
                                emptyMessageView.setVisibility(View.GONE);
                            }else{
                                emptyMessageView.setText(R.string.conn_Error);
                                emptyMessageView.setVisibility(View.VISIBLE);
                            }

                        }
                        if(Fragment.isAdded() && ((AudioParentActivity)Fragment.getActivity()).optionsMenu != null) {
                            ((AudioParentActivity) Fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                        }
                    }catch (Exception e){
                        // Failures in this hand-over, including a null menu or a missing activity,
                        // are only logged.
                        Log.e("Get Media", "source object = null");
                    }
                }
            });
            // One attempt with a 96-second timeout.
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(96000, 0, 1.0F));
            rq.add(request);
        }catch (Exception e){
            String notes = e.getMessage() + e.getLocalizedMessage() + e.getStackTrace()[0].getClassName() + e.getStackTrace()[0].getMethodName();
            emptyMessageView.setText(notes);
            emptyMessageView.setVisibility(View.VISIBLE);
            MessageNotifier.getInstance(context).showSnackbar("An error occured while getting content. Try again later.", refreshLayout);
        }
    }

    /**
     * Returns the constructor's context, so every task and listener here uses that single Context.
     */
    private android.content.Context getContext(){
        return context;
    }

    /**
     * Chooses the local Bible Studies load or the online fetch. The local task is offline-first,
     * so an empty result shows the offline no-data text instead of going online.
     */
    public void loadAudios(Boolean offline, Button btnRefresh, android.support.v4.app.Fragment Fragment){
        if(offline){
            new BibleStudiesLoadTask(offline, false, btnRefresh, Fragment).execute(new Boolean[0]);
        }else{
            fetchAudiosOnline(false, btnRefresh, Fragment);
        }
    }

    /**
     * presenterId is used only by the local load; the online fetch relies on url alone.
     */
    public void loadPresenterAudios(Boolean offline, String presenterId, PresenterAudiosActivity activity){
        if(offline){
            new PresenterAudiosLoadTask(true, presenterId, false, activity).execute(new Boolean[0]);
        }else{
            fetchPresenterAudiosOnline(false, activity);
        }
    }

    /**
     * Same split for topics. The local task is created offline-first, so it stays offline when no
     * downloaded file matches topic.
     */
    public void loadTopicAudios(Boolean offline, String topic, TopicAudiosActivity activity){
        if(!offline){
            fetchTopicAudiosOnline(false, activity);
        }else{
            new TopicAudiosLoadTask(topic, true, false, activity).execute(new Boolean[0]);
        }
    }

    /**
     * Differs from loadAudios only in the refresh flag passed on, which the local task forwards to
     * the online fetch if it falls back.
     */
    public void refreshAudios(Boolean offline, Button btnRefresh, android.support.v4.app.Fragment Fragment){
        if(offline) {
            new BibleStudiesLoadTask(offline,true, btnRefresh, Fragment).execute(new Boolean[0]);
        }else {
            fetchAudiosOnline(true, btnRefresh, Fragment);
        }
    }

    /**
     * Refresh for a presenter screen with a 12-second timeout. An answer with no data, or an error
     * while the list is empty, starts PresenterAudiosLoadTask with refresh true so downloaded
     * files for presenterId can be shown.
     */
    public void refreshPresenterAudios(Boolean offline, String presenterId, PresenterAudiosActivity activity){
        // Captured before the request and final so the error listener can read it. It records
        // whether any rows were showing when the refresh began.
        final int initialCount;
        com.android.volley.RequestQueue rq = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();

        if(recyclerView.getAdapter() == null){
            initialCount = 0;
        }else{
            initialCount = recyclerView.getAdapter().getItemCount();
        }
        if(!offline) {
            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                    if(!response.isEmpty() && !response.equals("[]") && !response.equals("\"[]\"")) {
                        // presenterAudios is replaced only here. On a no-data answer it keeps
                        // whatever list it held before.
                        presenterAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(response, AudioApiModel[].class)));

                        adapter = new AudioListAdapter(presenterAudios, actionBar, recyclerView, activity);
                        recyclerView.setAdapter(adapter);
                        // Here the animation is set after setAdapter, so the first layout of the
                        // new rows may not use it.
                        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                        recyclerView.setLayoutAnimation(controller);
                        if(adapter.getItemCount() < 1){
                            emptyMessageView.setVisibility(View.VISIBLE);
                        }else{
                            emptyMessageView.setVisibility(View.GONE);
                        }

                    }else{
                        // offline is false in this branch, so if no downloaded file matches the
                        // presenter, the task's showResults calls fetchPresenterAudiosOnline,
                        // which sends a second request to url.
                        new PresenterAudiosLoadTask(offline, presenterId, true, activity).execute(new Boolean[0]);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(false);

                    // Runs before any fallback task finishes. That task later overwrites audioList
                    // and adapter with its own results.
                    if(activity != null && activity.isDestroyed() == false) {
                        activity.audioList = presenterAudios;
                        activity.adapter = adapter;
                        OfflinePinStore.getInstance(context).resetCount("presenter_audios");
                        OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
                        // With 20 or more items the long-list controls appear, and with none
                        // pres_NoData is shown. Between 1 and 19 items nothing more happens here.
                        if(presenterAudios != null && presenterAudios.size() >= 20){
                            activity.prepareLongList();
                            activity.showLongListControls();

                        }else if(presenterAudios == null || presenterAudios.size() <= 0){
                            emptyMessageView.setText(R.string.pres_NoData);
                            emptyMessageView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    refreshLayout.setRefreshing(false);
                    // The error text is written only when the list was empty when the refresh
                    // began. Timeouts and lost connections give conn_Error, and other errors give
                    // pres_NoData.
                    if(initialCount <= 0){
                        if(error instanceof com.android.volley.TimeoutError || error instanceof com.android.volley.NoConnectionError){
                            emptyMessageView.setText(R.string.conn_Error);
                        }else{
                            emptyMessageView.setText(R.string.pres_NoData);
                        }
                    }
                    // The local load only runs when getAdapter() is null or its getItemCount() is below 1, so
                    // a list already showing stays in place.
                    if(recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() < 1){
                        new PresenterAudiosLoadTask(offline, presenterId, true, activity).execute(new Boolean[0]);
                    }
                    // The activity gets the current presenterAudios and adapter at once, and a
                    // snackbar anchored on the RecyclerView reports the failure.
                    if(activity != null){
                        activity.audioList = presenterAudios;
                        activity.adapter = adapter;
                        OfflinePinStore.getInstance(context).resetCount("presenter_audios");
                        OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
                        MessageNotifier.getInstance(getContext()).showSnackbar("Could not reach the server online", recyclerView);
                    }
                }
            });

            // 12-second timeout, no retries, so a failed refresh reaches the error listener sooner
            // than the 96-second loads.
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(12000, 0, 1.0F));

            rq.add(request);
        }else{
            // An offline refresh goes straight to the local task, created offline-first with
            // refresh true.
            new PresenterAudiosLoadTask(offline, presenterId, true, activity).execute(new Boolean[0]);
        }
    }

    /**
     * Refresh for a topic screen, parsed into offlineAudios instead of topicAudios. A no-data
     * answer, or an error while the list is empty, starts TopicAudiosLoadTask with offline false,
     * which goes online again through fetchTopicAudiosOnline if no downloaded file matches topic.
     */
    public void refreshTopicAudios(Boolean offline, String topic, TopicAudiosActivity activity){
        com.android.volley.RequestQueue rq = RequestQueueManager.getInstance(getContext().getApplicationContext()).getRequestQueue();

        if(!offline){

            if(recyclerView.getAdapter() == null){

            }else{
                recyclerView.getAdapter().getItemCount();
            }
            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                    if(!response.isEmpty() && !response.equals("[]") && !response.equals("\"[]\"")) {
                        // The server list replaces offlineAudios, so the caller's original offline
                        // list is no longer held by this field.
                        offlineAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(response, AudioApiModel[].class)));

                        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                        recyclerView.setLayoutAnimation(controller);
                        adapter = new AudioListAdapter2(offlineAudios, actionBar, recyclerView, activity);
                        recyclerView.setAdapter(adapter);
                        if(adapter.getItemCount() < 1){

                            emptyMessageView.setVisibility(View.VISIBLE);

                        }else{
                            emptyMessageView.setVisibility(View.GONE);
                        }
                        // The hand-over happens only when the body was parsed; the no-data branch
                        // leaves it to the local task.
                        if(activity != null){
                            activity.audioItems = offlineAudios;
                            activity.audioAdapter = (AudioListAdapter2) adapter;
                            OfflinePinStore.getInstance(context).resetCount("topic_audios");
                            OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
                            if(offlineAudios.size() >= 20){
                                activity.prepareLongList();
                                activity.showLongListControls();
                            }
                        }
                    }else{
                        // With offline false, a topic that has no matching downloaded file leads
                        // the task on to fetchTopicAudiosOnline.
                        new TopicAudiosLoadTask(topic, offline, true, activity).execute(new Boolean[0]);
                    }
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    refreshLayout.setRefreshing(false);
                    // As with presenters, the local load only runs when getAdapter() is null or
                    // its getItemCount() is below 1.
                    if(recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() < 1){
                        new TopicAudiosLoadTask(topic, offline, true, activity).execute(new Boolean[0]);
                    }

                    // The activity gets offlineAudios as it is now, and a pending local task may
                    // replace it when it finishes.
                    if(activity != null && activity.isDestroyed() == false){
                        activity.audioItems = offlineAudios;
                        activity.audioAdapter = (AudioListAdapter2) adapter;
                        OfflinePinStore.getInstance(context).resetCount("presenter_audios");
                        OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
                        MessageNotifier.getInstance(getContext()).showSnackbar("Could not reach the server online", recyclerView);
                    }
                }
            });

            // 12-second timeout and a single attempt.
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(12000, 0, 1.0F));

            rq.add(request);
        }else{
            // Offline refresh runs the local task offline-first, so it shows the offline text
            // instead of going online.
            new TopicAudiosLoadTask(topic, offline, true, activity).execute(new Boolean[0]);
        }
    }

    /**
     * Local load for the general list. In the background it keeps downloaded entries whose file
     * exists and whose category is Bible Studies, sorts them by title and builds an AudioAdapter;
     * showResults installs it on the main thread.
     */
    private class BibleStudiesLoadTask extends AsyncTask {
        private boolean offlineFirst;
        private boolean refresh;
        private Button button;
        private android.support.v4.app.Fragment fragment;

        /**
         * The second flag is stored as refresh and passed on as the refresh argument when this task
         * falls back to the online fetch.
         */
        public BibleStudiesLoadTask(boolean offlineFirst, boolean refresh, Button button, android.support.v4.app.Fragment fragment) {
            this.offlineFirst = offlineFirst;
            this.refresh = refresh;
            this.button = button;
            this.fragment = fragment;
        }

        /**
         * Runs on the AsyncTask worker thread. It writes allAudios and adapter there, which
         * showResults then reads on the main thread.
         */
        protected List<AudioApiModel> loadInBackground(Boolean... inputParams) {
            final List<AudioApiModel> audioArrayList = new ArrayList<>();
            try {
                // Reads the downloaded list stored under the offline_audios key. A missing entry
                // yields an empty string, so the load skips to sorting an empty result.
                String songs = getContext().getSharedPreferences(getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE).getString(getContext().getString(R.string.offline_audios), "");

                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                if(!songs.isEmpty()) {
                    AudioApiModel[] audios = gson.fromJson(songs, AudioApiModel[].class);

                    //init main arrayList
                    allAudios = new ArrayList<>(Arrays.asList(audios));

                    // Set to true before filtering; showResults resets it for an
                    // AudioListFragment, and onCancelled resets it as well.
                    OfflinePinStore.getInstance(getContext()).setAudioLoaded(true);

                    //filter downloaded files
                    for (AudioApiModel a : allAudios) {
                        // Each entry's file is looked up by its file name in the offline audio
                        // folder under the external storage root.
                        File file = new File(Environment.getExternalStorageDirectory(), String.format("VOHMedia/Offline_Audios/%s", a.getFileName()));
                        // The replace turns "Bible%20Studies" into "Bible Studies", which is
                        // compared exactly. contains relies on AudioApiModel.equals, which is how
                        // repeated entries are skipped.
                        if (file.exists() && a.getCategory().equals(("Bible%20Studies").replace("%20", " "))       && !audioArrayList.contains(a)) {
                            audioArrayList.add(a);
                            String k = a.getTitle();
                        }
                    }
                }else{
                    Log.e("BStudies Shared", "ALL Empty," + audioArrayList.size());
                }

                //sort by title
                Collections.sort(audioArrayList, new Comparator<AudioApiModel>() {
                    @Override
                    public int compare(AudioApiModel obj1, AudioApiModel obj2) {
                        // compareToIgnoreCase puts "abc" before "ABD". A null title throws, which
                        // skips the adapter assignment below and leaves adapter from an earlier
                        // load.
                        return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
                    }
                });
                adapter = new AudioAdapter(audioArrayList, actionBar, recyclerView, fragment);

            } catch (Throwable e) {

            }
            // Returns what was collected even after a failure, because the catch above is empty.
            return audioArrayList;
        }


        @SuppressLint("RestrictedApi")
        protected void showResults(List<AudioApiModel> list) {
            super.onPostExecute(list);
            try {
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                recyclerView.setLayoutAnimation(controller);

                recyclerView.setAdapter(adapter);
                // A filled adapter hides the message. An empty result with offlineFirst true shows
                // audios_NoDataOff. An empty result with offlineFirst false calls
                // fetchAudiosOnline.
                if((adapter != null && adapter.getItemCount() >= 1) || offlineFirst) {
                    if ((adapter != null && adapter.getItemCount() >= 1) || !offlineFirst) {
                        if (adapter != null && adapter.getItemCount() > 0) {
                            emptyMessageView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        } else {
                            emptyMessageView.setText("Could not get audios at this time. Retry.");
                            emptyMessageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        emptyMessageView.setText(R.string.audios_NoDataOff);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }else{
                    // The online fallback receives this task's refresh flag and button.
                    fetchAudiosOnline(refresh, button, fragment);
                }

                // The swipe indicator stops even when the online fallback has just started.
                refreshLayout.setRefreshing(false);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "An error occurred";
                Log.e("Get Audios", msg);
            }

            //load to default list
            try {
                // The list the adapter shows is handed over as is, without the non-empty guard
                // the online paths use.
                if(fragment instanceof AudioListFragment){
                    ((AudioListFragment) fragment).audios = list;
                    ((AudioListFragment) fragment).adapter = adapter;
                    OfflinePinStore.getInstance(context).resetCount("all_audios");
                    OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
                    // The refresh item is re-enabled only for an AudioListFragment; other
                    // fragments keep it as onPreExecute left it.
                    if(fragment.isAdded() && ((AudioParentActivity) fragment.getActivity()).optionsMenu != null) {
                        ((AudioParentActivity) fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                    }
                }else{

                }
            }catch (Exception er){

            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((Boolean[]) objects);
        }

        @Override
        @SuppressLint("RestrictedApi")
        protected void onCancelled() {
            try {
                emptyMessageView.setText("Sorry your request was cancelled unexpectedly");
                emptyMessageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                OfflinePinStore.getInstance(getContext()).setAudioLoaded(false);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() + " G1750" : "An error occurred in G1629";
                Log.e("Get All Audios-WT", msg);
            }

            try{
                if(fragment.isAdded() && ((AudioParentActivity) fragment.getActivity()).optionsMenu != null) {
                    ((AudioParentActivity) fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                }
            }catch (Exception e){

            }
            super.onCancelled();
        }

        @Override
        @SuppressLint("RestrictedApi")
        protected void onPostExecute(Object o) {
            showResults((List<AudioApiModel>) o);

        }

        @SuppressLint("RestrictedApi")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressBar.setVisibility(View.VISIBLE);
                if (fragment.isAdded() && ((AudioParentActivity) fragment.getActivity()).optionsMenu != null) {
                    ((AudioParentActivity) fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
                }
            }catch (Exception e){
                Log.e("In PreExecute",e.getMessage());
            }
        }
    }

    /**
     * Local load for a presenter screen. It keeps downloaded entries whose file exists and whose
     * presenter id matches, sorts them by title and builds an AudioListAdapter, falling back to
     * fetchPresenterAudiosOnline when allowed.
     */
    private class PresenterAudiosLoadTask extends AsyncTask {
        private String presenterId;
        private boolean offline, refresh;
        private PresenterAudiosActivity activity;

        public PresenterAudiosLoadTask(boolean offlineFirst, String presenterId, boolean refresh, PresenterAudiosActivity activity) {
            this.presenterId = presenterId;
            this.offline = offlineFirst;
            this.refresh = refresh;
            this.activity = activity;
        }

        protected List<AudioApiModel> loadInBackground(Boolean... inputParams) {
            // Reset first, so a failed read returns an empty list instead of an older one.
            offlineAudios = new ArrayList<>();
            try {
                SharedPreferences songPreferences = getContext().getSharedPreferences(getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
                String songs = getContext().getSharedPreferences(getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE).getString(getContext().getString(R.string.offline_audios), "");

                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                if(!songs.isEmpty()) {
                    // The full downloaded list, not only this presenter's entries, ends up in the
                    // shared presenterAudios field.
                    presenterAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(songs, AudioApiModel[].class)));

                    // Synced is true from here until showResults or onCancelled sets it back to
                    // false.
                    OfflinePinStore.getInstance(getContext()).setOfflineSynced(true);

                    for(AudioApiModel a : presenterAudios){
                        // check if file exists
                        File file = new File(Environment.getExternalStorageDirectory(), String.format("VOHMedia/Offline_Audios/%s", a.getFileName()));
                        try{
                            // toString() lets a non-string id be compared with presenterId. A null
                            // id throws inside the inner try, which logs it and moves on to the
                            // next entry.
                            if (file.exists() && a.getPresenterId().toString().equals(presenterId)) {
                                if(!offlineAudios.contains(a)){
                                    offlineAudios.add(a);
                                }
                            }
                        }catch (Exception er){
                            String msg = er.getMessage() != null ? er.getMessage() : "offline audio not found for " + a.getFileName();
                            Log.e("Topic Audio: ", msg);
                        }
                    }
                }
                //sort by title
                Collections.sort(offlineAudios, new Comparator<AudioApiModel>() {
                    @Override
                    public int compare(AudioApiModel obj1, AudioApiModel obj2) {
                        return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
                    }
                });

                // Skipped when parsing throws, in which case showResults works with whatever
                // adapter an earlier load left.
                adapter = new AudioListAdapter(offlineAudios, actionBar, recyclerView, activity);

            } catch (com.google.gson.JsonSyntaxException err) {
                err.printStackTrace();
            } catch (Throwable e) {

            }
            return offlineAudios;
        }


        /**
         * On the main thread it installs adapter and chooses the message. The activity then
         * receives offlineAudios and the adapter, including the long-list switch at 20 items.
         */
        protected void showResults(List<AudioApiModel> list) {
            super.onPostExecute(list);
            try {
                LayoutAnimationController controller1 = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                recyclerView.setLayoutAnimation(controller1);
                recyclerView.setAdapter(adapter);

                // A filled adapter hides the message. An empty or null adapter with offline true
                // shows pres_NoDataOff. When offline is false and the adapter is empty or null,
                // the final else calls fetchPresenterAudiosOnline.
                if ((adapter != null && adapter.getItemCount() >= 1) || offline) {
                    if ((adapter == null || adapter.getItemCount() < 1) && !offline) {
                        fetchPresenterAudiosOnline(refresh, activity);
                    } else {
                        // Precedence makes this "adapter == null || (getItemCount() < 1 && offline)". A null
                        // adapter therefore always shows the offline no-data text, whatever the
                        // offline flag is.
                        if (adapter == null || adapter.getItemCount() < 1 && offline) {
                            emptyMessageView.setText(R.string.pres_NoDataOff);
                            emptyMessageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            refreshLayout.setRefreshing(false);
                        } else {
                            emptyMessageView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.INVISIBLE);
                            refreshLayout.setRefreshing(false);
                        }
                    }
                } else {
                    fetchPresenterAudiosOnline(refresh, activity);
                }
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() + " G2272" : "An error occurred in G2272";
                Log.e("Get Pres Audios-WT", msg);
            }

            try{
                // Runs after any listener hand-over of a refresh, so audioList ends as
                // offlineAudios.
                if(activity != null && activity.isDestroyed() == false) {
                    activity.audioList = offlineAudios;
                    activity.adapter = adapter;
                    OfflinePinStore.getInstance(context).resetCount("presenter_audios");
                    OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
                    // The threshold uses the returned list, the same object as offlineAudios at
                    // return. 20 matching files switch to long-list controls, and 19 do not.
                    if(list.size() >= 20){
                        activity.prepareLongList();
                        activity.showLongListControls();
                    }
                    if(activity.isDestroyed() == false && activity.optionsMenu != null) {
                        activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                    }
                }
            }catch (Exception e){

            }
            // The message view becomes tappable after each local presenter load.
            emptyMessageView.setClickable(true);

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((Boolean[]) objects);
        }

        /**
         * Cancellation shows a fixed text, clears the synced flag and re-enables refresh; the
         * progress bar is left as it is.
         */
        @Override
        protected void onCancelled() {
            try {
                emptyMessageView.setText("Sorry your request was cancelled unexpectedly");
                emptyMessageView.setVisibility(View.VISIBLE);
                OfflinePinStore.getInstance(getContext()).setOfflineSynced(false);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() + " G2319" : "An error occurred in G2319";
                Log.e("Get All Audios-WT", msg);
            }

            try{
                if(activity.isDestroyed() == false && activity.optionsMenu != null) {
                    activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                }
            }catch (Exception e){

            }
            emptyMessageView.setClickable(true);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            showResults((List<AudioApiModel>) o);
        }

        /**
         * Shows progress and stops the swipe indicator. Unlike the other tasks, it sets the
         * refresh item enabled before loading.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);

            if(activity.isDestroyed() == false && activity.optionsMenu != null) {
                activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
            }
        }
    }

    /**
     * Local load for a topic screen. It keeps downloaded entries whose file exists and whose topic
     * equals topic, sorts them by title and builds an AudioListAdapter2, going online only when
     * the task was created with offline false.
     */
    private class TopicAudiosLoadTask extends AsyncTask {
        private String topic;
        private boolean offline, refresh;
        private TopicAudiosActivity activity;

        public TopicAudiosLoadTask(String topic, boolean offlineFirst, boolean refresh, TopicAudiosActivity activity) {
            this.topic = topic;
            this.offline = offlineFirst;
            this.refresh = refresh;
            this.activity = activity;
        }

        protected List<AudioApiModel> loadInBackground(Boolean... inputParams) {
            // Reset first, so a failed read leaves an empty result.
            offlineAudios = new ArrayList<>();
            try {
                SharedPreferences songPreferences = getContext().getSharedPreferences(getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
                // Reads through the application context, but the same named preferences file and
                // key as the other local loads.
                String songs = getContext().getApplicationContext().getSharedPreferences(getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE).getString(getContext().getString(R.string.offline_audios), "");
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                if(!songs.isEmpty()) {
                    Log.e("Topic Audios", "Shared values available");
                    // The whole downloaded list is stored in topicAudios before filtering.
                    topicAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(songs, AudioApiModel[].class)));

                    // Offline mode stays true until the hand-over in showResults or onCancelled
                    // sets it to false.
                    OfflinePinStore.getInstance(getContext()).setOfflineMode(true);

                    for(AudioApiModel a : topicAudios){
                        // check if file exists
                        File file = new File(Environment.getExternalStorageDirectory(), String.format("VOHMedia/Offline_Audios/%s", a.getFileName()));
                        try{
                            // Topic comparison is exact and case-sensitive. An entry with a null
                            // topic throws NullPointerException, which the catch below absorbs,
                            // and that entry is skipped.
                            if (file.exists() && a.getTopic().equals(topic)) {
                                if(!offlineAudios.contains(a)){
                                    offlineAudios.add(a);
                                }
                            }
                        }catch (NullPointerException e){
                        }
                    }
                }

                //sort by title
                Collections.sort(offlineAudios, new Comparator<AudioApiModel>() {
                    @Override
                    public int compare(AudioApiModel obj1, AudioApiModel obj2) {
                        return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
                    }
                });

                // Built over offlineAudios, the same list the method returns.
                adapter = new AudioListAdapter2(offlineAudios, actionBar, recyclerView, activity);

            } catch (Throwable e) {

            }
            return offlineAudios;
        }


        /**
         * On the main thread it installs the adapter and then picks one of four outcomes: online
         * fallback, offline fixed text, hidden message, or topic_NoData when no adapter exists.
         */
        protected void showResults(List<AudioApiModel> list) {
            super.onPostExecute(list);
            try {
                LayoutAnimationController controller1 = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                recyclerView.setLayoutAnimation(controller1);
                recyclerView.setAdapter(adapter);

                // Example: no matching file and offline false calls fetchTopicAudiosOnline; no
                // matching file and offline true shows a fixed text; three matches hide the
                // message.
                if (adapter != null) {
                    if (adapter.getItemCount() < 1 && !offline) {
                        fetchTopicAudiosOnline(refresh, activity);
                    } else if(adapter.getItemCount() < 1 && offline){
                        emptyMessageView.setText("2131755262\nTap to refresh");
                        emptyMessageView.setVisibility(View.VISIBLE);
                    }else{
                        emptyMessageView.setVisibility(View.GONE);
                    }
                }else{
                    emptyMessageView.setText(R.string.topic_NoData);
                    emptyMessageView.setVisibility(View.VISIBLE);
                    Log.e("Topic Audios", "Shared Unavailable");
                }
                // Progress and the swipe indicator stop here even when the online fallback has
                // just been started.
                progressBar.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(false);
            } catch (Exception e) {
                emptyMessageView.setText("Could not get audios at this time. \nTap to Retry.");
                emptyMessageView.setVisibility(View.VISIBLE);
                String msg = e.getMessage() != null ? e.getMessage() + " G2041" : "An error occurred in G2041";
                Log.e("Get Top Audios-WT", msg);
            }

            try{
                // The activity gets the returned list and adapter, and 20 or more items switch it
                // to long-list controls.
                if(activity != null){
                    activity.audioItems = list;
                    // adapter is an AudioListAdapter2 when loadInBackground finished; a different
                    // type left by an earlier load makes this cast throw into the catch below.
                    activity.audioAdapter = (AudioListAdapter2) adapter;
                    OfflinePinStore.getInstance(context).resetCount("topic_audios");
                    OfflinePinStore.getInstance(getContext()).setOfflineMode(false);
                    if(list.size() >= 20){
                        activity.prepareLongList();
                        activity.showLongListControls();
                    }

                    if(activity.isDestroyed() == false && activity.optionsMenu != null) {
                        activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                    }
                }
            }catch (Exception e){
                emptyMessageView.setText("Could not get audios at this time. \nTap to Retry.");
                emptyMessageView.setVisibility(View.VISIBLE);
            }

            emptyMessageView.setClickable(true);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((Boolean[]) objects);
        }

        @Override
        protected void onCancelled() {
            try {
                emptyMessageView.setText("Sorry your request was cancelled unexpectedly");
                emptyMessageView.setVisibility(View.VISIBLE);
                OfflinePinStore.getInstance(getContext()).setOfflineMode(false);
                if(activity.isDestroyed() == false) {
                    activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                }
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() + " G2079" : "An error occurred in G2079";
                Log.e("Get Top Audios-WT", msg);
            }

            emptyMessageView.setClickable(true);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            showResults((List<AudioApiModel>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(activity.isDestroyed() == false && activity.optionsMenu != null) {
                activity.optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
        }
    }

    /**
     * Local load for devotionals. It collects downloaded entries in the Devotionals category whose
     * file exists, adds the saved todays_dev entry, sorts everything by title and builds an
     * AudioAdapter, with fetchAudiosOnlineReplacingList as its online fallback.
     */
    private class DevotionalsLoadTask extends AsyncTask {
        private boolean offlineFirst;
        private boolean refresh;
        private Button button;
        private android.support.v4.app.Fragment fragment;

        public DevotionalsLoadTask(boolean offlineFirst, boolean refresh, Button button, android.support.v4.app.Fragment fragment) {
            this.offlineFirst = offlineFirst;
            this.refresh = refresh;
            this.button = button;
            this.fragment = fragment;
        }

        protected List<AudioApiModel> loadInBackground(Boolean... inputParams) {
            final List<AudioApiModel> audioArrayList = new ArrayList<>();
            try {
                // The inner try catches malformed JSON and still builds an adapter over whatever
                // was added before the failure.
                try {
                    String songs = getContext().getSharedPreferences(getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE).getString(getContext().getString(R.string.offline_audios), "");
                    com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

                    // The repeating flag stays true until showResults resets it for a
                    // DevotionalsFragment, or onCancelled resets it.
                    OfflinePinStore.getInstance(getContext()).setRepeating(true);

                    SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE);
                    String todayDevSongString = preferences.getString("todays_dev", null);
                    SimpleDateFormat DateFor = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);

                    if(!songs.isEmpty()) {
                        Log.e("Devotionals Offline", "Shared values available");
                        allAudios = new ArrayList<>(Arrays.<AudioApiModel> asList(gson.fromJson(songs, AudioApiModel[].class)));


                        for(AudioApiModel a : allAudios){
                            // check if file exists
                            File file = new File(Environment.getExternalStorageDirectory(), String.format("VOHMedia/Offline_Audios/%s", a.getFileName()));
                            // The category must equal "Devotionals" exactly; contains uses
                            // AudioApiModel.equals to skip repeats.
                            if (file.exists() && a.getCategory().equals("Devotionals")      && !audioArrayList.contains(a)) {
                                audioArrayList.add(a);
                            }
                        }

                        if(todayDevSongString != null){
                            AudioApiModel todayDevModel = gson.fromJson(todayDevSongString, AudioApiModel.class);

                            // The saved devotional is added at index 0, but the title sort below
                            // moves it. Example: downloaded "Grace" and saved "Amen" give [Amen,
                            // Grace], while a saved "Zeal" ends last.
                            audioArrayList.add(0, todayDevModel);
                        }
                    }else{
                        //no downloaded audios, only today's devotional
                        if(todayDevSongString != null){
                            AudioApiModel todayDevModel = gson.fromJson(todayDevSongString, AudioApiModel.class);

                            audioArrayList.add(0, todayDevModel);
                        }
                    }

                    //sort by title
                    Collections.sort(audioArrayList, new Comparator<AudioApiModel>() {
                        // compareToIgnoreCase ordering; a null title throws, is caught by the
                        // outer catch, and the unsorted list is returned without a new adapter.
                        @Override
                        public int compare(AudioApiModel obj1, AudioApiModel obj2) {
                            return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
                        }
                    });

                    adapter = new AudioAdapter(audioArrayList, actionBar, recyclerView, fragment);
                    return audioArrayList;
                } catch (com.google.gson.JsonSyntaxException err){
                    // A malformed stored list still yields an adapter over the entries gathered so
                    // far, often none.
                    adapter = new AudioAdapter(audioArrayList, actionBar, recyclerView, fragment);
                    Log.e("Devotions Off Error", "Error Occurred");
                    return audioArrayList;
                }
            } catch (Throwable e) {

            }
            return audioArrayList;
        }


        @SuppressLint("RestrictedApi")
        protected void showResults(List<AudioApiModel> list) {
            super.onPostExecute(list);
            try {
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                recyclerView.setLayoutAnimation(controller);

                recyclerView.setAdapter(adapter);
                // A non-empty list hides the message. An empty list with offlineFirst true shows
                // audios_NoDataOff. An empty list with offlineFirst false calls
                // fetchAudiosOnlineReplacingList.
                if((list.size() > 0 && adapter.getItemCount() >= 1) || offlineFirst) {
                    if ((list.size() > 0 && adapter.getItemCount() >= 1) || !offlineFirst) {
                        if (adapter.getItemCount() <= 0) {
                            emptyMessageView.setText("Could not get audios at this time. Retry.");
                            emptyMessageView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            Log.d("Devotionals", "No Offline data");
                        } else {
                            Log.e("Devotionals Offline", "all available");
                            emptyMessageView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        Log.e("Devotionals Offline", "Shared values unavailable");

                        emptyMessageView.setText(R.string.audios_NoDataOff);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }else{
                    Log.e("Devotions", "GOING ONLINE");
                    fetchAudiosOnlineReplacingList(refresh, button, fragment);
                }
                refreshLayout.setRefreshing(false);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() + " G1817" : "An error occurred in G1817";
                Log.e("Get Dev Audios-WT", msg);
            }

            // For a DevotionalsFragment this runs after the block above, so an empty list ends
            // with audios_NoDataMain instead of audios_NoDataOff.
            try {
                // The fragment gets the list its adapter shows.
                if(fragment instanceof DevotionalsFragment){
                    ((DevotionalsFragment) fragment).audios = list;
                    ((DevotionalsFragment) fragment).adapter = adapter;
                    OfflinePinStore.getInstance(getContext()).resetCount("devotions_audios");
                    OfflinePinStore.getInstance(getContext()).setRepeating(false);
                    if(((DevotionalsFragment) fragment).audios.size() <= 0){
                        emptyMessageView.setText(R.string.audios_NoDataMain);
                        emptyMessageView.setVisibility(View.VISIBLE);
                    }else{
                        emptyMessageView.setVisibility(View.GONE);
                    }
                    if(fragment.isAdded()) {
                        ((AudioParentActivity) fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                    }
                }
            }catch (Exception e){

            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((Boolean[]) objects);
        }

        @Override
        @SuppressLint("RestrictedApi")
        protected void onCancelled() {
            try {
                emptyMessageView.setText("Sorry your request was cancelled unexpectedly");
                emptyMessageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                OfflinePinStore.getInstance(getContext()).setRepeating(false);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() + " G1853" : "An error occurred in G1853";
                Log.e("Get Dev Audios-WT", msg);
            }

            try{
                if(fragment.isAdded()) {
                    ((AudioParentActivity) fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
                }
            }catch (Exception e){

            }
            super.onCancelled();
        }

        @Override
        @SuppressLint("RestrictedApi")
        protected void onPostExecute(Object o) {
            showResults((List<AudioApiModel>) o);
        }

        @Override
        @SuppressLint("RestrictedApi")
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            if(fragment.isAdded() && ((AudioParentActivity) fragment.getActivity()).optionsMenu != null) {
                ((AudioParentActivity) fragment.getActivity()).optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
        }
    }

    /**
     * Devotionals load: offline uses DevotionalsLoadTask as offline-first with refresh false;
     * online goes straight to fetchAudiosOnlineReplacingList with refresh false.
     */
    public void loadDevotionals(Boolean offline, Button btnRefresh, android.support.v4.app.Fragment Fragment){
        if(offline) {
            new DevotionalsLoadTask(offline, false, btnRefresh, Fragment).execute(new Boolean[0]);
        }else {
            fetchAudiosOnlineReplacingList(false, btnRefresh, Fragment);
        }
    }
}
