/*
 * Opens or creates the database file mailbox.sqlite at version 1 and creates the notifications
 * table from MailboxContract the first time the file is made.
 */
package com.fennevo.phone.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

public final class MailboxDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "mailbox.sqlite";
    public static final int DATABASE_VERSION = 1;

    public MailboxDatabaseHelper(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MailboxContract.Notifications.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
