/*
 * Serves the calls table of the call-log SQLite database through content URIs. UriMatcher sends
 * each request either to the whole table or to one row by id. onCreate opens one writable database
 * for the provider's lifetime and registers both URI patterns and MIME type roots under the
 * configured authority. Each successful insert, update or delete notifies observers of the request
 * URI, and query cursors watch that same URI, so loaders reading it query again after a change.
 */
package com.fennevo.phone.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

public class CallLogContentProvider extends ContentProvider {

	public static final int CALLS = 10;
	public static final int CALL_ID = 11;

	private UriMatcher uriMatcher;
	private SQLiteDatabase database;
	private String multipleItemsTypeRoot;
	private String itemTypeRoot;

	public CallLogContentProvider() {
		super();

		// The matcher starts empty; patterns are added in onCreate, where the authority can be
		// read from the context.
		this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}

	@Override
	public boolean onCreate() {

		Context context = getContext();
		CallLogDatabaseHelper databaseHelper = new CallLogDatabaseHelper(context);

		try {
			this.database = databaseHelper.getWritableDatabase();
		}
		catch (Exception ex) {
			// When the database can't be opened, the provider reports that it failed to start. No
			// URI patterns are registered, so later requests match nothing: queries and inserts
			// return null, and updates and deletes return 0.
			return false;
		}

		String authority = CallLogContract.getAuthority(context);

		this.uriMatcher.addURI(authority, CallLogContract.Calls.TABLE_NAME, CallLogContentProvider.CALLS);
		this.uriMatcher.addURI(authority, CallLogContract.Calls.TABLE_NAME + "/#", CallLogContentProvider.CALL_ID);

		// For an authority A, getType returns vnd.android.cursor.dir/vnd.A.calls for the table and
		// vnd.android.cursor.item/vnd.A.calls for a row.
		this.multipleItemsTypeRoot = "vnd.android.cursor.dir/vnd." + CallLogContract.getAuthority(context) + '.';
		this.itemTypeRoot = "vnd.android.cursor.item/vnd." + CallLogContract.getAuthority(context) + '.';

		return true;
	}

	@Override
	public String getType(@NonNull Uri uri) {

		switch (this.uriMatcher.match(uri)) {

			case CallLogContentProvider.CALLS:
				return this.multipleItemsTypeRoot + CallLogContract.Calls.TABLE_NAME;

			case CallLogContentProvider.CALL_ID:
				return this.itemTypeRoot + CallLogContract.Calls.TABLE_NAME;

			default:
				return null;
		}
	}

	@Override
	public Uri insert(@NonNull Uri uri, @NonNull ContentValues contentValues) {

		// Only the table URI accepts inserts. A row URI, an unknown URI or a failed SQLite insert
		// leaves lastId at -1, and null is returned.
		long lastId = -1;

		switch (this.uriMatcher.match(uri)) {

			case CallLogContentProvider.CALLS:
				lastId = this.database.insert(CallLogContract.Calls.TABLE_NAME, null, contentValues);
				break;
		}

		if (lastId != -1) {
			getContext().getContentResolver().notifyChange(uri, null);

			// Returns the new row's URI; for example, id 42 turns .../calls into .../calls/42.
			return Uri.withAppendedPath(uri, Long.toString(lastId));
		}

		return null;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		switch (this.uriMatcher.match(uri)) {

			case CallLogContentProvider.CALLS:
				// With no sort order given, rows come back by ascending id.
				if (sortOrder == null) {
					sortOrder = CallLogContract.Calls._ID + " ASC";
				}
				// The leading true makes this a SELECT DISTINCT over the projected columns.
				cursor = this.database.query(true, CallLogContract.Calls.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);
				break;

			case CallLogContentProvider.CALL_ID:
				// For a row URI, the caller's selection and arguments are replaced by a match on
				// the id in the last path segment.
				selection = CallLogContract.Calls._ID + "=?";
				selectionArgs = new String[] { uri.getLastPathSegment() };
				if (sortOrder == null) {
					sortOrder = CallLogContract.Calls._ID + " ASC";
				}
				cursor = this.database.query(true, CallLogContract.Calls.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);
				break;
		}

		if (cursor != null) {
			// Make sure that a potential listener is getting update notifications
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	@Override
	public int update(@NonNull Uri uri, @NonNull ContentValues contentValues, String selection, String[] selectionArgs) {

		int updatedCount = 0;

		switch (this.uriMatcher.match(uri)) {

			// Table-wide updates and deletes apply the caller's selection, so a null selection
			// affects every row.
			case CallLogContentProvider.CALLS:
				updatedCount = this.database.update(CallLogContract.Calls.TABLE_NAME, contentValues, selection, selectionArgs);
				break;

			case CallLogContentProvider.CALL_ID:
				selection = CallLogContract.Calls._ID + "=?";
				selectionArgs = new String[] { uri.getLastPathSegment() };
				updatedCount = this.database.update(CallLogContract.Calls.TABLE_NAME, contentValues, selection, selectionArgs);
				break;
		}

		// Observers are notified only when rows actually changed, so an update that matches
		// nothing triggers no re-query.
		if (updatedCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updatedCount;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

		int deletedCount = 0;

		switch (this.uriMatcher.match(uri)) {

			case CallLogContentProvider.CALLS:
				deletedCount = this.database.delete(CallLogContract.Calls.TABLE_NAME, selection, selectionArgs);
				break;

			case CallLogContentProvider.CALL_ID:
				selection = CallLogContract.Calls._ID + "=?";
				selectionArgs = new String[] { uri.getLastPathSegment() };
				deletedCount = this.database.delete(CallLogContract.Calls.TABLE_NAME, selection, selectionArgs);
				break;
		}

		if (deletedCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return deletedCount;
	}
}
