/*
 * Serves the contacts authority from an in-memory SQLite database: tables for contacts, raw
 * contacts and data rows, plus two views that join them into the columns the ContactsContract URIs
 * return. The static helpers add contacts through the content resolver, so every row goes through
 * insert(). There a new raw contact gets its own contact, and a name data row merges it into an
 * existing contact of the same name. Inserts and deletes notify the authority URI, which is also
 * the notification URI of the returned table cursors. install() must run before any helper.
 */
package es.lorrarex;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider, which Robolectric lacks: contacts, raw contacts and their data
 * rows in SQLite, the phone lookup, and the aggregation of a new raw contact into the contact of
 * the same name. Only the URIs the app uses are served.
 */
public class HostContacts extends ContentProvider {

    /**
     * Codes returned by MATCHER; each switch below handles some of them and returns null or 0 for
     * the rest.
     */
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_LOOKUP = 3, DATA = 4, DATA_ROW = 5,
            PHONES = 6, RAW_CONTACTS = 7, PHONE_LOOKUP = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        // Lookup keys are "lookup" followed by the contact id, as both views build them.
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ROW);
        // "phones" is not a number, so this path never matches DATA_ROW's # pattern.
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    /**
     * Created with SQLiteDatabase.create(null), so it lives in memory only and nothing outlasts
     * the provider instance.
     */
    private SQLiteDatabase db;

    /** Puts the provider on the device, empty. */
    public static void install() {
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    /** A contact as the user would add it: a name and mobile numbers. Returns its id. */
    public static long add(String name, String... numbers) {
        ContentValues raw = new ContentValues();
        // An empty raw contact row; insert() supplies its contact_id.
        long rawId = ContentUris.parseId(Host.app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        // Inserting the name triggers aggregation, which can move the raw contact into an existing
        // contact of that name.
        insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        for (String number : numbers) {
            ContentValues values = new ContentValues();
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, values);
        }
        // The contact id is read after the name row, because aggregation may have changed it from
        // the one assigned at insert.
        Cursor c = Host.app().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "contact_id" },
                "_id = ?", new String[] { Long.toString(rawId) }, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * The app's row for a contact's number, as its contacts sync writes it: a raw contact of the
     * app's account, named like the contact so that it joins it, with the app's data row. Returns
     * the row's URI.
     */
    public static Uri addAppRow(String name, String number) {
        String type = Host.app().getString(es.lorrarex.R.string.phone_account_type);
        ContentValues raw = new ContentValues();
        // The app's account type goes on the raw contact and into data1 of the app's row, while
        // the number goes into data2.
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, type);
        long rawId = ContentUris.parseId(Host.app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        ContentValues values = new ContentValues();
        values.put("data1", type);
        // The name row is inserted first, so the raw contact has already joined the named contact
        // when the app row is added.
        return insertData(rawId, Host.app().getString(es.lorrarex.R.string.phone_mimetype_contacts_data_kind), "data2", number, values);
    }

    public static void addOrganization(long contactId, String company) {
        // The contact must have at least one raw contact; the company goes on the first one
        // returned.
        Cursor c = Host.app().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id" },
                "contact_id = ?", new String[] { Long.toString(contactId) }, null);
        c.moveToFirst();
        insertData(c.getLong(0), Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, company);
        c.close();
    }

    private static Uri insertData(long rawId, String mimeType, String column, String value, ContentValues... more) {
        // Caller-supplied values are reused and filled in, so extra columns such as the phone type
        // travel with the row.
        ContentValues values = more.length > 0 ? more[0] : new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(column, value);
        return Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder dataColumns = new StringBuilder();
        StringBuilder viewColumns = new StringBuilder();
        // Fifteen generic columns, data1 to data15, follow the Data table's layout, and the view
        // repeats them under the same names.
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
            viewColumns.append(", d.data").append(i);
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0, photo_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT, aggregation_mode INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT" + dataColumns + ")");
        // Contacts view: the lookup key is "lookup" plus the id, every contact is in a visible
        // group, and has_phone_number is 1 when any of the contact's raw contacts holds a phone
        // row.
        db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, display_name AS display_name_primary, 'lookup' || _id AS lookup,"
                + " starred, photo_id, 1 AS in_visible_group, EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = contacts._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contacts");
        // Data view: each data row comes with its raw contact's contact id and that contact's
        // name, lookup and photo. Inner joins drop rows whose raw contact or contact is missing.
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
                + " d.mimetype AS mimetype" + viewColumns + ", c.display_name AS display_name, 'lookup' || c._id AS lookup,"
                + " c.photo_id AS photo_id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                // The caller's selection and order go straight to SQLite against the view.
                cursor = db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACT:
                cursor = where("view_contacts", projection, selection, selectionArgs, sortOrder, "_id", uri.getLastPathSegment());
                break;
            case CONTACT_LOOKUP:
                cursor = where("view_contacts", projection, selection, selectionArgs, sortOrder, "lookup", uri.getLastPathSegment());
                break;
            case DATA:
                cursor = db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DATA_ROW:
                cursor = where("view_data", projection, selection, selectionArgs, sortOrder, "_id", uri.getLastPathSegment());
                break;
            case PHONES:
                // Phones are the data rows of the phone MIME type, selected through an extra
                // condition.
                cursor = where("view_data", projection, selection, selectionArgs, sortOrder, "mimetype", Phone.CONTENT_ITEM_TYPE);
                break;
            case RAW_CONTACTS:
                cursor = db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PHONE_LOOKUP:
                // Returned without a notification URI, unlike the cursors below.
                return phoneLookup(uri.getLastPathSegment(), projection);
            default:
                return null;
        }
        // An observer of this cursor is told of any later insert or delete, because both notify
        // this same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    private Cursor phoneLookup(String number, String[] projection) {
        // The columns are the ones the caller asks for, and each is filled from the phone row by
        // its name.
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = db.query("view_data", new String[] { "contact_id", "display_name", "lookup", "photo_id", "data2", "data3", "data1" },
                "mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, "_id");
        while (phones.moveToNext()) {
            // Numbers are compared with PhoneNumberUtils.compare rather than as text, so different
            // formats of the same number match.
            if (PhoneNumberUtils.compare(number, phones.getString(6))) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A name's position in this list is its column index in the query above, so
                    // _id reads contact_id, type reads data2, label reads data3 and number reads
                    // data1.
                    row[i] = phones.getString(java.util.Arrays.asList("_id", "display_name", "lookup", "photo_id", "type", "label", "number").indexOf(projection[i]));
                }
                result.addRow(row);
            }
        }
        phones.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                // Each new raw contact first gets a fresh contact; "display_name" is the
                // null-column hack that lets an empty row be inserted.
                values.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
                id = db.insert("raw_contacts", null, values);
                break;
            case DATA:
                if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) && values.get(Phone.NORMALIZED_NUMBER) == null) {
                    // A phone row that has no normalized number gets one in E.164 form for Spain;
                    // for example, 612 345 678 becomes +34612345678.
                    values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(values.getAsString(Phone.NUMBER), "ES"));
                }
                id = db.insert("data", null, values);
                // Only a name row triggers aggregation, and by then the row is already stored.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    aggregate(values.getAsLong("raw_contact_id"), values.getAsString(StructuredName.DISPLAY_NAME));
                }
                break;
            default:
                return null;
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        // The returned URI is the insert URI with the new SQLite row id appended.
        return ContentUris.withAppendedId(uri, id);
    }

    /** Names the raw contact's contact, or joins the raw contact to a contact of the same name. */
    private void aggregate(long rawId, String name) {
        String[] args = { Long.toString(rawId) };
        // The subquery excludes the raw contact's own contact, so only another contact with this
        // name can match.
        Cursor same = db.rawQuery("SELECT c._id FROM contacts c WHERE c.display_name = ? AND c._id <> (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                new String[] { String.valueOf(name), Long.toString(rawId) });
        if (same.moveToFirst()) {
            // Joining moves the raw contact and leaves its former contact without raw contacts,
            // which deleteOrphans removes. For example, add("Ana") followed by addAppRow("Ana", n)
            // leaves both raw contacts on the first contact and deletes the second.
            db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[] { same.getLong(0), rawId });
            deleteOrphans();
        } else {
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            // With no match, the raw contact's own contact takes the name.
            db.update("contacts", values, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", args);
        }
        same.close();
    }

    private void deleteOrphans() {
        // Removes every contact that no raw contact points to.
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case DATA:
                count = db.delete("data", selection, selectionArgs);
                break;
            case RAW_CONTACTS:
                count = db.delete("raw_contacts", selection, selectionArgs);
                // Data rows of the deleted raw contacts are removed first, then contacts left with
                // no raw contacts.
                db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
                deleteOrphans();
                break;
            default:
                return 0;
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and report 0 rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The query with the column equal to the value, after the caller's own selection. */
    private Cursor where(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                         String column, String value) {
        // The value is bound as the last argument, after the caller's own arguments.
        String[] args = selectionArgs == null ? new String[] { value } : java.util.Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = value;
        String condition = column + " = ?";
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the added condition.
        return db.query(table, projection, selection == null || selection.isEmpty() ? condition : "(" + selection + ") AND " + condition,
                args, null, null, sortOrder);
    }
}
