/*
 * Holds the first row of a phone-number lookup against the contacts provider, filled field by
 * field from a cursor queried with PHONE_LOOKUP_PROJECTION. Type strings are delegated to Phone,
 * and getLookupUri rebuilds a contact URI from the stored lookup key.
 */
package com.fennevo.phone.content.contacts;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PhoneLookup {
    /**
     * Every column the lookup reads by name must be listed here, since the query returns only
     * these columns.
     */
    public static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.LOOKUP_KEY,
            ContactsContract.PhoneLookup.PHOTO_ID,
            ContactsContract.PhoneLookup.TYPE,
            ContactsContract.PhoneLookup.LABEL,
            ContactsContract.PhoneLookup.NUMBER,
    };

    protected long id;
    protected String lookupKey;
    protected long photoId;
    protected int type;
    protected String label;

    /**
     * Protected: instances come from package code that assigns the fields directly.
     */
    protected PhoneLookup() {}

    @NonNull
    public static String getTypeString(@NonNull final Context context, final int type, final String label) {
        return Phone.getTypeString(context, type, label);
    }

    public long getId() { return id; }

    protected String displayName;
    public String getDisplayName() { return displayName; }

    protected String number;
    public String getLookupKey() { return lookupKey; }

    public long getPhotoId() { return photoId; }

    public int getType() { return type; }

    public String getLabel() { return label; }

    public String getNumber() { return number; }

    @Nullable
    public Uri getLookupUri() {
        // Null when the row had no lookup key, so callers must check before use.
        return lookupKey != null ?
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey) :
                null;
    }
}
