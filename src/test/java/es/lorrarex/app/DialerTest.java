/*
 * Tests of the dialer activity: tabs tied to the pager, how the chosen page is remembered, empty
 * lists, sending the user back to registration, the menu actions, the web pages, and call
 * forwarding when roaming. setUp starts a fresh process with a contacts provider, the call,
 * contacts and audio permissions, and a signed-up session. Started intents are read through
 * Host.nextStarted. Dialogs are read as the latest AlertDialog.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fennevo.phone.app.ContactSearchActivity;
import com.fennevo.phone.app.SettingsActivity;
import com.fennevo.phone.app.WebActivity;
import com.fennevo.phone.session.Session;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.HostContacts;
import es.lorrarex.R;
import es.lorrarex.SignUp;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /**
     * One shared intent that opens the dialer through its URI. It is reused for every start and
     * relaunch.
     */
    private static final Intent DIALER = new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://dialer"));

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        HostContacts.install();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        SignUp.session("34600300001");
    }

    /**
     * Sets the network country ISO, which the dialer compares with home to decide on the roaming
     * dialogs.
     */
    private static void country(String iso) {
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tabsFollowThePagerWhichRemembersItsPage() {
        ActivityController<DialerActivity> controller = Host.controller(DIALER);
        DialerActivity dialer = controller.get();
        TabLayout tabs = dialer.findViewById(R.id.tabs);
        ViewPager pager = dialer.findViewById(R.id.pager);
        assertEquals(6, tabs.getTabCount());
        assertEquals("MY ACCOUNT", tabs.getTabAt(3).getText().toString());

        // Selecting tab 4 moves the pager and hides the dialpad button. Moving the pager to 1
        // selects the tab and shows the button again.
        tabs.getTabAt(4).select();
        Host.idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.GONE, dialer.findViewById(R.id.fab_dialpad).getVisibility());
        pager.setCurrentItem(1);
        Host.idle();
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.fab_dialpad).getVisibility());

        // Page 5 is chosen before the pause and page 0 while paused. After resume the pager is
        // back on 5, so the page kept at pause is restored on resume.
        pager.setCurrentItem(5);
        controller.pause();
        pager.setCurrentItem(0);
        controller.resume();
        Host.idle();
        assertEquals(5, pager.getCurrentItem());
        // A new instance also opens on page 5, so the page outlives the activity.
        DialerActivity relaunched = Host.start(DIALER);
        assertEquals(5, ((ViewPager) relaunched.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, relaunched.findViewById(R.id.fab_dialpad).getVisibility());
    }

    @Test
    public void emptyCallListsSayThereIsNothing() {
        DialerActivity dialer = Host.start(DIALER);
        // The first page shows its empty view when no calls are logged. Page 1 shows the no_items
        // text.
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.empty).getVisibility());
        ((ViewPager) dialer.findViewById(R.id.pager)).setCurrentItem(1);
        Host.idle();
        assertTrue(Host.texts(dialer).contains(dialer.getString(R.string.no_items)));
    }

    @Test
    public void withoutSessionTheDialerSendsBackToRegistration() {
        // With the session cleared, the dialer finishes and starts the registration URI.
        Session.from(Host.app()).reset(Host.app());
        DialerActivity dialer = Host.start(DIALER);
        assertTrue(dialer.isFinishing());
        assertEquals(Uri.parse("lorrarex://register"), Host.nextStarted().getData());
    }

    @Test
    public void theMenuOpensSettingsAboutSearchShareAndIncomingCalls() {
        DialerActivity dialer = Host.start(DIALER);
        shadowOf(dialer).clickMenuItem(780); // settings
        assertEquals(SettingsActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        shadowOf(dialer).clickMenuItem(782); // contact search
        assertEquals(ContactSearchActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        shadowOf(dialer).clickMenuItem(781); // about
        assertEquals("LORRAREX 1.0", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialer).clickMenuItem(1); // share
        // The share action is wrapped in a chooser, so the real share intent is the chooser's
        // EXTRA_INTENT.
        Intent share = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(dialer.getString(R.string.phone_app_google_play_url), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(dialer).clickMenuItem(4); // incoming calls
        assertEquals(dialer.getString(R.string.call_forwarding_is_disabled), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void theMenuHoldsTheFaqAndTermsWhichOpenTheirPages() {
        DialerActivity dialer = Host.start(DIALER);
        Menu menu = ((Toolbar) dialer.findViewById(R.id.toolbar)).getMenu();
        // Each pair holds a menu title and the URL that WebActivity must load for it.
        String[][] pages = {{dialer.getString(R.string.faq), "http://www.help.example/index.php/te-ayudamos"},
                {dialer.getString(R.string.tos), "file:///android_asset/tos.html"}};
        for (String[] page : pages) {
            MenuItem item = null;
            for (int i = 0; i < menu.size(); i++) {
                // The item is found by its title, and contentEquals is used because getTitle
                // returns a CharSequence.
                if (page[0].contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
            }
            assertNotNull(page[0], item);
            shadowOf(dialer).clickMenuItem(item.getItemId());
            // The started intent is launched so that its WebActivity can be checked for title and
            // loaded URL.
            WebActivity web = Host.start(Host.nextStarted());
            assertEquals(page[0], web.getSupportActionBar().getTitle());
            assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        }
    }

    @Test
    public void abroadCallsAreForwardedAndBackInSpainNoLonger() {
        // A foreign country makes the dialog appear as the dialer is created. Its message names
        // the country.
        country("fr");
        ActivityController<DialerActivity> controller = Host.controller(DIALER);
        AlertDialog enable = dialog();
        assertTrue(shadowOf(enable).getMessage().toString().contains("France"));
        enable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent call = Host.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Enabling places an ACTION_CALL to this exact data string and stores the forwarding
        // preference as true.
        assertEquals("tel:*21*+34910000000%23", call.getDataString());
        // The default is false, so only a stored true passes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean(
                Host.app().getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), false));

        country("es");
        // A pause and resume with the home country now set brings up the dialog that turns
        // forwarding off.
        controller.pause().resume();
        Host.idle();
        AlertDialog disable = dialog();
        assertEquals(Host.app().getString(R.string.roaming_disable_message), shadowOf(disable).getMessage().toString());
        disable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("tel:%2321%23", Host.nextStarted().getDataString());
        // The default is true, so only a stored false passes.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean(
                Host.app().getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), true));
        assertNotNull(controller.get());
    }
}
