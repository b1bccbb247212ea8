/*
 * Pins FormatUtils' output. Sizes are shown as megabytes of 1048576 bytes with two decimals.
 * Durations are shown as hours, minutes and seconds, with a day count only from one whole day up.
 */
package com.garmelin.tpmobi.vohm_native;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class FormatUtilsTest {

    private final FormatUtils format = new FormatUtils();

    @Test
    public void sizesAreMegabytesWithTwoDecimals() {
        Locale saved = Locale.getDefault();
        // Forced to English so the decimal separator is a point; the finally block restores the
        // old default.
        Locale.setDefault(Locale.ENGLISH);
        try {
            assertEquals("1.50 MB", format.formatMegabytes(1572864));
            assertEquals("0.50 MB / 2.00 MB", format.formatMegabytesPair(524288, 2097152));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void durationsShowDaysOnlyWhenThereAreAny() {
        assertEquals("00h : 00m : 00s", format.formatDuration(999));
        // 3665000 ms is 3665 s, which is 1 h 1 min 5 s, while 999 ms truncates to zero seconds.
        assertEquals("01h : 01m : 05s", format.formatDuration(3665000));
        // 90061000 ms is 90061 s, which is 86400 + 3600 + 60 + 1: one day, one hour, one minute
        // and one second.
        assertEquals("01 d. 01h : 01m : 01s", format.formatDuration(90061000));
        assertEquals("12 d. 00h : 00m : 00s", format.formatDuration(12L * 86400000));
    }
}
