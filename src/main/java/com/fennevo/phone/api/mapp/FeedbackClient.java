/*
 * Sends a user feedback report. execute gathers the caller's type, comments and app version
 * together with the device manufacturer, model and SDK level. It also flattens the preferences
 * under PREFERENCE_PREFIX into one config string and POSTs everything as JSON with the token
 * header. The preference pass runs on the calling thread before the request starts, and any
 * exception inside it only leaves config unset. The listener receives getResponseCode() rather
 * than a parsed body.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.R;
import com.fennevo.phone.api.Client;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class FeedbackClient extends Client<Integer> {

    //region Static Methods
    public static final String PREFERENCE_PREFIX = "com.fennevo.phone.call.";


    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            @NonNull final String type,
            @NonNull final String comments,
            @NonNull final String appVersion,
            @NonNull final ResultAsyncTask.OnResultListener<Integer> listener) {
        final URL url;

        try {
            url = new URL(getBaseUrlString(context) + "/mapp/feedback");
        }
        catch (final MalformedURLException e) {
            throw new IllegalStateException("Invalid url");
        }

        final Body body = new Body();
        body.type = type;
        body.comments = comments;
        // Replaces Body's default of only Build.MODEL; for example, manufacturer Acme and model X1
        // give "Acme-X1".
        body.model = Build.MANUFACTURER + "-" + Build.MODEL;
        body.api = Integer.toString(Build.VERSION.SDK_INT);
        body.appVersion = appVersion;

        try {
            final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            // Each preference whose key starts with the prefix becomes name=value, with the prefix
            // cut off and pairs joined by '&' in the map's iteration order. For example, keys
            // ending in .a holding "opus" and .b holding true give "a=opus&b=true" or the reverse.
            final Map<String, ?> m = p.getAll();

            if (m != null) {
                final StringBuilder sb = new StringBuilder();
                // first only suppresses the '&' before the first matching pair, so no separator
                // leads or trails the string.
                boolean first = true;

                for (final Map.Entry<String, ?> e : m.entrySet()) {
                    final String key = e.getKey();

                    if (key.startsWith(PREFERENCE_PREFIX)) {
                        if (!first) {
                            sb.append('&');
                        }
                        else {
                            first = false;
                        }

                        sb.append(key.substring(PREFERENCE_PREFIX.length()));
                        sb.append('=');

                        // The three audio-effect settings report "unavailable" instead of the
                        // stored value when the SDK is below 16 (Jelly Bean, where these effect
                        // classes first appear) or when the device lacks the effect.
                        if (key.equals(context.getString(
                            R.string.preference_com_fennevo_phone_call_aec_enabled))) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (AcousticEchoCanceler.isAvailable()) {
                                    sb.append(e.getValue());
                                }
                                else {
                                    sb.append("unavailable");
                                }
                            }
                            else {
                                sb.append("unavailable");
                            }
                        }
                        else if (key.equals(context.getString(
                            R.string.preference_com_fennevo_phone_call_agc_enabled))) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (AutomaticGainControl.isAvailable()) {
                                    sb.append(e.getValue());
                                }
                                else {
                                    sb.append("unavailable");
                                }
                            }
                            else {
                                sb.append("unavailable");
                            }
                        }
                        else if (key.equals(context.getString(
                            R.string.preference_com_fennevo_phone_call_noise_supressor_enabled))) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (NoiseSuppressor.isAvailable()) {
                                    sb.append(e.getValue());
                                }
                                else {
                                    sb.append("unavailable");
                                }
                            }
                            else {
                                sb.append("unavailable");
                            }
                        }
                        else {
                            // append(Object) renders the value with String.valueOf, so a null
                            // becomes "null" and a string set shows its toString form.
                            sb.append(e.getValue());
                        }
                    }
                }

                // This line is reached only when getAll returns a map. Otherwise, or after any
                // exception above, config stays null and Gson leaves it out of the JSON.
                body.config = sb.toString();
            }
        }
        catch (final Exception ignored) {
        }

        new FeedbackClient(token, body, url, listener).execute();
    }
    //endregion


    //region Nested Classes
    private static class Body {
        String type;
        /**
         * This default applies only to a Body that execute doesn't fill; execute always overwrites
         * model.
         */
        String model = Build.MODEL;
        String comments;
        String api;
        String appVersion;
        String config;
    }
    //endregion


    //region Fields
    private String token;
    private Body body;
    //endregion


    //region Constructors
    public FeedbackClient(
            @NonNull final String token,
            @NonNull final Body body,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<Integer> listener) {
        super(url, RESTRequest.RequestMethod.POST, listener);

        this.token = token;
        this.body = body;
    }
    //endregion


    //region Methods
    @Override
    protected void configureConnectionInBackground(final HttpURLConnection connection) {
        connection.addRequestProperty("X-Api-Key", token);
    }


    @Override
    protected void doOutputInBackground(final OutputStream output) {
        // The public constructor doesn't rule out a null body; in that case nothing is written.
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
    protected Integer parseInputInBackground(
            @Nullable final InputStream input) throws IOException {
        // The reply body is not read, and the listener gets the code from getResponseCode(), for
        // example 200.
        return getResponseCode();
    }


    @Override
    protected String getOutputContentType() {
        return "application/json";
    }
    //endregion
}
