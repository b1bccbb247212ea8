/*
 * Pairs a kind string with a video id string as private fields, with no methods.
 */
package com.garmelin.tpmobi.vohm_native.models.videossubs;

public class ResourceId
{
    private String kind;
    private String videoId;
}
