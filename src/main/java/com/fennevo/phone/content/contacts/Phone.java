package com.fennevo.phone.content.contacts;

import android.content.Context;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

public class Phone extends CommonDataKind {
    protected String number;
    protected int type;
    protected String label;
    /**
     * E.164 form, or null when the provider could not normalize the number.
     */
    protected String normalizedNumber;

    public String getNumber() { return number; }
    public int getType() { return type; }
    public String getLabel() { return label; }
    public String getNormalizedNumber() { return normalizedNumber; }

    /**
     * The user's label for a custom type, "" when it has none, and the system's name of any other
     * type, e.g. "Mobile". Never null.
     */
    @NonNull
    public static String getTypeString(@NonNull final Context context, final int type, final String label) {
        if (type == TYPE_CUSTOM) {
            return label != null ? label : "";
        }
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label).toString();
    }

    protected Phone() {}
}
