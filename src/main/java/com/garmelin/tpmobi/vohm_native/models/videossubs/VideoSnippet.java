/*
 * Holds video metadata as private fields: publish date as a java.util.Date, channel id and title,
 * title, description, Thumbnails and live broadcast content. It has no methods.
 */
package com.garmelin.tpmobi.vohm_native.models.videossubs;

import com.garmelin.tpmobi.vohm_native.models.thumbnails.Thumbnails;

import java.util.Date;

public class VideoSnippet
{
    private Date publishedAt;
    private String channelId;
    private String title;
    private String description;
    private Thumbnails thumbnails;
    private String channelTitle;
    private String liveBroadcastContent;
}
