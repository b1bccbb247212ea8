/*
 * Records a live stream by copying an HTTP response body into a local file on a background thread,
 * while the UI thread drives a progress bar, status text, record and list buttons and a countdown
 * timer. onPreExecute disables both buttons. The first progress update re-enables the action
 * button and starts the timer. onPostExecute restores the idle "Streaming Live" state when the
 * stream stops by itself. If the task is cancelled, onCancelled runs instead: it adds the file
 * name to a set in shared preferences, raises a new-recordings counter and, in playback mode 1,
 * shows the new count with an animation.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Set;

public class RecordTask extends AsyncTask<String, Double, Boolean> {

    private Context context;
    private final ProgressBar progressBar;
    private FormatUtils formatter;
    private String key;
    private String name;
    private ImageButton actionButton;
    private ImageButton listButton;
    private final TextView statusText;
    private TextView elapsedText;
    private TextView countText;
    /**
     * Started on the first progress update and cancelled when the task finishes, and also when it
     * is cancelled in mode 1.
     */
    private CountDownTimer timer;
    String fileName;
    Double progress = 0.0;

    public RecordTask(Context context, ProgressBar progressBar, TextView statusText,
                      String key, String filePath, String fileName, ImageButton rButton, TextView eTextView,
                      ImageButton listButton, CountDownTimer recordTimer, TextView cText){
        this.context = context;
        this.progressBar = progressBar;
        this.formatter = new FormatUtils();
        this.key = key;
        this.name = filePath;
        this.actionButton = rButton;
        this.statusText = statusText;
        this.elapsedText = eTextView;
        this.listButton = listButton;
        this.timer = recordTimer;
        this.fileName = fileName;
        this.countText = cText;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressBar.setVisibility(View.VISIBLE);
        actionButton.setEnabled(false);
        listButton.setEnabled(false);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        statusText.setText("Starting record...");
        Log.e("On Rec Pre-execute", "Done with pre-execute");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // execute must receive the stream URL first and the output path second; a missing URL
        // throws here, outside the try.
        String urlString = params[0];
        int count;
        long total = 0;


        Boolean fileWrote = false;

        BufferedOutputStream output = null;
        InputStream input = null;
        HttpURLConnection urlConnection = null;

        try {
            java.net.URL url = new java.net.URL(urlString);
            // Casting to HttpURLConnection accepts both http and https URLs, since the HTTPS
            // connection class extends it.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(25000);

            // getResponseCode connects implicitly, and only exactly 200 is accepted; returning
            // here still runs the finally block.
            if (((HttpURLConnection) urlConnection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = urlConnection.getContentLength();

            // download the file
            input = urlConnection.getInputStream();
            // Opening the stream truncates any existing file at this path before recording starts.
            output = new BufferedOutputStream(new FileOutputStream(params[1]));

            byte data[] = new byte[4096];
            total = 0;

            while ((count = input.read(data)) != -1) {
                // allow cancelling
                if (isCancelled()) {
                    // Because the task is cancelled, onCancelled runs with this false rather than
                    // onPostExecute; the finally block still closes output, so the bytes recorded
                    // so far stay in the file.
                    input.close();
                    return false;
                }

                total += count;
                // publishing the progress....
                output.write(data, 0, count);
                // Publishes the running byte total, not a percentage; after three full 4096-byte
                // reads the value is 12288.0.
                publishProgress((double)total);
            }
            return true;
        } catch (Exception e) {
            // failures end the recording with a false result
        } finally {
            // If output.close throws, input.close is skipped, but disconnect below still runs
            // because it sits outside this try.
            try {
                if (output != null)
                    output.close();
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {

            }

            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        return fileWrote;
    }


    @Override
    protected void onProgressUpdate(Double... values) {
        super.onProgressUpdate(values);

        // The bar shows activity rather than a fraction, because only a byte count is published.
        progressBar.setIndeterminate(true);
        // onPreExecute disabled the button, so this block runs on the first update only, unless
        // other code enables the button in between.
        if (!actionButton.isEnabled()) {
            actionButton.setEnabled(true);
            timer.start();
        }
        statusText.setText("Recording Now: " + formatter.formatMegabytes(values[0]));

    }


    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Reached when the stream ends, fails or returns a non-200 status without a cancel; only a
        // true result hides the action button, but the timer is always stopped.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(true);
        statusText.setText("Streaming Live");
        listButton.setEnabled(true);

        if (success) {
            actionButton.setVisibility(View.INVISIBLE);
            Log.e("Download Task :", "Download Complete; success= " + success);
        }
        timer.cancel();
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        // Runs instead of onPostExecute when the task is cancelled; the preference file name comes
        // from the R.string.app_preference resource.
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.app_preference), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        int audioCount = pref.getInt(context.getString(R.string.new_records_count), 0);

        // Adds fileName only if absent; when no set is stored yet, a new ArraySet holding just
        // this name is written.
        Set<String> updated = pref.getStringSet(context.getString(R.string.newest_recorded_audio), null);

        if (updated != null) {
            if (!updated.contains(fileName)) {
                if(updated.add(fileName)){
                    editor.putStringSet(context.getApplicationContext().getString(R.string.newest_recorded_audio), updated);
                }
            }
        }
        else {
            updated = new ArraySet<>();
            updated.add(fileName);
            editor.putStringSet(context.getApplicationContext().getString(R.string.newest_recorded_audio), updated);
        }

        // The counter rises on every cancellation, even when the name was already in the set; a
        // stored 2 becomes 3, and the pre-increment leaves 3 in audioCount for the badge below.
        editor.putInt(context.getString(R.string.new_records_count), ++audioCount);

        // apply queues the write without blocking the UI thread.
        editor.apply();

        try {
            // The view reset and badge animation happen only when PlaybackManager reports mode 1;
            // in any other mode only the log line is written.
            if (PlaybackManager.getInstance(context).getMode() == 1) {
                actionButton.setVisibility(View.VISIBLE);
                elapsedText.setText("");
                listButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setIndeterminate(true);
                statusText.setText("Streaming Live");
                timer.cancel();
                Animation anim = AnimationUtils.loadAnimation(
                        context.getApplicationContext(), R.anim.grow_fade_in_center
                );

                countText.setText(String.valueOf(audioCount));
                countText.startAnimation(anim);
                countText.setVisibility(View.VISIBLE);

                Log.e("Download Task :", "Download Cancelled; File= " + fileName);
            }
            else {
                Log.e("Download Task SILENT:", "Download Cancelled; File= " + fileName);
            }
        }
        catch (Exception e) {
            Log.e("Audio Record", "Cancelled in stage 5");
        }

    }


}
