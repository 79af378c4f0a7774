/*
 * Checks, under Robolectric, that a saved session becomes a single account of the app's account
 * type with a weekly contacts sync, that a sync driven through the sync adapter's binder marks the
 * device contacts whose numbers belong to users, and that removing the account ends the session.
 * setUp gives each test a fresh app process, an installed contacts provider and both contact
 * permissions, then reads the account type from the app's strings. All assertions on accounts and
 * on marked phones compare against that type. The sync helper calls the adapter the way the system
 * would and waits for the result it reports.
 */
package com.fennevo.phone.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import com.fennevo.phone.app.CheckFriendsService;
import com.fennevo.phone.app.SessionAuthenticatorService;
import com.fennevo.phone.content.contacts.Contact;
import com.fennevo.phone.content.contacts.ContactsDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.HostContacts;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /**
     * Account type from the app's string resource; account lookups and the app column of marked
     * phones are checked against it.
     */
    private String type;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        HostContacts.install();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Read after the fresh process is set up, so it comes from that process's resources.
        type = Host.app().getString(R.string.phone_account_type);
    }

    /**
     * Filters by the app's type only, so accounts of any other type never count in the length
     * assertions.
     */
    private Account[] accounts() {
        return AccountManager.get(Host.app()).getAccountsByType(type);
    }

    /** A sync of the contacts, as the sync manager runs it: through the bound service's binder. */
    private static SyncResult sync(Account account) throws Exception {
        // The sync manager binds with this action; the service's binder is wrapped as ISyncAdapter
        // so the sync goes through the AIDL interface, not a direct method call.
        Intent bind = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Host.service(CheckFriendsService.class.getName()).get().onBind(bind));
        // onFinished may be called on another thread, so the result is held atomically and polled
        // for.
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // the caller is the system's sync manager
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Syncs the contacts authority with empty extras; the context stub ignores heartbeats and
        // only keeps the final SyncResult.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        // Resets the calling uid as soon as startSync returns, so later binder calls in the test
        // are not seen as coming from the system uid.
        ShadowBinder.reset();
        // Polls until onFinished has stored a result, giving up after 20 seconds.
        Host.await(() -> finished.get() != null, Duration.ofSeconds(20));
        return finished.get();
    }

    @Test
    public void aValidSessionKeepsOneAccountWithAWeeklyContactsSync() throws Exception {
        String authenticatorType = null;
        XmlResourceParser xml = Host.app().getResources().getXml(R.xml.authenticator);
        // Skips the document start and anything else before the first element, which is the
        // authenticator tag.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // The accountType attribute is a resource reference; it is resolved to a string and must
        // equal the type the app uses for its accounts.
        authenticatorType = Host.app().getResources().getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0));
        assertEquals(type, authenticatorType);
        // The authenticator service must hand back a binder for the authenticator intent.
        assertNotNull(Host.service(SessionAuthenticatorService.class.getName()).get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));

        Session session = SignUp.session("34601200001");
        session.save(Host.app());
        // Saving the session is what creates the account, named after the session's number.
        Account[] accounts = accounts();
        assertEquals(1, accounts.length);
        assertEquals("34601200001", accounts[0].name);
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(accounts[0], ContactsContract.AUTHORITY);
        // Period is in seconds: 7 × 24 × 60 × 60 = 604800, one week.
        assertEquals(7 * 24 * 60 * 60, syncs.get(0).period);

        // Resetting the session removes its account.
        session.reset(Host.app());
        assertEquals(0, accounts().length);
    }

    @Test
    public void aSyncAfterTheUserAllowsWhatTheAppAsksMarksTheContactsWhoAreUsers() throws Exception {
        SignUp.token("34601200099");
        // Eva's number is written with spaces but is the one given to SignUp.token; the marked
        // phone is later expected in the compact form "+34601200099". Fer's number was given to no
        // SignUp call.
        long eva = HostContacts.add("Eva", "+34 601 200 099");
        long fer = HostContacts.add("Fer", "+34911000040");
        // the register form and the dialer each ask for what the sync needs; the user taps Allow
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        // With WRITE_CONTACTS denied, opening the register screen must end with it granted again,
        // as the assertion after it checks.
        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://register")));
        Host.nextStarted();
        assertEquals(PackageManager.PERMISSION_GRANTED, Host.app().checkSelfPermission(Manifest.permission.WRITE_CONTACTS));
        // Denied again so the dialer has to ask for it as well before the sync runs.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        SignUp.session("34601200002");
        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://dialer")));
        Host.nextStarted();

        // The only account is the one created by SignUp.session("34601200002").
        SyncResult result = sync(accounts()[0]);
        assertFalse(result.hasError());
        Contact friend = ContactsDAO.findContact(Host.app(), eva);
        assertEquals(1, friend.getFennevoPhones().size());
        assertEquals("+34601200099", friend.getFennevoPhones().get(0).getNumber());
        // The marked phone's app value is the account type itself.
        assertEquals(type, friend.getFennevoPhones().get(0).getApp());
        assertEquals(0, ContactsDAO.findContact(Host.app(), fer).getFennevoPhones().size());
    }

    @Test
    public void withNoFriendsASyncClearsTheOldRowsAndWithoutTokenItDoesNothing() throws Exception {
        long hugo = HostContacts.add("Hugo", "+34911000042");
        // a row of an earlier sync, when Hugo's number was a user's
        HostContacts.addAppRow("Hugo", "+34911000042");

        // An account named "nobody", made before any session exists: the earlier row survives, so
        // a sync without a token changes nothing.
        sync(new Account("nobody", type));
        assertEquals(1, ContactsDAO.findContact(Host.app(), hugo).getFennevoPhones().size());

        // With a fresh process and a valid session, Hugo is no user, so the sync removes his old
        // row.
        AppProcess.fresh();
        SignUp.session("34601200004");
        sync(accounts()[0]);
        assertEquals(0, ContactsDAO.findContact(Host.app(), hugo).getFennevoPhones().size());
    }

    @Test
    public void removingTheAccountEndsTheSession() throws Exception {
        Session session = SignUp.session("34601200003");
        AccountManager.get(Host.app()).removeAccountExplicitly(accounts()[0]);
        // what Android broadcasts when an account goes
        Host.app().sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // Runs the queued broadcast so its receivers act before the session is checked.
        Host.idle();
        assertFalse(session.isValid());
        // Both the session object held by the test and one read anew from the app must be invalid.
        assertFalse(Session.from(Host.app()).isValid());
    }
}
