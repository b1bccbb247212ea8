/*
 * Searches file names in the recordings directory on an AsyncTask and puts the sorted matches into
 * the given RecyclerView. startSearch cancels any running task before it starts a new one. The
 * background step fills the outer records and adapter fields, and onPostExecute reads them on the
 * main thread to set the list, progress bar and empty view. A search runs only when the
 * constructor's category is "Audios". When an empty query finds nothing, the host
 * RecordListActivity is asked to reload its records.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecordSearcher {
    /**
     * Chooses whether a search runs at all. Only "Audios" does, and a null category throws in the
     * switch.
     */
    String category;
    RecyclerView recyclerView;
    List<RecordAudiosApiModel> records;
    boolean searchComplete;
    /**
     * Replaced only after a successful Audios search with a RecordListActivity host. Otherwise the
     * previous adapter, or null, stays.
     */
    RecyclerView.Adapter adapter;
    ProgressBar progressBar;
    TextView emptyView;
    public SparseBooleanArray checkedItems = new SparseBooleanArray();
    Object host;
    Context context;
    private String key;
    ActionBar actionBar;
    SearchTask task;
    /**
     * Gives the most recent task, or null before the first startSearch.
     */
    public SearchTask getTask() {
        return task;
    }
    public RecordSearcher(RecyclerView recyclerView, String key, String category, Object host,
                          ProgressBar pb, TextView emptyView, Context context, ActionBar actionBar, Activity activity) {
        this.key = key;
        this.progressBar  = pb;
        this.emptyView = emptyView;
        this.records = new ArrayList<>();
        this.context = context;
        this.category = category;
        this.host = host;
        this.recyclerView = recyclerView;
        this.actionBar = actionBar;
    }
    public void startSearch(String query, String title, String source, boolean search_for_empty) {
        if (task != null) {
            // Cancelling with interruption makes the old task report through onCancelled instead
            // of onPostExecute.
            task.cancel(true);
        }
        // The task matches on this query. The category it checks is the one given to the
        // constructor, not the title passed here.
        task = new SearchTask(query, title, source, search_for_empty);
        // Runs with no parameters, so the params array is empty, and searchRecords does not read
        // it.
        task.execute();
    }
    public class SearchTask extends AsyncTask<Boolean, Void, Boolean> {
        private String query;
        private String title;
        private String source;
        private boolean showEmpty;
        boolean hasResults;
        int resultCount = 0;
        public SearchTask(String query, String title, String source, boolean searchForEmpty) {
            this.query = query;
            this.title = title;
            this.source = source;
            this.showEmpty = searchForEmpty;
        }
        @Override
        protected Boolean doInBackground(Boolean... params) {
            return searchRecords(params);
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after cancel, in place of updateViews.
            emptyView.setText("Sorry, your request was cancelled unexpectedly");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean resultCount) {
            updateViews(resultCount);
        }

        protected Boolean searchRecords(Boolean... params) {
            int allowSearch = -1;
            // "Audios" sets 0 and then falls into the default break. Any other category leaves -1,
            // and the search is skipped.
            switch(category) {
                case "Audios":
                    allowSearch = 0;
                default:
                    break;
            }
            if (allowSearch == 0) {
                // Each search starts a list of its own, so no match of an earlier one stays.
                records = new ArrayList<>();
                File recordDir = AppConfig.getRecordingsDir();
                File[] lst = recordDir.listFiles();
                if (lst != null) {
                    try {
                        for (File rc : lst) {
                            String absPath = rc.getAbsolutePath();
                            // Keeps only the text after the last slash, so a path ending in
                            // /rec_01.mp3 gives rec_01.mp3.
                            absPath = absPath.substring(absPath.lastIndexOf("/") + 1);
                            // Matches a case-insensitive substring, so an empty query matches
                            // every file.
                            if (absPath.toLowerCase().contains(query.toLowerCase())) {
                                // The date is the time of the search, not the file's own time. The
                                // size is in bytes.
                                RecordAudiosApiModel model = new RecordAudiosApiModel(absPath, "Radio recording", DateFormat.getDateTimeInstance().format(new Date()), rc.length(), rc.getAbsolutePath());
                                records.add(model);
                                resultCount += 1;
                                hasResults = true;
                            }
                        }
                        // Sort the matches by title, ignoring case
                        if (records != null) {
                            // Orders the matches by title ignoring case, so A.mp3 comes before
                            // b.mp3.
                            Collections.sort(records, new Comparator<RecordAudiosApiModel>() {
                                @Override
                                public int compare(RecordAudiosApiModel o1, RecordAudiosApiModel o2) {
                                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                                }
                            });
                            // An adapter is built only for a RecordListActivity host.
                            if (host instanceof RecordListActivity) {
                                adapter = new com.garmelin.tpmobi.vohm_native.RecordListAdapter(records, actionBar, (RecordListActivity)host);
                            }
                        }
                    } catch(Exception e) {

                    }
                } else {
                    // listFiles returns null when the directory is missing or cannot be read.
                    // resultCount is still 0 here, so it stays 0.
                    resultCount -= resultCount > 0 ? 1 : 0;
                    hasResults = false;
                }
            }
            // Set on the background thread and read later through the returned value.
            searchComplete = true;
            return searchComplete;
        }

        protected void updateViews(Boolean dataset_has_results) {
            if (recyclerView != null) {
                // A null adapter clears the list.
                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
            }
            int itemCt = adapter != null ? adapter.getItemCount() : 0;
            // Both checks are needed because the adapter may be an earlier one that still has
            // items while this search found none.
            if (itemCt > 0 && hasResults)  {
                // The decrement and increment together turn 3 into 2 and back into 3, or 0 into 0
                // and then 1.
                resultCount -= resultCount > 0 ? 1 : 0;
                emptyView.setVisibility(View.GONE);
                resultCount += 1;
                hasResults = true;
            } else {
                hasResults = false;
                resultCount -= resultCount > 0? 1:0;
            }
            progressBar.setVisibility(View.INVISIBLE);

            if (!hasResults) {
                // An empty query with no results hides the message and makes the host reload the
                // full list instead. A null query would throw here.
                if (query.length() > 0) {
                    emptyView.setText("No results found for\"" + query + "\"");
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    int i = -1;
                    emptyView.setVisibility(View.GONE);
                    switch (category) {
                        case "Audios":
                            i = 0;
                            break;
                    }
                    if (i == 0) {
                        if (host instanceof RecordListActivity) {
                            ((RecordListActivity)host).reloadRecords();
                        }
                    }
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // Resets the count so no total from this run carries over on the task object.
            this.resultCount = 0;
            super.onPostExecute(dataset_has_results);
        }
    }
}
