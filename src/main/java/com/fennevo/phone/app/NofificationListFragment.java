/*
 * Shows the mailbox notifications as a list, newest first, with unread titles in bold, and opens a
 * tapped row through a view intent. onAttach creates the CursorAdapter with no cursor.
 * onCreateView starts or restarts loader 0, whose callbacks build a CursorLoader sorted by date
 * and pass each finished cursor to the adapter. A tap builds a URI from the phone scheme, the
 * notification host and the row id, the same form that NotificationActivity.getNotificationId
 * accepts.
 */
package com.fennevo.phone.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fennevo.phone.R;
import com.fennevo.phone.content.MailboxContract;

public class NofificationListFragment extends ListFragment {
	/**
	 * The one loader id, used both to look up an existing loader and to start or restart it.
	 */
	private static final int LOADER = 0;

	private Adapter adapter;
	private LoaderCallbacks loaderCallbacks = new LoaderCallbacks();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter starts with no cursor, so no rows appear until onLoadFinished gives it one;
		// the loader callbacks use this field.
		adapter = new Adapter(activity);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		LoaderManager loaderManager = getLoaderManager();
		Loader<Cursor> loader = loaderManager.getLoader(LOADER);
		// If the view is recreated while the loader still exists, restartLoader runs a fresh
		// query; otherwise initLoader creates the loader.
		if (loader == null) {
			loaderManager.initLoader(LOADER, null, loaderCallbacks);
		} else {
			loaderManager.restartLoader(LOADER, null, loaderCallbacks);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here rather than in onCreateView because the empty text needs the list content view
		// that super.onCreateView has already built.
		setEmptyText(getActivity().getString(R.string.no_notifications));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.phone_uri_scheme));
		builder.authority(getString(R.string.phone_uri_host_notification));
		builder.appendPath(Long.toString(id));

		// If no activity handles the URI, the exception is swallowed and the tap does nothing.
		try {
			l.getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, builder.build()));
		} catch (Exception ex) {
			// Ignore
		}
	}

	static private class Adapter extends CursorAdapter {
		public Adapter(Context context) {
			// No cursor and no auto-requery; the loader supplies and refreshes the cursor.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.list_view_notification, null);
			Holder holder = new Holder();
			holder.textView = v.findViewById(R.id.text);
			// The holder stored as the view's tag lets bindView reach the title view without
			// calling findViewById again.
			v.setTag(holder);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Holder holder = (Holder) view.getTag();

			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			holder.textView.setText(title);

			int readed = cursor.getInt(cursor
					.getColumnIndex("readed"));

			// A readed value of 0 means unread and shows bold; any other value shows normal. Both
			// branches set the typeface because recycled rows keep their old style.
			if (readed == 0) {
				holder.textView.setTypeface(null, Typeface.BOLD);
			} else {
				holder.textView.setTypeface(null, Typeface.NORMAL);
			}
		}
	}

	static private class Holder {
		TextView textView;
	}

	private class LoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			FragmentActivity context = getActivity();

			// Queries all columns of every notification, with no selection, ordered by the date
			// column in descending order.
			return new CursorLoader(context,
					MailboxContract.Notifications.getUri(context), null, null,
					null, "date DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// changeCursor also closes the cursor it replaces.
			adapter.changeCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the cursor before the loader releases it, so the list never reads a closed
			// cursor.
			adapter.changeCursor(null);
		}
	}
}
