/*
 * Shows every contact that has a phone number and belongs to a visible group, sorted by display
 * name, as a fast-scrolling list. The adapter is created and attached in onAttach. Each onStart
 * styles the list, then starts or restarts a single loader whose cursor replaces the adapter's
 * data. A tapped row's id is passed to showContactDetail.
 */
package com.fennevo.phone.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fennevo.phone.widget.ContactsAdapter;

public class ContactsFragment extends CallerListFragment
{
    /** Loader Identifiers */
    private static final int CONTACTS_LOADER = 0;

    /** Field Attributes */
    private ContactsAdapter adapter;
    /**
     * Created along with the fragment, so the same callbacks object serves every init and restart.
     */
    private ContactsLoaderCallbacks contactsLoaderCallbacks = new ContactsLoaderCallbacks();

    public ContactsFragment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The adapter exists before onStart, which is when the loader may first deliver a cursor
        // into it.
        adapter = new ContactsAdapter(activity);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        showContactDetail(id);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ListView listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Nested scrolling needs Lollipop. It lets the list take part in a parent view's nested
        // scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            listView.setNestedScrollingEnabled(true);
        }

        reloadData();
    }

    /**
     * Returns silently when the fragment is detached or READ_CONTACTS is not granted, leaving the
     * list as it was; the next onStart checks again. Otherwise it restarts an existing loader, so
     * every start runs a fresh query.
     */
    private void reloadData()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        LoaderManager loaderManager = getLoaderManager();
        Loader<Cursor> loader = loaderManager.getLoader(CONTACTS_LOADER);

        if (loader == null)
        {
            loaderManager.initLoader(CONTACTS_LOADER, null, contactsLoaderCallbacks);
        }
        else
        {
            loaderManager.restartLoader(CONTACTS_LOADER, null, contactsLoaderCallbacks);
        }
    }

    private class ContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
    {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Uses the same filter and localized sort as the search screen but with no name
            // condition, so no selection arguments are needed.
            return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
                    ContactsAdapter.PROJECTION,
                    Contacts.HAS_PHONE_NUMBER + " > 0" + " AND " + Contacts.IN_VISIBLE_GROUP + " = 1",
                    null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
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
}
