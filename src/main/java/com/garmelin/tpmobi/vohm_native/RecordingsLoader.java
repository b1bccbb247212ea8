/*
 * Lists the files in the recordings directory as recording models and shows them in a
 * RecyclerView. loadRecordings starts a task that builds one model per file on a background
 * thread, sorts the models by title ignoring case and creates a RecordListAdapter. The task's
 * onPostExecute attaches that adapter on the UI thread and then shows either the list or the
 * offline no-data text.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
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

public class RecordingsLoader {
    List<RecordAudiosApiModel> recordings;
    Context context;
    private  String key;
     /**
      * Replaced by the task's background step and attached in onPostExecute. If building fails,
      * the adapter given to the constructor is the one shown.
      */
     RecyclerView.Adapter adapter;
     RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView emptyView;
    android.support.v7.app.ActionBar actionBar;
    android.support.v7.app.AppCompatActivity activity;
    public RecordingsLoader(RecyclerView recyclerView, RecyclerView.Adapter adapter, String key,
                            ProgressBar progressBar, TextView emptyView, List<RecordAudiosApiModel> recordings, Context context, android.support.v7.app.ActionBar actionBar, android.support.v7.app.AppCompatActivity activity){
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.key = key;
        this.progressBar = progressBar;
        this.emptyView = emptyView;
        this.recordings = recordings;
        this.context = context;
        this.actionBar = actionBar;
        this.activity=activity;
    }

    public void loadRecordings(){
        // Starts a new task on each call, since an AsyncTask can be executed only once.
        new RecordingsTask().execute();
    }
    private class RecordingsTask extends AsyncTask<Boolean,Void, List<RecordAudiosApiModel>> {
        public RecordingsTask(){
        }

        @Override
        protected List<RecordAudiosApiModel> doInBackground(final Boolean... params){
            List<RecordAudiosApiModel> models = new ArrayList<>();
            try {
              try {
            File[] files = AppConfig.getRecordingsDir().listFiles();
            // listFiles returns null when the directory is missing or cannot be read, which leaves
            // models empty.
            if(files!=null){
                for (File file:files) {
                    String path = file.getAbsolutePath();
                    // The title is the text after the last slash, so a/b/take2.m4a gives
                    // take2.m4a. The date is the moment of this listing formatted with DateFormat
                    // rather than a time read from the file, and the size is the file's length in
                    // bytes.
                    models.add(new RecordAudiosApiModel(path.substring(path.lastIndexOf("/")+1),"Radio recording", DateFormat.getDateTimeInstance().format(new Date()),file.length(),file.getAbsolutePath()));
                }
            }

                Collections.sort(models, new Comparator<RecordAudiosApiModel>() {
                    public int compareByTitle(RecordAudiosApiModel one, RecordAudiosApiModel other) {
                        return one.getTitle().compareToIgnoreCase(other.getTitle());
                    }

                    @Override
                    public int compare(RecordAudiosApiModel one, RecordAudiosApiModel other) {
                        return compareByTitle(one, other);
                    }
                });

                // Built off the UI thread. The inner catch prints any Exception and the outer one
                // swallows everything else, and in both cases the adapter field keeps its earlier
                // value.
                adapter= new RecordListAdapter(models, actionBar, activity);

            }catch (Exception ex){
                ex.printStackTrace();
            }
            }catch (Throwable t)
            {

            }
            return models;
        }

        @Override
        protected void onPostExecute(List<RecordAudiosApiModel> models) {
            recyclerView.setAdapter(adapter);
            // A null adapter or zero items shows the offline no-data string resource.
            if (adapter==null ||adapter.getItemCount() < 1) {
                emptyView.setText(R.string.audios_NoDataOff);
                emptyView.setVisibility(View.VISIBLE);

            }else{
                emptyView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.INVISIBLE);
            super.onPostExecute(models);
        }

        @Override
        protected void onCancelled(){
            emptyView.setText("Sorry your request was cancelled unexpectedly");
            emptyView.setVisibility(View.VISIBLE);
            super.onCancelled();
        }
    }
}
