/*
 * Fetches the account balance. The static execute builds the /mapp/balance URL from the shared
 * base and runs a GET that sends the caller's token in the X-Api-Key header. The JSON reply is
 * reduced to its balance field, and the listener receives that string, or null when the reply
 * can't be parsed or lacks the field.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.api.Client;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class BalanceClient extends Client<String> {

    //region Nested Classes
    private static class Response {
        /**
         * Gson fills this by reflection from a reply such as {"balance": "..."}, and it ignores
         * any other keys.
         */
        String balance;
    }
    //endregion


    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            @NonNull final ResultAsyncTask.OnResultListener<String> listener) {
        final URL url;

        try {
            url = new URL(getBaseUrlString(context) + "/mapp/balance");
        }
        catch (final MalformedURLException e) {
            // The only variable part of this URL is the configured domain, so a bad URL is thrown
            // as an unchecked error on the caller's thread instead of reaching the listener.
            throw new IllegalStateException("Invalid url");
        }

        new BalanceClient(token, url, listener).execute();
    }
    //endregion


    //region Fields
    private String token;
    //endregion


    //region Constructors
    protected BalanceClient(
            @NonNull final String token,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<String> listener) {
        super(url, RESTRequest.RequestMethod.GET, listener);

        this.token = token;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", token);
    }


    @Override
    protected String parseInputInBackground(@Nullable final InputStream input) throws IOException {
        Response res = null;

        try {
            // A null stream makes the InputStreamReader constructor throw. That error, like
            // malformed JSON, is caught below and leaves res null.
            res = getGson().fromJson(new BufferedReader(new InputStreamReader(input)), Response.class);
        }
        catch (final Exception e) {
        }

        if (res != null) {
            return res.balance;
        }
        else {
            return null;
        }
    }
    //endregion
}
