/*
 * Robolectric tests of push handling in MessagingService: registering a new push token, ringing
 * and answering an incoming call, missed calls, remote logout, and pushes that show or store
 * notifications. Each test signs up and keeps the session in the field that incomingCall reads the
 * user's domain from. push builds a Bundle the way Firebase delivers it and hands it to the live
 * service, and the message type picks the handling. sent, notification and query then check what
 * the SIP stack sent, what the notification manager shows and what the content providers hold.
 */
package com.fennevo.phone.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.content.CallLogContract;
import com.fennevo.phone.content.MailboxContract;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.sip.Contact;
import com.fennevo.phone.sip.IncomingCallService;
import com.fennevo.phone.sip.SipManager;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.HostContacts;
import es.lorrarex.MappServerProcess;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set by each test before incomingCall is used; incomingCall reads the domain from its
     * provisioning.
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        HostContacts.install();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        Host.network(ConnectivityManager.TYPE_WIFI, 0);
    }

    /** A push, delivered as Firebase delivers it. */
    private static void push(String type, String... keysAndValues) {
        Bundle data = new Bundle();
        if (type != null) {
            data.putString(MessageType.PARAM_MESSAGE_TYPE, type);
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Calls onMessageReceived directly on the running service, then lets the work it started
        // settle.
        Host.<MessagingService>service(MessagingService.class.getName()).get().onMessageReceived(new RemoteMessage(data));
        Host.idle();
    }

    private void incomingCall(String callee, String... more) {
        // An incoming-call push from +34911000030 carrying the user's domain, event id "event-30"
        // and the proxy to call back through.
        String[] fields = { "caller", "+34911000030", "callee", callee, "domain", session.getProvisioning().getDomain(),
                "eventId", "event-30", "proxy", "proxy.lorrarex.example" };
        // The extra pairs go after the defaults, and a later put of the same key wins. So
        // "eventId", null replaces "event-30" with null, which is how a test sends a push without
        // that field.
        String[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        // Type "1" is the incoming-call push.
        push("1", all);
    }

    private static Notification notification(String tag, int id) {
        // The notification posted under the tag and id, or null when there is none.
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
    }

    /** The SIP message the stack sent that starts with the prefix, from its trace. */
    private static String sent(String prefix) {
        // Returns the first matching message whole, so a test can look at its headers; null when
        // none matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pjsua2")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    /** Lets a request to the server finish. */
    private static void settle() throws InterruptedException {
        // 30 rounds of 50 ms give about 1.5 s of real time for a background request. Each round
        // idles Host so that a callback posted back can run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            Host.idle();
        }
    }

    private static Cursor query(Uri uri) {
        return Host.app().getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void aNewTokenIsRegisteredOnceAndOnlyKeptWhenAccepted() throws Exception {
        session = SignUp.session("34601000001");
        String key = Host.app().getString(R.string.preference_com_fennevo_phone_firebase_token);
        MessagingService service = Host.<MessagingService>service(MessagingService.class.getName()).get();
        // A new token is sent to the server and saved in the preferences only once it is accepted.
        // The registration sent carries it together with the app version.
        service.onNewToken("push-token-1");
        Host.await(() -> "push-token-1".equals(PreferenceManager.getDefaultSharedPreferences(Host.app()).getString(key, null)), Duration.ofSeconds(10));
        JSONObject registration = new JSONObject(MappServerProcess.stored("/mapp/registration"));
        assertEquals("push-token-1", registration.getString("registrationId"));
        assertEquals("1.0", registration.getString("appVersion"));

        // Reporting the same token again must not store a second registration.
        int registrations = MappServerProcess.count("STORED /mapp/registration");
        service.onNewToken("push-token-1");
        settle();
        assertEquals(registrations, MappServerProcess.count("STORED /mapp/registration"));

        // With a session token the server does not accept, registering push-token-2 fails, so the
        // stored token stays push-token-1.
        session.setToken("revoked");
        service.onNewToken("push-token-2");
        settle();
        assertEquals("push-token-1", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString(key, null));
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredFromTheNotification() throws Exception {
        session = SignUp.session("34601000002");
        incomingCall(session.getProvisioning().getUsername());
        // The app answers the push by calling the caller through the proxy over TLS. The INVITE
        // carries the event id and the domain as headers.
        String invite = sent("INVITE sip:+34911000030@proxy.lorrarex.example;transport=tls");
        assertTrue(invite.contains("\nX-Event-Id: event-30") && invite.contains("\nX-Domain: " + session.getProvisioning().getDomain()));
        // The ringing notification, with a full-screen intent and the caller as its title, is up
        // once 1100 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.idle();
        Notification ringing = notification(null, Notifications.ID_INCOMING_CALL);
        assertNotNull(ringing.fullScreenIntent);
        assertEquals("+34911000030", ringing.extras.getString(Notification.EXTRA_TITLE));

        Intent answer = shadowOf(ringing.actions[1].actionIntent).getSavedIntent();
        assertEquals(Uri.parse("lorrarex://incoming/answer"), answer.getData());
        CallActivity activity = Host.start(answer);
        // Answering sends an INFO whose body is the event id, then shows the call in progress and
        // removes the ringing notification.
        assertNotNull(sent("INFO sip:+34911000030@proxy.lorrarex.example;transport=tls\nContent-Type: application/vnd+fennevo.answer\n\nevent-30"));
        assertEquals(activity.getString(R.string.call_in_progress), ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertNull(notification(null, Notifications.ID_INCOMING_CALL));
        assertTrue(SipManager.getInstance(Host.app()).isCallStarted());
        activity.findViewById(R.id.disconnect).performClick();
        Host.idle();
        Cursor log = query(CallLogContract.Calls.getUri(Host.app()));
        assertTrue(log.moveToFirst());
        // An answered call is logged as incoming.
        assertEquals(CallLogContract.Calls.INCOMING_TYPE, log.getInt(log.getColumnIndex("type")));
    }

    @Test
    public void aCallerWhoHangsUpFirstLeavesAMissedCallAndAnotherUsersCallIsIgnored() throws Exception {
        session = SignUp.session("34601000003");
        // Pushes for another user, or without an event id, or without a domain, must start no
        // call.
        incomingCall("34601009999");
        assertFalse(SipManager.getInstance(Host.app()).isCallStarted());
        incomingCall(session.getProvisioning().getUsername(), "eventId", null);
        assertFalse(SipManager.getInstance(Host.app()).isCallStarted());
        incomingCall(session.getProvisioning().getUsername(), "domain", null);
        assertFalse(SipManager.getInstance(Host.app()).isCallStarted());

        // an earlier call of the user's, ended before the push
        SipManager.getInstance(Host.app()).makeCall(Host.app(), Contact.create(session.getProvisioning(), "+34911000032"));
        Host.idle();
        SipManager.getInstance(Host.app()).hangupCall();
        Host.idle();
        long ended = System.currentTimeMillis();
        // The 20 ms pause makes the missed call's date strictly later than ended.
        Thread.sleep(20);

        incomingCall(session.getProvisioning().getUsername());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.idle();
        assertNotNull(notification(null, Notifications.ID_INCOMING_CALL));
        // the caller hangs up: the network ends the call
        SipManager.getInstance(Host.app()).close();
        Host.idle();
        assertNull(notification(null, Notifications.ID_INCOMING_CALL));
        assertNotNull(notification(null, Notifications.ID_MISSED_CALL));
        // Newest row first by _id, so the row read is the missed call and not the earlier outgoing
        // one.
        Cursor log = Host.app().getContentResolver().query(CallLogContract.Calls.getUri(Host.app()), null, null, null, "_id DESC");
        assertTrue(log.moveToFirst());
        assertEquals(CallLogContract.Calls.MISSED_TYPE, log.getInt(log.getColumnIndex("type")));
        assertEquals("+34911000030", log.getString(log.getColumnIndex("number")));
        // logged at its own time, not at the earlier call's start
        assertTrue(log.getLong(log.getColumnIndex("date")) > ended);
        // A missed call is logged with zero duration.
        assertEquals(0, log.getLong(log.getColumnIndex("duration")));
    }

    @Test
    public void aMissedCallPushIsLoggedAndCallsBack() throws Exception {
        session = SignUp.session("34601000004");
        // Starting IncomingCallService lets the test take the wake lock it holds, which must be
        // released once the push has been handled.
        Host.service(IncomingCallService.class.getName());
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        // Type "2" is the missed-call push; its date field becomes the log row's date as given.
        push("2", "caller", "+34911000031", "callee", session.getProvisioning().getUsername(),
                "domain", session.getProvisioning().getDomain(), "date", "1700000000000");
        Cursor log = query(CallLogContract.Calls.getUri(Host.app()));
        assertTrue(log.moveToFirst());
        assertEquals(CallLogContract.Calls.MISSED_TYPE, log.getInt(log.getColumnIndex("type")));
        assertEquals(1700000000000L, log.getLong(log.getColumnIndex("date")));
        Intent callBack = shadowOf(notification(null, Notifications.ID_MISSED_CALL).contentIntent).getSavedIntent();
        // Tapping the missed-call notification calls the caller back with the same URI that
        // CallActivity.newCallUri builds.
        assertEquals(CallActivity.newCallUri(Host.app(), "+34911000031"), callBack.getData());
        // the service that handled the push has stopped, and no longer keeps the screen on
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void aRemoteLogoutEndsOnlyThisUsersSession() throws Exception {
        session = SignUp.session("34601000005");
        // Type "3" logs out only when the callee is this user; a push for another number leaves
        // the session valid.
        push("3", "callee", "34601009999");
        assertTrue(Session.from(Host.app()).isValid());
        push("3", "callee", session.getProvisioning().getUsername());
        assertFalse(Session.from(Host.app()).isValid());
    }

    @Test
    public void actionPushesAreStoredAndNotifiedTransientOnesOnlyNotified() throws Exception {
        session = SignUp.session("34601000006");
        Uri mailbox = MailboxContract.Notifications.getUri(Host.app());
        push("6", "title", "News", "body", "New rates", "cmd0", "lorrarex://rating");
        Cursor rows = query(mailbox);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        Notification action = notification("NOTIFICATION_ACTION", Notifications.ID_NOTIFICATION_ACTION);
        assertEquals(Uri.parse("lorrarex://notification/" + rows.getLong(rows.getColumnIndex("_id"))),
                shadowOf(action.contentIntent).getSavedIntent().getData());

        // Type "4" is only notified, with the body as its text and cmd0 as the link it opens; the
        // mailbox still holds one row.
        push("4", "title", "Offer", "body", "Calls to France for less", "cmd0", "https://www.lorrarex.example/offer");
        assertEquals(1, query(mailbox).getCount());
        Notification transientOne = notification(null, Notifications.ID_NOTIFICATION_TRANSIENT);
        assertEquals("Calls to France for less", transientOne.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("https://www.lorrarex.example/offer"), shadowOf(transientOne.contentIntent).getSavedIntent().getData());

        // A push without a body, one of an unknown type and one with no type are all dropped, so
        // the mailbox count stays at 1.
        push("6", "title", "No body");
        push("99", "title", "Unknown", "body", "type");
        push(null, "title", "No", "body", "type");
        assertEquals(1, query(mailbox).getCount());

        // Type "7" is kept as a future action for later, not in the mailbox.
        push("7", "title", "Later", "body", "After your next call");
        assertNotNull(FutureNotificationService.extractStoredFutureAction(Host.app()));
        assertEquals(1, query(mailbox).getCount());
    }
}
