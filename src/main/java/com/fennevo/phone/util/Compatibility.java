package com.fennevo.phone.util;

import android.media.AudioManager;
import android.os.Build;

/**
 * Device-dependent choices.
 */
public final class Compatibility {

    /**
     * The audio mode a VoIP call uses by default: MODE_IN_COMMUNICATION where the platform has it
     * (API 11 on), MODE_IN_CALL before.
     */
    public static int getAudioManagerModeInCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return AudioManager.MODE_IN_COMMUNICATION;
        }
        return AudioManager.MODE_IN_CALL;
    }

    private Compatibility() { }
}
