/*
 * Models an audio item as private fields exposed only through getters; nothing in this class
 * assigns them. A static helper stores an audio JSON string in the app's private shared
 * preferences. The channel id decides which of two keys receives the string.
 */
package com.garmelin.tpmobi.vohm_native.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmelin.tpmobi.vohm_native.AppUtils;
import com.garmelin.tpmobi.vohm_native.R;

import java.util.UUID;

public class AudioApiModel 
{
    private UUID AudioId;
    private String Title;
    private String Topic;
    private UUID TopicId;
    private String Presenter;
    private UUID PresenterId;
    private double Size;
    private String IconMap;
    private String FileName;
    private String Category;
    private String DateAdded;

    /**
     * Saves audioJson under "new_audio" when channelId equals the "newaudios" channel id, and under
     * "todays_dev" for any other value. A null channelId throws at the equals call.
     */
    public static boolean saveAudioSetting(String audioJson, Context context, String channelId)
    {
        // The preferences file name comes from a string resource and is opened in private mode
        // through the application context. TopicApiModel opens the same file in the same way.
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(context.getString(R.string.app_preference),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (channelId.equals(AppUtils.NotificationChannels.getChannelId(context, "newaudios")))
        {
            editor.putString("new_audio", audioJson);
        }
        else 
        {
            editor.putString("todays_dev", audioJson);
        }
        // apply() updates memory right away and writes to disk in the background, so no write
        // failure is reported here.
        editor.apply();
        // Returns true on every path that reaches this line, even before the write is on disk.
        return true;
    }

    //#region Getters
    public UUID getAudioId()
    {
        return AudioId;
    }

    public String getTitle()
    {
        return Title;
    }

    public String getTopic()
    {
        return Topic;
    }

    public UUID getTopicId()
    {
        return TopicId;
    }

    public String getPresenter()
    {
        return Presenter;
    }

    public UUID getPresenterId()
    {
        return PresenterId;
    }

    public double getSize()
    {
        return Size;
    }

    public String getIconMap()
    {
        return IconMap;
    }

    public String getFileName()
    {
        return FileName;
    }

    public String getCategory()
    {
        return Category;
    }

    public String getDateAdded()
    {
        return DateAdded;
    }
    //#endregion
}
