/*
 * Models a highlight with an id, title, date, venue, time and icon string, readable only through
 * getters. The nested class lists fixed category keys.
 */
package com.garmelin.tpmobi.vohm_native.models;

import java.util.UUID;

public class HighlightsApiModel
{
    private UUID HighlightId;
    private String Title;
    private String Date;
    private String Venue;
    private String Time;
    private String IconMap;

    /**
     * Holds string constants only. The four keys audios, videos, events and other_videos are
     * distinct values that callers can compare against.
     */
    public static class Categories
    {
        public static final String AUDIO_SERMONS = "audios";
        public static final String VIDEO_SERMONS = "videos";
        public static final String EVENTS = "events";
        public static final String OTHER_VIDEOS = "other_videos";
    }

    //#region Getters
    public UUID getHighlightId()
    {
        return HighlightId;
    }

    public String getTitle()
    {
        return Title;
    }

    public String getDate()
    {
        return Date;
    }

    public String getVenue()
    {
        return Venue;
    }

    public String getTime()
    {
        return Time;
    }

    public String getIconMap()
    {
        return IconMap;
    }
    //#endregion
}
