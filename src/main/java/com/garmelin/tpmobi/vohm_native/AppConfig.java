/*
 * Exposes configuration values read by position from ConfigList.items. The tab titles and server
 * URL are copied once, when the class is first loaded. The two stream URLs are read again on every
 * call.
 */
package com.garmelin.tpmobi.vohm_native;

import android.os.Environment;

import java.io.File;

public class AppConfig {
    /**
     * Positions 0 to 6 of ConfigList.items must all exist, or loading this class fails with an
     * IndexOutOfBoundsException.
     */
    public static final String devotionsTabTitle = ConfigList.items.get(0).value;
    public static final String bibleStudiesTabTitle = ConfigList.items.get(1).value;
    public static final String seriesTabTitle = ConfigList.items.get(2).value;
    public static final String presentersTabTitle = ConfigList.items.get(3).value;
    public static final String serverUrl = ConfigList.items.get(4).value;

    public static String getStreamUrl() {
        return ConfigList.items.get(5).value;
    }

    public static String getFallbackStreamUrl() {
        return ConfigList.items.get(6).value;
    }

    /** The radio recordings folder, "VOHMedia/Radio_Recordings" on external storage. */
    public static File getRecordingsDir() {
        return new File(Environment.getExternalStorageDirectory(), "VOHMedia/Radio_Recordings");
    }

}
