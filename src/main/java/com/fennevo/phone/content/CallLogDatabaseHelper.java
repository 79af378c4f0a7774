/*
 * Creates and opens call_log.sqlite with the calls table from CallLogContract. Any version change
 * drops the table and creates it again, which discards every logged call.
 */
package com.fennevo.phone.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

public final class CallLogDatabaseHelper extends SQLiteOpenHelper {

	public final static String DATABASE_NAME = "call_log.sqlite";
	/**
	 * Raising this runs onUpgrade, which deletes every stored call.
	 */
	public final static int DATABASE_VERSION = 1;

	public CallLogDatabaseHelper(@NonNull Context context) {
		super(context, CallLogDatabaseHelper.DATABASE_NAME, null, CallLogDatabaseHelper.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CallLogContract.Calls.SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(CallLogContract.Calls.SQL_DROP);
		db.execSQL(CallLogContract.Calls.SQL_CREATE);
	}

}
