/*
 * Writes one row to the app's own call log. The cached name, number type, label, photo id and
 * lookup URI are filled from a contact lookup of the number. Missed calls take the same path with
 * zero duration. If the lookup throws, the row is still written without contact data; if the
 * insert throws, nothing is written, and no exception reaches the caller.
 */
package com.fennevo.phone.content;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fennevo.phone.content.contacts.ContactsDAO;
import com.fennevo.phone.content.contacts.PhoneLookup;

public class CallLog {

	public static void logMissedCall(@NonNull Context context, @NonNull String number, long date) {
		logCall(context, number, date, 0, CallLogContract.Calls.MISSED_TYPE);
	}

	public static void logCall(@NonNull Context context, @NonNull String number, long date, long duration, int type) {
		ContentValues values = new ContentValues();
		values.put(CallLogContract.Calls.NUMBER, number);
		values.put(CallLogContract.Calls.DATE, date);
		values.put(CallLogContract.Calls.DURATION, duration);
		values.put(CallLogContract.Calls.TYPE, type);

		// Values stored when no contact matches: empty name, type 0, empty label, photo id 0 and a
		// null lookup URI. Readers see an empty name, not null, so they must test for empty.
		String name = "";
		long photoId = 0;
		int numberType = 0;
		String numberLabel = "";
		String lookup = null;

		PhoneLookup phoneLookup = null;
		try {
			phoneLookup = ContactsDAO.lookupPhone(context, number);
		}
		catch (Exception ex) { }

		if (phoneLookup != null) {
			name = phoneLookup.getDisplayName();
			if (TextUtils.isEmpty(name)) {
				name = "";
			}

			numberType = phoneLookup.getType();
			// Only custom-typed numbers store a label; for standard types the label stays empty.
			if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
				String userSpecified = PhoneLookup.getTypeString(context, numberType, phoneLookup.getLabel());
				if (!TextUtils.isEmpty(userSpecified)) {
					numberLabel = userSpecified;
				}
			}

			photoId = phoneLookup.getPhotoId();
			String lookupKey = phoneLookup.getLookupKey();
			if (lookupKey != null) {
				// Stored as a lookup URI string, which readers such as SpeedDialFragment turn back
				// into a URI with Uri.parse to load the photo.
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
				if (uri != null) {
					lookup = uri.toString();
				}
			}
		}

		values.put(CallLogContract.Calls.CACHED_NAME, name);
		values.put(CallLogContract.Calls.CACHED_NUMBER_TYPE, numberType);
		values.put(CallLogContract.Calls.CACHED_NUMBER_LABEL, numberLabel);
		values.put(CallLogContract.Calls.CACHED_PHOTO_ID, photoId);
		values.put(CallLogContract.Calls.CACHED_LOOKUP_URI, lookup);

		try {
			context.getContentResolver().insert(CallLogContract.Calls.getUri(context), values);
		}
		catch (Exception ex) { }
	}

	private CallLog() { }

}
