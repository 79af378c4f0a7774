/*
 * Names shared by the provider and the database helper: the authority, read from a string
 * resource, together with the notifications table name, its column names and the SQL that creates
 * or drops the table.
 */
package com.fennevo.phone.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.fennevo.phone.R;

public final class MailboxContract {

    /**
     * Reads the resource on each call, which is why a Context is required; the provider calls it
     * three times in onCreate.
     */
    public static String getAuthority(@NonNull Context context) {
        return context.getString(R.string.phone_provider_authority_mailbox);
    }

    private MailboxContract() {
    }

    /**
     * Implementing BaseColumns supplies the _ID column name used as the primary key.
     */
    public static final class Notifications implements BaseColumns {

        private Notifications() {
        }

        public static Uri getUri(@NonNull Context context) {
            return Uri.parse("content://" + getAuthority(context) + "/" + TABLE_NAME);
        }

        public static final String TABLE_NAME = "notifications";

        public static final String DATE = "date";
        public static final String READED = "readed";
        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String CMD0 = "cmd0";
        public static final String CMD1 = "cmd1";
        public static final String CMD2 = "cmd2";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * _id is INTEGER PRIMARY KEY, so SQLite assigns it on insert and the provider puts it in
         * the new row's URI; date defaults to the insert time when a caller omits it.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY" +
                "," + DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                "," + READED + " BOOLEAN" +
                "," + TITLE + " TEXT" +
                "," + BODY + " TEXT" +
                "," + CMD0 + " TEXT" +
                "," + CMD1 + " TEXT" +
                "," + CMD2 + " TEXT" +
                ")";
    }
}
