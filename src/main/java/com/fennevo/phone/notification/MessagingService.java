/*
 * Receives Firebase pushes and routes each by message type: call messages start
 * IncomingCallService, remove-user messages reset the session when the callee matches, and
 * notification messages are queued on JobIntentService subclasses with the data copied into intent
 * extras. It also keeps the server informed of the device's Firebase token: onNewToken or a token
 * lookup sets currentToken, and updateTokenRegistration sends it with the session token, recording
 * it in preferences after a 200 reply so the same token is not sent twice.
 */
package com.fennevo.phone.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fennevo.phone.R;
import com.fennevo.phone.api.mapp.RegistrationClient;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.sip.IncomingCallService;

import egle.android.util.ResultAsyncTask;

import java.util.Map;
import java.util.Set;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Each JobIntentService class is enqueued with its own fixed job id, as enqueueWork expects
     * the same id for the same class every time.
     */
    private static final int JOB_ID_ACTION = 1111;
    private static final int JOB_ID_FUTURE = 1112;
    private static final int JOB_ID_TRANSIENT = 1113;

    /**
     * Last Firebase token seen in this process; null until onNewToken or the lookup in
     * updateTokenRegistration fills it.
     */
    private static String currentToken;

    /**
     * Stops a second registration request while one is in flight; checked and set under the class
     * lock in updateTokenRegistration, cleared in onResult whatever the outcome.
     */
    private static volatile boolean isRegistrationClientExecuting = false;

    /**
     * Static and synchronized, so checks of currentToken and the in-flight flag run under the
     * class lock; does nothing until the session holds a token.
     */
    public static synchronized void updateTokenRegistration(@NonNull final Context context) {
        final Session session = Session.from(context);

        final String sipizeToken = session.getToken();
        if (sipizeToken == null) {
            return;
        }

        if (currentToken != null) {
            // Target token is already known

            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);

            final String preferenceToken = prefs.getString(
                    context.getString(R.string.preference_com_fennevo_phone_firebase_token),
                    ""
            );

            // The saved preference is the token last accepted by the server, with "" when none was
            // saved, so a match means no request is needed.
            if (currentToken.equals(preferenceToken)) {
                // Already registered
                return;
            }

            if (isRegistrationClientExecuting) {
                return;
            }

            final String sendFirebaseToken = currentToken;
            // The editor is taken now and committed in the callback, and only a reply of 200 saves
            // the token; any other reply or null leaves it unsaved so a later call retries.
            final SharedPreferences.Editor editor = prefs.edit();

            isRegistrationClientExecuting = true;
            RegistrationClient.execute(
                    context,
                    sipizeToken,
                    sendFirebaseToken,
                    new ResultAsyncTask.OnResultListener<Integer>() {
                        @Override
                        public void onResult(
                                final ResultAsyncTask<Integer> result, final Integer value) {
                            if (value != null && value == 200) {
                                editor.putString(
                                    context.getString(
                                        R.string.preference_com_fennevo_phone_firebase_token),
                                    sendFirebaseToken
                                );
                                editor.commit();
                            }

                            isRegistrationClientExecuting = false;
                        }
                    }
            );
        } else {
            // Try to find it
            FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(
                            @NonNull final Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        final String token = task.getResult().getToken();
                        if (token != null) {
                            currentToken = token;
                            updateTokenRegistration(context);
                        }
                    }
                });

        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data == null) {
            return;
        }

        // A type of 0, from a missing or unparsable value, and any unlisted code match no case and
        // are ignored.
        final int messageType = MessageType.getType(data);

        switch (messageType) {
            case MessageType.TYPE_INCOMING_CALL:
            case MessageType.TYPE_MISSED_CALL:
                try {
                    // Call messages go to a started service rather than a job queue; any exception
                    // from starting it is dropped.
                    Intent intent = new Intent(this, IncomingCallService.class);
                    intent.putExtras(toBundle(data));
                    this.startService(intent);
                } catch (final Exception e) {
                }

                return;
            case MessageType.TYPE_REMOVE_USER:
                resetSession(this, data);

                return;
            case MessageType.TYPE_NOTIFICATION_TRANSIENT:
                try {
                    Intent intent = new Intent(this, TransientNotificationService.class);
                    intent.putExtras(toBundle(data));
                    JobIntentService.enqueueWork(this, TransientNotificationService.class,
                            JOB_ID_TRANSIENT, intent
                    );
                } catch (final Exception e) {
                }

                // NOTE: We let execution to go to notify the generic way
            case MessageType.TYPE_NOTIFICATION_ACTION:
                // Reached both for action messages and, by falling through, for transient ones, so
                // a transient message is queued on both services with the same extras.
                try {
                    Intent intent = new Intent(this, ActionNotificationService.class);
                    intent.putExtras(toBundle(data));
                    JobIntentService.enqueueWork(this, ActionNotificationService.class,
                            JOB_ID_ACTION, intent
                    );
                } catch (final Exception e) {
                }

                return;
            case MessageType.TYPE_FUTURE_ACTION:
                try {
                    Intent intent = new Intent(this, FutureNotificationService.class);
                    intent.putExtras(toBundle(data));
                    // Because these intents carry extras, FutureNotificationService stores the
                    // action rather than showing it.
                    JobIntentService.enqueueWork(this, FutureNotificationService.class,
                            JOB_ID_FUTURE, intent
                    );
                } catch (final Exception e) {
                }

                return;
        }
    }

    @Override
    public void onNewToken(final String token) {
        // Stored before registering so updateTokenRegistration takes the known-token branch and
        // sends the new value.
        currentToken = token;

        updateTokenRegistration(this);
    }

    /**
     * Resets the session only when the payload's callee equals the provisioned username; a missing
     * callee or missing provisioning leaves the session as it is.
     */
    void resetSession(@NonNull final Context context, @NonNull final Map<String, String> data) {
        // Validate callee
        final String callee = data.get("callee");
        if (callee == null) {
            return;
        }

        final Session session = Session.from(context);
        final Provisioning provisioning = session.getProvisioning();
        if (provisioning == null) {
            return;
        }

        if (!callee.equals(provisioning.getUsername())) {
            return;
        }

        session.reset(context);
    }

    /**
     * Copies every map entry as a string extra so the receiving service can read the payload,
     * including fennevoMessageType, from its Bundle.
     */
    private Bundle toBundle(@NonNull final Map<String, String> data) {
        final Bundle extras = new Bundle();

        Set<Map.Entry<String, String>> entrys = data.entrySet();
        for (Map.Entry<String, String> entry : entrys) {
            extras.putString(entry.getKey(), entry.getValue());
        }

        return extras;
    }
}
