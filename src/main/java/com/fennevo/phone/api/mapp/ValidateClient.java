/*
 * Asks the service to validate a phone number. execute normalizes the number, strips every '+',
 * and URL-encodes it into the /mapp/validate path. It then POSTs with no body, authenticated by
 * the app's API key from resources. The listener receives getResponseCode(), and the reply body
 * isn't read.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.R;
import com.fennevo.phone.api.Client;
import com.fennevo.phone.content.contacts.ContactsDAO;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class ValidateClient extends Client<Integer> {

    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String number, @NonNull
            final ResultAsyncTask.OnResultListener<Integer> listener) {
        final URL url;

        try {
            String req = ContactsDAO.normalizeNumber(number);
            // StringUtils.replace removes every '+', so a normalized "+34600111222" becomes
            // "34600111222".
            req = StringUtils.replace(req, "+", "");
            req = URLEncoder.encode(req, "UTF-8");

            url = new URL(getBaseUrlString(context) + "/mapp/validate/" + req);
        }
        catch (final Exception e) {
            // The catch takes any exception, including UnsupportedEncodingException or a failure
            // inside normalization, and rethrows it as IllegalStateException on the caller's
            // thread.
            throw new IllegalStateException("Invalid url");
        }

        new ValidateClient(context.getString(R.string.phone_rest_api_key),
            url, listener).execute();
    }
    //endregion


    //region Fields
    private String apiKey;
    //endregion


    //region Constructors
    protected ValidateClient(
            @NonNull final String apiKey,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<Integer> listener) {
        super(url, RESTRequest.RequestMethod.POST, listener);

        // The key is used only for the X-Api-Key header; this request carries no user token.
        this.apiKey = apiKey;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", apiKey);
    }


    @Override
    protected Integer parseInputInBackground(
            @Nullable final InputStream input) throws IOException {
        return getResponseCode();
    }
    //endregion
}
