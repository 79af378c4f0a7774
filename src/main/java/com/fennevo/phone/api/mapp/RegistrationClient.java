/*
 * Registers a device registration id with the service. execute builds /mapp/registration, looks up
 * the app's version name, and POSTs both as a JSON body with the token header. The body object is
 * filled in the constructor, and the listener is given getResponseCode() rather than a parsed
 * reply.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.api.Client;
import com.fennevo.phone.app.BaseActivity;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RegistrationClient extends Client<Integer> {

    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            @NonNull final String registrationId,
            @NonNull final ResultAsyncTask.OnResultListener<Integer> listener) {
        final URL url;

        try {
            url = new URL(getBaseUrlString(context) + "/mapp/registration");
        }
        catch (final MalformedURLException e) {
            throw new IllegalStateException("Invalid url");
        }

        String version = BaseActivity.getAppVersionName(context);

        // A missing version name is sent as an empty string, so the appVersion key always appears
        // in the JSON instead of being dropped as null.
        if (version == null) {
            version = "";
        }

        new RegistrationClient(token, registrationId, version, url, listener).execute();
    }
    //endregion


    //region Nested Classes
    private static class Body {
        String registrationId;
        String appVersion;
    }
    //endregion


    //region Fields
    private String token;
    /**
     * The initializer runs after super(...) returns and before the constructor's own assignments,
     * so body is already set when they fill it.
     */
    private Body body = new Body();
    //endregion


    //region Constructors
    protected RegistrationClient(
            @NonNull final String token,
            @NonNull final String registrationId,
            @NonNull final String appVersion,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<Integer> listener) {
        super(url, RESTRequest.RequestMethod.POST, listener);

        this.token = token;
        body.registrationId = registrationId;
        body.appVersion = appVersion;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", token);
    }


    @Override
    protected void doOutputInBackground(final OutputStream output) {
        // Serializes to an object with registrationId and appVersion keys, for example
        // {"registrationId":"r1","appVersion":"2.0"}.
        final String json = getGson().toJson(body);

        try {
            output.write(json.getBytes());
        }
        catch (final IOException ignored) {
        }
    }


    @Override
    protected Integer parseInputInBackground(@Nullable final InputStream input) throws IOException {
        // Only the code reaches the listener; the response body is ignored.
        return getResponseCode();
    }


    @Override
    protected String getOutputContentType() {
        return "application/json";
    }
    //endregion
}
