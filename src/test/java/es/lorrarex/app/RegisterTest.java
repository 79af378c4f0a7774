/*
 * Exercises registration against a local mapp server process that is started for each test.
 * submit() fills the phone field and terms checkbox, presses register and idles. smsRetrieved()
 * sends the SMS retriever broadcast that Play services delivers, with a status and an optional
 * message. awaitDialer() polls for the next started intent. The cases cover automatic SMS
 * validation, the manual code dialog, the form checks, a refused code, the server's limit and the
 * privacy page.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fennevo.phone.session.Session;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.MappServerProcess;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        MappServerProcess.start();
        activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://register")));
    }

    private void submit(String number, boolean acceptTerms) {
        ((EditText) activity.findViewById(R.id.phone)).setText(number);
        ((CheckBox) activity.findViewById(R.id.tos_check)).setChecked(acceptTerms);
        // Idling runs the work the click queued on the main looper before the caller asserts.
        activity.findViewById(R.id.register).performClick();
        Host.idle();
    }

    /** The SMS retriever's broadcast, as Play services delivers it. */
    private static void smsRetrieved(int status, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        // A timeout broadcast carries no message, so the extra is left out.
        if (message != null) {
            intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        }
        Host.app().sendBroadcast(intent);
        Host.idle();
    }

    private Intent awaitDialer() {
        // The lambda may only capture effectively final locals, so a one-element array lets it
        // keep the intent it polled.
        Intent[] next = new Intent[1];
        // Sign-up goes through the server off the main thread, hence the ten-second polling limit.
        Host.await(() -> (next[0] = Host.nextStarted()) != null, Duration.ofSeconds(10));
        return next[0];
    }

    @Test
    public void theSmsCodeSignsUpAndAnotherProcessOpensTheDialer() throws Exception {
        // Spaces in the typed number are accepted; the session username is the digits with a 34
        // prefix, so "600 100 001" becomes "34600100001".
        submit("600 100 001", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        // The server's SMS for the number is handed over as if the retriever had read it, so its
        // code validates the request.
        smsRetrieved(CommonStatusCodes.SUCCESS, MappServerProcess.sms("34600100001"));

        Intent dialer = awaitDialer();
        assertEquals(Uri.parse("lorrarex://dialer"), dialer.getData());
        assertTrue(activity.isFinishing());
        Session session = Session.from(Host.app());
        assertEquals("34600100001", session.getProvisioning().getUsername());

        // A second fresh process on the same storage: the launcher intent now leads straight to
        // the dialer, and the stored session keeps the token it had.
        AppProcess.fresh();
        Host.start(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        Intent next = Host.nextStarted();
        assertEquals(Uri.parse("lorrarex://dialer"), next.getData());
        assertTrue(Session.from(Host.app()).isValid());
        assertEquals(session.getToken(), Session.from(Host.app()).getToken());
    }

    @Test
    public void aTimeOutOrAnSmsWithoutCodeOpensTheManualDialog() throws Exception {
        submit("600100002", true);
        // A message with no code in it opens the manual entry dialog; the negative button
        // dismisses it.
        smsRetrieved(CommonStatusCodes.SUCCESS, "Your parcel is on its way");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        submit("600100002", true);
        // A timeout opens the same dialog, this time completed by hand.
        smsRetrieved(CommonStatusCodes.TIMEOUT, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        String sms = MappServerProcess.sms("34600100002");
        ((EditText) dialog.findViewById(R.id.validation)).setText(sms.substring(sms.lastIndexOf(' ') + 1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(Uri.parse("lorrarex://dialer"), awaitDialer().getData());
        assertEquals("34600100002", Session.from(Host.app()).getProvisioning().getUsername());
    }

    @Test
    public void theFormIsCheckedBeforeAnythingIsSent() {
        // Each failed check shows its own toast: empty number, a number too short, and terms not
        // accepted; the form stays visible throughout.
        submit("", true);
        assertEquals(activity.getString(R.string.insert_your_phone_number), ShadowToast.getTextOfLatestToast());
        submit("12", true);
        assertEquals(activity.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        submit("600100003", false);
        assertEquals(activity.getString(R.string.you_accept_tos), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());
    }

    @Test
    public void anUnknownCodeIsRefusedAndTheSessionStaysEmpty() {
        submit("600100004", true);
        // A well-formed code that the server never issued is refused with a toast and no session
        // is stored.
        smsRetrieved(CommonStatusCodes.SUCCESS, "Lorrarex code: 000000");
        Host.await(() -> activity.getString(R.string.validation_code_invalid).equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.validation_code_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form).getVisibility());
        assertFalse(Session.from(Host.app()).isValid());
    }

    @Test
    public void aRefusedValidationShowsTheErrorAndTheForm() throws Exception {
        // the server keeps at most three codes waiting for a number
        for (int i = 0; i < 3; i++) {
            // Clearing the server's stored SMS first means the non-null check proves that each
            // submission produced a new one.
            MappServerProcess.clear();
            submit("600100005", true);
            assertNotNull(MappServerProcess.sms("34600100005"));
        }
        // This fourth request for the number is refused: the form comes back with the provisioning
        // error dialog and no activity is started.
        submit("600100005", true);
        Host.await(() -> activity.findViewById(R.id.form).getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.provisioning_error), org.robolectric.Shadows.shadowOf(dialog).getMessage());
        assertNull(Host.nextStarted());
    }

    @Test
    public void thePrivacyPolicyOpensFromTheForm() {
        activity.findViewById(R.id.privacy).performClick();
        PrivacyPolicyActivity privacy = Host.start(Host.nextStarted());
        // The privacy policy comes from the bundled asset, with its title in the action bar.
        assertEquals("file:///android_asset/privacy.html",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) privacy.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals(privacy.getString(R.string.privacy_policy), privacy.getSupportActionBar().getTitle());
    }
}
