/*
 * Broadcast receiver whose onReceive does nothing, so every delivered broadcast is ignored.
 */
package com.fennevo.phone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
