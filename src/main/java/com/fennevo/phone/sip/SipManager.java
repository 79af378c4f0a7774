/*
 * Wraps one pjsua2 endpoint in a process-wide singleton that places at most one outgoing SIP call
 * over TLS with mandatory SRTP and reports registration and call changes to listeners.
 * reloadProvisioning restarts the library through stopPJSUA2 and startPJSUA2, then builds the
 * account from the session's provisioning. The call operations check status, account and the
 * current call, in that order, before touching pjsua. Native callbacks on the nested Account and
 * Call classes feed notifyAccountState and notifyCallState, which take a snapshot and post it to
 * listeners on the main looper. Finished calls move into a timestamped map and are deleted later
 * by clearDisconnectedCalls.
 */
package com.fennevo.phone.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.R;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.util.Connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AccountMediaConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.MathStat;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.RtcpStat;
import org.pjsip.pjsua2.RtcpStreamStat;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.StreamStat;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipManager
{
    /**
     * Thrown by the public operations with one of the constants below as its message, or with the
     * message of the pjsua exception it replaces, so callers can compare getMessage against these
     * constants.
     */
    public static class SipManagerException extends Exception
    {
        public static final String NOT_STARTED = "Not started";
        public static final String INVALID_PROVISIONING = "Invalid provisioning";
        public static final String BUSY = "Busy";
        public static final String NO_ACCOUNT = "No account";
        public static final String NO_CALL = "There is no call";

        public SipManagerException(String message)
        {
            super(message);
        }
    }

    public static class SipManagerRuntimeException extends RuntimeException
    {
        public SipManagerRuntimeException(String message)
        {
            super(message);
        }
    }

    public static final String TAG = "SipManager";
    public static final String USER_AGENT = "Fennevo Phone";
    public static final int VERSION = 2;

    public static final String HEADER_X_CALL_ID = "X-Call-Id";
    public static final String HEADER_X_CONN_TYPE = "X-Conn-Type";
    public static final String HEADER_X_MODEL_TYPE = "X-Model-Type";

    /**
     * STARTED is set only after libStart succeeds. STOPPING marks a stop that was put off because
     * a call was still held, and startPJSUA2 turns it straight back into STARTED without
     * recreating the library.
     */
    private enum Status {STOPPED, STOPPING, STARTED}

    /**
     * The JVM builds INSTANCE on first access to this holder, which makes construction lazy and
     * thread safe without explicit locking.
     */
    private static class SingletonHolder
    {
        static final SipManager INSTANCE = new SipManager();
    }

    /**
     * Both lists are iterated inside runnables on the main looper and changed by the register and
     * unregister methods on whatever thread calls them.
     */
    private ArrayList<RegistrationListener> registrationListeners = new ArrayList<>();
    private ArrayList<CallListener> callListeners = new ArrayList<>();

    private Endpoint endpoint;
    private TransportConfig transportConfig;
    private EpConfig epConfig;
    private Account account;
    private Status status = Status.STOPPED;
    /**
     * The one live call. While it is non-null, makeCall and reloadProvisioning report BUSY. It is
     * cleared when the call disconnects or is hung up in quick mode.
     */
    private Call call;
    /**
     * Calls that ended but whose native objects still exist, keyed by the millisecond they were
     * moved here. clearDisconnectedCalls deletes them once pjsua reports no media and a final
     * state.
     */
    private HashMap<Long, Call> disconnectedCallsMap = new HashMap<>();

    static
    {
        // Loads the native pjsua2 library when the class is initialised, before any Endpoint,
        // Account or Call proxy is built.
        System.loadLibrary("pjsua2");
    }

    private static class Account extends org.pjsip.pjsua2.Account
    {
        /**
         * Passed unchanged into every RegistrationState built by notifyAccountState.
         */
        Object userInfo;

        @Override
        public void onRegState(OnRegStateParam prm)
        {
            // Each registration change reported by pjsua becomes a fresh RegistrationState for the
            // listeners.
            SingletonHolder.INSTANCE.notifyAccountState();
        }

        @Override
        public void onIncomingCall(OnIncomingCallParam prm)
        {
        }

        @Override
        public void onInstantMessage(OnInstantMessageParam prm)
        {
        }
    }

    private static class Call extends org.pjsip.pjsua2.Call
    {
        Contact contact;
        /**
         * Random UUID set in makeCall. The same string is sent as the X-Call-Id header and copied
         * into every CallState, so header and reported states can be matched.
         */
        String localId;

        /**
         * Linear amplitude factors, where 1 leaves the level unchanged. makeCall replaces them
         * only when manual audio control is on.
         */
        private float inputGain = 1;
        private float outputGain = 1;

        public Call(Account account, int callId)
        {
            super(account, callId);
        }

        public void onCallState(OnCallStateParam prm)
        {
            // Only the current call notifies listeners, so callbacks from calls already moved to
            // disconnectedCallsMap are not reported.
            if(SingletonHolder.INSTANCE.call == this) SingletonHolder.INSTANCE.notifyCallState();
            try
            {
                if(getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                {
                    // The move out of the call field is posted to the main looper instead of done
                    // here. The native object is not deleted; that happens later in
                    // clearDisconnectedCalls.
                    postOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            // This check skips a call that a quick hangupCall already moved, or
                            // one replaced by a newer call, so no call is put in the map twice and
                            // a new call is never cleared by an old one's callback.
                            if(SingletonHolder.INSTANCE.call == Call.this)
                            {
                                SingletonHolder.INSTANCE.disconnectedCallsMap.put(System.currentTimeMillis(), SingletonHolder.INSTANCE.call);
                                SingletonHolder.INSTANCE.call = null;
                            }
                        }
                    });
                }
            }
            catch(Exception e)
            {
            }
        }

        public void onCallMediaState(OnCallMediaStateParam prm)
        {
            CallInfo callInfo;
            try
            {
                callInfo = getInfo();
            }
            catch(Exception e)
            {
                return;
            }
            // Each audio stream that is active or on hold by the remote side is bridged both ways:
            // the microphone, scaled by inputGain, feeds the call, and the call feeds the speaker,
            // scaled by outputGain. Device errors are ignored, so the loop still tries later
            // streams.
            CallMediaInfoVector mediaInfoVector = callInfo.getMedia();
            for(int i = 0; i < mediaInfoVector.size(); ++i)
            {
                CallMediaInfo mediaInfo = mediaInfoVector.get(i);
                if(mediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (mediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || mediaInfo
                        .getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
                {
                    // The stream index i in the media vector is the same index that getMedia
                    // expects.
                    AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                    AudDevManager audDevManager = SingletonHolder.INSTANCE.endpoint.audDevManager();
                    try
                    {
                        AudioMedia captureDevMedia = audDevManager.getCaptureDevMedia();
                        captureDevMedia.adjustTxLevel(inputGain);
                        captureDevMedia.startTransmit(audioMedia);
                        AudioMedia playbackDevMedia = audDevManager.getPlaybackDevMedia();
                        playbackDevMedia.adjustRxLevel(outputGain);
                        audioMedia.startTransmit(playbackDevMedia);
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private SipManager()
    {
    }

    /**
     * Use this instead of constructor
     * Get sip manager instance
     */
    public static SipManager getInstance(@NonNull Context context)
    {
        // Provisioning is loaded while no account exists yet
        if(SingletonHolder.INSTANCE.account == null)
        {
            // Errors are swallowed, so the instance is returned even when the library failed to
            // start or provisioning is invalid. Later calls then fail with NOT_STARTED or
            // NO_ACCOUNT.
            try
            {
                SingletonHolder.INSTANCE.reloadProvisioning(context);
            }
            catch(SipManagerException e)
            {
            }
            // Started on every call that finds no account, whether or not provisioning succeeded.
            SipService.start(context);
        }
        return SingletonHolder.INSTANCE;
    }

    public void registerRegistrationListener(@NonNull RegistrationListener listener)
    {
        // Adding a listener that is already present does nothing. A new one at once gets the
        // current registration state, posted to the main looper, provided an account exists and
        // its info can be read.
        if(!registrationListeners.contains(listener))
        {
            registrationListeners.add(listener);
            notifyAccountState();
        }
    }

    public void unregisterRegistrationListener(@NonNull RegistrationListener listener)
    {
        registrationListeners.remove(listener);
    }

    public void registerCallListener(@NonNull CallListener listener)
    {
        // Same rule for call listeners: a new listener is sent the current call state if a call is
        // in progress.
        if(!callListeners.contains(listener))
        {
            callListeners.add(listener);
            notifyCallState();
        }
    }

    public void unregisterCallListener(@NonNull CallListener listener)
    {
        callListeners.remove(listener);
    }

    /**
     * With a call in progress, stopPJSUA2 only asks pjsua to hang up every call and sets STOPPING.
     * startPJSUA2 turns that back into STARTED, and BUSY is then thrown with the old account kept.
     */
    public void reloadProvisioning(@NonNull Context context) throws SipManagerException
    {
        // Without a call this tears the whole library down, account included, so the account below
        // is always built on a fresh endpoint and TLS transport.
        stopPJSUA2();
        startPJSUA2(context);

        if(status != Status.STARTED)
        {
            throw new SipManagerException(SipManagerException.NOT_STARTED);
        }
        if(call != null)
        {
            throw new SipManagerException(SipManagerException.BUSY);
        }
        if(account != null)
        {
            account.delete();
            account = null;
        }

        Provisioning provisioning = Session.from(context).getProvisioning();
        // A missing or invalid provisioning leaves the library started with no account, so the
        // call operations then throw NO_ACCOUNT.
        if(provisioning == null || !provisioning.isValid())
        {
            throw new SipManagerException(SipManagerException.INVALID_PROVISIONING);
        }
        String domain = provisioning.getDomain();
        String username = provisioning.getUsername();

        AccountConfig accountConfig = new AccountConfig();
        accountConfig.setIdUri("sip:" + username + "@" + domain);
        accountConfig.getRegConfig().setRegistrarUri("sip:" + domain);
        AuthCredInfoVector authCreds = accountConfig.getSipConfig().getAuthCreds();
        // Realm "*" lets the credential answer a digest challenge from any realm. Data type 0
        // marks the last argument as a plain-text password.
        authCreds.add(new AuthCredInfo("digest", "*", username, 0, provisioning.getPassword()));
        // Creating the account sends no REGISTER. Registration starts only through
        // setRegistrationEnabled(true) or renewRegistration.
        accountConfig.getRegConfig().setRegisterOnAdd(false);
        AccountMediaConfig mediaConfig = accountConfig.getMediaConfig();
        // Media must be encrypted with SRTP, and secure signalling level 1 requires a secure
        // signalling hop, which the TLS transport from startPJSUA2 provides.
        mediaConfig.setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
        mediaConfig.setSrtpSecureSignaling(1);

        account = new Account();
        try
        {
            // On failure the half-built proxy is deleted and the field reset, so the manager holds
            // no account rather than a broken one.
            account.create(accountConfig);
        }
        catch(Exception e)
        {
            account.delete();
            account = null;
            throw new SipManagerException(e.getMessage());
        }
    }

    @Nullable
    public Provisioning getProvisioning(@NonNull Context context)
    {
        return Session.from(context).getProvisioning();
    }

    /**
     * Same as testing the call field, since this is the only instance.
     */
    public boolean isCallStarted()
    {
        return SingletonHolder.INSTANCE.call != null;
    }

    @Nullable
    public CallState getCallState()
    {
        if(call == null)
        {
            return null;
        }
        // A snapshot of the current call, or null if there is none or its info cannot be read.
        return newCallState(call, null);
    }

    public void setRegistrationEnabled(boolean enabled) throws SipManagerException
    {
        if(status != Status.STARTED)
        {
            throw new SipManagerException(SipManagerException.NOT_STARTED);
        }
        if(account == null)
        {
            throw new SipManagerException(SipManagerException.NO_ACCOUNT);
        }

        // pjsua failures are rethrown with their own message, after the same status and account
        // checks used by the call operations.
        try
        {
            // true renews the registration, false unregisters the account
            account.setRegistration(enabled);
        }
        catch(Exception e)
        {
            throw new SipManagerException(e.getMessage());
        }
    }

    /**
     * Renew sip registration
     */
    public void renewRegistration() throws SipManagerException
    {
        setRegistrationEnabled(true);
    }

    public void makeCall(@NonNull Context context, @NonNull Contact contact) throws SipManagerException
    {
        if(status != Status.STARTED)
        {
            throw new SipManagerException(SipManagerException.NOT_STARTED);
        }
        if(account == null)
        {
            throw new SipManagerException(SipManagerException.NO_ACCOUNT);
        }
        if(call != null)
        {
            throw new SipManagerException(SipManagerException.BUSY);
        }

        // Finished calls are purged first, so native objects from earlier calls do not accumulate.
        // SipService is started again before dialing.
        clearDisconnectedCalls();
        SipService.start(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The four audio processing flags are static and re-read from preferences before every
        // call. By default manual control is off, while echo cancellation, gain control and noise
        // suppression are on.
        CallAudioRecord.ManualControl.enabled = sharedPreferences.getBoolean(context.getString(R.string.preference_com_fennevo_phone_call_manual_audio_control_enabled), false);
        CallAudioRecord.ManualControl.acousticEchoCancelerEnabled = sharedPreferences.getBoolean(context.getString(R.string.preference_com_fennevo_phone_call_aec_enabled), true);
        CallAudioRecord.ManualControl.automaticGainControlEnabled = sharedPreferences.getBoolean(context.getString(R.string.preference_com_fennevo_phone_call_agc_enabled), true);
        CallAudioRecord.ManualControl.noiseSupressorEnabled = sharedPreferences.getBoolean(context.getString(R.string.preference_com_fennevo_phone_call_noise_supressor_enabled), true);

        // Call id -1 creates a proxy for a new outgoing call. It is stored before dialing, so a
        // concurrent second makeCall reports BUSY.
        call = new Call(account, -1);
        if(CallAudioRecord.ManualControl.enabled)
        {
            // The stored integer is treated as decibels and turned into an amplitude factor with
            // 10^(dB/20): 0 gives 1, 6 gives about 2.0, and -20 gives 0.1.
            call.inputGain = (float) Math.pow(10, (double) sharedPreferences.getInt(context.getString(R.string.preference_com_fennevo_phone_call_input_gain), 0) / 20);
            call.outputGain = (float) Math.pow(10, (double) sharedPreferences.getInt(context.getString(R.string.preference_com_fennevo_phone_call_output_gain), 0) / 20);
        }
        CallOpParam prm = new CallOpParam();
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);
        SipTxOption txOption = prm.getTxOption();
        SipHeaderVector headers = txOption.getHeaders();
        // The connection name, maker and model, and the fresh local id are put into the map
        // returned by contact.getHeaders(), overriding same-named entries. Every entry of that map
        // is then sent as a header on the INVITE.
        HashMap<String, String> contactHeaders = contact.getHeaders();
        contactHeaders.put(HEADER_X_CONN_TYPE, Connectivity.getConnectionName(context));
        contactHeaders.put(HEADER_X_MODEL_TYPE, Build.MANUFACTURER + " " + Build.MODEL);
        call.localId = UUID.randomUUID().toString();
        contactHeaders.put(HEADER_X_CALL_ID, call.localId);
        for(String key : contactHeaders.keySet())
        {
            SipHeader header = new SipHeader();
            header.setHName(key);
            header.setHValue(contactHeaders.get(key));
            headers.add(header);
        }

        call.contact = contact;
        try
        {
            // Codecs with higher priority are offered first: iLBC, then G.722, then A-law and
            // µ-law PCM tied at 198. These priorities are set again before every call.
            endpoint.codecSetPriority("iLBC/8000/1", (short) 200);
            endpoint.codecSetPriority("G722/16000/1", (short) 199);
            endpoint.codecSetPriority("PCMA/8000/1", (short) 198);
            endpoint.codecSetPriority("PCMU/8000/1", (short) 198);
            call.makeCall(contact.getUri().toString(), prm);
        }
        catch(Exception e)
        {
            // On failure the proxy is deleted and the field cleared, so the next makeCall is not
            // rejected as BUSY.
            call.delete();
            call = null;
            throw new SipManagerException(e.getMessage());
        }
    }

    public void dialDtmf(@NonNull String digits) throws SipManagerException
    {
        // The three checks run in the same order as in the other call operations, so the first
        // unmet condition decides which exception is thrown.
        if(status != Status.STARTED)
        {
            throw new SipManagerException(SipManagerException.NOT_STARTED);
        }
        if(account == null)
        {
            throw new SipManagerException(SipManagerException.NO_ACCOUNT);
        }
        if(call == null)
        {
            throw new SipManagerException(SipManagerException.NO_CALL);
        }
        try
        {
            call.dialDtmf(digits);
        }
        catch(Exception e)
        {
            throw new SipManagerException(e.getMessage());
        }
    }

    public void sendCallRequest(@NonNull Request request) throws SipManagerException
    {
        if(status != Status.STARTED)
        {
            throw new SipManagerException(SipManagerException.NOT_STARTED);
        }
        if(account == null)
        {
            throw new SipManagerException(SipManagerException.NO_ACCOUNT);
        }
        if(call == null)
        {
            throw new SipManagerException(SipManagerException.NO_CALL);
        }

        CallSendRequestParam prm = new CallSendRequestParam();
        // The SIP method name comes from the request's method value, and each entry of the
        // request's header map is added as a header.
        prm.setMethod(request.getMethod().value);
        SipTxOption txOption = prm.getTxOption();
        SipHeaderVector headers = txOption.getHeaders();
        HashMap<String, String> requestHeaders = request.getHeaders();
        for(String key : requestHeaders.keySet())
        {
            SipHeader header = new SipHeader();
            header.setHName(key);
            header.setHValue(requestHeaders.get(key));
            headers.add(header);
        }
        String contentType = request.getContentType();
        String body = request.getBody();
        // A body is attached only when both content type and body are present. If only one of them
        // is set, neither is sent.
        if(contentType != null && body != null)
        {
            txOption.setContentType(contentType);
            txOption.setMsgBody(body);
        }
        try
        {
            call.sendRequest(prm);
        }
        catch(Exception e)
        {
            throw new SipManagerException(e.getMessage());
        }
    }

    public void sendCallUpdate() throws SipManagerException
    {
        if(status != Status.STARTED)
        {
            throw new SipManagerException(SipManagerException.NOT_STARTED);
        }
        if(account == null)
        {
            throw new SipManagerException(SipManagerException.NO_ACCOUNT);
        }
        if(call == null)
        {
            throw new SipManagerException(SipManagerException.NO_CALL);
        }

        // Default parameters are used, so the call's session is refreshed with pjsua's default
        // options.
        CallOpParam prm = new CallOpParam();
        try
        {
            call.update(prm);
        }
        catch(Exception e)
        {
            throw new SipManagerException(e.getMessage());
        }
    }

    /**
     * Hangup(disconnect) current call
     */
    public void hangupCall(boolean quick) throws SipManagerException
    {
        // Unlike the other call operations, this returns quietly when the library is not started
        // or no call exists.
        if(status != Status.STARTED)
        {
            return;
        }
        // The local copy keeps the call reachable for the final hangup even after quick mode
        // clears the field.
        Call call = this.call;
        if(call == null)
        {
            return;
        }
        // Quick mode reports the end at once instead of waiting for pjsua. Device transmission is
        // stopped, a state forced to DISCONNECTED goes to listeners, and the call moves to
        // disconnectedCallsMap before the hangup is sent.
        if(quick)
        {
            AudDevManager audDevManager = endpoint.audDevManager();
            try
            {
                AudioMedia captureDevMedia = audDevManager.getCaptureDevMedia();
                captureDevMedia.stopTransmit(captureDevMedia);
            }
            catch(Exception e)
            {
            }
            try
            {
                AudioMedia playbackDevMedia = audDevManager.getPlaybackDevMedia();
                playbackDevMedia.stopTransmit(playbackDevMedia);
            }
            catch(Exception e)
            {
            }
            // Built while the field still points at this call, because newCallState reads the info
            // through that field. If the info cannot be read, nothing is reported and the field is
            // left unchanged.
            final CallState callState = newCallState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
            if(callState != null)
            {
                SingletonHolder.INSTANCE.disconnectedCallsMap.put(System.currentTimeMillis(), call);
                SingletonHolder.INSTANCE.call = null;
                postOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        for(CallListener listener : SingletonHolder.INSTANCE.callListeners)
                        {
                            listener.onCallState(callState);
                        }
                    }
                });
            }
        }
        CallOpParam prm = new CallOpParam();
        // The hangup carries status 603 Decline.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
        try
        {
            call.hangup(prm);
        }
        catch(Exception e)
        {
            throw new SipManagerException(e.getMessage());
        }
    }

    public void hangupCall() throws SipManagerException
    {
        hangupCall(false);
    }

    /**
     * Reads the account info on the calling thread, often a pjsua callback, and posts only the
     * finished snapshot to the main looper. If reading fails, nothing is sent.
     */
    private void notifyAccountState()
    {
        if(account == null)
        {
            return;
        }
        RegistrationState state = null;
        try
        {
            AccountInfo accountInfo = SingletonHolder.INSTANCE.account.getInfo();
            int regStatusCode = 0;
            try
            {
                // The registration's SIP status code, such as 200 after a successful REGISTER, or
                // 0 if it cannot be read.
                regStatusCode = accountInfo.getRegStatus().swigValue();
            }
            catch(Exception e)
            {
            }
            state = new RegistrationState(
                    regStatusCode,
                    accountInfo.getRegIsConfigured(),
                    accountInfo.getRegIsActive(),
                    accountInfo.getOnlineStatus(),
                    accountInfo.getRegExpiresSec(),
                    SingletonHolder.INSTANCE.account.userInfo
            );
        }
        catch(Exception e)
        {
        }
        if(state != null)
        {
            final RegistrationState finalState = state;
            postOnMainThread(new Runnable()
            {
                public void run()
                {
                    for(RegistrationListener listener : SingletonHolder.INSTANCE.registrationListeners)
                    {
                        listener.onRegistrationState(finalState);
                    }
                }
            });
        }
    }

    /**
     * Public, but sends nothing when there is no call or its state cannot be read.
     */
    public void notifyCallState()
    {
        if(call == null)
        {
            return;
        }
        final CallState callState = getCallState();
        if(callState == null)
        {
            return;
        }
        postOnMainThread(new Runnable()
        {
            public void run()
            {
                for(CallListener listener : SingletonHolder.INSTANCE.callListeners)
                {
                    listener.onCallState(callState);
                }
            }
        });
    }

    /**
     * With a call in progress this only hangs up every call and leaves the status STOPPING.
     * Teardown then waits for a later stopPJSUA2 made while no call is held.
     */
    public void close()
    {
        stopPJSUA2();
    }

    /**
     * Calls that still hold media, whose info is unreadable or null, or that are in any other
     * state stay in the map for a later pass.
     */
    private void clearDisconnectedCalls()
    {
        CallInfo callInfo;
        for(Iterator<Map.Entry<Long, Call>> it = disconnectedCallsMap.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Long, Call> item = it.next();
            Call disconnectedCall = item.getValue();
            if(!disconnectedCall.hasMedia())
            {
                try
                {
                    callInfo = disconnectedCall.getInfo();
                    if(callInfo == null)
                    {
                        continue;
                    }
                    pjsip_inv_state state = callInfo.getState();
                    if(state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || state == pjsip_inv_state.PJSIP_INV_STATE_NULL)
                    {
                        disconnectedCall.delete();
                        it.remove();
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    @Nullable
    private static CallState newCallState(@NonNull Call call, @Nullable pjsip_inv_state state)
    {
        CallState callState;
        try
        {
            // The info is read through the current call field, so callers must run this while that
            // field points at the call passed in.
            CallInfo callInfo = SingletonHolder.INSTANCE.call.getInfo();
            int stateCode = 0;
            if(state == null)
            {
                try
                {
                    stateCode = callInfo.getState().swigValue();
                }
                catch(Exception e)
                {
                }
            }
            else
            {
                stateCode = state.swigValue();
            }
            Uri remoteUri = null;
            try
            {
                remoteUri = Uri.parse(callInfo.getRemoteUri());
            }
            catch(Exception e)
            {
            }
            int lastStatusCode = 0;
            try
            {
                lastStatusCode = callInfo.getLastStatusCode().swigValue();
            }
            catch(Exception e)
            {
            }
            long rxPackets = 0;
            long rxPacketLoss = 0;
            long rxBytes = 0;
            int rxJitterMin = 0;
            int rxJitterMax = 0;
            int rxJitterMean = 0;
            long txPackets = 0;
            long txPacketLoss = 0;
            long txBytes = 0;
            int txJitterMin = 0;
            int txJitterMax = 0;
            int txJitterMean = 0;
            CallMediaInfoVector mediaInfoVector = callInfo.getMedia();
            if(mediaInfoVector != null)
            {
                // Packet and byte counts are summed over the media streams: two streams with 100
                // and 50 received packets give rxPackets 150. The jitter figures, in microseconds,
                // come from the last stream read.
                for(int i = 0, len = (int) mediaInfoVector.size(); i < len; ++i)
                {
                    StreamStat stat = call.getStreamStat(i);
                    RtcpStat rtcpStat = stat.getRtcp();
                    RtcpStreamStat rtcpRxStat = rtcpStat.getRxStat();
                    rxPackets += rtcpRxStat.getPkt();
                    rxPacketLoss += rtcpRxStat.getLoss();
                    rxBytes += rtcpRxStat.getBytes();
                    MathStat rxJitterStats = rtcpRxStat.getJitterUsec();
                    rxJitterMin = rxJitterStats.getMin();
                    rxJitterMax = rxJitterStats.getMax();
                    rxJitterMean = rxJitterStats.getMean();
                    RtcpStreamStat rtcpTxStat = rtcpStat.getTxStat();
                    txPackets += rtcpTxStat.getPkt();
                    txPacketLoss = rtcpTxStat.getLoss();
                    txBytes += rtcpTxStat.getBytes();
                    MathStat txJitterStats = rtcpTxStat.getJitterUsec();
                    txJitterMin = txJitterStats.getMin();
                    txJitterMax = txJitterStats.getMax();
                    txJitterMean = txJitterStats.getMean();
                }
            }
            CallState.Stat statistics = new CallState.Stat();
            statistics.setRxPackets(rxPackets);
            statistics.setRxPacketLoss(rxPacketLoss);
            statistics.setRxBytes(rxBytes);
            statistics.setRxJitterMin(rxJitterMin);
            statistics.setRxJitterMax(rxJitterMax);
            statistics.setRxJitterMean(rxJitterMean);
            statistics.setTxPackets(txPackets);
            statistics.setTxPacketLoss(txPacketLoss);
            statistics.setTxBytes(txBytes);
            statistics.setTxJitterMin(txJitterMin);
            statistics.setTxJitterMax(txJitterMax);
            statistics.setTxJitterMean(txJitterMean);
            callState = new CallState();
            callState.state = stateCode;
            callState.remoteUri = remoteUri;
            callState.lastReason = callInfo.getLastReason();
            callState.lastStatusCode = lastStatusCode;
            // Durations keep only the whole-seconds part.
            callState.connectDuration = callInfo.getConnectDuration().getSec();
            callState.totalDuration = callInfo.getTotalDuration().getSec();
            callState.statistics = statistics;
            callState.contact = SingletonHolder.INSTANCE.call.contact;
            callState.localId = call.localId;
        }
        catch(Exception e)
        {
            return null;
        }
        return callState;
    }

    /**
     * Does nothing while STARTED. Otherwise it creates the endpoint, configures it, initialises
     * it, opens one TLS transport and starts it. STARTED is set only at the end, and a failure at
     * any step is followed by stopPJSUA2.
     */
    private static void startPJSUA2(@NonNull Context context)
    {
        if(SingletonHolder.INSTANCE.status == Status.STARTED)
        {
            return;
        }
        if(SingletonHolder.INSTANCE.status == Status.STOPPING)
        {
            SingletonHolder.INSTANCE.status = Status.STARTED;
            return;
        }
        try
        {
            SingletonHolder.INSTANCE.endpoint = new Endpoint();
            SingletonHolder.INSTANCE.endpoint.libCreate();

            SingletonHolder.INSTANCE.transportConfig = new TransportConfig();
            // Port 0 lets the system choose a free local port for the TLS transport.
            SingletonHolder.INSTANCE.transportConfig.setPort(0);

            SingletonHolder.INSTANCE.epConfig = new EpConfig();
            UaConfig uaConfig = SingletonHolder.INSTANCE.epConfig.getUaConfig();
            // The user agent is USER_AGENT and VERSION joined by a slash, followed by the Android
            // SDK level and the full pjsip version in parentheses.
            uaConfig.setUserAgent(USER_AGENT + "/" + VERSION + " (Android " + Build.VERSION.SDK_INT + "; PJSIP " + SingletonHolder.INSTANCE.endpoint.libVersion().getFull() + ")");
            // At most one call, matching the single call field and the BUSY checks.
            uaConfig.setMaxCalls(1);
            MediaConfig mediaConfig = SingletonHolder.INSTANCE.epConfig.getMedConfig();
            // Quality 10 is the top of pjsua's 1 to 10 media quality range. Silence detection is
            // turned off below, so audio frames keep flowing during pauses.
            mediaConfig.setQuality(10);
            mediaConfig.setThreadCnt(4);
            mediaConfig.setAudioFramePtime(20); // 50 frame per second
            mediaConfig.setNoVad(true);
            String[] nameservers = context.getResources().getStringArray(R.array.phone_sip_nameservers);
            // Nameservers from resources are handed to pjsua only when the array is not empty;
            // otherwise pjsua keeps its default resolution.
            if(nameservers.length > 0)
            {
                StringVector stringVector = new StringVector();
                for(String nameserver : nameservers)
                {
                    stringVector.add(nameserver);
                }
                uaConfig.setNameserver(stringVector);
            }

            // libInit must come before the transport is created, and libStart comes last, once the
            // transport exists.
            SingletonHolder.INSTANCE.endpoint.libInit(SingletonHolder.INSTANCE.epConfig);

            SingletonHolder.INSTANCE.endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, SingletonHolder.INSTANCE.transportConfig);
            SingletonHolder.INSTANCE.endpoint.libStart();

            SingletonHolder.INSTANCE.status = Status.STARTED;
        }
        catch(Exception e)
        {
            stopPJSUA2();
        }
    }

    /**
     * With a call held, it only asks pjsua to hang up all calls and returns, leaving STOPPING and
     * every object alive. Otherwise it deletes the account, configs and endpoint, nulls the fields
     * and ends at STOPPED.
     */
    private static void stopPJSUA2()
    {
        SingletonHolder.INSTANCE.status = Status.STOPPING;
        if(SingletonHolder.INSTANCE.call != null)
        {
            SingletonHolder.INSTANCE.endpoint.hangupAllCalls();
            return;
        }
        // Purging first deletes finished calls while the endpoint they belong to still exists.
        SingletonHolder.INSTANCE.clearDisconnectedCalls();
        if(SingletonHolder.INSTANCE.account != null)
        {
            SingletonHolder.INSTANCE.account.delete();
        }
        if(SingletonHolder.INSTANCE.epConfig != null)
        {
            SingletonHolder.INSTANCE.epConfig.delete();
        }
        if(SingletonHolder.INSTANCE.transportConfig != null)
        {
            SingletonHolder.INSTANCE.transportConfig.delete();
        }
        if(SingletonHolder.INSTANCE.endpoint != null)
        {
            SingletonHolder.INSTANCE.endpoint.delete();
        }
        SingletonHolder.INSTANCE.account = null;
        SingletonHolder.INSTANCE.transportConfig = null;
        SingletonHolder.INSTANCE.epConfig = null;
        SingletonHolder.INSTANCE.endpoint = null;
        SingletonHolder.INSTANCE.status = Status.STOPPED;
    }

    private static void postOnMainThread(long delay, @NonNull Runnable runnable)
    {
        // A new handler on the main looper each time. The delay is in milliseconds, and 0 runs the
        // task at the next turn of the loop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delay);
    }

    private static void postOnMainThread(@NonNull Runnable runnable)
    {
        postOnMainThread(0, runnable);
    }

    /**
     * Invoked on the main thread with each call state snapshot.
     */
    public interface CallListener
    {
        void onCallState(@NonNull CallState state);
    }

    /**
     * Invoked on the main thread with each registration snapshot.
     */
    public interface RegistrationListener
    {
        void onRegistrationState(@NonNull RegistrationState state);
    }
}
