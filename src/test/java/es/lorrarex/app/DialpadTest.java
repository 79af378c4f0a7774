/*
 * Exercises the dialer's dialpad under Robolectric. Each test starts a fresh app process with a
 * signed-in session, the call, contacts and audio permissions granted, and one host contact, then
 * opens the dialer by its deep link and taps the dialpad button. press() drives keys through their
 * pressed state and idles the looper once per sequence. callNumber() reads back the intent that a
 * call starts.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.view.DialpadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.HostContacts;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    private DialerActivity dialer;
    private EditText digits;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        HostContacts.install();
        // Granted before the dialer is started below, so the activity already holds them when it
        // starts.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        SignUp.session("34600600001");
        // This contact's number contains 911, the digits the first test types, which makes it the
        // single suggestion the test expects.
        HostContacts.add("Ana Lopez", "+34911000001");
        dialer = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://dialer")));
        dialer.findViewById(R.id.fab_dialpad).performClick();
        Host.idle();
        // Fetched only after idling, so the dialpad shown by the click is in the container; the
        // first test fetches it again the same way after reopening the dialpad.
        digits = ((DialpadView) dialer.findViewById(R.id.container).findViewById(R.id.dialpad)).getDigitsEditText();
    }

    /**
     * Keys are toggled pressed and then released with no click, which is what these tests rely on
     * to type a digit and play its tone. The looper is idled once after the whole sequence.
     */
    private void press(int... keys) {
        for (int key : keys) {
            View button = dialer.findViewById(R.id.container).findViewById(key);
            button.setPressed(true);
            button.setPressed(false);
        }
        Host.idle();
    }

    /**
     * Consumes the next started intent, asserts that it targets CallActivity and returns the URI's
     * last path segment decoded, so an encoded %23 comes back as #.
     */
    private static String callNumber() {
        Intent intent = Host.nextStarted();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Uri.decode(intent.getData().getLastPathSegment());
    }

    @Test
    public void keysTypeWithTonesSuggestContactsAndCall() {
        press(R.id.nine, R.id.one, R.id.one);
        assertEquals("911", digits.getText().toString());
        // One tone is played per key, so three presses give three tones, and the first of them is
        // DTMF 9.
        assertEquals(ToneGenerator.TONE_DTMF_9, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());

        ListView suggestions = dialer.findViewById(R.id.container).findViewById(R.id.list);
        // Suggestions arrive asynchronously, so this polls for up to five seconds until exactly
        // one row is listed.
        Host.await(() -> suggestions.getAdapter().getCount() == 1, Duration.ofSeconds(5));
        View row = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("Ana Lopez", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Picking the suggestion calls the contact's stored number, +34911000001, not the typed
        // 911.
        suggestions.performItemClick(row, 0, suggestions.getAdapter().getItemId(0));
        assertEquals("+34911000001", callNumber());

        // The call leaves the dialpad closed, so it is reopened and its digits field is fetched
        // again before typing.
        dialer.findViewById(R.id.fab_dialpad).performClick();
        Host.idle();
        digits = ((DialpadView) dialer.findViewById(R.id.container).findViewById(R.id.dialpad)).getDigitsEditText();
        press(R.id.six, R.id.star, R.id.pound);
        dialer.findViewById(R.id.container).findViewById(R.id.fab_call).performClick();
        // Star and pound reach the call number unchanged: 6, *, # gives "6*#".
        assertEquals("6*#", callNumber());
    }

    @Test
    public void deleteAndLongPressesEditTheDigits() {
        press(R.id.one, R.id.two, R.id.three);
        View delete = dialer.findViewById(R.id.container).findViewById(R.id.delete);
        delete.performClick();
        assertEquals("12", digits.getText().toString());
        // A click on delete removes one digit ("123" becomes "12"); a long press clears the whole
        // field.
        delete.performLongClick();
        assertEquals("", digits.getText().toString());

        View zero = dialer.findViewById(R.id.container).findViewById(R.id.zero);
        // The key is held pressed across the long click, and the long press types "+" in place of
        // 0. Releasing it afterwards adds no 0, so +, 3, 4 gives "+34".
        zero.setPressed(true);
        zero.performLongClick();
        zero.setPressed(false);
        press(R.id.three, R.id.four);
        assertEquals("+34", digits.getText().toString());

        // Text holding a character the dialpad does not accept, here "-", is dropped entirely
        // rather than filtered.
        digits.setText("12-34");
        assertEquals("", digits.getText().toString());
        // Every character here is accepted, so the text is kept as set.
        digits.setText("*#0+9");
        assertEquals("*#0+9", digits.getText().toString());

        // The back button pops the dialpad off the fragment back stack and leaves it empty.
        dialer.findViewById(R.id.container).findViewById(R.id.fab_back).performClick();
        Host.idle();
        assertEquals(0, dialer.getSupportFragmentManager().getBackStackEntryCount());
    }
}
