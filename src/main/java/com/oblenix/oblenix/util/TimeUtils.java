package com.oblenix.oblenix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the server's timestamps in the device's time zone.
 */
public class TimeUtils {

    /**
     * Reads a UTC time such as "2019-03-01T10:00:00" (what follows the seconds, like ".000Z", is
     * ignored) and returns it in local time as "dd MMMM yyyy hh:mm aaa". Text that is no such time
     * comes back unchanged.
     */
    public static String changeTTimeToLocalTime(String tTime) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = in.parse(tTime);
            return new SimpleDateFormat("dd MMMM yyyy hh:mm aaa", Locale.getDefault()).format(date);
        } catch (Exception e) {
            return tTime;
        }
    }
}
