/*
 * Handles enqueued push work and goes on only when the extras carry the transient message type and
 * the parsed notification has a body. Any other work is dropped without a trace. The tap target is
 * cmd0 parsed as a URI, or else the app's dialer URI built from the scheme and host string
 * resources, wrapped in a VIEW activity intent. The notification goes to the default channel under
 * one fixed ID.
 */
package com.fennevo.phone.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.fennevo.phone.R;

/**
 * Shows a transient push (type 4) as a notification and stores nothing: unlike an action
 * notification it never reaches the mailbox. Tapping it opens cmd0 when there is one, otherwise
 * the dialer.
 */
public class TransientNotificationService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        final Bundle extras = intent.getExtras();
        // Checking for null first keeps a missing bundle away from MessageType.getType.
        if (extras == null || MessageType.getType(extras) != MessageType.TYPE_NOTIFICATION_TRANSIENT) {
            return;
        }

        final ActionNotification notification = ActionNotification.fromBundle(extras);
        // A notification that fromBundle cannot build, or one with an empty body, would show
        // nothing useful, so the work ends here.
        if (notification == null || TextUtils.isEmpty(notification.getBody())) {
            return;
        }

        final Uri uri;
        if (!TextUtils.isEmpty(notification.getCmd0())) {
            uri = Uri.parse(notification.getCmd0());
        } else {
            uri = new Uri.Builder()
                    .scheme(getString(R.string.phone_uri_scheme))
                    .authority(getString(R.string.phone_uri_host_dialer))
                    .build();
        }
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(Intent.ACTION_VIEW, uri), 0);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                Notifications.CHANNEL_DEFAULT)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(notification.getTitle())
                        .bigText(notification.getBody()))
                .setSmallIcon(R.drawable.ic_sms_white_24dp)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Reusing one ID makes each transient push replace the one before instead of stacking.
        Notifications.getNotificationManager(this)
                .notify(Notifications.ID_NOTIFICATION_TRANSIENT, builder.build());
    }
}
