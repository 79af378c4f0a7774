/*
 * Defines the notification channel names and fixed notification ids, and hands out a
 * NotificationManagerCompat after making sure the app's three channels exist. On Android O and
 * later every call to getNotificationManager builds the default, call and incoming-call channels
 * and registers them together; on older versions channels are skipped and the manager is returned
 * directly.
 */
package com.fennevo.phone.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.fennevo.phone.R;

import java.util.ArrayList;
import java.util.List;

public final class Notifications {

    public static final String CHANNEL_DEFAULT = "default";
    public static final String CHANNEL_CALL = "call";
    public static final String CHANNEL_INCOMING_CALL = "incoming_call";

    /**
     * Fixed ids, so posting again with one of them and the same tag replaces the earlier
     * notification of that kind.
     */
    public static final int ID_CALL_IN_PROGRESS = 6123;
    public static final int ID_INCOMING_CALL = 6124;
    public static final int ID_MISSED_CALL = 6125;
    public static final int ID_NOTIFICATION_TRANSIENT = 6126;
    public static final int ID_NOTIFICATION_ACTION = 6127;

    @NonNull
    public static NotificationManagerCompat getNotificationManager(
            @NonNull final Context context) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<NotificationChannel> channels = new ArrayList<>();

            {
                final NotificationChannel channel = new NotificationChannel(
                        CHANNEL_DEFAULT, context.getString(R.string.phone_app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription(context.getString(R.string.phone_app_name));
                channel.enableVibration(false);
                channel.enableLights(false);
                channels.add(channel);
            }

            {
                // Created as high importance, but setImportance below lowers it to low before
                // registration, so the call channel is registered without sound, vibration or
                // badge.
                final NotificationChannel channel = new NotificationChannel(
                        CHANNEL_CALL, context.getString(R.string.call),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription(context.getString(R.string.call));
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setSound(null, null);
                channel.setShowBadge(false);
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channels.add(channel);
            }

            {
                // Keeps high importance with vibration, and is shown in full on the lock screen.
                final NotificationChannel channel = new NotificationChannel(
                        CHANNEL_INCOMING_CALL, context.getString(R.string.incoming_call),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription(context.getString(R.string.incoming_call));
                channel.enableVibration(true);
                channel.enableLights(false);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channels.add(channel);
            }

            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Recreating channels that already exist is allowed and on the platform updates only
            // their name and description, so importance and sound keep their first registered
            // values; any exception is dropped and the manager is still returned.
            try {
                notificationManager.createNotificationChannels(channels);
            } catch (final Exception e) {
            }
        }

        return manager;
    }
}
