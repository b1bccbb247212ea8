/*
 * Groups a kind, an etag, a ResourceId and a VideoSnippet as private fields, with no methods.
 */
package com.garmelin.tpmobi.vohm_native.models.videossubs;

public class VideoItem
{
    private String kind;
    private String etag;
    private ResourceId id;
    private VideoSnippet snippet;
}
