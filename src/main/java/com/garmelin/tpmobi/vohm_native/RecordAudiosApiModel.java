/*
 * Holds one recorded audio's title, description, date-time string, size and path; all are set once
 * through the constructor, there are no setters, and only title, size and path can be read back.
 */
package com.garmelin.tpmobi.vohm_native;

public class RecordAudiosApiModel {

    private String Title;
    private long Size;
    private String Datetime;
    private String Description;
    private String Path;


    /**
     * Arguments come in the order title, description, datetime, size, path, which differs from the
     * field order, so callers must match this signature.
     */
    public RecordAudiosApiModel(String title, String description, String datetime, long size, String path) {
        this.Description = description;
        this.Title = title;
        this.Size = size;
        this.Datetime = datetime;
        this.Path = path;
    }

    public long getSize() {
        return Size;
    }

    public String getTitle() {
        return Title;
    }

    public String getPath() {
        return Path;
    }

}
