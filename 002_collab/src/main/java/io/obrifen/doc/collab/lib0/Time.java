/*
 * Gives the current time and formats millisecond durations as short text.
 */
package io.obrifen.doc.collab.lib0;

import java.util.Date;

public class Time {
    private Time(){}

    public static Date getDate() {
        return new Date();
    }

    public static long getUnixTime() {
        return System.currentTimeMillis();
    }

    public static String humanizeDuration(double d) {
        if (d < 60000.0) {
            MetricPrefix p = Metric.prefix(d, -1);
            // Below one minute, the value is scaled by Metric.prefix and rounded to two decimals;
            // trailing zeros are dropped before the prefix and "s" are appended.
            return java.math.BigDecimal.valueOf(Math.round(p.getN() * 100.0) / 100.0).stripTrailingZeros().toPlainString() + p.getPrefix() + "s";
        }

        int intDuration = (new Double(Math.floor(d / 1000.0))).intValue();
        int seconds = intDuration % 60;
        int minutes = (intDuration / 60) % 60;
        int hours = (intDuration / 60 / 60) % 24;
        int days = intDuration / 60 / 60 / 24;

        // Example: d = 93,784,000 gives 93,784 s, that is 1 day, 2 h, 3 min and 4 s, rendered as
        // "1d 2h". More than 30 leftover minutes round the hours up.
        if (days > 0) {
            return days + "d" + ((hours <= 0 && minutes <= 30) ? "" : (" " + (minutes > 30 ? hours + 1 : hours)) + "h");
        }
        if (hours > 0) {
            return hours + "h" + ((minutes <= 0 && seconds <= 30) ? "" : " " + (seconds > 30 ? minutes + 1 : minutes) + "min");
        }
        // Without hours, the output is minutes plus exact seconds, such as "3min 4s", or just
        // "3min" when seconds are 0.
        return (minutes + "min") + (seconds > 0 ? (" " + seconds + "s") : "");
    }
}
