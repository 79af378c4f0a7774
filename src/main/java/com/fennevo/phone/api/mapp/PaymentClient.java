/*
 * Creates a payment request. execute checks the amount, packs it with a PREPAID or RECURRENT type
 * into a JSON body, and POSTs it to /mapp/payment with the token header. The reply is parsed into
 * a Payment, or null if parsing fails. The amount check runs on the caller's thread, so a negative
 * amount throws before any request exists.
 */
package com.fennevo.phone.api.mapp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennevo.phone.api.Client;
import com.fennevo.phone.content.Payment;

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
import java.security.InvalidParameterException;

public class PaymentClient extends Client<Payment> {

    //region Constants
    public enum Type {

        PREPAID("PREPAID"),
        RECURRENT("RECURRENT");

        /**
         * By default Gson writes an enum by its constant name; both constant names equal their
         * value strings.
         */
        public final String value;

        Type(String value) { this.value = value; }
    }
    //endregion


    //region Static Methods
    public static void execute(
            @NonNull final Context context,
            @NonNull final String token,
            final Type type,
            final float amount,
            @NonNull final ResultAsyncTask.OnResultListener<Payment> listener) {
        final URL url;

        try {
            url = new URL(getBaseUrlString(context) + "/mapp/payment");
        }
        catch (final MalformedURLException e) {
            throw new IllegalStateException("Invalid url");
        }

        // Zero passes this check, while -1.5f throws the unchecked InvalidParameterException to
        // the caller instead of the listener. The URL is built first, so a URL error takes
        // precedence over an amount error.
        if (amount < 0f)
            throw new InvalidParameterException("amount cant be negative");

        final Body body = new Body();
        body.amount = amount;
        // This assignment replaces Body's PREPAID default even when type is null. A null type
        // produces JSON without a type key, because Gson skips null fields.
        body.type = type;

        new PaymentClient(token, body, url, listener).execute();
    }
    //endregion


    //region Nested Classes
    private static class Body {
        float amount;
        Type type = Type.PREPAID;
    }
    //endregion


    //region Fields
    private String token;
    private Body body;
    //endregion


    //region Constructors
    protected PaymentClient(
            @NonNull final String token,
            @NonNull final Body body,
            @NonNull final URL url,
            @NonNull final ResultAsyncTask.OnResultListener<Payment> listener) {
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
        // For example, amount 10 with PREPAID serializes to an amount of 10.0 and a type of
        // "PREPAID".
        final String json = getGson().toJson(body);

        try {
            output.write(json.getBytes());
        }
        catch (final IOException ignored) {
        }
    }


    @Override
    protected Payment parseInputInBackground(@Nullable final InputStream input)
        throws IOException {
        Payment res = null;

        try {
            // A null or malformed input lands in the catch below, so the method returns null.
            res = getGson().fromJson(new BufferedReader(new InputStreamReader(input)), Payment.class);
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
