/*
 * Holds one deferred action notification and releases it later. Work with extras checks the push
 * type and content and saves the action as JSON in the default shared preferences, overwriting any
 * earlier one; work without extras reads and clears that entry, then stores and posts it through
 * the same insert, id parsing and postNotification path that ActionNotificationService uses.
 */
package com.fennevo.phone.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.fennevo.phone.R;
import com.fennevo.phone.content.MailboxContract;

public class FutureNotificationService extends JobIntentService {

    /**
     * Returns the saved action or null; the key is removed before parsing, so a value that fails
     * to parse or lacks a title or body is discarded rather than read again next time.
     */
    @Nullable
    public static ActionNotification extractStoredFutureAction(
            @NonNull final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = context.getString(
                R.string.preference_com_fennevo_phone_notification_future);

        final String notificationJson = prefs.getString(key, null);
        if (TextUtils.isEmpty(notificationJson)) {
            return null;
        }

        // Clear the store once it has been read
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // commit writes synchronously, so the removal is persisted before this method goes on.
            editor.commit();
        }

        Gson gson = new Gson();
        ActionNotification actionNotification = null;

        try {
            // Gson maps the JSON back onto the private fields by name; malformed text throws and
            // leaves the result null.
            actionNotification = gson.fromJson(notificationJson, ActionNotification.class);
        } catch (final Exception e) {
        }

        if (actionNotification == null) {
            return null;
        }

        final String title = actionNotification.getTitle();
        final String body = actionNotification.getBody();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(body)) {
            return null;
        }

        return actionNotification;
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        final Bundle extras = intent.getExtras();
        // The presence of extras alone picks the branch; the message type is checked only for
        // incoming actions.
        if (extras != null) {
            // A new future action is stored
            handleIncomingFutureAction(extras);
        } else {
            // Without extras the stored notification is pushed
            notifyStoredFutureAction();
        }
    }

    private void handleIncomingFutureAction(@NonNull final Bundle extras) {
        final int messageType = MessageType.getType(extras);
        if (messageType != MessageType.TYPE_FUTURE_ACTION) {
            return;
        }

        final ActionNotification notification = ActionNotification.fromBundle(extras);
        if (notification == null) {
            return;
        }

        final String title = notification.getTitle();
        final String body = notification.getBody();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(body)) {
            return;
        }

        final Gson gson = new Gson();
        // Gson serializes the private fields under their names, title, body and cmd0 to cmd2,
        // which extractStoredFutureAction reads back, so renaming a field stops already stored
        // values from mapping.
        final String notificationJson = gson.toJson(notification);

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();
        // One preference key holds at most one action, so a second future action replaces the
        // first before it is ever shown.
        editor.putString(
                getString(R.string.preference_com_fennevo_phone_notification_future),
                notificationJson);
        editor.commit();
    }

    private void notifyStoredFutureAction() {
        final ActionNotification notification =
                extractStoredFutureAction(this);

        if (notification == null) {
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

        if (result == null) {
            return;
        }

        long id = -1;
        try {
            // As in ActionNotificationService, a last segment that is not a number leaves id at -1
            // and nothing is posted.
            id = Long.valueOf(result.getLastPathSegment());
        } catch (final Exception e) {
        }

        if (id == -1) {
            return;
        }

        ActionNotificationService.postNotification(
                this, id, notification.getTitle(), notification.getBody()
        );
    }
}
