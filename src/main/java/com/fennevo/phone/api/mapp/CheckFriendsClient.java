/*
 * Asks the service which of a set of phone numbers it recognises. execute builds
 * /mapp/checkfriends and starts a POST with the token header, and the body is the numbers written
 * as a JSON array. The reply is read back as a JSON array of strings. The List overload converts
 * its argument to an array and delegates, and the listener gets null when the reply can't be
 * parsed.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CheckFriendsClient extends Client<String[]> {

    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            @NonNull final String[] numbers,
            @NonNull final ResultAsyncTask.OnResultListener<String[]> listener) {
        final URL url;

        try {
            url = new URL(getBaseUrlString(context) + "/mapp/checkfriends");
        }
        catch (final MalformedURLException e) {
            throw new IllegalStateException("Invalid url");
        }

        new CheckFriendsClient(token, numbers, url, listener).execute();
    }


    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            @NonNull final List<String> numbers,
            @NonNull final ResultAsyncTask.OnResultListener<String[]> listener) {
        // Passing a zero-length array makes toArray allocate one of the list's size. An empty list
        // therefore sends the body [].
        execute(context, token, numbers.toArray(new String[]{}), listener);
    }
    //endregion


    //region Fields
    private String token;
    private String[] phoneNumbers;
    //endregion


    //region Constructors
    protected CheckFriendsClient(
            @NonNull final String token,
            @NonNull final String[] numbers,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<String[]> listener) {
        super(url, RESTRequest.RequestMethod.POST, listener);

        this.token = token;
        this.phoneNumbers = numbers;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", token);
    }


    @Override
    protected void doOutputInBackground(final OutputStream output) {
        // Gson writes the array as a JSON string array; for example, the numbers 111 and 222
        // become ["111","222"].
        final String json = getGson().toJson(phoneNumbers);

        try {
            // getBytes uses the platform default charset. A write failure is caught here and not
            // passed on to the listener.
            output.write(json.getBytes());
        }
        catch (final IOException ignored) {
        }
    }


    @Override
    protected String[] parseInputInBackground(@Nullable final InputStream input) throws IOException {
        String[] res = null;

        try {
            // A null or malformed reply ends in the catch below, so res stays null and the
            // listener receives null.
            res = getGson().fromJson(new BufferedReader(new InputStreamReader(input)), String[].class);
        }
        catch (final Exception e) {
        }

        return res;
    }


    @Override
    protected String getOutputContentType() {
        return "application/json";
    }
    //endregion
}
