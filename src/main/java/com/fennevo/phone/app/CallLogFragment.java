/*
 * Shows the device call log newest first and lets the user act on each entry. On every start a
 * cursor loader queries the call log with a fixed projection sorted by date descending, and the
 * finished cursor feeds a CursorAdapter whose rows keep their views and current number in a
 * Holder. Tapping a row that has a number toggles its action strip; Call and the photo go through
 * the hosting activity's delegate, while Add opens the system contact editor. Contact thumbnails
 * load asynchronously and are applied only if the row still shows the same contact.
 */
package com.fennevo.phone.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import com.fennevo.phone.R;
import com.fennevo.phone.content.CallLogContract;
import com.fennevo.phone.content.contacts.Contact;
import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.content.contacts.Phone;
import com.fennevo.phone.content.contacts.PhoneLookup;
import com.fennevo.phone.graphics.LetterTileDrawable;
import com.fennevo.phone.util.DateUtils;

public class CallLogFragment extends CallerListFragment {
    /**
     * One callbacks instance serves both the first init and every restart of the loader.
     */
    private CallsLoaderCallbacks callLogLoaderCallbacks = new CallsLoaderCallbacks();

    /**
     * Created in onAttach with no cursor; rows appear only once onLoadFinished swaps a cursor in.
     */
    private CallsAdapter adapter;

    /**
     * Loader id used both to look up an existing loader and to choose between init and restart.
     */
    private static final int CALLS_LOADER = 0;

    private static final String SEARCH = "search";

    /**
     * Every column bindView reads by name must be listed here, since getColumnIndex returns -1 for
     * a column the cursor lacks; CursorAdapter also needs the _id column.
     */
    private static final String[] CALLS_PROJECTION = { "_id", "number", "date", "duration", "type",
            "name", "numbertype", "numberlabel", "lookup_uri" };
 
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.adapter = new CallsAdapter(activity);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setting the empty text first creates the list's empty view; the cast below relies on
        // that view being a TextView, as the default ListFragment layout provides.
        setEmptyText(getString(R.string.no_items));
        TextView emptyTextView = (TextView) getListView().getEmptyView();
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        emptyTextView.setTypeface(null, Typeface.BOLD);
    }

    @Override
    public void onStart() {
        super.onStart();

        final ListView listView = getListView();
        // No list divider; rows have their own separator, shown only while their actions are
        // expanded.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Nested scrolling, available from Lollipop, passes list scrolls to a nested-scrolling
            // parent such as the app bar's coordinator.
            listView.setNestedScrollingEnabled(true);
        }

        // Reloading on every start re-queries the call log, so calls made while the fragment was
        // stopped show up when it returns.
        reloadData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Holder holder = (Holder) v.getTag();

        // Rows with no number, such as private callers, cannot be called, so they never expand.
        if (TextUtils.isEmpty(holder.number)) return;

        // Any state other than VISIBLE counts as collapsed; the separator always follows the
        // action strip.
        if (holder.actionsViewGroup.getVisibility() != View.VISIBLE) {
            holder.actionsViewGroup.setVisibility(View.VISIBLE);
            holder.separatorView.setVisibility(View.VISIBLE);
        } else {
            holder.actionsViewGroup.setVisibility(View.GONE);
            holder.separatorView.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout appBarLayout = l.getRootView().findViewById(R.id.app_bar_layout);
            if (appBarLayout != null) {
                // Collapses the app bar at once, without animation, then redraws the list; this
                // step runs only from Lollipop on.
                appBarLayout.setExpanded(false, false);
            }
            l.invalidate();
        }
    }

    private void reloadData() {
        // The CursorLoader is built with the activity as its context, so nothing loads while
        // detached.
        if (getActivity() == null) return;

        final LoaderManager loaderManager = getLoaderManager();
        Loader<Cursor> loader = loaderManager.getLoader(CALLS_LOADER);

        // The first start creates the loader; later starts restart it, which drops the old query
        // and runs a new one.
        if (loader == null) {
            loaderManager.initLoader(CALLS_LOADER, null, callLogLoaderCallbacks);
        } else {
            loaderManager.restartLoader(CALLS_LOADER, null, callLogLoaderCallbacks);
        }
    }

    /**
     * Views and current row data for one list item; it also receives thumbnail callbacks for that
     * item.
     */
    private static class Holder implements Contact.BitmapLoadCompletion {
        TextView nameTextView;
        TextView infoTextView;
        TextView callTextView;
        TextView addTextView;
        View separatorView;
        ImageView photoImageView;
        ViewGroup actionsViewGroup;
        String number;
        String lookup;
        /**
         * The thumbnail URI this row is waiting for; bindView clears it and sets it again on each
         * bind.
         */
        Uri photoUri;

        @Override
        public void onBitmapLoaded(@NonNull Uri uri, @Nullable Bitmap bitmap) {
            // A bitmap that arrives after the view was rebound carries a URI that no longer equals
            // photoUri and is dropped, so a recycled row does not show another contact's photo; a
            // null bitmap leaves the letter tile in place.
            if (bitmap != null && uri.equals(photoUri)) {
                final Resources resources = photoImageView.getResources();
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(photoImageView.getContext().getResources(), bitmap);
                roundedBitmapDrawable.setCornerRadius(resources.getDimension(R.dimen.list_view_item_call_photo_side));
                photoImageView.setImageDrawable(roundedBitmapDrawable);
            }
        }
    }

    private class CallsAdapter extends CursorAdapter {
        private CallsAdapter(Context context) {
            // No cursor and no auto-requery; the loader delivers and replaces cursors through
            // changeCursor.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, final Cursor cursor, ViewGroup parent) {
            final View view = LayoutInflater.from(context).inflate(R.layout.list_view_item_call, null);
            final Holder holder = new Holder();

            holder.photoImageView = view.findViewById(R.id.photo);
            holder.nameTextView = view.findViewById(R.id.name);
            holder.infoTextView = view.findViewById(R.id.info);
            holder.actionsViewGroup = view.findViewById(R.id.actions);
            holder.callTextView = view.findViewById(R.id.call);
            holder.addTextView = view.findViewById(R.id.add);
            holder.separatorView = view.findViewById(R.id.separator);

            // Listeners are attached once per inflated view and read holder.number when clicked,
            // so they act on whichever row the recycled view currently shows.
            holder.callTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.number == null) return;
                    Application.sendGoogleAnalyticsEvent("call_log", "call", null, null);
                    callPhoneNumber(holder.number);
                }
            });

            holder.addTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.number == null) return;
                    Application.sendGoogleAnalyticsEvent("call_log", "add_contact", null, null);
                    // Insert-or-edit lets the user add the number to a new or an existing contact,
                    // with the phone field filled in.
                    final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, holder.number);
                    // A failure to start the editor, such as no app handling the intent, is caught
                    // and ignored.
                    try {
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });

            holder.photoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.number == null) return;
                    // The lookup by number runs synchronously in the click handler; with no
                    // matching contact nothing opens.
                    final PhoneLookup phoneLookup = ContactsDAO.lookupPhone(view.getContext(), holder.number);
                    if (phoneLookup != null) {
                        final long contactId = phoneLookup.getId();
                        showContactDetail(contactId);
                    }
                }
            });

            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            final Holder holder = (Holder) view.getTag();
            // Resets state a recycled view may carry over; every row binds collapsed, and a
            // thumbnail still loading for the previous row no longer matches.
            holder.actionsViewGroup.setVisibility(View.GONE);
            holder.addTextView.setVisibility(View.GONE);
            holder.separatorView.setVisibility(View.GONE);
            holder.photoUri = null;

            // The cached name picks the branch below: named rows show number type and date,
            // unnamed rows show the number or a private label.
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            holder.number = cursor.getString(cursor.getColumnIndex("number"));
            holder.lookup = cursor.getString(cursor.getColumnIndex("lookup_uri"));

            LetterTileDrawable letterTileDrawable = new LetterTileDrawable(context.getResources());
            letterTileDrawable.setCircular(true);

            if (!TextUtils.isEmpty(name)) {
                holder.nameTextView.setText(name);

                String detail = Phone.getTypeString(context, cursor.getInt(cursor.getColumnIndex("numbertype")), cursor.getString(cursor.getColumnIndex("numberlabel")));


                // add date and time
                StringBuilder dateString = new StringBuilder(detail);
                // The date is lowercased only when it follows the type text. Example: type text
                // Mobile and a date string Yesterday give "Mobile, yesterday"; an empty type gives
                // just "Yesterday".
                if (dateString.length() > 0) {
                    dateString.append(", ");
                    dateString.append(DateUtils.humanReadableString(context, cursor.getLong(cursor.getColumnIndex("date"))).toLowerCase());
                } else {
                    dateString.append(DateUtils.humanReadableString(context, cursor.getLong(cursor.getColumnIndex("date"))));
                }

                holder.infoTextView.setText(dateString);

                letterTileDrawable.setContactDetails(name, holder.lookup);
                holder.photoImageView.setImageDrawable(letterTileDrawable);
            } else {
                // no name
                if (!TextUtils.isEmpty(holder.number)) {
                    holder.nameTextView.setText(holder.number);

                    // Add is offered only for rows with a number but no contact name; its
                    // visibility also picks the call label in the switch below, so this must run
                    // before it.
                    holder.addTextView.setVisibility(View.VISIBLE);
                } else {
                    // An empty number is shown as a private caller: no Add button, and
                    // onListItemClick will not expand the row.
                    holder.nameTextView.setText(R.string.private_number);
                }

                holder.infoTextView.setText(DateUtils.humanReadableString(context, cursor.getLong(cursor.getColumnIndex("date"))));
                letterTileDrawable.setContactDetails(" ", holder.lookup);
            }
            holder.photoImageView.setImageDrawable(letterTileDrawable);

            // Rows offering Add get "Call" instead of "Return call".
            switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                // missed
                case CallLogContract.Calls.MISSED_TYPE: {
                    if (holder.addTextView.getVisibility() != View.VISIBLE) {
                        holder.callTextView.setText(R.string.return_call);
                    } else {
                        holder.callTextView.setText(R.string.call_verb);
                    }
                    holder.infoTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_missed_small, 0, 0, 0);
                }
                break;

                // incoming
                case CallLogContract.Calls.INCOMING_TYPE: {
                    if (holder.addTextView.getVisibility() != View.VISIBLE) {
                        holder.callTextView.setText(R.string.return_call);
                    } else {
                        holder.callTextView.setText(R.string.call_verb);
                    }
                    holder.infoTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_incoming_small, 0, 0, 0);
                }
                break;

                // outgoing
                case CallLogContract.Calls.OUTGOING_TYPE: {
                    // Outgoing rows always say Call, whether or not Add is shown.
                    holder.callTextView.setText(R.string.call_verb);
                    holder.infoTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_outgoing_small, 0, 0, 0);
                }

                break;
                default: {
                    holder.callTextView.setText(R.string.call_verb);
                    // Unknown call types clear the icon, so a recycled view does not keep the
                    // previous row's call-direction icon.
                    holder.infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            // Only rows with a contact lookup URI fetch a thumbnail; the returned URI is stored so
            // onBitmapLoaded can tell whether a late result still belongs to this row.
            if (holder.lookup != null) {
                final Uri uri = Uri.parse(holder.lookup);
                if (uri != null) {
                    holder.photoUri = Contact.loadThumnail(context.getContentResolver(), uri, holder);
                }
            }
        }
    }

    private class CallsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries every call-log row, with no selection, newest first by date.
            return new CursorLoader(getActivity(), CallLogContract.Calls.getUri(getContext()),
                    CALLS_PROJECTION,
                    null,
                    null,
                    "date DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // changeCursor swaps in the new cursor and closes the old one.
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor before the loader closes it keeps the list from reading a closed
            // cursor.
            adapter.changeCursor(null);
        }
    }
}
