/*
 * Lets the user filter contacts that have a phone number and belong to a visible group by typing
 * into a SearchView placed in the action bar. Every text change, and each incoming search intent,
 * goes through doSearch. doSearch rebuilds the SQL selection and starts or restarts a single
 * CursorLoader whose cursor feeds a ContactsAdapter. Tapping a result slides a
 * ContactDetailFragment over the list on the back stack. The action bar is hidden while any
 * back-stack entry exists and shown again when the stack empties. Without READ_CONTACTS, doSearch
 * asks for the permission instead of querying.
 */
package com.fennevo.phone.app;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fennevo.phone.R;
import com.fennevo.phone.widget.ContactsAdapter;

public class ContactSearchActivity extends CallerActivity
{
    /**
     * One loader id is shared by every search, so a new query replaces the previous results.
     */
    private static final int LOADER = 0;

    private SearchView searchView;
    private ListView listView;
    private ContactsAdapter adapter;
    private ContactSearchLoaderCallbacks loaderCallbacks;

    @Override
    public void callPhoneNumber(@NonNull Fragment fragment, @NonNull String phoneNumber)
    {
        // A call started from the detail screen first pops that screen, so the fragment is removed
        // before the call is handed on to the superclass.
        if (fragment instanceof ContactDetailFragment)
        {
            getSupportFragmentManager().popBackStack();
        }

        super.callPhoneNumber(fragment, phoneNumber);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                // Closes the soft keyboard before finishing the activity.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_search);

        ActionBar actionBar = getSupportActionBar();
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        // The SearchView uses the action bar's themed context, so it is styled like the bar it
        // sits in.
        searchView = new SearchView(actionBar.getThemedContext());
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, ContactSearchActivity.class)));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling. Results
                // already follow every keystroke through onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                doSearch(newText);
                return true;
            }
        });

        actionBar.setCustomView(searchView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

        listView = findViewById(R.id.list);
        adapter = new ContactsAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showContactDetail(id);
            }
        });

        loaderCallbacks = new ContactSearchLoaderCallbacks();

        // Keeps the search bar out of sight while a detail fragment is stacked above the list.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    getSupportActionBar().show();
                }
                else {
                    getSupportActionBar().hide();
                }
            }
        });

        handleIntent();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Application.sendGoogleAnalyticsScreenView("/app/contact_search");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes getIntent return the new intent, which handleIntent reads.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // doSearch asked for READ_CONTACTS instead of querying; once it is granted the search runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            doSearch(searchView.getQuery().toString());
        }
    }

    @Override
    public void showContactDetail(long contactId)
    {
        Application.sendGoogleAnalyticsScreenView("/app/contact_detail");

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The same enter and exit animations are used for the push and for the pop when the back
        // stack is unwound.
        transaction.setCustomAnimations(R.anim.slide_up_enter, R.anim.slide_down_exit, R.anim.slide_up_enter, R.anim.slide_down_exit);
        // add rather than replace keeps the list and its loader in place underneath.
        // addToBackStack lets back or popBackStack remove only the fragment.
        transaction.add(R.id.container, ContactDetailFragment.newInstance(contactId));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private class ContactSearchLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
    {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // The selection and its arguments come from the Bundle built by doSearch. A search
            // without a name has no selectionArgs entry, which reads back as null. Rows are
            // ordered by display name using the device locale's collation.
            return new CursorLoader(
                    ContactSearchActivity.this, ContactsContract.Contacts.CONTENT_URI,
                    ContactsAdapter.PROJECTION,
                    args.getString("selection"),
                    args.getStringArray("selectionArgs"),
                    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            adapter.changeCursor(null);
        }
    }

    private void handleIntent()
    {
        Intent intent = getIntent();

        // A search intent fills in the field without submitting and runs that query. Any other
        // launch lists every matching contact with no name filter.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);

            searchView.setQuery(query, false);
            doSearch(query);
        }
        else
        {
            doSearch(null);
        }
    }

    private void doSearch(String phrase)
    {
        Bundle args = new Bundle();
        // For example, the phrase "ann" adds AND (display_name LIKE ? COLLATE NOCASE) with the
        // argument "%ann%". This matches any name containing ann regardless of case, and the
        // phrase is bound as an argument rather than pasted into the SQL. A null or empty phrase
        // keeps only the phone-number and visible-group conditions.
        String selection = "(" + Contacts.HAS_PHONE_NUMBER + " > 0)" + " AND (" + Contacts.IN_VISIBLE_GROUP + " = 1)";

        if (phrase != null && phrase.length() > 0)
        {
            selection = selection + " AND (" + Contacts.DISPLAY_NAME + " LIKE ? COLLATE NOCASE)";
            args.putStringArray("selectionArgs", new String[] {"%" + phrase + "%"});
        }

        args.putString("selection", selection);

        if (ContextCompat.checkSelfPermission(ContactSearchActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            LoaderManager loaderManager = getSupportLoaderManager();
            Loader<Cursor> loader = loaderManager.getLoader(LOADER);

            // initLoader would reuse an existing loader and ignore the new arguments, so later
            // searches restart it to run the new selection.
            if (loader == null)
            {
                loaderManager.initLoader(LOADER, args, loaderCallbacks);
            }
            else
            {
                loaderManager.restartLoader(LOADER, args, loaderCallbacks);
            }
        }
        else
        {
            // No query runs until the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }
}
