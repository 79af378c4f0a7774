/*
 * Holds one Data row of the app's own contact data kind, whose MIME type getMimeType reads from a
 * string resource.
 */
package com.fennevo.phone.content.contacts;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fennevo.phone.R;

public class FennevoPhone extends CommonDataKind {
    /**
     * The reading code looks up APP and NUMBER by these generic Data column names.
     */
    public static final String APP = "data1";
    public static final String NUMBER = "data2";

    public static String getMimeType(@NonNull final Context context) {
        return context.getString(R.string.phone_mimetype_contacts_data_kind);
    }

    protected String app; // APP
    protected String number; // NUMBER

    public String getApp() { return app; }
    public String getNumber() { return number; }

    protected FennevoPhone() {}
}
