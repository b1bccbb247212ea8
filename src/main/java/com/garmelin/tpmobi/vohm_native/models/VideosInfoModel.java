/*
 * Holds a result count, a per-page count and an array of condensed video items. Only the total and
 * the array have getters.
 */
package com.garmelin.tpmobi.vohm_native.models;

import com.garmelin.tpmobi.vohm_native.models.videossubs.VideoItemCondensed;

public class VideosInfoModel
{
    private int totalResults;
    private int resultsPerPage;
    public VideoItemCondensed[] videos;

    //#region Getters

    public int getTotalResults()
    {
        return totalResults;
    }
    /**
     * Returns the same array reference as the public field, so changes made through either one are
     * visible through the other.
     */
    public VideoItemCondensed[] getVideos()
    {
        return videos;
    }
    //#endregion
}
