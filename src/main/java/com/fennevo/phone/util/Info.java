package com.fennevo.phone.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

/**
 * Facts about the installed app.
 */
public final class Info {

    /**
     * True when the app is installed on the system image.
     */
    public static boolean isSystemApplication(@NonNull final Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private Info() { }
}
