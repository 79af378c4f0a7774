/*
 * Tests SipManager paths other than a plain call: DTMF with no call and a second call while one is
 * active fail with set messages, hanging up ends the call, turning registration off sends an
 * unregister, and a call that ends with status 403 invalidates the session and opens the
 * disconnect screen. setUp gives each test a fresh process, the audio recording permission and a
 * Wi-Fi network.
 */
package com.fennevo.phone.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.session.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.SignUp;
import es.lorrarex.app.CallDisconnectActivity;

@RunWith(RobolectricTestRunner.class)
public class SipBranchesTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.network(ConnectivityManager.TYPE_WIFI, 0);
    }

    @Test
    public void dtmfNeedsACallAndASecondCallIsBusy() throws Exception {
        Session session = SignUp.session("34600900001");
        SipManager manager = SipManager.getInstance(Host.app());
        try {
            // No call exists yet, so this must throw NO_CALL; fail() catches the case where
            // nothing is thrown.
            manager.dialDtmf("1");
            fail();
        } catch (SipManager.SipManagerException e) {
            assertEquals(SipManager.SipManagerException.NO_CALL, e.getMessage());
        }
        manager.makeCall(Host.app(), Contact.create(session.getProvisioning(), "+34911000020"));
        try {
            // The first call is still active, so a second makeCall must throw BUSY.
            manager.makeCall(Host.app(), Contact.create(session.getProvisioning(), "+34911000021"));
            fail();
        } catch (SipManager.SipManagerException e) {
            assertEquals(SipManager.SipManagerException.BUSY, e.getMessage());
        }
        manager.hangupCall();
        // Lets the hangup be processed before isCallStarted is checked.
        Host.idle();
        assertFalse(manager.isCallStarted());

        // turning registration off unregisters the account
        manager.setRegistrationEnabled(false);
        // The SIP library logs under the pjsua2 tag; an unregister shows up as a REGISTER whose
        // last header is Expires: 0.
        assertTrue(ShadowLog.getLogsForTag("pjsua2").stream().anyMatch(item ->
                item.msg.startsWith("REGISTER ") && item.msg.endsWith(" Expires: 0")));
    }

    @Test
    public void aCallRefusedWith403EndsTheSession() throws Exception {
        SignUp.session("34600900002");
        CallActivity activity = Host.start(new Intent(Intent.ACTION_VIEW, CallActivity.newCallUri(Host.app(), "+34911000022")));
        // Builds by hand the state the SIP layer would report: disconnected with status 403, for
        // the contact of the manager's current call, with an empty Stat.
        CallState refused = new CallState();
        refused.state = 6; // DISCONNECTED
        refused.lastStatusCode = 403;
        refused.contact = SipManager.getInstance(Host.app()).getCallState().getContact();
        refused.statistics = new CallState.Stat();
        activity.onCallState(refused);
        Host.idle();

        assertFalse(Session.from(Host.app()).isValid());
        assertTrue(activity.isFinishing());
        // -1 is the default, so it only appears if the disconnect screen got no code.
        assertEquals(403, Host.nextStarted().getIntExtra(CallDisconnectActivity.EXTRA_DISCONNECT_CODE, -1));
        // Ends the call the activity started so it does not outlive the test.
        SipManager.getInstance(Host.app()).hangupCall();
    }
}
