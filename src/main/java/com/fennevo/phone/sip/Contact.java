/*
 * Builds call targets as SIP URIs in one of two ways. A typed phone number is cleaned of
 * punctuation, checked as a global number and turned into a TLS sip URI on the provisioned domain.
 * Otherwise an existing sip: URI is used as given. Every factory returns null when its input is
 * rejected, and each contact carries a mutable header map and an opaque user-data object that
 * callers attach and read back.
 */
package com.fennevo.phone.sip;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.session.Provisioning;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class Contact
{
    private String phoneNumber;
    private Uri uri;
    private HashMap<String,String> headers = new HashMap<>();
    private Object userData;

    private Contact(@NonNull Uri uri)
    {
        this.uri=uri;
    }

    @Nullable
    public static Contact create(@NonNull Provisioning provisioning, @NonNull String phone, @Nullable Object userData)
    {
        if(!provisioning.isValid())
            return null;
        //normaliza numero de telefone
        // "(0" must be stripped before "(", or the zero would survive. For example, "(011)
        // 5555-1234" becomes "1155551234".
        phone = StringUtils.replace(phone, "(0", "");
        phone = StringUtils.replace(phone, "(", "");
        phone = StringUtils.replace(phone, ")", "");
        phone = StringUtils.replace(phone, "-", "");
        phone = StringUtils.replace(phone, " ", "");

        // Whatever the cleaning left, such as letters or other symbols, decides here whether the
        // number is accepted; a rejected number yields null.
        if(!PhoneNumberUtils.isGlobalPhoneNumber(phone))
            return null;
        // For phone "1155551234" on domain D, the URI is sip:1155551234@D;transport=tls.
        Uri uri = Uri.parse("sip:"+phone+"@"+provisioning.getDomain()+";transport=tls");
        if(uri==null)
            return null;

        Contact contact = new Contact(uri);
        contact.phoneNumber=phone;
        contact.userData=userData;

        return contact;
    }

    @Nullable
    public static Contact create(@NonNull Provisioning provisioning, @NonNull String phone)
    {
        return Contact.create(provisioning,phone,null);
    }

    @Nullable
    public static Contact create(@NonNull Uri uri, @Nullable Object userData)
    {
        // The prefix check is literal and case-sensitive, so "SIP:x@y" and "sips:x@y" are both
        // rejected.
        if(!uri.toString().startsWith("sip:"))
            return null;

        Contact contact = new Contact(uri);
        contact.userData=userData;
        return contact;
    }

    @Nullable
    public static Contact create(@NonNull Uri uri)
    {
        return Contact.create(uri,null);
    }

    @Nullable
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    @NonNull
    public Uri getUri()
    {
        return uri;
    }

    @NonNull
    public HashMap<String,String> getHeaders()
    {
        // The map itself is returned rather than a copy, so callers add headers to the contact in
        // place.
        return headers;
    }

    @Nullable
    public Object getUserData()
    {
        return userData;
    }
}
