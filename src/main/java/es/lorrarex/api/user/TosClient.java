/*
 * Downloads the terms-of-service text with a GET request and hands the response body, unchanged,
 * to the listener as a String. The static execute builds the URL and starts the request, and
 * parseInputInBackground reads the whole stream through the inherited createString.
 */
package es.lorrarex.api.user;

import androidx.annotation.NonNull;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TosClient extends RESTRequest<String> {
    public static void execute(@NonNull ResultAsyncTask.OnResultListener<String> listener) {
        URL url = null;
        try {
            url = new URL("https://api.provider.example/api/tos/YOUR_APP_ID");
        } catch (MalformedURLException ignored) {
        }
        new TosClient(url, listener).execute();
    }

    private TosClient(URL url, ResultAsyncTask.OnResultListener<String> listener) {
        super(url, RESTRequest.RequestMethod.GET, listener);
    }

    @Override
    protected String parseInputInBackground(InputStream in) throws IOException {
        return createString(in);
    }
}
