package com.fennevo.phone.widget;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Rows of contacts, each showing the display name. The cursor must be queried with PROJECTION;
 * the row id is the contact id.
 */
public class ContactsAdapter extends CursorAdapter {

    public static final String[] PROJECTION = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
    };

    public ContactsAdapter(@NonNull Context context) {
        // No cursor until the loader delivers one, and no requery of its own.
        super(context, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
    }
}
