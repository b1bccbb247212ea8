/*
 * Groups one page of video results as private fields: tag, next and previous page tokens, region
 * code, PageInfo, kind and a VideoItem array. There are no methods.
 */
package com.garmelin.tpmobi.vohm_native.models;

import com.garmelin.tpmobi.vohm_native.models.channel.PageInfo;
import com.garmelin.tpmobi.vohm_native.models.videossubs.VideoItem;

public class ChannelVideosApiModel
{
    private String etag;
    private String nextPageToken;
    private String previousPageToken;
    private String regionCode;
    private PageInfo pageInfo;
    private VideoItem[] items;
    private String kind;
}
