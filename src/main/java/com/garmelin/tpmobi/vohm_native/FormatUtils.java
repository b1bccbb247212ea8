/*
 * Turns byte counts and millisecond durations into display strings. Sizes are divided by 1024*1024
 * and shown with two decimals, and durations are split into zero-padded days, hours, minutes and
 * seconds.
 */
package com.garmelin.tpmobi.vohm_native;

import java.util.Locale;

public class FormatUtils {

    /**
     * For example, 5242880 bytes gives "5.00 MB". The number is formatted in the default locale,
     * so some locales print a comma as the decimal separator.
     */
    public String formatMegabytes(double _bytes) {
        double megaBytes = _bytes/(1024*1024);
        return String.format("%s MB", String.format("%.2f", megaBytes));
    }

    public String formatMegabytesPair(double _firstBytes, double _secondBytes) {

        double firstBytes = _firstBytes/(1024*1024);

        // Both values are converted the same way, so 1048576 and 3145728 give "1.00 MB / 3.00 MB".
        return String.format("%s MB / %s MB", String.format("%.2f", firstBytes), String.format("%.2f", _secondBytes/(1024*1024)));
    }


    public String formatDuration(long millisecond) {

        long l = millisecond;
        // Integer division on longs drops the leftover milliseconds, so Math.floor changes
        // nothing. For example, 90061000 ms is 90061 s, which splits into 1 day, 1 hour, 1 minute
        // and 1 second.
        long secoundValue = l/1000;
        Double days = Math.floor((secoundValue/86400));
        Double hours = Math.floor(( secoundValue % 86400) / 3600);
        Double minutes = Math.floor(((secoundValue % 86400) % 3600)/ 60);
        Double seconds = Math.floor( (secoundValue %  86400) %  3600 % 60);

        String formattedSecundValue = seconds < 10? ("0"+seconds.intValue()) : String.valueOf(seconds.intValue());
        String formattedMinuteValue = minutes < 10? ("0"+minutes.intValue()) : String.valueOf(minutes.intValue());
        String formattedHourValue = hours < 10? ("0"+hours.intValue()) : String.valueOf(hours.intValue());
        String formattedDayValue = days < 10? ("0"+days.intValue()) : String.valueOf(days.intValue());

        String durationFormatted = "";

        // The day part appears only from 86400 s upward. So 3725000 ms prints "01h : 02m : 05s",
        // and 90061000 ms prints "01 d. 01h : 01m : 01s".
        if (days > 0) {
            durationFormatted = String.format(Locale.ENGLISH, "%s d. %sh : %sm : %ss", formattedDayValue, formattedHourValue, formattedMinuteValue, formattedSecundValue);
        } else  {
            durationFormatted = String.format(Locale.ENGLISH, "%sh : %sm : %ss", formattedHourValue, formattedMinuteValue, formattedSecundValue);
        }

        return durationFormatted;
    }
}
