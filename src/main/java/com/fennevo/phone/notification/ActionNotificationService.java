/*
 * Runs as queued background work that turns an action-notification push into a stored mailbox row
 * and a system notification. onHandleWork filters the extras by message type and content, builds
 * an ActionNotification, inserts it through the content resolver using getContentValues, reads the
 * new row id from the returned URI and passes it to postNotification, whose tap intent opens a URI
 * carrying that id. The two static helpers are also used by FutureNotificationService for stored
 * actions.
 */
package com.fennevo.phone.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fennevo.phone.R;
import com.fennevo.phone.content.MailboxContract;

public class ActionNotificationService extends JobIntentService {

    /**
     * Maps each field to a column of the same name; absent commands become explicit NULLs, and the
     * row is stamped with the current time in milliseconds and marked with readed false.
     */
    public static ContentValues getContentValues(@NonNull final ActionNotification notification) {
        final ContentValues values = new ContentValues();
        final String title = notification.getTitle();
        final String body = notification.getBody();
        final String cmd0 = notification.getCmd0();
        final String cmd1 = notification.getCmd1();
        final String cmd2 = notification.getCmd2();
        values.put("title", title);
        values.put("body", body);
        if (cmd0 != null) {
            values.put("cmd0", cmd0);
        } else {
            values.putNull("cmd0");
        }
        if (cmd1 != null) {
            values.put("cmd1", cmd1);
        } else {
            values.putNull("cmd1");
        }
        if (cmd2 != null) {
            values.put("cmd2", cmd2);
        } else {
            values.putNull("cmd2");
        }
        values.put("date", System.currentTimeMillis());
        values.put("readed", false);

        return values;
    }

    protected static void postNotification(
            @NonNull final Context context, final long id, @NonNull final String title,
            @NonNull final String body) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                Notifications.CHANNEL_DEFAULT);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText
                (body));
        builder.setSmallIcon(R.drawable.ic_sms_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);

        final Uri.Builder contentUri = new Uri.Builder();
        contentUri.scheme(context.getString(R.string.phone_uri_scheme));
        contentUri.authority(context.getString(R.string.phone_uri_host_notification));
        contentUri.appendPath(Long.toString(id));

        final Intent contentIntent = new Intent(Intent.ACTION_VIEW, contentUri.build());
        final PendingIntent contentPendingIntent =
                PendingIntent.getActivity(context, 0, contentIntent, 0);

        builder.setContentIntent(contentPendingIntent);

        final NotificationManagerCompat notificationManager = Notifications
                .getNotificationManager(context);
        // Every post uses the same tag and id, so a newer action notification replaces the one on
        // screen instead of stacking.
        notificationManager.notify("NOTIFICATION_ACTION", Notifications.ID_NOTIFICATION_ACTION,
                builder.build());
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        final int messageType = MessageType.getType(extras);
        if (messageType != MessageType.TYPE_NOTIFICATION_ACTION) {
            return;
        }

        final ActionNotification notification = ActionNotification.fromBundle(extras);
        if (notification == null) {
            return;
        }

        final String title = notification.getTitle();
        final String body = notification.getBody();

        // Both title and body must be non-empty; fromBundle alone accepts an empty title and a
        // null body.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(body)) {
            return;
        }

        Uri result = null;

        try {
            result = getApplicationContext().getContentResolver().insert(
                    MailboxContract.Notifications.getUri(this),
                    ActionNotificationService.getContentValues(notification)
            );
        } catch (final Exception e) {
        }

        // Any exception from insert leaves result null, so nothing is posted.
        if (result == null) {
            return;
        }

        long id = -1;
        try {
            // The new row id is the URI's last segment, e.g. a segment of "42" gives 42; a missing
            // or non-numeric segment throws, leaving -1 and stopping here.
            id = Long.valueOf(result.getLastPathSegment());
        } catch (final Exception e) {
        }

        if (id == -1) {
            return;
        }

        postNotification(this, id, title, body);
    }
}
