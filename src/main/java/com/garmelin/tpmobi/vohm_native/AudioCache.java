/*
 * A single process-wide instance wipes one of two preferences files on request; it holds no audio
 * data itself, only the context used to open those files.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;

/**
 * The audio lists kept on the device between loads: the last list fetched online (preferences
 * file "ONLINE", written by AudioListController) and the parent models (preferences file named by
 * R.string.audios_parent_model). Clearing them makes the next load go to the server.
 */
public class AudioCache {
    private static AudioCache instance;
    private final Context context;

    private AudioCache(Context context) {
        this.context = context;
    }

    public static synchronized AudioCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's, so the one instance never holds
            // on to an activity that has closed.
            instance = new AudioCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Empties the cached online audio list.
     */
    public void clearAudios() {
        // apply empties the in-memory preferences at once and writes the file in the background.
        context.getSharedPreferences("ONLINE", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Empties the cached parent models.
     */
    public void clearParents() {
        context.getSharedPreferences(context.getString(R.string.audios_parent_model), Context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
