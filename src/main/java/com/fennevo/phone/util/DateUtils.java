package com.fennevo.phone.util;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Dates as the call log shows them.
 */
public final class DateUtils {

    /**
     * Relative to now, e.g. "5 minutes ago" or "Yesterday", with the time of day added for dates
     * older than a minute.
     */
    @NonNull
    public static String humanReadableString(@NonNull final Context context, final long millis) {
        return android.text.format.DateUtils.getRelativeDateTimeString(context, millis,
                android.text.format.DateUtils.MINUTE_IN_MILLIS,
                android.text.format.DateUtils.WEEK_IN_MILLIS, 0).toString();
    }

    private DateUtils() { }
}
