/*
 * Downloads one file over HTTPS to a local path on a background thread, then tells the user the
 * outcome and clears this download's records in OfflinePinStore. onPreExecute shows a snackbar,
 * and doInBackground streams the response body into filePath. When it ends, either onPostExecute
 * or onCancelled runs. Both remove the handler keyed by audioId and the tracked position and
 * session keyed by downloadId, clear the shared download-active flag once no sessions remain, and
 * refresh the RecyclerView row at position. doInBackground reads the downloadUrl field and ignores
 * its params, so setDownloadUrl only matters if called before the task runs.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloadTask extends AsyncTask<String, Double, Boolean> {

    private Context context;
    private FormatUtils formatter;
    private String downloadUrl;
    private String filePath;
    /**
     * Expected size in bytes, used only as the divisor for the published percentage; since the
     * division is in double, a zero value gives an infinite percentage rather than an exception.
     */
    private double totalBytes;
    /**
     * Key for this download's session and tracked position in OfflinePinStore, while audioId keys
     * its handler.
     */
    private UUID downloadId;
    private String audioId;
    private RecyclerView recyclerView;
    private String prefsName;
    private View messageView;
    private int position;
    /**
     * On success this view gets a synthetic touch and the local file path as its tag.
     */
    private View animatedView;
    private AudioApiModel audio;

    /**
     * Constructs a new FileDownloadTask object
     */
    public FileDownloadTask(Context context, UUID downloadId,
                            String downloadUrl, String filePath,
                            View animatedView, double totalBytes,
                            View messageView, String audioId, AudioApiModel audio, int position, RecyclerView recyclerView, String prefsName){
        this.context = context;
        formatter = new FormatUtils();
        this.downloadUrl = downloadUrl;
        this.filePath = filePath;
        this.animatedView = animatedView;
        this.totalBytes = totalBytes;
        this.downloadId = downloadId;
        this.messageView = messageView;
        this.audioId = audioId;
        this.audio = audio;
        this.position = position;
        this.recyclerView = recyclerView;
        this.prefsName = prefsName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MessageNotifier.getInstance(context)
                .showSnackbar("Downloading additional resources in the background for offline use\nThis should typically complete in a few seconds", messageView);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String urlString = downloadUrl;
        int count;

        // Stays false: every successful path returns true earlier, so reaching the end means a
        // non-2xx response or an exception.
        Boolean fileWrote = false;

        BufferedOutputStream output = null;
        InputStream input = null;
        HttpsURLConnection urlConnection = null;


        try {
            java.net.URL url = new java.net.URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            int responseCode = urlConnection.getResponseCode();
            // Accepts any 2xx status, since HTTP_MULT_CHOICE is 300, so 200 and 206 are both
            // saved.
            if (responseCode >= HttpURLConnection.HTTP_OK &&
                    responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {

                // download the file
                input = urlConnection.getInputStream();
                // Creates the file or truncates an existing one, so a retry never appends to an
                // older partial file.
                output = new BufferedOutputStream(new FileOutputStream(filePath));

                byte data[] = new byte[4096];
                double total = 0;

                // read returns -1 only at end of stream and may fill less than the 4096-byte
                // buffer, so only count bytes are written.
                while ((count = input.read(data)) != -1) {
                    // allow cancelling
                    if (isCancelled()) {
                        // Returning false while cancelled makes AsyncTask call onCancelled instead
                        // of onPostExecute; the finally block still closes the output, and
                        // onCancelled deletes the partial file.
                        input.close();
                        return false;
                    }
                    total += count;
                    // publishing the progress....
                    output.write(data, 0, count);
                    // Publishes percent, bytes so far and expected total; for example 2048 of 8192
                    // bytes gives 25.0, 2048.0, 8192.0.
                    publishProgress(100.0 * total / totalBytes, total, totalBytes);
                }
                // the last bytes reach the file on close: a failed flush is a failed download
                output.close();
                return true;
            }

        } catch (Exception e) {
            Log.e("Download Task Exception", String.valueOf(e.getMessage()));
        } finally {
            // If output.close throws, the remaining closes in this block are skipped, which is why
            // disconnect is repeated below outside the try.
            try {
                if (output != null)
                    output.close();
                if (input != null) {
                    input.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException ignored) {

            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return fileWrote;
    }


    /**
     * Only calls super, so the published progress values are not shown anywhere.
     */
    @Override
    protected void onProgressUpdate(Double... values) {
        super.onProgressUpdate(values);
    }


    @Override
    protected void onPostExecute(Boolean success) {
        try {

            super.onPostExecute(success);

            if (success) {
                MessageNotifier.getInstance(context)
                        .showSnackbar("Resource is now ready for offline use!", messageView);

                // Builds an ACTION_UP at (0,0) whose event time is 100 ms after its down time;
                // dispatching it runs the view's own touch handling as if a press had ended.
                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                this.animatedView.animate();
                this.animatedView.invalidate();
                this.animatedView.dispatchTouchEvent(event);
                // The tag carries the downloaded file's path to whatever code reads this view's
                // tag.
                this.animatedView.setTag(filePath);
                this.animatedView.invalidate();
                OfflinePinStore.getInstance(context.getApplicationContext()).removeHandler(audioId);
                Log.e("Download Task :", "Download Complete; success= " + success + " ID; " + downloadId.toString());

            }
            else {
                Log.e("Download Task :", "Download Complete; failed= " + success + " ID; " + downloadId.toString());
                // A failed download leaves no partial file; deleteOnExit is the fallback when
                // delete returns false.
                File file = new File(filePath);
                if (file.exists()) {
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
                OfflinePinStore.getInstance(context.getApplicationContext()).removeHandler(audioId);
            }

            // Cleanup shared by both outcomes: once this session is removed and none are left, the
            // global download-active flag is switched off.
            OfflinePinStore.getInstance(context.getApplicationContext()).removeTrackedPosition(downloadId.toString());
            OfflinePinStore.getInstance(context.getApplicationContext()).removeSession(downloadId);
            if (OfflinePinStore.getInstance(context).getSessions().size() <= 0){
                OfflinePinStore.getInstance(context.getApplicationContext()).setDownloadActive(false);
            }

            if (recyclerView != null) {
                recyclerView.getAdapter().notifyItemChanged(this.position);
            }
        }
        catch(Exception e){
            // Logs the message with the first stack frame's method name and line number; a null
            // message is concatenated as the text "null".
            Log.e("EXCEPTION -GetPresenter", e.getMessage() +
                    e.getStackTrace()[0].getMethodName() +
                    e.getStackTrace()[0].getLineNumber());
        }

    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
        catch (Exception ex) {
            Log.e("Download", (ex.getMessage() != null) ? ex.getMessage() + " G383" : "An error occurred in G383");
        }
        OfflinePinStore.getInstance(context.getApplicationContext()).removeHandler(audioId);
        OfflinePinStore.getInstance(context.getApplicationContext()).removeTrackedPosition(downloadId.toString());
        OfflinePinStore.getInstance(context.getApplicationContext()).removeSession(downloadId);
        if (OfflinePinStore.getInstance(context).getSessions().size() <= 0){
            OfflinePinStore.getInstance(context.getApplicationContext()).setDownloadActive(false);
        }
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyItemChanged(this.position);
        }
        MessageNotifier.getInstance(context)
                .showSnackbar("Download was cancelled before it could complete", this.messageView);
        Log.e("Download Task :", "Download Cancelled; File= " + result + " ID; " + downloadId.toString());

    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }


}
