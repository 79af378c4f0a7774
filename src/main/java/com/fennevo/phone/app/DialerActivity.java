/*
 * Main phone screen: a four-page ViewPager with matching tabs, a floating dialpad button and an
 * options menu. The dialpad and contact detail screens are added above the pager's container as
 * back-stack overlays. onCreate wires the pager, tabs and button together. It also opens the
 * dialpad when the activity is launched with a dialpad URI, and asks for any call, contacts and
 * audio permissions not yet held. Each page change slides the dialpad button between the center
 * (first page) and the right edge, then calls the overridable onPageSelected hook. Calls placed
 * from an overlay first pop that overlay, then go to the superclass.
 */
package com.fennevo.phone.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melnykov.fab.FloatingActionButton;
import com.fennevo.phone.R;
import com.fennevo.phone.notification.MessagingService;
import com.fennevo.phone.sip.SipManager;

import java.util.ArrayList;
import java.util.Locale;

public class DialerActivity extends CallerActivity {
    /**
     * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; the three
     * must stay distinct from one another.
     */
    protected static final int ACTION_SETTINGS = 780;
    protected static final int ACTION_ABOUT = 781;
    protected static final int ACTION_SEARCH = 782;

    /**
     * Assigned in onCreate; getCurrentPage and setCurrentPage must not be called before onCreate
     * has set it.
     */
    private ViewPager viewPager;
    private FloatingActionButton dialpadFloatingActionButton;

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * Indexes outside the adapter's range are ignored; with the four-page adapter, 4 or -1 leaves
     * the current page unchanged.
     */
    public void setCurrentPage(int currentPage) {
        if (currentPage < 0 || currentPage >= viewPager.getAdapter().getCount()) {
            return;
        }
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Stacks a contact detail fragment over the container. The back-stack entry lets Back remove
     * it again.
     */
    @Override
    public void showContactDetail(long contactId) {
        Application.sendGoogleAnalyticsScreenView("/app/contact_detail");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The arguments are enter, exit, pop-enter and pop-exit, so the same slide runs when the
        // overlay is pushed and when it is popped.
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_up_enter,
                R.anim.slide_down_exit,
                R.anim.slide_up_enter,
                R.anim.slide_down_exit
        );
        fragmentTransaction.add(R.id.container, ContactDetailFragment.newInstance(contactId));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * A null or empty number gives a dialpad with no arguments and therefore empty digits; any
     * other number starts prefilled.
     */
    protected void showDialpad(String phoneNumber) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_up_enter,
                R.anim.slide_down_exit,
                R.anim.slide_up_enter,
                R.anim.slide_down_exit
        );

        DialerDialpadFragment dialerDialpadFragment = DialerDialpadFragment.create(phoneNumber);
        fragmentTransaction.add(R.id.container, dialerDialpadFragment);

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * When the call comes from one of the overlays, the top back-stack entry is popped first, so
     * the overlay closes before the superclass places the call. Calls from the pager pages leave
     * the back stack alone.
     */
    @Override
    public void callPhoneNumber(@NonNull Fragment fragment, @NonNull String phoneNumber) {
        if (fragment instanceof DialerDialpadFragment || fragment instanceof ContactDetailFragment) {
            getSupportFragmentManager().popBackStack();
        }

        super.callPhoneNumber(fragment, phoneNumber);
    }

    /**
     * Called once in onCreate. Overriding it changes both the pages and the tabs, because the tabs
     * are built from this adapter's count and titles.
     */
    protected SectionsPagerAdapter newSectionsPagerAdapter() {
        return new SectionsPagerAdapter();
    }

    /**
     * Skipped while the activity is finishing, since the dialog would have no live window to show
     * in.
     */
    protected void showAboutDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title is the uppercased app name, a space, then the version name.
        builder.setTitle(getString(R.string.phone_app_name).toUpperCase() + " " + getAppVersionName(this));
        builder.setMessage(R.string.about_sip_stack);
        // The listener is empty; the dialog button dismisses the dialog by itself.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    protected void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices below API 15 close the activity at once, before any layout is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            finish();
            return;
        }
        // With readAgain false, preference defaults are written only the first time, so values the
        // user has changed are left untouched.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_phone, false);

        setContentView(R.layout.activity_dialer);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        final int logo = getLogo();
        // A logo id of 0 means no logo, so the toolbar shows the app name as text instead.
        if (logo == 0) {
            toolbar.setTitle(R.string.phone_app_name);
        } else {
            toolbar.setLogo(logo);
        }
        setSupportActionBar(toolbar);

        SectionsPagerAdapter sectionsPagerAdapter = newSectionsPagerAdapter();

        viewPager = findViewById(R.id.pager);
        dialpadFloatingActionButton = findViewById(R.id.fab_dialpad);
        viewPager.setAdapter(sectionsPagerAdapter);
        final TabLayout tabLayout = findViewById(R.id.tabs);
        // One tab per adapter page, in the same order, so a tab's position always equals its page
        // index.
        for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(sectionsPagerAdapter.getPageTitle(i)));
        }
        // Tab taps move the pager. The other direction, swipes moving the tab indicator, is
        // handled by the TabLayoutOnPageChangeListener added below.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int contentViewWidth = findViewById(android.R.id.content).getWidth();
                // Before the first layout the width is 0 and the FAB position cannot be computed;
                // the FAB stays where it is, but the onPageSelected hook still runs for the page.
                if (contentViewWidth == 0) {
                    DialerActivity.this.onPageSelected(position);
                    return;
                }
                // Worked example: with a 1080 px content width, a 168 px button and density 3,
                // later pages put the button at 1080 - 168 - 72 = 840 px (a 24 dp right margin).
                // The first page centers it at 540 - 84 = 456 px.
                if (viewPager.getCurrentItem() > 0) {
                    dialpadFloatingActionButton
                            .animate()
                            .x(contentViewWidth - dialpadFloatingActionButton.getMeasuredWidth() - 24 * getResources().getDisplayMetrics().density);

                } else {
                    dialpadFloatingActionButton
                            .animate()
                            .x(contentViewWidth / 2 - dialpadFloatingActionButton.getMeasuredWidth() / 2);
                }
                // The hook runs on every page change, after the button animation has started.
                DialerActivity.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Keeps the tab indicator in step with swipes. It is registered after the button listener,
        // so that listener is called first.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        findViewById(R.id.fab_dialpad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null number opens an empty dialpad.
                showDialpad(null);
            }
        });

        // Handled only on first creation. After recreation the fragment manager restores the back
        // stack, so handling the URI again would stack a second dialpad.
        if (savedInstanceState == null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                // Only URIs whose host equals the dialpad host resource are handled. The last path
                // segment becomes the number: a path ending in /12345 prefills 12345, and a URI
                // with no path opens an empty dialpad.
                if (getString(R.string.phone_uri_host_dialpad).equals(uri.getHost())) {
                    String phoneNumber = uri.getLastPathSegment();
                    showDialpad(phoneNumber);
                }
            }
        }
        // Only permissions not yet granted are requested, and nothing is requested when all four
        // are held.
        ArrayList<String> permissionArrayList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            permissionArrayList.add(Manifest.permission.CALL_PHONE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionArrayList.add(Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionArrayList.add(Manifest.permission.WRITE_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionArrayList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionArrayList.size() > 0) {
            // All missing permissions go out in one request, with request code 0.
            ActivityCompat.requestPermissions(this,
                    permissionArrayList.toArray(new String[permissionArrayList.size()]),
                    0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only the first.
        MessagingService.updateTokenRegistration(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only when SipManager reports no call in progress are the audio mode reset to normal and
        // the volume keys returned to the default stream. During a call both are left unchanged.
        if (!SipManager.getInstance(this).isCallStarted()) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Settings and About always stay in the overflow menu, while Search always shows as a
        // toolbar icon. The order values 0, 1 and 2 fix their sequence.
        MenuItemCompat.setShowAsAction(
                menu.add(
                        Menu.NONE,
                        ACTION_SETTINGS,
                        0,
                        R.string.settings),
                MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(
                Menu.NONE,
                ACTION_ABOUT,
                1,
                R.string.about),
                MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(
                Menu.NONE,
                ACTION_SEARCH,
                2,
                R.string.search_contacts)
                .setIcon(R.drawable.ic_search_white_24dp),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids return false, so the selection is not consumed here.
        switch (item.getItemId()) {
            case ACTION_SETTINGS:
                startSettingsActivity();
                return true;
            case ACTION_ABOUT:
                Application.sendGoogleAnalyticsScreenView("/app/about");
                showAboutDialog();
                return true;
            case ACTION_SEARCH:
                startActivity(new Intent(this, ContactSearchActivity.class));
                return true;
            default:
                return false;
        }
    }

    /**
     * Empty hook for subclasses. It is called after every page change, including before the first
     * layout, when the button cannot be placed.
     */
    protected void onPageSelected(int position) {

    }

    /**
     * Pages in order: speed dial, call log, contacts, notifications. As a state pager adapter it
     * may destroy off-screen page fragments and keep only their saved state, so each page must
     * rebuild itself from that state.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter() {
            // Needs the enclosing activity's fragment manager, so the adapter can only be created
            // through an activity instance.
            super(getSupportFragmentManager());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 3 return null. Titles are uppercased in the default locale,
            // so "Contacts" becomes "CONTACTS".
            switch (position) {
                case 0:
                    return getString(R.string.speed_dial).toUpperCase(Locale.getDefault());
                case 1:
                    return getString(R.string.call_log).toUpperCase(Locale.getDefault());
                case 2:
                    return getString(R.string.contacts).toUpperCase(Locale.getDefault());
                case 3:
                    return getString(R.string.notifications).toUpperCase(Locale.getDefault());
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SpeedDialFragment();
                case 1:
                    return new CallLogFragment();
                case 2:
                    return new ContactsFragment();
                case 3:
                    return new NofificationListFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must match the cases in getPageTitle and getItem; a larger count would hand the
            // pager a null fragment.
            return 4;
        }
    }
}
