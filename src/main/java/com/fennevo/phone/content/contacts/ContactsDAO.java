package com.fennevo.phone.content.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.fennevo.phone.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contacts Data Access Object
 */
@SuppressWarnings({"ConstantConditions", "unused"})
public final class ContactsDAO {

    /**
     *
     * @param context
     * A reference to the Context that will be used for retrieving the ContentResolver
     * @return
     * All of the contacts
     */
    @Nullable
    public static ArrayList<Contact> findAllContacts(@NonNull final Context context) {
        // Returns null when READ_CONTACTS is not granted or the provider gives no cursor. Returns
        // an empty list when no visible contact exists.
        return findContacts(
                context,
                ContactsContract.Contacts.CONTENT_URI,
                null,
                null);
    }

    /**
     *
     * @param context
     * A reference to the Context that will be used for retrieving the ContentResolver
     * @param id
     * Contact id
     * @return
     * The contact if found, otherwise null
     */
    @Nullable
    public static Contact findContact(@NonNull final Context context, final long id) {
        // The contact id is appended to the URI, so the query yields at most one row. It is still
        // filtered to visible groups, so a contact outside them is not found.
        ArrayList<Contact> contacts = findContacts(
                context,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(id)),
                null,
                null);
        // Null covers three cases: permission missing, query failed, or the contact is absent or
        // hidden.
        return contacts != null && contacts.size() > 0 ? contacts.get(0) : null;
    }


    /**
     * Looks up a phone number among the existing contacts.
     * @param context
     * A reference to the Context that will be used for retrieving the ContentResolver
     * @param number
     * The phone number being searched
     * @return
     * The first matching lookup entry (Contact Id, Display Name, Lookup Key, Contact PhotoId,
     * Phone Type, Phone Label, Phone Number), or null if there is none
     */
    @Nullable
    public static PhoneLookup lookupPhone(@NonNull final Context context,
                                          @NonNull String number) {
        ContentResolver cr = context.getContentResolver();
        // Unlike findContacts, this does no READ_CONTACTS check before querying. The number is
        // URI-encoded so characters such as '#' or '/' stay part of the path segment.
        Cursor cursor = cr.query(
                Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number)),
                PhoneLookup.PHONE_LOOKUP_PROJECTION,
                null,
                null,
                null);
        PhoneLookup phoneLookup = null;
        // Only the first matching row is used. Each column is looked up by name, so every one must
        // appear in PHONE_LOOKUP_PROJECTION.
        if (cursor != null && cursor.moveToFirst()) {
            phoneLookup = new PhoneLookup();
            phoneLookup.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            phoneLookup.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            phoneLookup.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
            phoneLookup.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID));
            phoneLookup.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
            phoneLookup.label = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL));
            phoneLookup.number = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
        }
        // Both the empty and the matched path reach this close.
        if (cursor != null) cursor.close();
        return phoneLookup;
    }

    /**
     * Formats a phone number as E.164.
     * @param number
     * The phone number to be "normalized"
     * @param countryCode
     * Country code in ISO 3166-1, e.g. "US"
     * @return
     * The normalized number, or an empty string if it could not be parsed
     */
    @NonNull
    public static String normalizeNumber(@NonNull final String number,
                                         @Nullable final String countryCode) {
        // The country code only matters for numbers without a leading '+'. For example, "(650)
        // 253-0000" with "US" gives "+16502530000". With a null or unknown region, only '+'
        // numbers parse.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String formattedNumber = "";
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryCode);
            formattedNumber = phoneUtil.format(phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            // Do nothing
        }
        // Any parse or format failure leaves this empty, so callers must treat "" as "not a
        // number".
        return formattedNumber;
    }

    /**
     * Formats a phone number as E.164, using the default locale's country.
     * @param number
     * The phone number to be "normalized"
     * @return
     * The normalized number
     */
    @NonNull
    public static String normalizeNumber(@NonNull final String number) {
        // The country is empty for locales without a region. In that case only numbers starting
        // with '+' can be normalized.
        String countryCode = Locale.getDefault().getCountry();
        return normalizeNumber(number, countryCode);
    }
    
    /**
     * 
     * @param context
     * A reference to the Context that will be used for retrieving the ContentResolver
     * @param uri
     * The Content Uri for the Contact/Contacts being searched
     * @param selection
     * The Selection argument for the query
     * @param selectionArgs
     * The selection parameters for the query
     * @return
     * An ArrayList of Contact entities, possibly containing one or multiple entries
     */
    @Nullable
    private static ArrayList<Contact> findContacts(
            @NonNull final Context context,
            @NonNull final Uri uri,
            @Nullable String selection,
            @Nullable String[] selectionArgs) {
        // Without the permission this returns null rather than throwing. Callers therefore see
        // null, not an empty list.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
            return null;

        ContentResolver contentResolver = context.getContentResolver();

        // Every query is limited to contacts in visible groups. A caller selection is ANDed in
        // front of that filter. Because AND binds tighter than OR, a selection containing OR needs
        // its own parentheses.
        selection = selection != null && selection.length() >= 1 ?
                selection + " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1" :
                ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";

        Cursor contactsCursor = contentResolver.query(
                uri,
                Contact.CONTACTS_PROJECTION,
                selection,
                selectionArgs,
                null );
        if (contactsCursor == null) return null;
        // The row count is only a capacity hint. Contacts are added as they are read.
        ArrayList<Contact> contacts = new ArrayList<>(contactsCursor.getCount());

        // Each contact costs one extra Data query, so time grows with the number of contacts
        // returned.
        while (contactsCursor.moveToNext()) {
            Contact contact = new Contact();
            contact.id = contactsCursor.getLong(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
            contact.displayName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            contact.lookupKey = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            // STARRED is stored as an integer, and any positive value counts as starred.
            contact.starred = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts.STARRED)) > 0;
            contact.photoId = contactsCursor.getLong(contactsCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            // This is the app's own data kind. It must match the MIME type written to the Data
            // rows and the one FennevoPhone.getMimeType returns.
            String fennevoMimeType = context.getString(R.string.phone_mimetype_contacts_data_kind);
            // A null projection returns all columns. The fetch methods read kind-specific columns
            // from this same cursor. The eight placeholders after the contact id must match the
            // eight MIME types in the argument array, in count.
            Cursor dataCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " +
                            ContactsContract.Data.MIMETYPE + " IN (?, ?, ?, ?, ?, ?, ?, ?)",
                    new String[]{
                            Long.toString(contact.id),
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                            fennevoMimeType
                    },
                    null);
            // If the Data query fails, the contact is still returned with all its kind lists
            // empty.
            if (dataCursor != null) {
                while (dataCursor.moveToNext()) {
                    String type = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    // These branches mirror the IN list above. A new kind must be added to both,
                    // or its rows are never fetched or are silently skipped.
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type))
                        contact.structuredNames.add(fetchStructuredName(dataCursor));
                    else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type))
                        contact.phones.add(fetchPhone(dataCursor));
                    else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type))
                        contact.emails.add(fetchEmail(dataCursor));
                    else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(type))
                        contact.structuredPostals.add(fetchStructuredPostal(dataCursor));
                    else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(type))
                        contact.notes.add(fetchNote(dataCursor));
                    else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(type))
                        contact.ims.add(fetchIm(dataCursor));
                    else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(type))
                        contact.organizations.add(fetchOrganization(dataCursor));
                    else if (fennevoMimeType.equals(type))
                        contact.fennevoPhones.add(fetchFennevoPhone(dataCursor));
                }
                dataCursor.close();
            }
            // Contacts keep the provider's default order, since no sort order is passed.
            contacts.add(contact);
        }
        contactsCursor.close();
        return contacts;
    }

    /**
     * 
     * @param dataCursor
     * A Cursor positioned on a Data row representing the Structured Name kind
     * @return
     * The Structured Name Kind
     */
    @NonNull
    private static StructuredName fetchStructuredName(@NonNull final Cursor dataCursor) {
        StructuredName structuredName = new StructuredName();
        structuredName.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        structuredName.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        structuredName.displayName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        structuredName.givenName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        structuredName.familyName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        structuredName.prefix = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
        structuredName.middleName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
        structuredName.suffix = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
        structuredName.phoneticGivenName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
        structuredName.phoneticFamilyName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
        return structuredName;
    }

    /**
     *
     * @param dataCursor
     * A Cursor positioned on a Data row representing the Phone Kind
     * @return
     * The Phone Kind
     */
    @NonNull
    private static Phone fetchPhone(@NonNull final Cursor dataCursor) {
        Phone phone = new Phone();
        phone.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        phone.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        phone.number = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        phone.type = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        phone.label = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
        // NORMALIZED_NUMBER is only available from Jelly Bean. Older devices derive it with the
        // default locale's country, which can give "" when parsing fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            phone.normalizedNumber = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
        } else {
            String number = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // A null number leaves normalizedNumber null rather than "".
            if (number != null) {
                phone.normalizedNumber = normalizeNumber(number);
            }
        }
        return phone;
    }

    /**
     *
     * @param dataCursor
     * A Cursor positioned on a Data row representing the Email kind
     * @return
     * The Email kind
     */
    @NonNull
    private static Email fetchEmail(@NonNull final Cursor dataCursor) {
        Email email = new Email();
        email.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        email.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        email.address = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
        email.type = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
        return email;
    }

    /**
     *
     * @param dataCursor
     * A Cursor positioned on a Data row representing the Structured Postal Kind
     * @return
     * The Structured Postal Kind
     */
    @NonNull
    private static StructuredPostal fetchStructuredPostal(@NonNull final Cursor dataCursor) {
        StructuredPostal structuredPostal = new StructuredPostal();
        structuredPostal.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        structuredPostal.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        structuredPostal.formattedAddress = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        structuredPostal.type = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
        structuredPostal.label = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
        structuredPostal.street = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        structuredPostal.pobox = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
        structuredPostal.neighborhood = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
        structuredPostal.city = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
        structuredPostal.region = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
        structuredPostal.postcode = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
        structuredPostal.country = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
        return structuredPostal;
    }

    /**
     *
     * @param dataCursor
     * A Cursor positioned on a Data row representing the Note Kind
     * @return
     * The Note Kind
     */
    @NonNull
    private static Note fetchNote(@NonNull final Cursor dataCursor) {
        Note note = new Note();
        note.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        note.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        note.note = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
        return note;
    }

    /**
     *
     * @param dataCursor
     * A Cursor positioned on a Data row representing the Im Kind
     * @return
     * The Im Kind
     */
    @NonNull
    private static Im fetchIm(@NonNull final Cursor dataCursor) {
        Im im = new Im();
        im.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        im.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        im.data = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
        im.type = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
        im.label = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
        im.protocol = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
        im.customProtocol = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
        return im;
    }

    /**
     *
     * @param dataCursor
     * A Cursor positioned on a Data row representing the Organization Kind
     * @return
     * The Organization Kind
     */
    @NonNull
    private static Organization fetchOrganization(@NonNull final Cursor dataCursor) {
        Organization organization = new Organization();
        organization.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        organization.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        organization.company = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
        organization.type = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
        organization.label = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));
        organization.title = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
        organization.department = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
        organization.jobDescription = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
        organization.symbol = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL));
        organization.phoneticName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
        organization.officeLocation = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
        organization.phoneticNameStyle = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE));
        return organization;
    }

    // Reads the app's own data kind through the generic column names defined in FennevoPhone.
    @NonNull
    private static FennevoPhone fetchFennevoPhone(@NonNull final Cursor dataCursor) {
        FennevoPhone fennevoPhone = new FennevoPhone();
        fennevoPhone.id = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data._ID));
        fennevoPhone.contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        // APP and NUMBER name the generic data1 and data2 columns of this MIME type's rows.
        fennevoPhone.app = dataCursor.getString(dataCursor.getColumnIndex(FennevoPhone.APP));
        fennevoPhone.number = dataCursor.getString(dataCursor.getColumnIndex(FennevoPhone.NUMBER));
        return fennevoPhone;
    }
}
