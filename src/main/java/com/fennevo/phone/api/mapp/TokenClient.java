/*
 * Exchanges a validation code for a token. execute fills in a device description (platform, SDK
 * level, manufacturer, brand, model, ANDROID_ID, package name and CPU architecture) and POSTs it
 * with the app's API key and the code as headers. It authenticates with the key from resources,
 * not a user token, and returns a token instead. The reply's token field goes to the listener, or
 * null when the reply can't be parsed.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.R;
import com.fennevo.phone.api.Client;
import com.fennevo.phone.util.Info;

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

public final class TokenClient extends Client<String> {

    //region Nested Classes
    private static class Body {
        /**
         * These defaults are read from Build and system properties each time a Body is
         * constructed; execute then adds serialNumber and extraInfo.
         */
        String type = "ANDROID";
        String version = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String manufacturer = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String serialNumber;
        String extraInfo;
        /**
         * os.arch comes from the runtime, for example aarch64 on 64-bit ARM.
         */
        String arch = System.getProperty("os.arch");
    }


    private static class Response {
        String token;
    }
    //endregion


    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String validationCode,
            @NonNull final ResultAsyncTask.OnResultListener<String> listener) {
        final URL url;

        try {
            url = new URL(getBaseUrlString(context) + "/mapp/token");
        }
        catch (final MalformedURLException e) {
            throw new IllegalStateException("Invalid url");
        }

        final Body body = new Body();
        // ANDROID_ID is sent as serialNumber. If the lookup returns null, Gson omits the key.
        body.serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // System installs get a "system/" prefix, e.g. "system/com.fennevo.phone"; other installs
        // send the bare package name.
        if (Info.isSystemApplication(context)) {
            body.extraInfo = "system/" + context.getPackageName();
        }
        else {
            body.extraInfo = context.getPackageName();
        }

        new TokenClient(context.getString(R.string.phone_rest_api_key), validationCode,
            body, url, listener).execute();
    }
    //endregion


    //region Fields
    private String apiKey;
    private String validationCode;
    private Body body;
    //endregion


    //region Constructors
    protected TokenClient(
            @NonNull final String apiKey,
            @NonNull final String validationCode,
            @Nullable final Body body,
            @NonNull final URL url, @NonNull final ResultAsyncTask.OnResultListener<String> listener) {
        super(url, RESTRequest.RequestMethod.POST, listener);

        this.apiKey = apiKey;
        this.validationCode = validationCode;
        this.body = body;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", apiKey);
        // The validation code travels as a header, not in the JSON body.
        connection.addRequestProperty("X-Validation-Code", validationCode);
    }


    @Override
    protected void doOutputInBackground(@Nullable final OutputStream output) {
        // The constructor accepts a null body, and in that case nothing is written.
        if (body == null) {
            return;
        }

        final String json = getGson().toJson(body);

        try {
            output.write(json.getBytes());
        }
        catch (final IOException ignored) {
        }
    }


    @Override
    protected String parseInputInBackground(final InputStream input) throws IOException {
        Response res = null;

        try {
            // A null stream or malformed JSON is caught below, so the method returns null rather
            // than throwing.
            res = getGson().fromJson(new BufferedReader(new InputStreamReader(input)), Response.class);
        }
        catch (final Exception e) {
        }

        if (res != null) {
            // Only the token field is kept; Gson ignores other keys in the reply.
            return res.token;
        }
        else {
            return null;
        }
    }


    @Override
    protected String getOutputContentType() {
        return "application/json";
    }
    //endregion
}
