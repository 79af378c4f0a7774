/*
 * Reads the numeric message type carried under fennevoMessageType in a push payload, from either a
 * string map or a Bundle, and lists the type codes the services dispatch on.
 */
package com.fennevo.phone.notification;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Map;

public final class MessageType {

    public static final String PARAM_MESSAGE_TYPE = "fennevoMessageType";

    public static final int TYPE_INCOMING_CALL = 1;
    public static final int TYPE_MISSED_CALL = 2;
    public static final int TYPE_REMOVE_USER = 3;
    public static final int TYPE_NOTIFICATION_TRANSIENT = 4;
    public static final int TYPE_CANCEL_INCOMING_CALL = 5;
    public static final int TYPE_NOTIFICATION_ACTION = 6;
    public static final int TYPE_FUTURE_ACTION = 7;

    public static int getType(@NonNull final Map<String, String> data) {
        final String typeId = data.get(PARAM_MESSAGE_TYPE);
        if (typeId == null) {
            return 0;
        }

        // A missing or non-numeric value yields 0, which matches no TYPE constant; "6" gives
        // TYPE_NOTIFICATION_ACTION, "six" gives 0.
        int result = 0;
        try {
            result = Integer.parseInt(typeId);
        } catch (final Exception e) {
        }

        return result;
    }

    /**
     * Same parsing as the Map overload, used on the Bundle a service receives after toBundle
     * copies the map.
     */
    public static int getType(@NonNull final Bundle extras) {
        final String typeId = extras.getString(PARAM_MESSAGE_TYPE);
        if (typeId == null) {
            return 0;
        }

        int result = 0;
        try {
            result = Integer.parseInt(typeId);
        } catch (final Exception e) {
        }

        return result;
    }
}
