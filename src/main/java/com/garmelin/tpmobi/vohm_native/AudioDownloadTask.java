package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Handles Downloads
 */

public class AudioDownloadTask extends AsyncTask<String, Double, Boolean> {
    /**
     * These views belong to the list row that started the download. reinitialize swaps them for
     * new ones, so updates always reach the row bound last.
     */
    private Context context;
    private ProgressBar progressBar;
    private TextView sizeText;
    private FormatUtils sizeFormatter;
    private String displayName;
    private String filePath;
    private ImageButton actionButton;
    private View animatedView;
    private double totalBytes;
    private UUID downloadId;
    private Button statusButton;
    private String prefsName;
    private View messageView;
    private String audioKey;
    private AudioApiModel audio;
    private Animation animation;
    private FileDownloadTask presenterTask;
    private FileDownloadTask followUpTask;
    private int position;
    private RecyclerView recyclerView;

    /**
     * Constructor
     *
     * @param context               - Current Context
     * @param progressBar           - Download Progress Bar
     * @param sizeText              - Title Text shaed in recycler and controller
     * @param downloadId            - The ID of the file being downloaded
     * @param displayName           - The Name of the Audio/File
     * @param filePath              - The Local Path of the downloaded file
     * @param actionButton          - The Clickable Button used for cancelling or initiating downloads
     * @param animatedView          - A view for rendering an Animated Image
     * @param totalBytes            - The total expected size of the file
     * @param statusButton          - A button for indicating status of the file
     * @param prefsName             - The name of a storage container object (Shared Preferences)
     * @param messageView           - A Rendered View
     * @param audioKey              - The Audio ID serving as Key for the Audio object
     * @param audio                 - The Audio Object Model for accessing additional properties
     * @param followUpTask          - A Follow Up Task run once the download succeeds
     * @param presenterTask         - A Follow Up  Task for loading Presenter Details not currently on disk
     */
    public AudioDownloadTask(Context context, ProgressBar progressBar, TextView sizeText, UUID downloadId,
                             String displayName, String filePath, ImageButton actionButton, View animatedView,
                             double totalBytes, Button statusButton, String prefsName, View messageView, String audioKey, AudioApiModel audio,
                             Animation anim, int position, RecyclerView theRecyclerView, FileDownloadTask followUpTask, FileDownloadTask presenterTask) {
        this.context = context;
        this.progressBar = progressBar;
        this.sizeText = sizeText;
        // The formatter is created only here. reinitialize keeps it.
        this.sizeFormatter = new FormatUtils();
        this.displayName = displayName;
        this.filePath = filePath;
        this.actionButton = actionButton;
        this.animatedView = animatedView;
        this.totalBytes = totalBytes;
        this.downloadId = downloadId;
        this.statusButton = statusButton;
        this.prefsName = prefsName;
        this.messageView = messageView;
        this.audioKey = audioKey;
        this.audio = audio;
        this.animation = anim;
        this.position = position;
        this.recyclerView = theRecyclerView;
        this.followUpTask = followUpTask;
        this.presenterTask = presenterTask;
    }


    /**
     * Store Topics of segmented audio items for offline
     * @param theTopic - The topic containing the current segmented item
     */
    private void saveTopicOffline(final TopicApiModel theTopic) {
        // Adds the topic to the offline series list at most once, matched by id. The snackbar
        // appears only when the topic was not already there. Errors are logged and never thrown to
        // the caller.
        try {
            boolean seriesIsOffline = false;
            Gson gson = new GsonBuilder().create();
            android.content.SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                    "_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE
            );
            android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
            // The list is stored as one JSON array string. An empty string means no topic has been
            // saved yet.
            String existingSeries = sharedPrefs.getString("_OFFLINE_AUDIOS_SERIES", "");

            if (!existingSeries.isEmpty()) {
                List<TopicApiModel> currentSeries = new ArrayList<TopicApiModel>(
                        Arrays.asList(gson.fromJson(existingSeries, TopicApiModel[].class))
                );

                int count = 0;
                for (int i = 0; i < currentSeries.size(); i++) {
                    if (currentSeries.get(i).getTopicId().toString().equals(theTopic.getTopicId().toString())) {
                        // count above zero means the topic is already stored. The list is then
                        // rewritten unchanged.
                        seriesIsOffline = true; // this series has been seen before
                        count += 1; // found and recorded
                    }
                }

                if (count <= 0) {
                    currentSeries.add(theTopic);
                }

                editor.putString("_OFFLINE_AUDIOS_SERIES", gson.toJson(currentSeries));
                Log.e("Download Task :", "ADDED new Offline Topic =>" + existingSeries);
            } else {
                // The first topic starts a one-element array, e.g. {"id":5} becomes [{"id":5}]. A
                // later call can then parse it as TopicApiModel[].
                String newSeries = String.format("[%s]", gson.toJson(theTopic));
                editor.putString("_OFFLINE_AUDIOS_SERIES", newSeries);
                Log.e("Download Task :", "New Offline Topic =>" + newSeries);
                seriesIsOffline = false;
            }
            // apply writes asynchronously, so the read-modify-write here is not atomic across
            // threads.
            editor.apply();
            // if not downloaded before, show notice
            if (!seriesIsOffline) {
                MessageNotifier.getInstance(context).showSnackbar(
                        "A topic has been added for offline use",
                        messageView
                );
            }
        } catch (Exception error) {
            String errorString = "An error occurred in G560";
            if (error.getMessage() != null) {
                errorString = error.getMessage() + " G560";
            }
            Log.e("Save Topic", errorString);
        }
    }


    /**
     * GETS PRESENTER FROM ONLINE SOURCE AND STORE LOCALLY ONCE DOWNLOAD OF AUDIO IS COMPLETE
     * SO DEFAULT CAN BE PRESENTED WHEN OFFLINE AGAIN
     * @param theID - The ID of a Presenter
     */
    private void fetchPresenter(final String theID)
    {
        try {
            // A new queue is created for every call. Volley delivers onResponse and
            // onErrorResponse on the main thread, which is why the callbacks can touch context and
            // prefs directly.
            RequestQueue queue = Volley.newRequestQueue(context);
            String url = VohApi.presenterUrl(theID);
            Log.e("Get Presenter","URL: " + url);
            // Request string from the provided url
            StringRequest stringRequest = new
                    StringRequest(
                    Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.e("Get Presenter Response", "Response "+ response);
                            // Volley calls this later on the main thread, outside the try of
                            // fetchPresenter, so its own try keeps a failure from crashing the app
                            try {

                            // An empty body, [], a quoted "[]" and "Not Found" all count as no
                            // presenter. In those cases nothing is stored and no image download
                            // starts.
                            Gson gson = new GsonBuilder().create();

                            // ensure something is returned
                            if(!response.isEmpty()) {
                                // not malformed
                                if ((!response.equals("\"[]\"")) && (!response.equals("[]")) && (!response.equals("Not Found"))) {
                                    // data exists
                                    PresenterApiModel presenter = gson.fromJson(
                                            response,
                                            PresenterApiModel.class
                                    );
                                    // Offline persistence happens here

                                    android.content.SharedPreferences sharedPrefs = context.getApplicationContext().
                                            getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
                                    android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
                                    String existingPresenters = sharedPrefs.getString("_OFFLINE_AUDIOS_PRESENTERS", "[]");
                                    if (!existingPresenters.isEmpty()) {
                                        List<PresenterApiModel> currentPresenters = new ArrayList<PresenterApiModel>(
                                                Arrays.asList(
                                                    gson.fromJson(
                                                            existingPresenters,
                                                            PresenterApiModel[].class
                                                    )
                                                )
                                        );

                                        int count = 0;
                                        for (int i = 0; i < currentPresenters.size(); i++) {
                                            if (currentPresenters.get(i).getPresenterId().toString().equals(presenter.getPresenterId().toString())) {
                                                count += 1; // flagged as seen
                                            }
                                        }

                                        // The presenter image download starts only for a presenter
                                        // not yet in an existing list.
                                        if (count <= 0) {
                                            currentPresenters.add(presenter);

                                            // begin to download the presenter

                                            // The picture is named by the presenter's IconMap
                                            String filename = presenter.getIconMap();
                                            // Full path of file to find or create
                                            java.io.File filePath = VohApi.presenterFile(filename, context);
                                            // Only spaces are escaped for the URL, e.g. "A B"
                                            // becomes "A%20B". The local file name keeps the raw
                                            // name.
                                            String fileURL = VohApi.presenterFileUrl(filename.replace(" ", "%20"));
                                            presenterTask.setFilePath(filePath.getAbsolutePath());
                                            presenterTask.setAudioId(filename);
                                            presenterTask.setDownloadUrl(fileURL);
                                            // An AsyncTask can run only once. A second execute on
                                            // the same presenterTask throws IllegalStateException,
                                            // which the catch of this callback logs.
                                            presenterTask.execute();
                                        }


                                        // add any new presenter that isn't already in collection
                                        editor.putString("_OFFLINE_AUDIOS_PRESENTERS", gson.toJson(currentPresenters));
                                        Log.e("Download Task :", "ADDED new Offline Presenter =>" + existingPresenters);
                                    } else {
                                        // Reached only when an empty string is stored: the
                                        // presenter is stored alone, without its picture.
                                        String newPresenters = String.format("[%s]", gson.toJson(presenter));
                                        editor.putString("_OFFLINE_AUDIOS_PRESENTERS", newPresenters);
                                        Log.e("Download Task :", "New Offline Presenter =>" + newPresenters);
                                    }
                                    editor.apply();
                                }
                            }
                            } catch (Exception error) {
                                Log.e("Get Presenter", "Exception " + error.getMessage());
                            }
                        }
                    }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Get Presenter", "Error " + ((error != null)?error.getMessage():"An unknown error occurred"));
                }
            }
            );


            // make the request
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    142000,
                    0, // no retries
                    1.0F
            ));

            // Volley reads the timeout in milliseconds, so this request gets a single try of up to
            // 142 seconds, with no retries or backoff.
            queue.add(stringRequest);
        } catch (Exception error) {
            Log.e("EXCEPTION -GetPresenter",
                    error.getMessage()+
                            error.getStackTrace()[0].getMethodName()+
                            error.getStackTrace()[0].getLineNumber()
            );
        }
    }

    /**
     * Get a series by it's ID
     * @param id - The ID of the Series to be fetched
     */
    private void fetchTopicOnline(final String id)
    {
        // init the queue
        RequestQueue queue = Volley.newRequestQueue(context);
        // Fetches the topic by id and stores it in the offline series list, matched by id. Nothing
        // is shown to the user on success or failure.
        String url = VohApi.topicUrl(id);
        Log.e("Get Topic Online","URL: " + url);
        // Request string from the provided url
        StringRequest stringRequest = new
                StringRequest(
                Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("Get Topic Response", "Response " + response);
                        try {

                            Gson gson = new GsonBuilder().create();

                            if(!response.isEmpty()) {
                                // not malformed
                                if ((!response.equals("\"[]\"")) && (!response.equals("[]")) && (!response.equals("Not Found"))) {
                                    // data exists
                                    TopicApiModel topicDetails =
                                            gson.fromJson(response, TopicApiModel.class);

                                    // handle offline persistence then stop
                                    android.content.SharedPreferences sharedPrefs = context.getApplicationContext().
                                            getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
                                    android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
                                    // A null default here lets both a missing key and an empty
                                    // string fall into the else branch.
                                    String existingSeries = sharedPrefs.getString("_OFFLINE_AUDIOS_SERIES", null);

                                    // "[null]" is what the "[%s]" wrapping produces when Gson
                                    // serialises a null topic. It is treated like no list, so it
                                    // gets overwritten.
                                    if (existingSeries != null && !existingSeries.equals("[null]") && !existingSeries.isEmpty()) {
                                        List<TopicApiModel> currentSeries = new ArrayList<TopicApiModel>(
                                                Arrays.asList(
                                                    gson.fromJson(
                                                            existingSeries,
                                                            TopicApiModel[].class
                                                    )
                                                )
                                        );

                                        int count = 0;
                                        for (int i = 0; i < currentSeries.size(); i++) {

                                            // Topics are matched by the string form of their ids,
                                            // so a topic already in the list is not added again.
                                            if (currentSeries.get(i).getTopicId().toString().equals(topicDetails.getTopicId().toString())) {
                                                count += 1; // appears it
                                            }
                                        }

                                        // if not added, add before storing
                                        if (count <= 0) {
                                            currentSeries.add(topicDetails);
                                        }
                                        editor.putString("_OFFLINE_AUDIOS_SERIES", gson.toJson(currentSeries));

                                    } else {
                                        String newSeries = String.format("[%s]", gson.toJson(topicDetails));
                                        editor.putString("_OFFLINE_AUDIOS_SERIES", newSeries);
                                    }
                                    editor.apply();
                                }
                            }
                        } catch (Exception error) {
                            Log.e("Get Topic Online",
                                    "Exception " + ((error.getCause() != null) ?
                                            (error.getCause().getStackTrace()[0].
                                                    toString() + ", " + error.getCause().getMessage()): "An unknown error occurred"));
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Get Topic Online", "Error " + ((error != null)?error.getMessage():"An unknown error occurred"));
            }
        }
        );

        // make the request
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                142000,
                0, // 0 = no retries
                1.0F
        ));

        queue.add(stringRequest);
    }





    /**
     * Downloads and saves a file
     *
     * @param info - the explicit parameteres required for the Download operation
     * @return the boolean indicating whether or not the download operation succeeded
     */
    protected Boolean downloadFile(String... info)
    {

        // Runs on the background thread. info[0] is the download URL and info[1] is the output
        // path. Returning false leads to the failure branch in handleDownloadResult, unless the
        // task was cancelled, in which case AsyncTask calls onCancelled instead.
        int count = 0;
        double total = 0;
        InputStream input = null;
        BufferedOutputStream outStream = null;
        HttpsURLConnection connection = null;

        org.apache.commons.lang3.time.StopWatch stopWatch =
                new org.apache.commons.lang3.time.StopWatch();

        try {
            // Get File info
            URL downloadUrl = new URL(info[0]);
            // The cast needs an https URL. A plain http URL makes openConnection return a
            // non-HTTPS connection, so the cast throws, the catch logs it, and the download
            // reports false.
            connection = (HttpsURLConnection) downloadUrl.openConnection();
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setRequestMethod("GET");
            connection.connect();
            int targetResponse = connection.getResponseCode();
            // Any status outside 200 to 299 stops here, before the output file is opened, so
            // nothing is written for that response.
            if (!(targetResponse >= 200 && targetResponse < 300)) {
                return false;
            }

            Log.e("Download Task URLS :", "download URL =>" + info[0] + " ; OUTPUT => " + info[1]);

            input = connection.getInputStream();
            // FileOutputStream truncates any file already at info[1], so an earlier copy is
            // emptied as soon as the body starts to arrive.
            outStream = new BufferedOutputStream(new FileOutputStream(info[1]));

            // Data is copied in chunks of up to 4096 bytes. Cancellation is only checked between
            // chunks, so a cancel waits for the current read to return.
            byte[] data = new byte[4096];

            while ((count = input.read(data)) != -1) {
                // Returning false here is not reported as a failure. Once cancelled, AsyncTask
                // routes the result to onCancelled, which deletes the partial file.
                if (isCancelled()) {
                    input.close();
                    return false;
                }
                double check = count;
                total += check;
                // write to file
                outStream.write(data, 0, count);

                // update progress bar
                Double[] update = {((100 * total) / totalBytes), total, totalBytes};
                // The values are percent, bytes so far and expected total. For example, 1,000,000
                // of 8,000,000 bytes gives {12.5, 1000000, 8000000}. A totalBytes of 0 gives
                // Infinity or NaN for the percent rather than an exception, because this is double
                // division.
                publishProgress(update);
            }

            // The last buffered bytes reach the file on close, so a failed flush (e.g. storage
            // full) is a failed download
            outStream.close();

            // success
            return true;

        } catch (Exception error) {

            Log.e("Download Task Exception", String.valueOf(error.getMessage()));
            return false;

        } finally {

            try {
                // The file was closed above before success; a close failing here, after a failure,
                // still lets the input and the stop watch go.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException io) {
                    }
                }
                if (input != null) {
                    input.close();
                }

                if (stopWatch.isStarted()) {
                    stopWatch.stop();
                    stopWatch.reset();
                }
            } catch (IOException io) {
            }

            if (connection != null)
                connection.disconnect();

        }
    }


    /**
     * Signals either download successful
     *
     * @param result - the boolean indicating whether or not the download operation succeeded
     */
    protected void handleDownloadResult(Boolean result) {
        // Any exception inside this try is only logged. All later steps are then skipped,
        // including the follow-up task, the session cleanup and the adapter update.
        try {
            super.onPostExecute(result);
            // The bar goes back to hidden and indeterminate, the same state onPreExecute sets, so
            // the next start looks the same.
            progressBar.setVisibility(View.INVISIBLE); // After
            progressBar.setIndeterminate(true);
            if (result) {
                // Content descriptions carry the button state as "cancel", "delete" or "download".
                // The icon is only swapped while the button still shows "cancel".
                statusButton.setContentDescription("delete");
                if (actionButton.getContentDescription().toString().equals("cancel")) {
                    actionButton.setContentDescription("delete");
                    actionButton.setBackground(ContextCompat.getDrawable(context, R.drawable.trash_can_1_gray));
                }

                MessageNotifier.getInstance(context).showSnackbar(
                        "Audio download completed successfully",
                        messageView
                );

                // simulate a touch on the animated view
                MotionEvent motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        0
                );

                animatedView.animate();
                animatedView.invalidate();

                // The synthetic ACTION_UP is dispatched at 0,0 with a 100 ms gap, so whatever
                // listens for touch on this view runs as if it were tapped.
                animatedView.dispatchTouchEvent(motionEvent);

                statusButton.setVisibility(View.VISIBLE);

                sizeText.setText(
                        sizeFormatter.formatMegabytes(totalBytes)
                );// File downloaded

                // downloadsPrefs is only read, from the audio_downloads_model file. All writes
                // below go through prefs, which opens the file named by prefsName.
                android.content.SharedPreferences downloadsPrefs = context.getApplicationContext().
                        getSharedPreferences(context.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);

                android.content.SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();

                String current_offline_audios = downloadsPrefs.
                        getString(context.getString(R.string.offline_audios), "");

                Gson gson = new GsonBuilder().create();
                if (!current_offline_audios.isEmpty()) {
                    List<AudioApiModel> currentAudiosList = new ArrayList<AudioApiModel>(
                            Arrays.asList(
                                gson.fromJson(
                                        current_offline_audios,
                                        AudioApiModel[].class
                                )
                            )
                    );
                    // Unlike topics and presenters, audios are appended without an id check. Each
                    // successful download adds another entry.
                    currentAudiosList.add(audio); // add the downloaded AudioApiModel to object
                    editor.putString(context.getString(R.string.offline_audios), gson.toJson(currentAudiosList));

                    Log.e("Download Task :", "New Offline Audios =>" + current_offline_audios);
                } else {
                    String array = String.format("[%s]", gson.toJson(audio));
                    editor.putString(context.getString(R.string.offline_audios), array);
                }

                // Whenever completed put off line pins again
                editor.putString(downloadId.toString() + "_OFFLINE", filePath);
                // Order matters here: the online tag has to be read before the next line replaces
                // it with the local path. Otherwise both keys would hold filePath.
                editor.putString(downloadId.toString() + "_ONLINE", animatedView.getTag().toString());

                // Switch such that the cover image present relies on a local set
                animatedView.setTag(filePath);
                animatedView.invalidate();
                editor.apply();

                // Get Presenter
                fetchPresenter(audio.getPresenterId().toString());

                // check if calling fetch series or if series already in memory for offline
                if (audio.getCategory() != null) {

                    // Only "Series" audios store a topic. A current topic already held by
                    // OfflinePinStore is saved directly, so no network call is made for it.
                    if (audio.getCategory().equals("Series")) {
                        // attempt to load from memory first
                        TopicApiModel currentTopic = OfflinePinStore.getInstance(
                                context.getApplicationContext()).getCurrentTopic();
                        if (currentTopic == null)
                        {
                            // get series online
                            fetchTopicOnline(audio.getTopicId().toString());
                        } else {
                            saveTopicOffline(currentTopic);
                        }

                    }
                }

                // Run the follow-up download task
                followUpTask.execute();

                // followUpTask has just been executed. An AsyncTask runs only once, so every
                // AudioDownloadTask needs a fresh follow-up instance.
                OfflinePinStore.getInstance(context.getApplicationContext()).removeHandler(audioKey);

                Log.e("Download Task :", "Download Complete; success= " + result + " ID; " + downloadId.toString());
            } else {
                // File failed to download

                Log.e("Download Task :", "Download Complete; failed= " + result + " ID; " + downloadId.toString());

                actionButton.setVisibility(View.VISIBLE);
                statusButton.setContentDescription("download");

                if (actionButton.getContentDescription().toString().equals("cancel")) {
                    actionButton.setContentDescription("download");
                    actionButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_download_128));
                }

                sizeText.setText(sizeFormatter.formatMegabytes(totalBytes));
                progressBar.setIndeterminate(false);
                animatedView.clearAnimation();
                animation.cancel();


                // delete the partial file
                java.io.File partial = new java.io.File(filePath);
                // This deletes the file at the filePath field. It matches what the download wrote
                // only when the caller passed the same path as info[1]. deleteOnExit is the
                // fallback when the immediate delete returns false.
                if (partial.exists()) {
                    // delete this
                    if (!partial.delete()) {
                        // delete on exit if none can exist
                        partial.deleteOnExit();
                    }
                }

                MessageNotifier.getInstance(context).showSnackbar("Audio file could not download", messageView);
                OfflinePinStore.getInstance(context.getApplicationContext()).removeHandler(audioKey);
            }

            // CHECK IF RELATED ACTIVE TRACK EXISTS, REMOVE AND CHECK SESSION COUNT
            OfflinePinStore.getInstance(context.getApplicationContext()).removeTrackedPosition(downloadId.toString());
            // The session is removed before counting. This way the finished download no longer
            // counts toward the sessions that keep the download active.
            OfflinePinStore.getInstance(context.getApplicationContext()).removeSession(downloadId);

            // The download-active flag is cleared only when no download session remains.
            if(OfflinePinStore.getInstance(context).getSessions().size() > 0)
            {

                // Do nothing if sessions still in place

            } else {
                // Set to out if not processing
                OfflinePinStore.getInstance(context.getApplicationContext()).setDownloadActive(false);
            }

            if(recyclerView != null) {
                recyclerView.getAdapter().notifyItemChanged(position);
            }

        } catch (Exception error) {
            Log.e("EXCEPTION -GetPresenter",
                    error.getMessage()+
                            error.getStackTrace()[0].getMethodName()+
                            error.getStackTrace()[0].getLineNumber()
            );
        }

    }



    /**
     * Updates the progress bar and size text
     *
     * @param progress - the progress and total as double value
     */
    protected void updateProgress(Double... progress){

        super.onProgressUpdate(progress);
        // Only the first progress update switches the bar from indeterminate to determinate and
        // stops the placeholder animation. Later updates skip this block.
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
            animatedView.clearAnimation();
            animation.cancel();
        }

        // Both max and progress are in bytes, and the percent at index 0 is not used here.
        // intValue clamps values above Integer.MAX_VALUE (about 2.1 GB) to that maximum.
        progressBar.setMax(progress[2].intValue());
        progressBar.setProgress(progress[1].intValue()); // bytes downloaded so far
        sizeText.setText(sizeFormatter.formatMegabytesPair(progress[1].doubleValue(), progress[2].doubleValue()));

    }


    /**
     * Hangles On Cancelled event
     *
     * @param result - Current State of the file
     */
    protected void handleCancellation(Boolean result) {
        // This is reached on the UI thread once doInBackground returns after cancel. onPostExecute
        // is not called for this run.
        super.onCancelled(result);


        try {
            actionButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setIndeterminate(true);
            sizeText.setText(sizeFormatter.formatMegabytes(totalBytes)); // cancelled

            animatedView.clearAnimation();
            animation.cancel();

            // delete the partial file
            java.io.File partial = new java.io.File(filePath);
            if (partial.exists()) {
                // delete this
                if (!partial.delete()) {
                    // delete on exit if none can exist
                    partial.deleteOnExit();
                }
            }

        } catch (Exception error) {
            String errorString = "An error occurred in G383";

            if(error.getMessage() != null)
            {
                errorString = error.getMessage() + " G383";
            }

            Log.e("Download", errorString);
        }

        // This cleanup sits outside the try, so it still runs when resetting the views throws.
        OfflinePinStore.getInstance(context.getApplicationContext()).removeHandler(audioKey);


        // CHECK IF RELATED ACTIVE TRACK EXISTS, REMOVE AND CHECK SESSION COUNT
        OfflinePinStore.getInstance(context.getApplicationContext()).removeTrackedPosition(downloadId.toString());
        OfflinePinStore.getInstance(context.getApplicationContext()).removeSession(downloadId);

        if(OfflinePinStore.getInstance(context).getSessions().size() > 0)
        {
            // Do nothing if sessions still in play
        } else {
            // Set to out if not processing
            OfflinePinStore.getInstance(context.getApplicationContext()).setDownloadActive(false);
        }


        if(recyclerView != null)
        {
            recyclerView.getAdapter().notifyItemChanged(position);
        }

        MessageNotifier.getInstance(context).showSnackbar("Download was cancelled before it could complete", messageView);


        Log.e("Download Task :", "Download Cancelled; File= " + result + " ID; " + downloadId.toString());
    }


    /**
     * Update ui for starting downloads
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // When the button already shows "cancel" it stays visible, so the user can stop the
        // download.
        if (!actionButton.getContentDescription().toString().equals("cancel")) {
            actionButton.setVisibility(View.INVISIBLE);
        }
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        // The cast drops the fractional part of totalBytes and clamps sizes above the int range.
        progressBar.setMax((int) totalBytes);

    }

    /**
     * Call the result handler
     *
     * @param result - Current State of the file
     */
    @Override
    protected void onPostExecute(Boolean result){ handleDownloadResult(result); }

    /**
     * Call the cancellation handler
     *
     * @param result - Current State of the file
     */
    @Override
    protected void onCancelled(Boolean result)
    {
        handleCancellation(result);
    }

    /**
     * Run the download
     *
     * @param strings - download URL and output path on disk
     * @return the indicated success state as variable
     */
    @Override
    protected Boolean doInBackground(String... strings){ return downloadFile(strings); }

    /**
     * Tracks the progress
     *
     * @param values - the current value and total as parallel and index values
     */
    @Override
    protected void onProgressUpdate(Double... values) { updateProgress(values); }


    /**
     * PROVIDES FOR THE NON-REDUNDANT USE OF A TASK OVERALL BY  CREATING OR REPLACING
     * IT'S CONSTRUCTED PROPERTIES
     *
     * @param context - Current Context
     * @param progressBar - Download Progress Bar
     * @param sizeText - Title Text shaed in recycler and controller
     * @param downloadId - The ID of the file being downloaded
     * @param displayName - The Name of the Audio/File
     * @param filePath - The Local Path of the downloaded file
     * @param actionButton - The Clickable Button used for cancelling or initiating downloads
     * @param animatedView - A view for rendering an Animated Image
     * @param totalBytes - The total expected size of the file
     * @param statusButton - A button for indicating status of the file
     * @param prefsName - The name of a storage container object (Shared Preferences)
     * @param messageView - A Rendered View
     * @param audioKey -  The Audio ID serving as Key for the Audio object
     * @param audio - The Audio Object Model for accessing additional properties
     * @param theAnimation - Animation object to manipulate for current listed item
     * @param position - The position of the current listed item
     * @param theRecyclerView - The Recycler View for referencing current listing
     */
    public void reinitialize(Context context, ProgressBar progressBar, TextView sizeText, UUID downloadId,
                             String displayName, String filePath, ImageButton actionButton, View animatedView,
                             double totalBytes, Button statusButton, String prefsName, View messageView,
                             String audioKey, AudioApiModel audio, Animation theAnimation, int position,
                             RecyclerView theRecyclerView) {
        // update properties on existing object
        this.context = context;
        // Only the views and row data are replaced. The follow-up tasks, the formatter and the
        // task's running state stay as they were.
        this.progressBar = progressBar;
        this.sizeText = sizeText;

        this.displayName = displayName;
        this.filePath = filePath;
        this.actionButton = actionButton;
        this.animatedView = animatedView;
        this.totalBytes = totalBytes;
        this.downloadId = downloadId;
        this.statusButton = statusButton;
        this.prefsName = prefsName;
        this.messageView = messageView;
        this.audioKey = audioKey;
        this.audio = audio;
        this.animation = theAnimation; // Animation object

        this.position = position;
        this.recyclerView = theRecyclerView;

        // The bar is shown at once as indeterminate, until the next progress update makes it
        // determinate.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        Log.e("Reinitialize", "Download reinitialized => size: " + this.sizeText.getText().toString());
    }
}
