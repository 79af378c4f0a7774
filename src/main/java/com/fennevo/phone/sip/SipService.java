/*
 * Runs as a started Android service that reacts to SIP call state changes delivered by SipManager.
 * For each call it plays a repeating calling tone, keeps a foreground in-progress notification
 * that shows the elapsed time, switches audio mode and focus, holds CPU and proximity wake locks,
 * and writes finished calls to the call log. onCreate sets up system services and wake locks and
 * registers the listener, onCallState routes each state change, and onDestroy unregisters and
 * releases everything. callStartTimestamp is shared by onCallState, onCallTick and logCall, and
 * toneGenerator is guarded by the service's monitor because the tone timer's callback uses it too.
 */
package com.fennevo.phone.sip;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fennevo.phone.R;
import com.fennevo.phone.content.CallLog;
import com.fennevo.phone.content.CallLogContract;
import com.fennevo.phone.content.IncomingCallContext;
import com.fennevo.phone.notification.Notifications;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.util.Compatibility;

import egle.android.util.Timer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public final class SipService extends Service implements SipManager.CallListener
{
    private static final String WAKELOCK_CPU = "com.fennevo.phone.sip:SipService.CPU";
    private static final String WAKELOCK_PROXIMITY = "com.fennevo.phone.sip:SipService.Proximity";
    /**
     * Every CALL_UPDATE_TIME_INTERVAL whole seconds of a connected call, onCallTick sends an
     * OPTIONS request within the call, e.g. at 15 s, 30 s and 45 s but not at 0 s.
     */
    private static final int CALL_UPDATE_TIME_INTERVAL = 15;
    /**
     * Volume passed to ToneGenerator, on its 0 to 100 scale relative to the voice-call stream.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;

    private AudioManager audioManager;
    private int audioManagerModeInCall;
    private PowerManager powerManager;
    private PowerManager.WakeLock proximityWakeLock;
    private PowerManager.WakeLock cpuWakeLock;
    private NotificationManagerCompat notificationManager;
    private ToneGenerator toneGenerator;
    private Timer callingToneTimer;
    private Timer callTimer;
    /**
     * Epoch milliseconds at which the current call connected. A value of 0 makes logCall use the
     * current time, so the logged duration becomes 0.
     */
    private long callStartTimestamp;
    private SipManager sipManager;
    @Nullable
    private NotificationCompat.Builder callInProgressNotificationBuilder;

    /**
     * Start the service
     */
    public static void start(@NonNull Context context)
    {
        // Because onStartCommand returns START_STICKY, the system may recreate the service after
        // killing it, and onCreate then registers the listener again.
        Intent intent = new Intent(context, SipService.class);
        context.startService(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Default audio mode for calls, used by enableInCallAudioMode when the user has no audio
        // mode preference.
        audioManagerModeInCall = Compatibility.getAudioManagerModeInCall();

        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        try
        {
            // The proximity wake lock level is read by reflection. Any failure, such as a missing
            // field or method or a failed cast, is swallowed and leaves proximityWakeLock null,
            // which the code below handles.
            Field runtimeProximityWakeLock = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            int proximityWakeLockVal = (Integer)runtimeProximityWakeLock.get(null);
            boolean proximityWakeLockSupported;
            // On API 17 and later the level is checked directly. Older releases expose a bitmask
            // of supported flags, and the proximity bit is tested in it instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                Method isWakeLockLevelSupportedMethod =
                    powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
                proximityWakeLockSupported = (Boolean)isWakeLockLevelSupportedMethod
                    .invoke(powerManager, new Object[] { proximityWakeLockVal });
            }
            else
            {
                Method getSupportedWakeLockFlagsMethod =
                    powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                int supportedFlags = (Integer)getSupportedWakeLockFlagsMethod.invoke(powerManager);
                proximityWakeLockSupported = (supportedFlags & proximityWakeLockVal) != 0;
            }

            if(proximityWakeLockSupported)
                proximityWakeLock = powerManager.newWakeLock(proximityWakeLockVal, WAKELOCK_PROXIMITY);
        }
        catch(Exception ex)
        {

        }
        // When a proximity lock exists, the sensor controls the screen, so a partial lock keeps
        // only the CPU running. Without one, a full wake lock keeps the screen on during the call.
        if(proximityWakeLock != null)
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_CPU);
        else
            cpuWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_CPU);

        notificationManager = Notifications.getNotificationManager(this);
        // Once registered, onCallState receives events until onDestroy unregisters this service.
        sipManager = SipManager.getInstance(getBaseContext());
        sipManager.registerCallListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // Each start brings the notification and wake locks in line with whether a call is active.
        // For example, a restart with no call removes a stale foreground notification and drops
        // the locks.
        boolean callStarted = sipManager.isCallStarted();
        if(!callStarted)
            cancelCallInProgressNotification();

        setWakeLocksEnabled(callStarted);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The listener is unregistered before sipManager is cleared, because a later callback
        // would call methods on the null manager.
        sipManager.unregisterCallListener(this);
        sipManager = null;
        stopCallingTone();

        if(proximityWakeLock != null)
        {
            if(proximityWakeLock.isHeld())
                proximityWakeLock.release();
            proximityWakeLock = null;
        }

        if(cpuWakeLock != null)
        {
            if(cpuWakeLock.isHeld())
                cpuWakeLock.release();
            cpuWakeLock = null;
        }
    }

    /**
     * An incoming call carries an IncomingCallContext as contact user data. Until that context is
     * established, the service shows nothing for the call and only cleans up and logs it on
     * disconnect, where logCall records it as missed. Every other call takes its start time from
     * the context's established timestamp or derives it from the connect duration.
     */
    @Override
    public void onCallState(@NonNull CallState callState)
    {
        pjsip_inv_state state = callState.getPJSIPInviteState();
        long callConnectTimestamp = 0;
        Object userData = callState.getContact().getUserData();
        if(userData instanceof IncomingCallContext)
        {
            IncomingCallContext incomingCallContext = (IncomingCallContext)userData;
            if(incomingCallContext.isStablished())
            {
                callConnectTimestamp = incomingCallContext.getStablishedTimestamp();
            }
            else
            {
                cancelCallInProgressNotification();
                if(state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                {
                    // An unanswered call has no start of its own; an earlier call's is not used.
                    callStartTimestamp = 0;
                    stopCallingTone();
                    setWakeLocksEnabled(false);
                    audioManager.abandonAudioFocus(null);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    // A call that ends with the SIP "does not exist anywhere" status is not
                    // written to the call log.
                    if(callState.getLastStatusCode() != pjsip_status_code.PJSIP_SC_DOES_NOT_EXIST_ANYWHERE.swigValue())
                        logCall(callState);
                }
                return;
            }
        }

        // The connect time is worked back from the connect duration. If 42 s have elapsed at time
        // T, the start is T minus 42,000 ms. A duration of 0 gives the current time.
        if(callConnectTimestamp == 0)
        {
            callConnectTimestamp =
                System.currentTimeMillis() - callState.getConnectDuration() * 1000;
        }
        // The value is reassigned on every state that reaches this point, so the tick and the log
        // both see the latest start.
        callStartTimestamp = callConnectTimestamp;

        if(state == pjsip_inv_state.PJSIP_INV_STATE_CALLING)
        {
            startCallingTone();
            postCallNotification(R.string.calling);
        }
        else if(state == pjsip_inv_state.PJSIP_INV_STATE_EARLY)
        {
            postCallNotification(R.string.early);
            stopCallingTone();
        }
        else if(state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)
        {
            postCallNotification(R.string.connecting);
            stopCallingTone();
        }
        else if(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
        {
            // In-call audio mode, wake locks and voice-call audio focus are taken only once the
            // call is confirmed, not while it is still ringing.
            enableInCallAudioMode();
            setWakeLocksEnabled(true);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);

            // Start the timer
            if(callTimer == null)
            {
                callTimer = new Timer(new Timer.OnTimeoutListener()
                {
                    @Override
                    public void onTimeout(Timer timer)
                    {
                        onCallTick();
                    }
                });
                callTimer.setSingleShot(false);
                callTimer.start(1000L);
            }
        }
        else if(state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
        {
            // Teardown mirrors the confirmed branch: it silences the tone, removes the
            // notification, drops the locks, and returns focus and normal mode before the call is
            // logged.
            stopCallingTone();
            cancelCallInProgressNotification();
            setWakeLocksEnabled(false);
            audioManager.abandonAudioFocus(null);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if(callState.getLastStatusCode() != pjsip_status_code.PJSIP_SC_DOES_NOT_EXIST_ANYWHERE.swigValue())
                logCall(callState);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void cancelCallInProgressNotification()
    {
        // The tick timer is stopped first, so onCallTick cannot post the notification again after
        // stopForeground(true) has removed it.
        if(callTimer != null)
        {
            callTimer.stop();
            callTimer = null;
        }
        callInProgressNotificationBuilder = null;
        stopForeground(true);
    }

    private void enableInCallAudioMode()
    {
        // With no active call, the mode is forced back to normal rather than switched to an
        // in-call mode.
        if(!sipManager.isCallStarted())
        {
            if(audioManager.getMode() != AudioManager.MODE_NORMAL)
                audioManager.setMode(AudioManager.MODE_NORMAL);
            return;
        }

        // The stored preference overrides the default. For example, "in_communication" selects
        // MODE_IN_COMMUNICATION, while an unrecognised value keeps audioManagerModeInCall.
        int newAudioManagerModeInt = audioManagerModeInCall;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String audioModePreference = sharedPreferences.getString(
            getString(R.string.preference_com_fennevo_phone_call_audio_mode), null);

        if(audioModePreference != null)
        {
            if("normal".equals(audioModePreference))
                newAudioManagerModeInt = AudioManager.MODE_NORMAL;
            else if("in_call".equals(audioModePreference))
                newAudioManagerModeInt = AudioManager.MODE_IN_CALL;
            else if("in_communication".equals(audioModePreference))
                newAudioManagerModeInt = AudioManager.MODE_IN_COMMUNICATION;
        }

        // setMode is called only when the mode actually differs.
        if(audioManager.getMode() != newAudioManagerModeInt)
            audioManager.setMode(newAudioManagerModeInt);
    }

    /**
     * The number comes from the incoming caller, then the contact's number, then the remote URI.
     * The URI is used only when it contains the provisioning domain. For example,
     * "sip:1234@<domain>;transport=tls" becomes "1234".
     */
    private void logCall(@NonNull CallState state)
    {
        Contact contact = state.getContact();
        Object userData = contact.getUserData();
        IncomingCallContext incomingCallContext = (userData instanceof IncomingCallContext) ?
            (IncomingCallContext)userData : null;
        String phoneNumber;
        if(incomingCallContext == null)
        {
            phoneNumber = contact.getPhoneNumber();
            if(phoneNumber == null)
            {
                Uri remoteUri = state.getRemoteUri();
                if(remoteUri != null)
                {
                    Provisioning provisioning = sipManager.getProvisioning(this);
                    if(provisioning != null)
                    {
                        String remoteAddress = remoteUri.toString();
                        String domain = provisioning.getDomain();
                        if(remoteAddress.contains(domain))
                        {
                            phoneNumber = StringUtils.replace(remoteAddress, "sip:", "");
                            phoneNumber = StringUtils.replace(phoneNumber, "@" + domain, "");
                            phoneNumber = StringUtils.replace(phoneNumber, ";transport=tls", "");
                        }
                    }
                }
            }
        }
        else
        {
            phoneNumber = incomingCallContext.getCaller();
        }

        // When no usable number is found, either null or empty, nothing is logged.
        if(phoneNumber == null)
            return;
        if(phoneNumber.length() == 0)
            return;

        // Outgoing calls have no IncomingCallContext. An incoming call counts as answered only if
        // its context was established, and is otherwise missed.
        int status = CallLogContract.Calls.OUTGOING_TYPE;
        if(incomingCallContext != null)
            status = (incomingCallContext.isStablished()) ? CallLogContract.Calls.INCOMING_TYPE : CallLogContract.Calls.MISSED_TYPE;

        // Duration is in whole seconds, truncated. A start 90,500 ms ago logs as 90 s. Unanswered
        // incoming calls reach this point with callStartTimestamp reset to 0, so they log the
        // current time and 0 s.
        long now = System.currentTimeMillis();
        long callStartedTime = (callStartTimestamp == 0) ? now : callStartTimestamp;
        long callDuration = (now - callStartedTime) / 1000;

        CallLog.logCall(this, phoneNumber, callStartedTime, callDuration, status);
    }

    /**
     * Elapsed time is formatted as mm:ss below one hour and h:mm:ss above it. For example, 65 s
     * gives "01:05" and 3725 s gives "1:02:05".
     */
    private void onCallTick()
    {
        long now = System.currentTimeMillis();
        long callTime = now - callStartTimestamp;
        long totalSeconds = callTime / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        String callState;
        if(hours == 0)
            callState = String.format("%02d:%02d", minutes, seconds);
        else
            callState = String.format("%d:%02d:%02d", hours, minutes, seconds);

        // Any exception from the request is swallowed, so the notification update below still runs
        // on that tick.
        if(totalSeconds > 0 && (totalSeconds % CALL_UPDATE_TIME_INTERVAL == 0))
        {
            Request request = new Request(Request.Method.OPTIONS);
            try
            {
                sipManager.sendCallRequest(request);
            }
            catch(Exception ex)
            {

            }
        }

        postCallInProgressNotification(callState);
    }

    private void postCallInProgressNotification(@Nullable String contentText)
    {
        // The builder is created once per call. Tapping the notification fires a VIEW intent built
        // from the app's phone URI scheme and incoming host. setOnlyAlertOnce keeps the per-second
        // updates from alerting again.
        if(callInProgressNotificationBuilder == null)
        {
            Context context = getBaseContext();
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(getString(R.string.phone_uri_scheme));
            uriBuilder.authority(getString(R.string.phone_uri_host_incoming));
            Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            callInProgressNotificationBuilder = new NotificationCompat.Builder(context, Notifications.CHANNEL_CALL);
            callInProgressNotificationBuilder.setAutoCancel(true);
            callInProgressNotificationBuilder.setSmallIcon(R.drawable.ic_phone_in_talk_white_24dp);
            callInProgressNotificationBuilder.setColor(getResources().getColor(R.color.phone_primary));
            String notificationTitle = context.getString(R.string.call_in_progress);
            callInProgressNotificationBuilder.setContentTitle(notificationTitle);
            callInProgressNotificationBuilder.setContentIntent(pendingIntent);
            callInProgressNotificationBuilder.setOnlyAlertOnce(true);
        }

        callInProgressNotificationBuilder.setContentText(contentText);
        // Calling startForeground on each update refreshes the text under one ID and keeps the
        // service in the foreground.
        startForeground(Notifications.ID_CALL_IN_PROGRESS, callInProgressNotificationBuilder.build());
    }

    private void postCallNotification(int stringId)
    {
        String notificationText = getBaseContext().getString(stringId);
        postCallInProgressNotification(notificationText);
    }

    private void startCallingTone()
    {
        // Any earlier repeat timer is stopped, so two timers never replay the tone at once.
        if(callingToneTimer != null)
        {
            callingToneTimer.stop();
            callingToneTimer = null;
        }

        // Constructing the generator may throw a RuntimeException. In that case no tone plays and
        // no repeat timer is started.
        synchronized(this)
        {
            if(toneGenerator == null)
            {
                try
                {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        TONE_RELATIVE_VOLUME);
                }
                catch(RuntimeException ex)
                {
                    toneGenerator = null;
                }
            }

            if(toneGenerator != null)
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE);
        }

        if(toneGenerator != null)
        {
            // Repeat the tone periodically while calling
            callingToneTimer = new Timer(new Timer.OnTimeoutListener()
            {
                @Override
                public void onTimeout(Timer timer)
                {
                    synchronized(SipService.this)
                    {
                        if(toneGenerator != null)
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE);
                    }
                }
            });
            callingToneTimer.setSingleShot(false);
            callingToneTimer.start(3500L);
        }
    }

    private void stopCallingTone()
    {
        // The timer is stopped before the generator is released. A callback already running takes
        // the same lock and checks for null, so it never uses a released generator.
        if(callingToneTimer != null)
        {
            callingToneTimer.stop();
            callingToneTimer = null;
        }

        synchronized(this)
        {
            if(toneGenerator != null)
            {
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    /**
     * Acquiring and releasing are guarded by isHeld checks, so repeated calls with the same flag
     * change nothing.
     */
    private void setWakeLocksEnabled(boolean enabled)
    {
        if(enabled)
        {
            if(cpuWakeLock != null && !cpuWakeLock.isHeld())
                cpuWakeLock.acquire();
            if(proximityWakeLock != null && !proximityWakeLock.isHeld())
                proximityWakeLock.acquire();
        }
        else
        {
            if(proximityWakeLock != null && proximityWakeLock.isHeld())
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // The proximity lock is released with RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY, so
                    // the screen does not come back on while the sensor still reports something
                    // near.
                    proximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                }
                else // Below Android 5.0, release(int) is only reachable by reflection
                {
                    // The flag is passed to the hidden release(int). If either the lookup or the
                    // invocation fails, the code falls back to a plain release() so the lock does
                    // not stay held.
                    final int PARAM_WAIT_FOR_PROXIMITY_NEGATIVE = 1;
                    Method releaseMethod = null;
                    try
                    {
                        releaseMethod = proximityWakeLock.getClass().getDeclaredMethod("release",
                            new Class[] { int.class });
                    }
                    catch(Exception ex)
                    {

                    }
                    if(releaseMethod != null)
                    {
                        try
                        {
                            releaseMethod.invoke(proximityWakeLock,
                                PARAM_WAIT_FOR_PROXIMITY_NEGATIVE);
                        }
                        catch(Exception ex)
                        {
                            proximityWakeLock.release();
                        }
                    }
                    else
                    {
                        proximityWakeLock.release();
                    }
                }
            }

            if(cpuWakeLock != null && cpuWakeLock.isHeld())
                cpuWakeLock.release();
        }
    }
}
