/*
 * Models a topic with an id, title, icon string and a series flag, as public fields with getters.
 * A static helper writes a topic JSON string to the app's private shared preferences.
 */
package com.garmelin.tpmobi.vohm_native.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmelin.tpmobi.vohm_native.R;

import java.util.UUID;

public class TopicApiModel
{
    public UUID TopicId;
    public String Title;
    public String IconMap;
    public boolean IsSeries;

    /**
     * Always writes under "new_series" and ignores channelId. A null topicJson is stored as-is.
     */
    public static boolean saveNewSeriesSetting(String topicJson,
                                               Context context, String channelId)
    {
        // Opens the preferences file named by the app_preference string resource, the same file
        // AudioApiModel writes to.
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(context.getString(R.string.app_preference),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Replaces any earlier value under this key; only the latest series JSON is kept.
        editor.putString("new_series", topicJson);
        // apply() commits in the background and reports no failure, so the true returned next does
        // not confirm a disk write.
        editor.apply();
        return true;
    }

    //#region Getters
    public UUID getTopicId()
    {
        return TopicId;
    }

    public String getTitle()
    {
        return Title;
    }

    public String getIconMap()
    {
        return IconMap;
    }

    public boolean isSeries()
    {
        return IsSeries;
    }
    //#endregion
}
