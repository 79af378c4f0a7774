/*
 * Tests of the contacts tab, the contact search and the contact detail. setUp creates three
 * contacts: Ana with one number, one with no number, and Carla with three spellings of numbers and
 * a company. It also adds an app row for one of Carla's numbers. The list and the search show only
 * contacts that have a number. The detail puts the app number first and does not repeat it among
 * the phones. awaitDetail waits until the detail fragment has loaded a name, and every test reads
 * the detail through it.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fennevo.phone.app.CallActivity;
import com.fennevo.phone.app.ContactDetailFragment;
import com.fennevo.phone.app.ContactSearchActivity;
import com.fennevo.phone.app.ContactsFragment;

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
public class ContactsTest {

    /**
     * Carla's contact id. It is passed to showContactDetail and is expected at the end of the edit
     * URI.
     */
    private long carla;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        HostContacts.install();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        SignUp.session("34600500001");
        HostContacts.add("Ana Lopez", "+34911000001");
        HostContacts.add("No Phone");
        carla = HostContacts.add("Carla Ruiz", "+34 911 000 003", "911000003", "+34600000009");
        HostContacts.addOrganization(carla, "Acme");
        HostContacts.addAppRow("Carla Ruiz", "+34600000009");
    }

    /**
     * Text of the text1 view in a freshly inflated row, with no convertView.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Polls for a ContactDetailFragment with a view whose name field is not empty, meaning its
     * data has loaded. The one-slot array lets the lambda hand that view back.
     */
    private static View awaitDetail(FragmentActivity activity) {
        View[] detail = new View[1];
        Host.await(() -> {
            Fragment fragment = DialerPages.fragment(activity, ContactDetailFragment.class);
            if (fragment != null && fragment.getView() != null && ((TextView) fragment.getView().findViewById(R.id.name)).length() > 0) {
                detail[0] = fragment.getView();
            }
            return detail[0] != null;
        }, Duration.ofSeconds(5));
        return detail[0];
    }

    @Test
    public void theContactsTabListsContactsWithANumberAndOpensOne() {
        ContactsFragment tab = DialerPages.open(2, ContactsFragment.class);
        DialerActivity dialer = (DialerActivity) tab.getActivity();
        ListView list = tab.getListView();
        ListView contacts = list;
        // Two rows, because the contact without a number is left out. They come in name order:
        // Ana, then Carla.
        Host.await(() -> contacts.getAdapter().getCount() == 2, Duration.ofSeconds(5));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ana Lopez", name(list, 0));
        assertEquals("Carla Ruiz", name(list, 1));

        // Passes the row's own position and item id so that the click opens Carla's detail.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        View detail = awaitDetail(dialer);
        assertEquals("Carla Ruiz", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void searchFiltersByNameAsYouType() {
        // the first search asks for the contacts; once the user allows, the list fills
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ContactSearchActivity search = Host.start(new Intent(Host.app(), ContactSearchActivity.class));
        // Takes the permission-request intent off the queue of started intents.
        Host.nextStarted();
        // Acts as the user allowing the contacts permission, after which the list loads.
        search.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
        SearchView searchView = (SearchView) search.getSupportActionBar().getCustomView();
        ListView list = search.findViewById(R.id.list);
        Host.await(() -> list.getAdapter().getCount() == 2, Duration.ofSeconds(5));
        assertEquals(2, list.getAdapter().getCount());
        // "zz" matches no name. "la" matches only "Carla Ruiz", since "Ana Lopez" does not contain
        // it.
        searchView.setQuery("zz", false);
        Host.await(() -> list.getAdapter().getCount() == 0, Duration.ofSeconds(5));
        assertEquals(0, list.getAdapter().getCount());
        searchView.setQuery("la", false);
        Host.await(() -> list.getAdapter().getCount() == 1, Duration.ofSeconds(5));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carla Ruiz", name(list, 0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertNotNull(awaitDetail(search));
        // Opening a result from the search shows the detail with the action bar hidden.
        assertEquals(false, search.getSupportActionBar().isShowing());
    }

    @Test
    public void theDetailShowsFriendNumbersFirstThenPhonesOnceAndCallsOnTap() {
        DialerActivity dialer = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://dialer")));
        dialer.showContactDetail(carla);
        View detail = awaitDetail(dialer);
        LinearLayout phones = detail.findViewById(R.id.phones_container);
        // Three rows for the three numbers. The app number is not shown a second time.
        assertEquals(3, phones.getChildCount());
        View friend = phones.getChildAt(0);
        assertEquals("+34600000009", ((TextView) friend.findViewById(R.id.phone)).getText().toString());
        // The app number's row is labelled with the phone_uri_scheme string instead of a number
        // type.
        assertEquals(dialer.getString(R.string.phone_uri_scheme), ((TextView) friend.findViewById(R.id.type)).getText().toString());
        assertEquals("+34 911 000 003", ((TextView) phones.getChildAt(1).findViewById(R.id.phone)).getText().toString());
        assertEquals("Mobile", ((TextView) phones.getChildAt(1).findViewById(R.id.type)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.info).getVisibility());
        // The company comes from the organization row added for Carla, so the info section is
        // visible.
        assertEquals("Acme", ((TextView) ((LinearLayout) detail.findViewById(R.id.info_container)).getChildAt(0).findViewById(R.id.company)).getText().toString());

        friend.performClick();
        // Tapping the app-number row starts a call to that number.
        Intent call = Host.nextStarted();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+34600000009", Uri.decode(call.getData().getLastPathSegment()));

        // The detail is opened again and awaited before its toolbar is used.
        dialer.showContactDetail(carla);
        detail = awaitDetail(dialer);
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The edit action starts ACTION_EDIT on the contact URI built from Carla's id.
        toolbar.getMenu().performIdentifierAction(ContactDetailFragment.ACTION_EDIT, 0);
        Intent edit = Host.nextStarted();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carla), edit.getData());
    }
}
