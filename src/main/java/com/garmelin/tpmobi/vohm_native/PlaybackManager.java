/*
 * Holds playback state shared across screens in one lazily created instance: the current
 * MediaPlayer, a RecordTask, a mode value starting at 1 and a playing flag, each set and read
 * through plain accessors. getInstance is synchronized, so concurrent first calls build a single
 * instance, and the Context from that first call is the one kept. attach supplies the
 * RadioFActivity and view later.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

public class PlaybackManager {
    private RadioFActivity activity;
    private View view;
    private Context context;
    private MediaPlayer mediaPlayer;
    private RecordTask recordTask;
    private int mode = 1;
    private boolean playing;
    private static PlaybackManager instance;

    private PlaybackManager(Context context){
        this.context = context;
        this.activity = getActivity();
    }

    public static synchronized PlaybackManager getInstance(Context context){
        if(instance == null){
            instance = new PlaybackManager(context);
        }
        return instance;
    }

    public RadioFActivity getActivity() {
        if(activity == null){
            activity = null;
        }
        return activity;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer)
    {
        this.mediaPlayer = mediaPlayer;
    }

    public void attach(RadioFActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    public void setRecordTask(RecordTask recordTask){
        this.recordTask = recordTask;
    }

    public void setPlaying(boolean yesno){
        playing = yesno;
    }

    public MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    public RecordTask getRecordTask(){
        return recordTask;
    }

    public int getMode(){
        return mode;
    }
}
