/*
 * Extends the base dialer activity with six pager tabs, an options menu and a roaming prompt about
 * call forwarding. onCreate and onResume restore the tab saved under PREFERENCE_LAST_PAGE, which
 * onPause writes back and NotificationActivity can preset to open the account tab. onResume first
 * requires a session token and valid provisioning; without them it starts registration and
 * finishes. If automatic forwarding is on, onResume then compares the network country with the
 * last stored one and offers to enable or disable forwarding. The stored enabled flag changes only
 * when enableRoamingCallForwarding or disableRoamingCallForwarding reports success.
 */
package es.lorrarex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.fennevo.phone.app.NofificationListFragment;
import com.fennevo.phone.app.WebActivity;
import com.fennevo.phone.session.Provisioning;
import com.fennevo.phone.session.Session;

import es.lorrarex.R;

import java.util.Locale;

public class DialerActivity extends com.fennevo.phone.app.DialerActivity {

    /**
     * Shared-preferences key holding the last viewed pager index; NotificationActivity also writes
     * it before opening this activity.
     */
    protected final static String PREFERENCE_LAST_PAGE = "es.republicamovil.phone.app.dialer.last_page";
    /**
     * Pager index of the account tab; tabs below it show the dialpad button, while this tab and
     * the later ones hide it.
     */
    protected final static int PAGE_INDEX_MY_ACCOUNT = 3;

    /**
     * Ids for the items built in onCreateOptionsMenu; ACTION_CALL_FORWARDING is added only when
     * CALL_PHONE is granted.
     */
    private final static int ACTION_SHARE = 1;
    private final static int ACTION_FAQ = 2;
    private final static int ACTION_TOS = 3;
    private final static int ACTION_CALL_FORWARDING = 4;

    /**
     * Adds the account, feedback and notification tabs after the three base tabs; positions 0 to 2
     * are left to the base adapter for both titles and fragments.
     */
    protected final class SectionsPagetAdapter extends SectionsPagerAdapter {
        protected SectionsPagetAdapter() {
            super();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 3:
                    // Titles are upper-cased with the device's default locale.
                    return getString(R.string.my_account).toUpperCase(Locale.getDefault());
                case 4:
                    return getString(R.string.feedback).toUpperCase(Locale.getDefault());
                case 5:
                    return getString(R.string.notifications).toUpperCase(Locale.getDefault());
            }
            return super.getPageTitle(position);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return super.getItem(position);
                case 1: return super.getItem(position);
                case 2: return super.getItem(position);
                case 3:
                    // The account fragment is created once and kept in the activity field, so the
                    // pager gets the same instance back instead of a fresh web view; the feedback
                    // and notification tabs get a new fragment on each call.
                    if (myAccountFragment == null) {
                        myAccountFragment = new MyAccountFragment();
                    }
                    return myAccountFragment;
                case 4: return new ReportFragment();
                case 5: return new NofificationListFragment();
            }
            // Positions outside 0 to 5 fall back to the base adapter.
            return super.getItem(position);
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases above, since positions without a case go to the
            // base adapter.
            return 6;
        }
    }

    private ViewPager viewPager;
    private MyAccountFragment myAccountFragment;
    /**
     * The roaming dialog held for later dismissal, or null; onResume starts a new roaming prompt
     * only while this is null, and the dialog buttons and onPause reset it.
     */
    private AlertDialog alertDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = findViewById(R.id.pager);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means no page was ever saved, and the pager then stays where the base class put it.
        int index = sharedPreferences.getInt(PREFERENCE_LAST_PAGE, -1);
        if (index > -1) {
            setCurrentPage(index);
        }
    }

    /**
     * Hides the dialpad button from the account tab onward and reports an analytics screen view
     * for each of the six tabs.
     */
    @Override protected void onPageSelected(int position) {
        View fab = findViewById(R.id.fab_dialpad);
        if (position < PAGE_INDEX_MY_ACCOUNT) {
            fab.setVisibility(View.VISIBLE);
        }
        else {
            fab.setVisibility(View.GONE);
        }

        switch (position) {
            case 0:
                Application.sendGoogleAnalyticsScreenView("/app/speed_dial");
                break;

            case 1:
                Application.sendGoogleAnalyticsScreenView("/app/call_log");
                break;

            case 2:
                Application.sendGoogleAnalyticsScreenView("/app/contacts");
                break;

            case 3:
                Application.sendGoogleAnalyticsScreenView("/app/my_account");
                break;

            case 4:
                Application.sendGoogleAnalyticsScreenView("/app/feedback");
                break;

            case 5:
                Application.sendGoogleAnalyticsScreenView("/app/notifications");
                break;
        }
    }

    @Override protected void onResume() {
        super.onResume();

        Session session = Session.from(this);
        String token = session.getToken();
        Provisioning provisioning = session.getProvisioning();
        // A missing token, missing provisioning or invalid provisioning sends the user to
        // registration with clear-top and closes this activity; none of the roaming logic runs
        // then.
        if (token == null || provisioning == null || provisioning.isValid() == false) {
            Launcher.startRegisterActivity(this, true);
            finish();
        }
        else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The saved page is applied again on every resume, so a page stored by
            // NotificationActivity while this activity sat in the back stack takes effect.
            int index = sharedPreferences.getInt(PREFERENCE_LAST_PAGE, -1);
            if (getCurrentPage() != index) {
                setCurrentPage(index);
            }

            // Automatic roaming handling defaults to on when the preference was never set.
            boolean autoCallForwarding = sharedPreferences.getBoolean(getString(R.string.preference_es_lorrarex_roaming_call_forwarding_automatic), true);
            if (autoCallForwarding) {
                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // ISO country code of the registered network, such as "fr" abroad; it is empty
                // when unavailable, and then no prompt is shown.
                String currentCountryCode = telephonyManager.getNetworkCountryIso();
                if (!TextUtils.isEmpty(currentCountryCode) && alertDialog == null) {
                    // Whether forwarding is recorded as active; it is set only after a successful
                    // GSM call and defaults to false.
                    boolean enabled = sharedPreferences.getBoolean(getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), false);
                    String key = getString(R.string.preference_es_lorrarex_roaming_last_country);
                    String lastCountryCode = sharedPreferences.getString(key, null);
                    // In Spain, the stored foreign country is cleared, and if forwarding was
                    // recorded as enabled the user is offered to disable it. When no country was
                    // stored, nothing happens.
                    if (currentCountryCode.equalsIgnoreCase("ES")) {
                        // Country has been changed, remove country code
                        if (lastCountryCode != null) {
                            // commit writes synchronously, so the next resume already sees no
                            // stored country and this prompt appears once per return.
                            sharedPreferences.edit().remove(key).commit();
                            if (enabled) {
                                // User present in Spain and call forwarding is enabled
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(R.string.roaming_disable);
                                builder.setMessage(R.string.roaming_disable_message);
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        alertDialog = null;
                                        dialog.dismiss();
                                    }
                                });
                                builder.setPositiveButton(R.string.roaming_disable, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        alertDialog = null;
                                        // The flag is cleared only when the call succeeds; on
                                        // failure it stays true, and because the country was
                                        // already removed the prompt does not come back until
                                        // another trip abroad.
                                        if (disableRoamingCallForwarding()) {
                                            sharedPreferences.edit().putBoolean(getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), false).commit();
                                        }
                                    }
                                });
                                alertDialog = builder.create();
                                alertDialog.show();
                            }
                        }
                    }
                    else {
                        // Abroad, the current country is always stored first, then the prompt is
                        // skipped if it equals the last stored country or forwarding is already
                        // on. Example: last "fr", now "it", disabled gives a prompt; last "fr",
                        // now "FR" gives none.
                        sharedPreferences.edit().putString(key, currentCountryCode).commit();
                        if (currentCountryCode.equalsIgnoreCase(lastCountryCode) || enabled) {
                            return;
                        }
                        // Country has been changed, show call forwarding dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.roaming_enable);
                        String country = null;
                        // Finds a display name by scanning the available locales for the first one
                        // whose country matches the ISO code; for example "it" gives "Italy" under
                        // an English default locale.
                        Locale[] locales = Locale.getAvailableLocales();
                        for (Locale locale : locales) {
                            String code = locale.getCountry();
                            if (code.equalsIgnoreCase(currentCountryCode)) {
                                country = locale.getDisplayCountry(Locale.getDefault());
                                break;
                            }
                        }
                        // With a name, message 1 is used as a format string with the country as
                        // its argument; otherwise the generic message 2 is shown.
                        if (country != null) {
                            builder.setMessage(String.format(getString(R.string.roaming_enable_message_1), country));
                        }
                        else {
                            builder.setMessage(getString(R.string.roaming_enable_message_2));
                        }
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                alertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.roaming_enable, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                alertDialog = null;
                                // The flag is set only on success, so a failed call leaves
                                // forwarding recorded as off; the country is already stored, so
                                // the prompt does not repeat while the user stays in this country.
                                if (enableRoamingCallForwarding()) {
                                    sharedPreferences.edit().putBoolean(getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), true).commit();
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Saves the visible tab so that the next onCreate or onResume reopens it.
        editor.putInt(PREFERENCE_LAST_PAGE, getCurrentPage());
        editor.commit();

        // Dismisses a held roaming dialog so it does not outlive the paused activity, and resets
        // the field so the null check in onResume passes again.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        // The third argument is the menu order: call forwarding (0), FAQ (1), terms (2), share
        // (3). Only share may show as an action icon.
        item = menu.add(0, ACTION_SHARE, 3, R.string.share);
        item.setIcon(R.drawable.ic_share_white_24dp);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, ACTION_FAQ, 1, R.string.faq);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.add(0, ACTION_TOS, 2, R.string.tos);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

        // The permission is checked when the menu is built, so the forwarding entry appears only
        // if CALL_PHONE was granted at that time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            item = menu.add(0, ACTION_CALL_FORWARDING, 0, R.string.incoming_calls);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled id reports a screen view and returns true; any other id goes to the base
        // class.
        switch (id) {
            case ACTION_FAQ: {
                Application.sendGoogleAnalyticsScreenView("/app/faq");
                Intent intent = new Intent(this, WebActivity.class);
                intent.setData(Uri.parse("http://www.help.example/index.php/te-ayudamos"));
                intent.putExtra(WebActivity.EXTRA_TITLE, getString(R.string.faq));
                startActivity(intent);
                return true;
            }

            case ACTION_SHARE:
            {
                Application.sendGoogleAnalyticsScreenView("/app/share");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.phone_app_name));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.phone_app_google_play_url));
                // If the chooser cannot be started, the failure is ignored and the share item does
                // nothing.
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                }
                catch (Exception ex) {
                    // Do nothing
                }
                return true;
            }

            case ACTION_TOS: {
                Application.sendGoogleAnalyticsScreenView("/app/tos");
                Intent intent = new Intent(this, WebActivity.class);
                // The terms come from a bundled asset page and are shown in the in-app web
                // activity.
                intent.setData(Uri.parse("file:///android_asset/tos.html"));
                intent.putExtra(WebActivity.EXTRA_TITLE, getString(R.string.tos));
                startActivity(intent);
                return true;
            }

            case ACTION_CALL_FORWARDING: {
                Application.sendGoogleAnalyticsScreenView("/app/call_forwarding");
                showCallForwardingDialog();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Slides a new dialpad fragment over the container and adds it to the back stack, so Back or
     * the fragment's back button removes it. The four animations are enter, exit and the matching
     * pop pair.
     */
    @Override protected void showDialpad(String phoneNumber) {
        Application.sendGoogleAnalyticsScreenView("/app/dialpad");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up_enter, R.anim.slide_down_exit, R.anim.slide_up_enter, R.anim.slide_down_exit);
        DialerDialpadFragment dialerDialpadFragment = DialerDialpadFragment.create(phoneNumber);
        transaction.add(R.id.container, dialerDialpadFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Supplies the six-tab adapter defined above in place of the base one.
     */
    @Override protected SectionsPagerAdapter newSectionsPagerAdapter() {
        return new SectionsPagetAdapter();
    }

    /**
     * Both helpers pass a GSM code to callByGsm, with '#' written as its URL encoding %23. Callers
     * use the boolean result to decide whether to update the stored enabled flag.
     */
    private boolean enableRoamingCallForwarding() {
        return callByGsm(this, "*21*+34910000000%23");
    }

    private boolean disableRoamingCallForwarding() {
        return callByGsm(this, "%2321%23");
    }

    /**
     * Manual counterpart of the roaming prompt. The message and positive button follow the stored
     * enabled flag, and the flag flips only on a successful call; the network country and the
     * automatic preference are not consulted.
     */
    private void showCallForwardingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.incoming_calls_through_hus);

        // Final because the button listeners below read it.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (sharedPreferences.getBoolean(getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), false)) {
            builder.setMessage(R.string.call_forwarding_is_enabled);
            builder.setPositiveButton(R.string.disable, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The event is reported before the call, so it is sent even when the call
                    // fails.
                    Application.sendGoogleAnalyticsEvent("call_forwarding", "disable", null, null);
                    boolean result = disableRoamingCallForwarding();
                    if (result) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), false);
                        editor.commit();
                    }
                }
            });
        }
        else {
            builder.setMessage(R.string.call_forwarding_is_disabled);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Application.sendGoogleAnalyticsEvent("call_forwarding", "enable", null, null);
                    boolean result = enableRoamingCallForwarding();
                    if (result) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(getString(R.string.preference_es_lorrarex_roaming_call_forwarding_enabled), true);
                        editor.commit();
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
