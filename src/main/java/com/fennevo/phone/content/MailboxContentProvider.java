/*
 * Exposes one SQLite table of notifications through Android's content-provider interface. onCreate
 * opens a writable database through MailboxDatabaseHelper and registers two URI patterns under the
 * authority from MailboxContract: the table itself, and the table followed by a numeric id.
 * getType, insert, query, update and delete each match the incoming URI against those patterns and
 * run the matching database call. A URI that matches neither pattern yields null from getType,
 * insert and query, and 0 from update and delete. Successful writes call notifyChange on the URI,
 * and query registers its cursor on the URI, so observers of the table see every change made here.
 */
package com.fennevo.phone.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MailboxContentProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher: NOTIFICATIONS for the whole table, NOTIFICATION_ID for
     * "notifications/<number>".
     */
    public static final int NOTIFICATIONS = 10;
    public static final int NOTIFICATION_ID = 11;
    private SQLiteDatabase database;
    /**
     * Built with NO_MATCH, so unregistered URIs match to -1, which no switch in this class
     * handles.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * MIME type prefixes built in onCreate; getType appends the table name to them.
     */
    private String multipleItemsTypeRoot;
    private String itemTypeRoot;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        MailboxDatabaseHelper helper = new MailboxDatabaseHelper(context);
        // If opening fails, onCreate returns before any URI is registered, so database stays null
        // and every later call falls through its switch without touching it.
        try {
            database = helper.getWritableDatabase();
        } catch (Exception ex) {
            return false;
        }

        String authority = MailboxContract.getAuthority(context);
        uriMatcher.addURI(authority, MailboxContract.Notifications.TABLE_NAME, NOTIFICATIONS);
        // "#" matches only a numeric segment, so "notifications/abc" matches neither pattern.
        uriMatcher.addURI(authority, MailboxContract.Notifications.TABLE_NAME + "/#", NOTIFICATION_ID);

        // For an authority "a.b", getType would return
        // "vnd.android.cursor.dir/vnd.a.b.notifications" for the table URI.
        multipleItemsTypeRoot = "vnd.android.cursor.dir/vnd." + MailboxContract.getAuthority(context) + ".";
        itemTypeRoot = "vnd.android.cursor.item/vnd." + MailboxContract.getAuthority(context) + ".";
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case NOTIFICATIONS:
                return multipleItemsTypeRoot + MailboxContract.Notifications.TABLE_NAME;
            case NOTIFICATION_ID:
                return itemTypeRoot + MailboxContract.Notifications.TABLE_NAME;
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @NonNull ContentValues values) {
        long id;

        // Only the table URI accepts inserts; an id URI takes the default branch and gets -1, the
        // same value SQLiteDatabase.insert returns on failure.
        switch (uriMatcher.match(uri)) {
            case NOTIFICATIONS:
                id = database.insert(MailboxContract.Notifications.TABLE_NAME, null, values);
                break;
            default:
                id = -1;
        }

        if (id != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, Long.toString(id));
        }

        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case NOTIFICATIONS:
                // Without a caller order, rows come back by ascending _id.
                if (null == sortOrder) {
                    sortOrder = BaseColumns._ID + " ASC";
                }
                // The leading true makes this SELECT DISTINCT; the null limit returns every
                // matching row.
                cursor = database.query(true, MailboxContract.Notifications.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case NOTIFICATION_ID:
                // For an id URI the caller's selection and arguments are replaced, not combined,
                // so only the last path segment picks the row.
                selection = BaseColumns._ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                if (null == sortOrder) {
                    sortOrder = BaseColumns._ID + " ASC";
                }
                cursor = database.query(true, MailboxContract.Notifications.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
        }

        // cursor is still null when the URI matched neither pattern.
        if (null != cursor) {
            // Ties the cursor to the request URI, so the notifyChange calls in insert, update and
            // delete reach anyone observing it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @NonNull ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case NOTIFICATIONS:
                // Applies the caller's selection; a null selection updates every row.
                count = database.update(MailboxContract.Notifications.TABLE_NAME, values, selection, selectionArgs);
                break;
            case NOTIFICATION_ID:
                // As in query, the id from the path replaces any caller selection.
                selection = BaseColumns._ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                count = database.update(MailboxContract.Notifications.TABLE_NAME, values, selection, selectionArgs);
                break;
        }
        // Observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case NOTIFICATIONS:
                // A null selection here deletes every row in the table.
                count = database.delete(MailboxContract.Notifications.TABLE_NAME, selection, selectionArgs);
                break;
            case NOTIFICATION_ID:
                selection = BaseColumns._ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                count = database.delete(MailboxContract.Notifications.TABLE_NAME, selection, selectionArgs);
                break;
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
