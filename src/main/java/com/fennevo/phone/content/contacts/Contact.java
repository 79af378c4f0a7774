/*
 * Represents one contact from the platform Contacts provider: its id, display name, lookup key,
 * starred flag and photo id, plus lists of detail records of each kind. Nothing in this class sets
 * the scalar fields, and the protected constructor limits construction to subclasses and this
 * package. Photo loading is asynchronous. Each loadPhoto and loadThumnail overload turns an id or
 * lookup key into a contact URI and ends in one of two static methods. These decode the image on
 * AsyncTask's thread pool and pass the result to a callback on the main thread. They return the
 * contact URI at once, so a caller can match it against the URI handed back in the callback.
 */
package com.fennevo.phone.content.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.ArrayList;

public class Contact {

    /**
     * Columns to request from ContactsContract.Contacts to fill the scalar fields below, in the
     * same order.
     */
    public static final String[] CONTACTS_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.PHOTO_ID,
    };

    protected long id;
    protected String displayName;
    protected String lookupKey;
    protected boolean starred;
    protected long photoId;

    /**
     * The lists start empty, and the getters return these same instances, so changes made through
     * a getter change the contact.
     */
    protected ArrayList<StructuredName> structuredNames = new ArrayList<>();
    protected ArrayList<Phone> phones = new ArrayList<>();
    protected ArrayList<Email> emails  = new ArrayList<>();
    protected ArrayList<StructuredPostal> structuredPostals  = new ArrayList<>();
    protected ArrayList<Note> notes  = new ArrayList<>();
    protected ArrayList<Im> ims  = new ArrayList<>();
    protected ArrayList<Organization> organizations  = new ArrayList<>();
    protected ArrayList<FennevoPhone> fennevoPhones  = new ArrayList<>();

    protected Contact() {
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public boolean isStarred() {
        return starred;
    }

    public long getPhotoId() {
        return photoId;
    }

    /**
     * Invoked from onPostExecute on the main thread; bitmap is null when there is no photo or
     * decoding fails.
     */
    public interface BitmapLoadCompletion {
        void onBitmapLoaded(@NonNull Uri contactUri, @Nullable Bitmap bitmap);
    }

    public static Uri loadPhoto(@NonNull final ContentResolver contentResolver, @NonNull final Uri contactUri, @NonNull final BitmapLoadCompletion bitmapLoadCompletion) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                // The true argument asks for the full-size display photo rather than the
                // thumbnail; try-with-resources closes the stream.
                try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri, true)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (Exception ignore) {
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                bitmapLoadCompletion.onBitmapLoaded(contactUri, bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returns before the load finishes; the result arrives only through the callback.
        return contactUri;
    }

    public static Uri loadThumnail(@NonNull final ContentResolver contentResolver, @NonNull final Uri contactUri, @NonNull final BitmapLoadCompletion bitmapLoadCompletion) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                // The two-argument form opens the thumbnail-sized photo.
                try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (Exception ignore) {
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                bitmapLoadCompletion.onBitmapLoaded(contactUri, bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return contactUri;
    }

    public Uri loadPhoto(@NonNull ContentResolver contentResolver, @NonNull BitmapLoadCompletion bitmapLoadCompletion) {
        // Uses this.id, so it finds the right photo only once id has been filled in.
        return loadPhoto(contentResolver, this.id, bitmapLoadCompletion);
    }

    public static Uri loadPhoto(@NonNull ContentResolver contentResolver, long contactId, @NonNull BitmapLoadCompletion bitmapLoadCompletion) {
        return loadPhoto(contentResolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), bitmapLoadCompletion);
    }

    public static Uri loadPhoto(@NonNull ContentResolver contentResolver, @NonNull String lookupKey, @NonNull BitmapLoadCompletion bitmapLoadCompletion) {
        // A lookup URI keeps resolving even if the contact's row id changes.
        return loadPhoto(contentResolver, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), bitmapLoadCompletion);
    }

    public Uri loadThumnail(@NonNull ContentResolver contentResolver, @NonNull BitmapLoadCompletion bitmapLoadCompletion) {
        // Same as the instance loadPhoto, but fetches the thumbnail.
        return loadThumnail(contentResolver, this.id, bitmapLoadCompletion);
    }

    public static Uri loadThumnail(@NonNull ContentResolver contentResolver, long contactId, @NonNull BitmapLoadCompletion bitmapLoadCompletion) {
        return loadThumnail(contentResolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), bitmapLoadCompletion);
    }

    public static Uri loadThumnail(@NonNull ContentResolver contentResolver, @NonNull String lookupKey, @NonNull BitmapLoadCompletion bitmapLoadCompletion) {
        return loadThumnail(contentResolver, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), bitmapLoadCompletion);
    }

    public ArrayList<StructuredName> getStructuredNames() {
        return structuredNames;
    }

    public ArrayList<Phone> getPhones() {
        return phones;
    }

    public ArrayList<Email> getEmails() {
        return emails;
    }

    public ArrayList<StructuredPostal> getStructuredPostals() {
        return structuredPostals;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public ArrayList<Im> getIms() {
        return ims;
    }

    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }

    public ArrayList<FennevoPhone> getFennevoPhones() {
        return fennevoPhones;
    }
}
