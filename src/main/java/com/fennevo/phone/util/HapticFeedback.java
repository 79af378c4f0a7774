package com.fennevo.phone.util;

/**
 * Key-press feedback of the dialpads. They create it without a Context, so it holds no vibrator
 * and vibrate() does nothing: a key press must never fail for want of one.
 */
public class HapticFeedback {

    public void vibrate() {
    }
}
