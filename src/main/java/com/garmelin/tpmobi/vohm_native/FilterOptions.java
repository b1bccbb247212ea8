/*
 * Static lookups only: the filter labels in a fixed order, and a page step that is always 1.
 */
package com.garmelin.tpmobi.vohm_native;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audio list's filter choices, shown by the filter dialog, and the step by which a "load
 * more" page counter advances.
 */
public class FilterOptions {
    private static final List<String> OPTIONS =
            Collections.unmodifiableList(Arrays.asList("All", "Downloaded", "Pinned"));

    public static int getIncrement() {
        return 1;
    }

    public static List<String> getOptions() {
        return OPTIONS;
    }

    /**
     * Maps a dialog position to its label: 0 to "All", 1 to "Downloaded", 2 to "Pinned"; any other
     * position throws IndexOutOfBoundsException.
     */
    public static String getOption(int position) {
        return OPTIONS.get(position);
    }
}
