/*
 * Uploads media statistics for one call. execute puts the leg (IN or OUT) and the call id into the
 * /mapp/rtpstatistics path, and the request POSTs the given CallState.Stat as JSON with the token
 * header. The listener receives getResponseCode(), and the reply body is never read.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.api.Client;
import com.fennevo.phone.sip.CallState;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RtpStatisticsClient extends Client<Integer> {

    //region Constants
    public enum Leg {

        IN("IN"),
        OUT("OUT");

        /**
         * This string, not the constant name, forms the URL segment.
         */
        public final String value;

        Leg(final String value) { this.value = value; }
    }
    //endregion


    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            final Leg leg,
            @NonNull final String callId,
            @NonNull final CallState.Stat stat,
            @NonNull final ResultAsyncTask.OnResultListener<Integer> listener) {
        final URL url;

        try {
            // The path segments are joined without encoding; for example, leg OUT and call id
            // abc123 give base + "/mapp/rtpstatistics/OUT/abc123". A null leg throws
            // NullPointerException, which this catch does not handle.
            url = new URL(getBaseUrlString(context) + "/mapp/rtpstatistics/" +
                leg.value + "/" + callId);
        }
        catch (final MalformedURLException e) {
            throw new IllegalStateException("Invalid url");
        }

        new RtpStatisticsClient(token, stat, url, listener).execute();
    }
    //endregion


    //region Fields
    private String token;
    private CallState.Stat stat;
    //endregion


    //region Constructors
    protected RtpStatisticsClient(
            @NonNull final String token,
            @NonNull final CallState.Stat stat,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<Integer> listener) {
        super(url, RESTRequest.RequestMethod.POST, listener);

        this.token = token;
        this.stat = stat;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", token);
    }


    @Override
    protected void doOutputInBackground(final OutputStream output) {
        // Gson serializes Stat by reflection over its fields, so the JSON keys are its field names
        // unless that class specifies otherwise.
        final String json = getGson().toJson(stat);

        try {
            // A write failure is caught here and not reported to the listener.
            output.write(json.getBytes());
        }
        catch (final IOException ignored) {
        }
    }


    @Override
    protected Integer parseInputInBackground(
            @Nullable final InputStream input) throws IOException {
        return getResponseCode();
    }


    @Override
    protected String getOutputContentType() {
        return "application/json";
    }
    //endregion
}
