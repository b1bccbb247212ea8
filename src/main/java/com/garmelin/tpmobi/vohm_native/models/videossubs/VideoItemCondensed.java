/*
 * Models a flattened video entry as eight public string fields. The publish date is kept as a
 * String here, while VideoSnippet uses a Date.
 */
package com.garmelin.tpmobi.vohm_native.models.videossubs;

public class VideoItemCondensed
{
    public String VideoId;
    public String Title;
    public String Description;
    public String PublishedAt;
    public String ChannelId;
    public String ChannelTitle;
    public String LiveBroadcastContent;
    public String Thumbnail;

    //#region Getters

    public String getVideoId()
    {
        return VideoId;
    }
    public String getTitle()
    {
        return Title;
    }
    public String getDescription()
    {
        return Description;
    }
    public String getThumbnail()
    {
        return Thumbnail;
    }
    //#endregion
}
