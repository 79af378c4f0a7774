/*
 * Holds the caller, callee, domain and timestamp of a missed call. fromBundle is the only way to
 * build one, because the constructor is private. No method here changes an instance once it is
 * built.
 */
package com.fennevo.phone.content;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MissedCallContext {

    private String caller;
    private String callee;
    private String domain;
    private long date;

    // Reads the string extras "caller", "callee", "domain" and "date" (epoch millis);
    // returns null when any of them is missing or the date is unparsable.
    @Nullable
    public static MissedCallContext fromBundle(@NonNull Bundle bundle) {

        MissedCallContext missedCallContext = new MissedCallContext();

        missedCallContext.caller = bundle.getString("caller");
        missedCallContext.callee = bundle.getString("callee");
        missedCallContext.domain = bundle.getString("domain");

        String date = bundle.getString("date");

        // An absent date leaves the field at its default of 0.
        if (null != date) {
            try {
                // A parse failure also sets 0, so for example "12abc" makes fromBundle return
                // null.
                missedCallContext.date = Long.parseLong(date);
            } catch (Exception ignore) {
                missedCallContext.date = 0l;
            }
        }

        if (missedCallContext.isValid()) {
            return missedCallContext;
        } else {
            return null;
        }
    }

    public boolean isValid() {
        // A date of 0 stands for "no date", whether the extra was missing, unparsable or literally
        // "0".
        return null != caller && null != callee && null != domain && 0l != date;
    }

    public String getCaller() {
        return caller;
    }

    public String getCallee() {
        return callee;
    }

    public String getDomain() {
        return domain;
    }

    public long getDate() {
        return date;
    }

    private MissedCallContext() {

    }
}
