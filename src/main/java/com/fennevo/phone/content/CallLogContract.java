/*
 * Defines the call-log schema used by the provider, the database helper and callers: column names,
 * call type codes, table name, default sort, create and drop SQL, and the content URI. _ID is
 * declared INTEGER PRIMARY KEY, so it aliases the SQLite rowid, which the provider's insert
 * returns as the new id. DATE is declared DATETIME but is written as a long millisecond value.
 */
package com.fennevo.phone.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.fennevo.phone.R;

public final class CallLogContract {

	/**
	 * Read from a string resource on each call; every URI and MIME type in this package is built
	 * from it.
	 */
	public static String getAuthority(@NonNull Context context) {
		return context.getString(R.string.phone_provider_authority_call_log);
	}

	public static final class Calls implements BaseColumns {
		
		// columns
		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String TYPE = "type";
		/**
		 * The CACHED_ columns hold contact data copied in when the row is written, as
		 * CallLog.logCall does. They are not updated if the contact changes later.
		 */
		public static final String CACHED_NAME = "name";
		public static final String CACHED_NUMBER_TYPE = "numbertype";
		public static final String CACHED_NUMBER_LABEL = "numberlabel";
		public static final String CACHED_LOOKUP_URI = "lookup_uri";
		public static final String CACHED_PHOTO_ID = "photo_id";
		
		// types
		public static final int INCOMING_TYPE = 1;
		/**
		 * Values of the TYPE column; SpeedDialFragment filters on OUTGOING_TYPE, and
		 * CallLog.logMissedCall writes MISSED_TYPE.
		 */
		public static final int OUTGOING_TYPE = 2;
		public static final int MISSED_TYPE = 3;
		
		// general
		public static final String TABLE_NAME = "calls";
		/**
		 * Newest call first.
		 */
		public static final String DEFAULT_SORT_ORDER = CallLogContract.Calls.DATE + " DESC";
		
		// sql
		public static final String SQL_CREATE = ""
			 + "CREATE TABLE IF NOT EXISTS " + CallLogContract.Calls.TABLE_NAME + " ("
			 + CallLogContract.Calls._ID + " INTEGER PRIMARY KEY NOT NULL,"
			 + CallLogContract.Calls.NUMBER + " TEXT NOT NULL,"
			 + CallLogContract.Calls.DATE + " DATETIME NOT NULL,"
			 + CallLogContract.Calls.DURATION + " INTEGER NOT NULL,"
			 + CallLogContract.Calls.TYPE + " INTEGER NOT NULL,"
			 + CallLogContract.Calls.CACHED_NAME + " TEXT,"
			 + CallLogContract.Calls.CACHED_NUMBER_TYPE + " INTEGER,"
			 + CallLogContract.Calls.CACHED_NUMBER_LABEL + " TEXT,"
			 + CallLogContract.Calls.CACHED_LOOKUP_URI + " TEXT,"
			 + CallLogContract.Calls.CACHED_PHOTO_ID + " INTEGER)"
		 ;
		
		public static final String SQL_DROP = ""
			 + "DROP TABLE IF EXISTS " + CallLogContract.Calls.TABLE_NAME
		 ;
		
		// helper methods
		public static Uri getUri(@NonNull Context context) {
			return Uri.parse("content://" + CallLogContract.getAuthority(context) + "/" + CallLogContract.Calls.TABLE_NAME);
		}
		
		private Calls() { }
	}

	private CallLogContract() { }
}
