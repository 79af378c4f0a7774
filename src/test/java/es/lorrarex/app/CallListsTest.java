/*
 * Tests of the dialer's speed-dial tiles and its call log. setUp starts a fresh process with a
 * contacts provider and a signed-up session. It adds one contact, Ana Lopez, and logs four calls:
 * two outgoing to Ana, one outgoing to an unknown number and one missed call. Rows are reached
 * through their adapters, so each view is inflated fresh, and clicks are checked through the
 * intent they start.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.content.CallLog;
import com.fennevo.phone.content.CallLogContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.HostContacts;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallListsTest {

    private DialerActivity dialer;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        HostContacts.install();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        SignUp.session("34600400001");
        HostContacts.add("Ana Lopez", "+34911000001");
        long now = System.currentTimeMillis();
        // Call times: Ana at now-1h and now-1min, the unknown number at now-2min, and the missed
        // call at now. Newest first, this gives missed, Ana, unknown, Ana.
        CallLog.logCall(Host.app(), "+34911000001", now - 3600000, 30, CallLogContract.Calls.OUTGOING_TYPE);
        CallLog.logCall(Host.app(), "+34911000001", now - 60000, 12, CallLogContract.Calls.OUTGOING_TYPE);
        CallLog.logCall(Host.app(), "+34911999999", now - 120000, 5, CallLogContract.Calls.OUTGOING_TYPE);
        CallLog.logMissedCall(Host.app(), "+34911999998", now);
    }

    /**
     * Fails unless the intent targets CallActivity. Uri.decode undoes any percent-escaping in the
     * last path segment, so the number compares as plain text.
     */
    private static String callNumber(Intent intent) {
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Uri.decode(intent.getData().getLastPathSegment());
    }

    @Test
    public void speedDialTilesTheKnownContactsCalledAndCallsThem() {
        dialer = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://dialer")));
        GridView grid = dialer.findViewById(R.id.grid);
        // The adapter is set and filled later, so this polls for up to 5 seconds before counting.
        Host.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, Duration.ofSeconds(5));
        assertEquals(1, grid.getAdapter().getCount());
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("Ana Lopez", ((TextView) tile.findViewById(R.id.name)).getText().toString());
        assertEquals("Mobile", ((TextView) tile.findViewById(R.id.type)).getText().toString());

        // The photo starts a call to the contact. The detail button pushes one entry onto the
        // fragment back stack.
        tile.findViewById(R.id.photo).performClick();
        assertEquals("+34911000001", callNumber(Host.nextStarted()));
        tile.findViewById(R.id.detail).performClick();
        Host.idle();
        assertEquals(1, dialer.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theCallLogListsNewestFirstAndOffersCallAndAddContact() {
        com.fennevo.phone.app.CallLogFragment callLog = DialerPages.open(1, com.fennevo.phone.app.CallLogFragment.class);
        dialer = (DialerActivity) callLog.getActivity();
        ListView list = callLog.getListView();
        ListView calls = list;
        // Four rows: the log keeps one row per call and does not merge the two calls to Ana.
        Host.await(() -> calls.getAdapter().getCount() == 4, Duration.ofSeconds(5));
        View missed = calls.getAdapter().getView(0, null, calls);
        assertEquals("+34911999998", ((TextView) missed.findViewById(R.id.name)).getText().toString());
        View known = calls.getAdapter().getView(1, null, calls);
        assertEquals("Ana Lopez", ((TextView) known.findViewById(R.id.name)).getText().toString());
        String info = ((TextView) known.findViewById(R.id.info)).getText().toString();
        // The info line joins the number type with the call's relative time, such as "Mobile, 1
        // min ago".
        assertTrue(info, info.startsWith("Mobile, ") && info.contains(" ago"));

        // Clicking a row expands its actions. The number is unknown, so the add-contact action is
        // offered.
        calls.performItemClick(missed, 0, 0);
        assertEquals(View.VISIBLE, missed.findViewById(R.id.actions).getVisibility());
        assertEquals(dialer.getString(R.string.call_verb), ((TextView) missed.findViewById(R.id.call)).getText().toString());
        missed.findViewById(R.id.call).performClick();
        assertEquals("+34911999998", callNumber(Host.nextStarted()));
        missed.findViewById(R.id.add).performClick();
        Intent add = Host.nextStarted();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("+34911999998", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // A row whose number is already a contact hides the add action.
        assertEquals(View.GONE, known.findViewById(R.id.add).getVisibility());
    }
}
