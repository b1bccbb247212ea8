/*
 * Models a video as public fields: id, title, topic, icon, file name, status, and integer duration
 * and size. It has no methods.
 */
package com.garmelin.tpmobi.vohm_native.models;

import java.util.UUID;

public class VideosApiModel
{
    public UUID VideoId;
    public String Title;
    public String Topic;
    public String IconMap;
    public String FileName;
    public String Status;
    public int Duration;
    public int Size;
}
