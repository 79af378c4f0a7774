/*
 * Downloads the account's provisioning data. execute builds /mapp/provisioning and runs a GET
 * authenticated by the token in X-Api-Key, and Gson maps the JSON reply straight onto
 * Provisioning. The request sends no body. The listener receives the mapped object, or null when
 * the stream is null or not valid JSON.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.api.Client;
import com.fennevo.phone.session.Provisioning;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ProvisioningClient extends Client<Provisioning> {

    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            @NonNull final ResultAsyncTask.OnResultListener<Provisioning> listener) {
        final URL url;

        try {
            url = new URL(getBaseUrlString(context) + "/mapp/provisioning");
        }
        catch (final MalformedURLException e) {
            throw new IllegalStateException("Invalid url");
        }

        new ProvisioningClient(token, url, listener).execute();
    }
    //endregion


    //region Fields
    private String token;
    //endregion


    //region Constructors
    protected ProvisioningClient(
            @NonNull final String token,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<Provisioning> listener) {
        super(url, RESTRequest.RequestMethod.GET, listener);

        // The token is kept only for the header added in configureConnectionInBackground.
        this.token = token;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", token);
    }


    @Override
    protected Provisioning parseInputInBackground(
            @Nullable final InputStream input)
        throws IOException {
        Provisioning res = null;

        try {
            // Gson fills Provisioning's fields by reflection from JSON keys that match field
            // names, and it ignores unknown keys.
            res = getGson().fromJson(new BufferedReader(new InputStreamReader(input)), Provisioning.class);
        }
        catch (final Exception e) {
        }

        return res;
    }
    //endregion
}
