/*
 * Searches items saved on the device for one section and shows the matches in a RecyclerView.
 * search cancels the task it started last and starts a new SearchTask. On a background thread, the
 * task reads the section's JSON from SharedPreferences and keeps the items whose title or name
 * contains the query, ignoring case. It sorts them by that text, also ignoring case, and builds a
 * section-specific adapter into the manager's adapter field. On the UI thread, the task attaches
 * that adapter and then hides the empty view, shows a no-results message, or, for an empty query
 * with nothing to show, asks the listener to reload its full list. The task works through the
 * manager's fields, so every run shares the lists, the adapter and selectedItems.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public  class OfflineSearchManager {
    /**
     * Returns the task the last search call started, or null before the first call. A cancelled
     * task stays here until the next search replaces it.
     */
    public SearchTask getCurrentTask() {
        return currentTask;
    }

    /**
     * Each run fills new result lists, so a search shows only its own matches and never changes the
     * list that an earlier search's adapter shows. The contains check, which relies on the model's
     * equals, stops an item from being added twice.
     */
    public class SearchTask extends AsyncTask<Boolean,Void,Boolean>{
        private String query;
        private String primaryFilter;
        private String secondaryFilter;
        private boolean isFiltered;
        /**
         * Set true once a branch has parsed and looped without an exception, even when nothing
         * matched, which is why showSearchResults also checks the adapter's item count.
         */
        boolean hasMatches;
        /**
         * Each task starts this at 0 and showSearchResults sets it back to 0. What is shown is
         * decided by hasMatches and the adapter count, not by this value.
         */
        int matchCount = 0;
        public SearchTask(String query, String primaryFilter, String secondaryFilter, boolean isFiltered) {
            this.query = query;
            this.primaryFilter = primaryFilter;
            this.secondaryFilter = secondaryFilter;
            this.isFiltered = isFiltered;
        }

        /**
         * Runs on the worker thread through doInBackground. It writes the manager's result lists,
         * full lists and adapter field, and it returns true after the switch, including when
         * sectionType matches no case.
         */
        protected Boolean searchInBackground(final Boolean... params){
            Gson myGson = new GsonBuilder().create();
            // New lists for this run, while an earlier adapter keeps its own. Runs go one at a time
            // (AsyncTask's serial executor), so no other run fills these.
            audios= new ArrayList<>();
            topics= new ArrayList<>();
            presenters= new ArrayList<>();
            series= new ArrayList<>();
            // sectionType must be one of the four strings below. Any other value leaves the
            // adapter field as it was, which may be null or a previous search's adapter.
            switch (sectionType){
                case "Topics":
                    String topicsJson=  getContext().getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE)
                            .getString("_OFFLINE_TOPICS", "");
                    // A missing key reads as the empty string, which skips parsing and leaves this
                    // run without a new adapter.
                    if(!topicsJson.isEmpty()){
                        allTopics = Arrays.asList(myGson.fromJson(topicsJson, TopicApiModel[].class));
                        try {
                            for (TopicApiModel topic:
                                    allTopics) {
                                // This is a case-insensitive substring test: the query grace
                                // matches the title Amazing Grace, and an empty query matches
                                // every title, so it lists all stored topics. A null title throws
                                // and the catch below ends the loop.
                                if(topic.getTitle().toLowerCase().contains(query.toLowerCase())&&!topics.contains(topic)){
                                    topics.add(topic);
                                }
                            }
                            matchCount++;
                            hasMatches = true;
                            if(topics!=null){
                                Collections.sort(topics, new Comparator<TopicApiModel>() {
                                    public int compareByTitle(TopicApiModel one, TopicApiModel other) {
                                        return one.getTitle().compareToIgnoreCase(other.getTitle());
                                    }

                                    @Override
                                    public int compare(TopicApiModel one, TopicApiModel other) {
                                        return compareByTitle(one, other);
                                    }
                                });
                                // For Topics the listener is cast only to a support Fragment.
                                adapter = new TopicListAdapter(topics, recyclerView, selectedItems, (android.support.v4.app.Fragment) listener);
                            }
                        }catch (NullPointerException ex){

                        }
                    }else if(matchCount>0){
                        matchCount--;
                        hasMatches=false;
                    }
                    break;
                case "Series":
                    String seriesJson= getContext().getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE)
                            .getString("_OFFLINE_SERIES", "");
                    if(!seriesJson.isEmpty()){
                        // Series are stored as TopicApiModel too, under their own key in the same
                        // preference file, and go through the same match, sort and adapter steps
                        // as topics.
                        allSeries = Arrays.asList(myGson.fromJson(seriesJson, TopicApiModel[].class));
                        try {
                            for (TopicApiModel serie:
                                    allSeries) {
                                if(serie.getTitle().toLowerCase().contains(query.toLowerCase())&&!series.contains(serie)){
                                    series.add(serie);
                                }
                            }
                            matchCount++;
                            hasMatches=true;
                            if(series!=null){
                                Collections.sort(series, new Comparator<TopicApiModel>() {
                                    public int compareByTitle(TopicApiModel one, TopicApiModel other) {
                                        return one.getTitle().compareToIgnoreCase(other.getTitle());
                                    }

                                    @Override
                                    public int compare(TopicApiModel one, TopicApiModel other) {
                                        return compareByTitle(one, other);
                                    }
                                });
                                // Here the listener must be a TopicsFragment for the cast to
                                // succeed.
                                adapter = new TopicListAdapter(series, recyclerView, selectedItems, (TopicsFragment) listener);
                            }
                        }catch (NullPointerException ex){

                        }
                    }else if(matchCount>0){
                        matchCount--;
                        hasMatches=false;
                    }
                    break;
                case "Audios":
                    // Audios come from a different preference file and key, both named by string
                    // resources rather than the fixed names the other sections use.
                    String audioJson = getContext().getSharedPreferences(
                            getContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE)
                            .getString(getContext().getString(R.string.offline_audios),"");
                    if (!audioJson.isEmpty()){
                        allAudios = Arrays.asList(myGson.fromJson(audioJson, AudioApiModel[].class));
                        try {
                            for (AudioApiModel audio:
                                    allAudios) {
                                if(audio.getTitle().toLowerCase().contains(query.toLowerCase())&&!audios.contains(audio)){
                                    audios.add(audio);
                                }
                            }
                            matchCount++;
                            hasMatches=true;
                            if(audios!=null){
                                Collections.sort(audios, new Comparator<AudioApiModel>() {
                                    public int compareByTitle(AudioApiModel one, AudioApiModel other) {
                                        return one.getTitle().compareToIgnoreCase(other.getTitle());
                                    }

                                    @Override
                                    public int compare(AudioApiModel one, AudioApiModel other) {
                                        return compareByTitle(one, other);
                                    }
                                });

                                // The adapter type follows the listener's class. A listener of any
                                // other class builds no adapter, so the field keeps its previous
                                // value.
                                if(listener instanceof AudioListFragment){
                                    adapter = new AudioAdapter(audios, actionBar, recyclerView, ((AudioListFragment) listener));
                                }else if(listener instanceof DevotionalsFragment){
                                    adapter = new AudioAdapter(audios, actionBar, recyclerView, ((DevotionalsFragment) listener));
                                }else if(listener instanceof TopicAudiosActivity){
                                    adapter = new AudioListAdapter2(audios, actionBar, recyclerView, ((TopicAudiosActivity) listener));
                                }else if(listener instanceof PresenterAudiosActivity){
                                    adapter = new AudioListAdapter(audios, actionBar, recyclerView, ((PresenterAudiosActivity) listener));
                                }
                            }
                        }catch (Exception ex){

                        }
                    }else if(matchCount>0){
                        matchCount--;
                        hasMatches=false;
                    }
                    break;
                case "Presenters":
                    String presentersJson = getContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE)
                            .getString("_OFFLINE_AUDIOS_PRESENTERS","");
                    String pinnedPresentersJson = getContext().getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE)
                            .getString("_OFFLINE_PRESENTERS","");
                    new ArrayList<>();
                    // This section has two stored lists, one under _OFFLINE_PRESENTERS and one
                    // under _OFFLINE_AUDIOS_PRESENTERS, and it runs the search if either one is
                    // present.
                    if(!pinnedPresentersJson.isEmpty()||!presentersJson.isEmpty()){
                        Log.e("Presenters Search","Shared values available");
                        if(!pinnedPresentersJson.isEmpty()&&presentersJson.isEmpty()){
                            // Copied into an ArrayList because Arrays.asList gives a fixed-size
                            // list, and the combined branch below calls addAll on it.
                            allPresenters = new ArrayList<>(Arrays.asList(myGson.fromJson(pinnedPresentersJson,PresenterApiModel[].class)));
                        }else if(pinnedPresentersJson.isEmpty()&&!presentersJson.isEmpty()){
                            allPresenters = new ArrayList<>(Arrays.asList(myGson.fromJson(presentersJson,PresenterApiModel[].class)));
                        }else{
                            // When both lists are stored, the pinned list comes first and the
                            // other is appended, so [A, B] plus [B, C] gives [A, B, B, C]. The
                            // contains check then keeps B once if the models' equals treats the
                            // two as equal.
                            allPresenters = new ArrayList<>(Arrays.asList(myGson.fromJson(pinnedPresentersJson,PresenterApiModel[].class)));
                            List<PresenterApiModel> audioPresenters = new ArrayList<>(Arrays.asList(myGson.fromJson(presentersJson, PresenterApiModel[].class)));
                            allPresenters.addAll(audioPresenters);
                        }
                        try {
                            for (PresenterApiModel presr: allPresenters){
                                if(presr.getName().toLowerCase().contains(query.toLowerCase())&&!presenters.contains(presr)){
                                    presenters.add(presr);
                                }
                            }
                            matchCount++;
                            hasMatches=true;
                            if(presenters!=null){
                                Collections.sort(presenters, new Comparator<PresenterApiModel>() {
                                    public int compareByTitle(PresenterApiModel one, PresenterApiModel other) {
                                        return one.getName().compareToIgnoreCase(other.getName());
                                    }

                                    @Override
                                    public int compare(PresenterApiModel one, PresenterApiModel other) {
                                        return compareByTitle(one, other);
                                    }
                                });

                                // Presenters also need a PresentersFragment listener for this
                                // cast.
                                adapter = new PresenterListAdapter(presenters,recyclerView, selectedItems, (PresentersFragment) listener);
                            }
                        }catch (NullPointerException ex){

                        }
                    }else if(matchCount>0){
                        matchCount--;
                        hasMatches=false;
                    }
                    break;
            }


            searchDone=true;
            return searchDone;
        }

        protected void showSearchResults(Boolean aBoolean){
            // Runs on the UI thread. A null adapter set here clears the list, and the count below
            // is then read as 0.
            if(recyclerView!=null){
                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
            }
            int count = 0;
            if(adapter!=null){
                count = adapter.getItemCount();
            }
            // Results show only when the adapter has items and the background step set hasMatches;
            // for example, one matching topic gives a count of 1, so the empty view hides.
            if(count>0&&hasMatches){
                matchCount--;
                emptyView.setVisibility(View.GONE);
                matchCount++;
                hasMatches=true;
            }else{
                hasMatches = false;
                matchCount--;
            }

            progressBar.setVisibility(View.INVISIBLE);
            if(!hasMatches) {
                if(query.length()>0){
                    emptyView.setText("No results found for\"" + query + "\"");
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    emptyView.setVisibility(View.GONE);
                    switch (sectionType){
                        case "Topics":
                            ((DevotionalsFragment) listener).loadAudios(true);
                            break;
                        case "Series":
                            ((TopicsFragment) listener).loadSeriesTopics(true);
                            break;
                        case "Audios":
                            if (listener instanceof  AudioListFragment){
                                ((AudioListFragment)listener).loadAudios(true);
                            }else if(listener instanceof  DevotionalsFragment){
                                ((DevotionalsFragment)listener).loadAudios(true);
                            }else if(listener instanceof  TopicAudiosActivity){
                                ((TopicAudiosActivity) listener).reloadAudios(primaryFilter,secondaryFilter,true,isFiltered);
                            }
                            else if(listener instanceof  PresenterAudiosActivity){
                                ((PresenterAudiosActivity)listener).loadAudios(primaryFilter,true);
                            }
                            break;
                        case "Presenters":
                            ((PresentersFragment) listener).loadPresenters(true);
                            break;
                    }

                }
            }else{
                emptyView.setVisibility(View.GONE);
            }

            matchCount = 0;
            matchCount = 0;
            super.onPostExecute(aBoolean);
        }
        @Override
        protected Boolean doInBackground(final Boolean... params){
            return searchInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean){
            showSearchResults(aBoolean);
        }

        @Override
        protected void onCancelled(){
            emptyView.setText("Sorry, your request was cancelled unexpectedly");
            super.onCancelled();
        }
    }

    private String section;
    private SearchTask currentTask;
    Context context;
    String sectionType;
    Object listener;
    ProgressBar progressBar;
    TextView emptyView;
    /**
     * Created once per manager and passed to every topic, series and presenter adapter, so item
     * selections are kept across searches.
     */
    public SparseBooleanArray selectedItems;
    /**
     * These full parsed lists are replaced each time a run reads their section.
     */
    List<TopicApiModel> allSeries;
    List<TopicApiModel> allTopics;
    List<PresenterApiModel> allPresenters;
    List<AudioApiModel> allAudios;
    RecyclerView recyclerView;
    List<AudioApiModel> audios;
    List<TopicApiModel> topics;
    List<PresenterApiModel> presenters;
    List<TopicApiModel> series;
    android.support.v7.app.ActionBar actionBar;
    /**
     * Written by each task's background step and read by its onPostExecute. It starts null and
     * keeps its last value when a run builds no adapter.
     */
    RecyclerView.Adapter adapter;
    boolean searchDone;
    public OfflineSearchManager(RecyclerView recyclerView,String section,String sectionType, Object listener, ProgressBar progressBar, TextView emptyView, Context context, android.support.v7.app.ActionBar actionBar, Activity activity){
        this.selectedItems= new SparseBooleanArray();
        this.section = section;
        this.progressBar = progressBar;
        this.emptyView = emptyView;
        // Each SearchTask replaces these result lists with its own.
        audios= new ArrayList<>();
        topics= new ArrayList<>();
        presenters= new ArrayList<>();
        series= new ArrayList<>();
        this.context = context;
        this.sectionType = sectionType;
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.actionBar = actionBar;
    }
    private Context getContext() {
        return context;
    }

    /**
     * The older task's doInBackground still runs to its end, because it never checks isCancelled.
     * cancel(true), however, makes AsyncTask call its onCancelled in place of onPostExecute, so
     * only the newest task attaches its adapter.
     */
    public void search(String query, String primaryFilter, String secondaryFilter, boolean isFiltered) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        // An AsyncTask can be executed only once, so each search needs a new SearchTask.
        currentTask = new SearchTask(query, primaryFilter, secondaryFilter, isFiltered);
        currentTask.execute();
    }
}
