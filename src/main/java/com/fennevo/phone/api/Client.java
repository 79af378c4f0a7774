/*
 * Base for the REST clients in this package: it extends RESTRequest with a fixed result type,
 * builds the service's base URL from a string resource, and gives each request one lazily created
 * Gson instance for its JSON bodies and replies.
 */
package com.fennevo.phone.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.fennevo.phone.R;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.net.URL;

public abstract class Client<Response> extends RESTRequest<Response> {

    private Gson gson;


    @NonNull
    public static String getBaseUrlString(@NonNull final Context context) {
        return "https://" + context.getString(R.string.phone_rest_domain);
    }




    public Gson getGson() {
        if (gson != null) {
            return gson;
        }
        else {
            gson = new Gson();

            return gson;
        }
    }


    protected Client(
            @NonNull final URL url,
            final RESTRequest.RequestMethod method,
            @NonNull final ResultAsyncTask.OnResultListener<Response> listener) {
        super(url, method, listener);
    }

}
