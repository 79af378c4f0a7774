package com.fennevo.phone.widget;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Rows of contact phone numbers, each showing the contact's name over the number. The cursor must
 * be queried with PROJECTION.
 */
public class PhonesAdapter extends CursorAdapter {

    public static final String[] PROJECTION = new String[] {
            Phone._ID,
            Phone.DISPLAY_NAME,
            Phone.NUMBER,
    };

    public PhonesAdapter(@NonNull Context context) {
        super(context, null, false);
    }

    /**
     * The number of the row at the position, or null when there is no such row.
     */
    @Nullable
    public String getPhoneNumber(int position) {
        final Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
        ((TextView) view.findViewById(android.R.id.text2))
                .setText(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
    }
}
