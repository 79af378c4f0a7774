/*
 * Turns push-message extras into call handling. For an incoming-call message it checks the sender
 * against the current provisioning, builds a Contact whose user data is the IncomingCallContext,
 * and asks SipManager to place the call; SipManager then reports call states through onCallState.
 * When the call reaches the confirmed state, the device rings or vibrates and a full-screen
 * incoming-call notification is posted once. When it disconnects first, a missed-call notification
 * is posted and the service stops. Missed-call messages are only logged and notified, and a screen
 * wake lock taken in onCreate is held until onDestroy, which also stops ringing and unregisters
 * the listener.
 */
package com.fennevo.phone.sip;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fennevo.phone.R;
import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.content.CallLog;
import com.fennevo.phone.content.IncomingCallContext;
import com.fennevo.phone.content.MissedCallContext;
import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.content.contacts.PhoneLookup;
import com.fennevo.phone.notification.MessageType;
import com.fennevo.phone.notification.Notifications;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;

import java.util.HashMap;

import org.pjsip.pjsua2.pjsip_inv_state;

public class IncomingCallService extends Service implements SipManager.CallListener
{
    /**
     * Off/on durations in milliseconds: wait 0, vibrate 1000, pause 1000. vibrate(pattern, 0)
     * repeats from index 0, so the device buzzes one second out of every two until cancel().
     */
    private static final long[] vibratorPattern = {0L, 1000L, 1000L};

    private AudioManager audioManager;
    private Vibrator vibrator;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private NotificationManagerCompat notificationManager;
    /**
     * Created lazily from the default ringtone on the first ring, and kept between rings unless it
     * is stopped while playing.
     */
    private Ringtone ringtone;
    private SipManager sipManager;
    /**
     * Keeps every confirmed-state callback of one call from posting the notification and
     * restarting the ring again. It is reset before each new call is placed.
     */
    private boolean incomingCallNotificationPosted;

    @Override
    public void onCreate()
    {
        super.onCreate();

        powerManager =(PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. acquire() is given no
        // timeout, so the lock stays held until onDestroy releases it.
        wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getSimpleName());
        if(wakeLock!=null)
            if(!wakeLock.isHeld())
                wakeLock.acquire();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        notificationManager = Notifications.getNotificationManager(this);

        sipManager = SipManager.getInstance(getBaseContext());
        // Paired with unregisterCallListener in onDestroy. In between, every call state SipManager
        // reports reaches onCallState, not only states for calls this service placed.
        sipManager.registerCallListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Session session = Session.from(this);
        Provisioning provisioning = session.getProvisioning();
        if(provisioning==null || !provisioning.isValid())
            return stopNotSticky(startId);

        SipManager sipManager = SipManager.getInstance(this);
        // A push arriving while a call is already in progress is ignored. The service then stops
        // through onCallState, unless that call is the one it rings for.
        if(sipManager.isCallStarted())
            return START_NOT_STICKY;

        // a sticky restart delivers a null intent
        Bundle data = intent!=null ? intent.getExtras() : null;
        if(data==null || data.isEmpty())
            return stopNotSticky(startId);

        // Any type other than the two handled falls out of the switch and stops the service
        // non-sticky.
        int type = MessageType.getType(data);
        switch (type)
        {
            case MessageType.TYPE_INCOMING_CALL:
            {
                IncomingCallContext incomingCallContext = IncomingCallContext.fromBundle(data);
                if(incomingCallContext==null)
                    return stopNotSticky(startId);
                // Messages for another domain (or none) or another provisioned user are dropped.
                if(!provisioning.getDomain().equals(incomingCallContext.getDomain()) || !incomingCallContext.getCallee().equals(provisioning.getUsername()))
                    return stopNotSticky(startId);

                Uri uri = incomingCallContext.buildUri();
                if(uri==null)
                    return stopNotSticky(startId);

                Contact contact = Contact.create(uri,incomingCallContext);
                if(contact==null)
                    return stopNotSticky(startId);

                // The domain and event id travel as extra headers on the contact handed to
                // makeCall.
                HashMap<String,String> headers = contact.getHeaders();
                headers.put(IncomingCallContext.HEADER_DOMAIN, incomingCallContext.getDomain());
                headers.put(IncomingCallContext.HEADER_EVENT_ID, incomingCallContext.getEventId());

                // Reset before placing the call, so the first confirmed state of this call rings
                // and posts exactly once.
                incomingCallNotificationPosted=false;

                try
                {
                    sipManager.makeCall(this,contact);
                }
                catch (Exception e)
                {
                    return stopNotSticky(startId);
                }
                // Sticky only after the call was placed. Every rejection path leaves the service
                // non-sticky and stops it.
                return START_STICKY;
            }
            case MessageType.TYPE_MISSED_CALL:
            {
                MissedCallContext missedCallContext = MissedCallContext.fromBundle(data);
                if(missedCallContext!=null)
                {
                    // A missed call is logged and notified only for this domain and user; either
                    // way the service stops after the switch.
                    if(missedCallContext.getDomain().equals(provisioning.getDomain()) && missedCallContext.getCallee().equals(provisioning.getUsername()))
                    {
                        String caller = missedCallContext.getCaller();
                        logMissedCall(caller, missedCallContext.getDate());
                        postMissedCallNotification(caller);
                    }
                }
                break;
            }
        }
        return stopNotSticky(startId);
    }

    /**
     * Ends a start that placed no call, so that onDestroy releases the wake lock taken in onCreate.
     */
    private int stopNotSticky(int startId)
    {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(wakeLock!=null)
            if(wakeLock.isHeld())
                wakeLock.release();

        stopRinging();

        sipManager.unregisterCallListener(this);
    }

    @Override
    public void onCallState(@NonNull CallState callState)
    {
        // Any call whose contact user data is not an IncomingCallContext, null included, cancels
        // the incoming notification and stops the service. onDestroy then stops any ringing.
        Object userData = callState.getContact().getUserData();
        if(!(userData instanceof IncomingCallContext))
        {
            notificationManager.cancel(Notifications.ID_INCOMING_CALL);
            stopSelf();
            return;
        }

        IncomingCallContext incomingCallContext = (IncomingCallContext) userData;
        // Once the context reports it is established, the pending notification is removed and the
        // service stops without posting a missed-call notice.
        if(incomingCallContext.isStablished())
        {
            notificationManager.cancel(Notifications.ID_INCOMING_CALL);
            stopSelf();
            return;
        }

        pjsip_inv_state state = callState.getPJSIPInviteState();
        // Ringing starts at the confirmed state, and the flag keeps repeated confirmed callbacks
        // from restarting it.
        if(state==pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
        {
            if(!incomingCallNotificationPosted)
            {
                startRinging();
                postIncomingCallNotification(incomingCallContext);
            }
        }
        else if(state==pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || state==pjsip_inv_state.PJSIP_INV_STATE_NULL)
        {
            // A disconnected or null state reached before the context was established counts as
            // missed. The incoming notification is swapped for a missed-call one, and stopSelf
            // leads to onDestroy stopping the ring.
            notificationManager.cancel(Notifications.ID_INCOMING_CALL);
            postMissedCallNotification(incomingCallContext.getCaller());
            stopSelf();
        }
    }

    private void logMissedCall(@NonNull String phoneNumber, long date)
    {
        // An empty caller is not written to the call log, though onStartCommand still posts the
        // missed-call notification for it.
        if(TextUtils.isEmpty(phoneNumber))
            return;
        CallLog.logMissedCall(this,phoneNumber,date);
    }

    private void postIncomingCallNotification(@NonNull IncomingCallContext incomingCallContext)
    {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getString(R.string.phone_uri_scheme));
        uriBuilder.authority(getString(R.string.phone_uri_host_incoming));

        Uri uri = uriBuilder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);

        uriBuilder.path(getString(R.string.phone_uri_host_incoming_path_ignore));
        uri = uriBuilder.build();
        intent = new Intent(Intent.ACTION_VIEW,uri);
        PendingIntent ignorePendingIntent = PendingIntent.getActivity(this,0,intent,0);

        uriBuilder.path(getString(R.string.phone_uri_host_incoming_path_answer));
        uri = uriBuilder.build();
        intent = new Intent(Intent.ACTION_VIEW,uri);
        PendingIntent answerPendingIntent = PendingIntent.getActivity(this,0,intent,0);

        // Ongoing, so the user cannot swipe it away. It is removed by cancelling
        // ID_INCOMING_CALL from onCallState.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,Notifications.CHANNEL_INCOMING_CALL)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_call_24dp)
                .setColor(getResources().getColor(R.color.phone_primary))
                .setContentText(getString(R.string.incoming_call))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.incoming_call)))
                .setFullScreenIntent(pendingIntent, true)
                .addPerson(Uri.fromParts("tel",incomingCallContext.getCaller(),null).toString())
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(R.drawable.ic_close_grey600_24dp, getString(R.string.ignore).toUpperCase(), ignorePendingIntent)
                .addAction(R.drawable.ic_call_grey600_24dp, getString(R.string.answer).toUpperCase(), answerPendingIntent);

        // The title is the contact's display name when the caller is found in the device contacts,
        // and otherwise the raw caller number.
        PhoneLookup phoneLookup = ContactsDAO.lookupPhone(this,incomingCallContext.getCaller());
        if(phoneLookup!=null)
            builder.setContentTitle(phoneLookup.getDisplayName());
        else
            builder.setContentTitle(incomingCallContext.getCaller());
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        notificationManager.notify(Notifications.ID_INCOMING_CALL, notification);
        incomingCallNotificationPosted=true;
    }

    private void postMissedCallNotification(@NonNull String caller)
    {
        // Without a call URI for the caller, no missed-call notification is posted at all.
        Uri uri = CallActivity.newCallUri(this,caller);
        if(uri==null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,Notifications.CHANNEL_DEFAULT)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
                .setColor(getResources().getColor(R.color.phone_primary))
                .setContentTitle(getString(R.string.missed_call))
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.missed_call)))
                .addPerson(Uri.fromParts("tel",caller,null).toString())
                .setCategory(NotificationCompat.CATEGORY_CALL);

        PhoneLookup phoneLookup = ContactsDAO.lookupPhone(this,caller);
        if(phoneLookup!=null)
            builder.setContentText(phoneLookup.getDisplayName());
        else
            builder.setContentText(caller);

        Notification notification = builder.build();
        // Because the id ID_MISSED_CALL is fixed, a newer missed call replaces the previous
        // notification instead of adding another.
        notificationManager.notify(Notifications.ID_MISSED_CALL, notification);
    }

    private void startRinging()
    {
        int ringerMode = audioManager.getRingerMode();
        // The ringer mode values are 0 silent, 1 vibrate and 2 normal, and the masks test them
        // bitwise. Normal gives 2&2=2, so it rings, and 2&1=0, so it does not vibrate. Vibrate
        // mode gives 1&2=0 and 1&1=1, so it only vibrates, and silent gives 0 for both.
        if(AudioManager.RINGER_MODE_NORMAL==(ringerMode&AudioManager.RINGER_MODE_NORMAL))
        {
            if(ringtone==null)
            {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE);
                if(uri!=null)
                    ringtone= RingtoneManager.getRingtone(this, uri);
            }
            if(ringtone!=null)
            {
                if(!ringtone.isPlaying())
                {
                    // The audio mode is switched to ringtone and the speaker forced on before
                    // play(), and transient ring-stream focus is requested afterwards; stopRinging
                    // reverses all three.
                    if(audioManager.getMode()!=AudioManager.MODE_RINGTONE)
                        audioManager.setMode(AudioManager.MODE_RINGTONE);
                    audioManager.setSpeakerphoneOn(true);
                    ringtone.play();
                    audioManager.requestAudioFocus(null,AudioManager.STREAM_RING,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }
        }
        else
        {
            // Outside normal mode, a ringtone that is already playing is stopped and dropped, so
            // the next normal-mode ring loads the default ringtone afresh.
            if(ringtone!=null)
            {
                if(ringtone.isPlaying())
                {
                    ringtone.stop();
                    ringtone=null;
                }
            }
        }
        if(AudioManager.RINGER_MODE_VIBRATE==(ringerMode&AudioManager.RINGER_MODE_VIBRATE))
        {
            if(vibrator==null)
            {
                vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
                // On a device without a vibrator the field stays null, so later rings retry the
                // lookup and skip vibrating.
                if(vibrator==null || !vibrator.hasVibrator())
                    vibrator=null;
            }
            if(vibrator!=null)
                vibrator.vibrate(vibratorPattern,0);
        }
        else
        {
            // Outside vibrate mode, any running vibration is cancelled. The field is nulled and
            // fetched again on the next vibrate-mode ring.
            if(vibrator!=null)
            {
                vibrator.cancel();
                vibrator=null;
            }
        }
    }

    private void stopRinging()
    {
        // The ringtone is dropped only if it was playing; otherwise the same instance is kept for
        // the next call. Either way startRinging played it, so what it set for playback is undone.
        if(ringtone!=null)
        {
            audioManager.abandonAudioFocus(null);
            audioManager.setSpeakerphoneOn(false);
            if(audioManager.getMode()==AudioManager.MODE_RINGTONE)
                audioManager.setMode(AudioManager.MODE_NORMAL);
            if(ringtone.isPlaying())
            {
                ringtone.stop();
                ringtone=null;
            }
        }
        if(vibrator!=null)
        {
            // Cancelling ends the repeating pattern, which otherwise runs indefinitely.
            vibrator.cancel();
            vibrator=null;
        }
    }
}
