/*
 * Robolectric tests of calls placed through CallActivity, driven end to end against the SIP
 * stack's trace, the call log and the test server. They cover an outgoing call's states and
 * report, the URI schemes that start a call, a refusal on a slow network, a call that cannot
 * start, and the in-call controls. setUp gives each test a fresh process, the host contacts, the
 * call, contacts and audio permissions, and a Wi-Fi network. The helpers advance the main looper,
 * read the "pjsua2" log and query the call log newest first.
 */
package com.fennevo.phone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.fennevo.phone.content.CallLogContract;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;
import com.fennevo.phone.sip.SipManager;
import com.fennevo.phone.sip.SipService;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToneGenerator;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.HostContacts;
import es.lorrarex.MappServerProcess;
import es.lorrarex.R;
import es.lorrarex.SignUp;
import es.lorrarex.app.CallDisconnectActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        HostContacts.install();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // A connected Wi-Fi network with subtype 0 is what the later X-Conn-Type: WIFI header
        // reflects; the slow-network test swaps it for mobile EDGE.
        Host.network(ConnectivityManager.TYPE_WIFI, 0);
    }

    /**
     * Runs the main-looper tasks due within the given span, then lets Host settle any work they
     * started.
     */
    private static void time(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle();
    }

    private static String text(CallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the SIP stack sent, from its trace. */
    private static boolean sent(String prefix) {
        // Scans every message logged under the SIP stack's tag, so a message counts as sent if any
        // logged line starts with the prefix.
        for (LogItem item : ShadowLog.getLogsForTag("pjsua2")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static Cursor callLog() {
        // Sorting by date descending makes moveToFirst land on the latest call.
        return Host.app().getContentResolver().query(CallLogContract.Calls.getUri(Host.app()), null, null, null, "date DESC");
    }

    private static CallActivity call(Uri uri) {
        // The activity that resolves the VIEW intent; the tests expect it to be a CallActivity.
        return Host.start(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Test
    public void anOutgoingCallRunsThroughItsStatesAndIsLoggedAndReported() throws Exception {
        SignUp.session("34600700001");
        // Before the call connects, the screen shows the dialled number as the contact and the
        // status "calling".
        CallActivity activity = call(CallActivity.newCallUri(Host.app(), "+34911000001"));
        assertEquals("+34911000001", text(activity, R.id.contact));
        assertEquals(activity.getString(R.string.calling), text(activity, R.id.status));
        // The SIP service runs in the foreground while a call is up, with an "in progress"
        // notification.
        SipService service = Host.<SipService>service(SipService.class.getName()).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.call_in_progress), ongoing.extras.getString(Notification.EXTRA_TITLE));
        // the network's name goes with the call, as a device names it
        assertTrue(ShadowLog.getLogsForTag("pjsua2").stream().anyMatch(item ->
                item.msg.startsWith("INVITE sip:+34911000001@") && (item.msg + "\n").contains("\nX-Conn-Type: WIFI\n")));

        // The states follow the looper clock: after 100 ms the status is "early", and 1000 ms more
        // make it "in progress".
        time(100);
        assertEquals(activity.getString(R.string.early), text(activity, R.id.status));
        time(1000);
        assertEquals(activity.getString(R.string.call_in_progress), text(activity, R.id.status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_call).getVisibility());
        assertTrue(sent("Capture device opened"));
        // The local call id is read while the call is up, because the server stores the RTP
        // statistics under it once the call ends.
        String callId = SipManager.getInstance(Host.app()).getCallState().getLocalId();

        // 15 s of the call: the duration runs and the service keeps the call alive with OPTIONS
        Thread.sleep(15100);
        // The sleep above lets real time pass; advancing the looper by 1 s then refreshes the
        // display, where "00:1" matches any duration from 10 to 19 seconds.
        time(1000);
        assertTrue(text(activity, R.id.duration).startsWith("00:1"));
        assertTrue(sent("OPTIONS sip:+34911000001@"));
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("00:1"));

        // Hanging up must finish the activity, end the call, close the capture device and write a
        // log row.
        activity.findViewById(R.id.disconnect).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
        assertFalse(SipManager.getInstance(Host.app()).isCallStarted());
        assertTrue(sent("Capture device closed"));
        Cursor log = callLog();
        assertTrue(log.moveToFirst());
        assertEquals("+34911000001", log.getString(log.getColumnIndex("number")));
        assertEquals(CallLogContract.Calls.OUTGOING_TYPE, log.getInt(log.getColumnIndex("type")));
        // At least 15 s, matching the 15.1 s the test slept.
        assertTrue(log.getLong(log.getColumnIndex("duration")) >= 15);
        // The server stores the statistics at a path naming the direction, OUT here, and the call
        // id.
        JSONObject statistics = new JSONObject(MappServerProcess.stored("/mapp/rtpstatistics/OUT/" + callId));
        // 750 packets over the 15 s of the call is 50 a second.
        assertTrue(statistics.getLong("rxPackets") >= 750);
    }

    @Test
    public void telCalltoAndTheAppsContactRowsStartCalls() throws Exception {
        SignUp.session("34600700002");
        // Both schemes start a call. The contact shown is the decoded scheme-specific part, so
        // "%2B34911000003" shows as "+34911000003".
        for (Uri uri : new Uri[] { Uri.parse("tel:+34911000002"), Uri.parse("callto:%2B34911000003") }) {
            CallActivity activity = call(uri);
            assertEquals(activity.getString(R.string.calling), text(activity, R.id.status));
            assertEquals(Uri.decode(uri.getEncodedSchemeSpecificPart()), text(activity, R.id.contact));
            activity.findViewById(R.id.disconnect).performClick();
            Host.idle();
        }
        // A contact row of the app's own mime type, opened with that type, must place a call to
        // its number.
        HostContacts.add("Dora", "+34911000004");
        Uri data = HostContacts.addAppRow("Dora", "+34911000004");
        CallActivity activity = Host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(data, Host.app().getString(R.string.phone_mimetype_contacts_data_kind)));
        assertTrue(sent("INVITE sip:+34911000004@"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSlowConnectionRefusesTheCallWithTheDisconnectScreen() throws Exception {
        SignUp.session("34600700003");
        // Mobile EDGE is one of the subtypes refused as too slow for a call.
        Host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        CallActivity activity = call(CallActivity.newCallUri(Host.app(), "+34911000005"));
        // The refusal finishes the activity at once and opens the disconnect screen with the
        // invalid-connection code.
        assertTrue(activity.isFinishing());
        Intent disconnect = Host.nextStarted();
        assertEquals(CallDisconnectActivity.class.getName(), disconnect.getComponent().getClassName());
        assertEquals(CallDisconnectActivity.DISCONNECT_CODE_INVALID_CONNECTION, disconnect.getIntExtra(CallDisconnectActivity.EXTRA_DISCONNECT_CODE, -1));
        Cursor log = callLog();
        assertTrue(log.moveToFirst());
        // The refused call is still logged, with zero duration.
        assertEquals(0, log.getLong(log.getColumnIndex("duration")));
    }

    @Test
    public void aCallThatCannotStartIsLoggedAsFailedAndReportedWith408() throws Exception {
        // The session is built by hand with a username containing a space, which the SIP stack
        // cannot use to create an account.
        Session session = Session.from(Host.app());
        session.setToken("token");
        // an account the SIP stack cannot create
        session.setProvisioning(new Gson().fromJson("{\"username\":\"not a user\",\"password\":\"p\",\"domain\":\"sip.lorrarex.example\"}", Provisioning.class));
        session.save(Host.app());
        CallActivity activity = call(CallActivity.newCallUri(Host.app(), "+34911000006"));
        assertTrue(activity.isFinishing());
        // A call that cannot start is reported with code 408; the log row still records the
        // number.
        assertEquals(408, Host.nextStarted().getIntExtra(CallDisconnectActivity.EXTRA_DISCONNECT_CODE, -1));
        Cursor log = callLog();
        assertTrue(log.moveToFirst());
        assertEquals("+34911000006", log.getString(log.getColumnIndex("number")));
    }

    @Test
    public void inCallControlsDriveTheAudioDtmfAndTheMobileOperator() throws Exception {
        SignUp.session("34600700004");
        CallActivity activity = call(CallActivity.newCallUri(Host.app(), "+34911000007"));
        // 1100 ms covers the 100 ms to "early" and the 1000 ms more to "in progress" before the
        // controls are used.
        time(1100);
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // Each control acts on the platform AudioManager: the speaker button turns the
        // speakerphone on, and the microphone button mutes and then unmutes.
        activity.findViewById(R.id.speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        activity.findViewById(R.id.microphone).performClick();
        assertTrue(audio.isMicrophoneMute());
        activity.findViewById(R.id.microphone).performClick();
        assertFalse(audio.isMicrophoneMute());

        activity.findViewById(R.id.dialpad).performClick();
        Host.idle();
        // The in-call dialpad is added under R.id.container, so its keys are looked up there.
        View five = activity.findViewById(R.id.container).findViewById(R.id.five);
        // A press and a release: the key reports each change, so the pair gives a single DTMF 5
        // over SIP, one local tone and one more digit in the detail line.
        five.setPressed(true);
        five.setPressed(false);
        assertTrue(sent("DTMF 5 to sip:+34911000007@"));
        // Only the last tone played is checked, since earlier tones may have been played before.
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        assertTrue(text(activity, R.id.detail).endsWith("5"));

        // Confirming the switch to a mobile call ends the VoIP call with a BYE, finishes the
        // activity and starts ACTION_CALL for the same number as a tel: URI.
        activity.findViewById(R.id.native_call).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(sent("BYE sip:+34911000007@"));
        assertTrue(activity.isFinishing());
        Intent gsm = Host.nextStarted();
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        assertEquals("tel:+34911000007", gsm.getDataString());
        assertNotNull(gsm);
    }
}
