/*
 * Answers questions about the active data network by reading the NetworkInfo that
 * ConnectivityManager reports. Every public method fetches that NetworkInfo through the one
 * private helper. A missing service, a missing network and a network that is not connected all
 * count as no connection, so a caller never has to handle null. The speed check and the naming
 * both look at the mobile subtype, and only for mobile networks.
 */
package com.fennevo.phone.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Questions about the active data network.
 */
public final class Connectivity {

    @Nullable
    private static NetworkInfo getActiveNetworkInfo(@NonNull final Context context) {
        // getSystemService may return null, for instance under a test runtime with no such
        // service; the helper then passes null on instead of throwing.
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True only for an active network that is connected; a network that is still connecting gives
     * false.
     */
    public static boolean hasDataConnection(@NonNull final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnection(@NonNull final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Fast enough for a voice call: any connected network but a 2G mobile one (GPRS, EDGE, CDMA,
     * 1xRTT, iDEN).
     */
    public static boolean isFastConnection(@NonNull final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Every type but mobile (Wi-Fi among them) counts as fast without looking at its subtype.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only the five subtypes listed are refused: EDGE gives false, while LTE and any subtype
        // not listed, unknown ones included, fall to the default and give true.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /**
     * The network's type name, with the mobile subtype after a dash, e.g. "WIFI" or "MOBILE-LTE";
     * "NONE" when nothing is connected.
     */
    @NonNull
    public static String getConnectionName(@NonNull final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // String.valueOf turns a null type name into the text "null" rather than throwing when it
        // is concatenated below.
        final String type = String.valueOf(info.getTypeName());
        final String subtype = info.getSubtypeName();
        // A null or empty subtype name gives the type alone, e.g. "WIFI"; otherwise the dash form,
        // e.g. "MOBILE-LTE".
        if (subtype == null || subtype.length() == 0) {
            return type;
        }
        return type + "-" + subtype;
    }

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private Connectivity() { }
}
