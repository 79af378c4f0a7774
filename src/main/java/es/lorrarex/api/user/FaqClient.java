/*
 * Fetches a list of FAQ entries with a GET request and turns the JSON reply into one
 * self-contained HTML page, which reaches the listener given to execute as a String. The static
 * execute is the only way in: it builds the endpoint URL, creates the client with a localized
 * heading for the case where no entries arrive, and starts the request. The inherited request code
 * then passes the response stream to parseInputInBackground. That method never throws on bad JSON,
 * so an unreadable or empty reply still yields a page, holding only that heading.
 */
package es.lorrarex.api.user;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fennevo.phone.api.Client;

import egle.android.net.RESTRequest;
import egle.android.util.ResultAsyncTask;

import es.lorrarex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class FaqClient extends Client<String> {
    /**
     * The opening markup declares UTF-8, loads a font from a file path relative to the page's base
     * location, and sets a white body background; HTML_TEMPLATE_CLOSE ends the same page.
     */
    private static final String HTML_TEMPLATE_OPEN =
            "<html><head><meta content=\"text/html; charset=UTF-8\" http-equiv=\"content-type\">" +
                    "<meta charset=\"UTF-8\">" +
                    "<style type=\"text/css\">" +
                    "@font-face { font-family: 'GothamRounded-Book'; src: url('GothamRounded-Book.otf'); }" +
                    "body { font-family: GothamRounded-Book; background-color: #ffffff; }" +
                    "</style></head><body>";
    private static final String HTML_TEMPLATE_CLOSE = "</body></html>";

    /**
     * Localized text used as the single heading when the reply holds no entries; fixed per request
     * in the constructor.
     */
    private String emptyHeading;

    public static void execute(@NonNull Context context, @NonNull ResultAsyncTask.OnResultListener<String> listener) {
        URL url = null;
        try {
            url = new URL("https://api.provider.example/api/faq/YOUR_APP_ID");
        } catch (MalformedURLException ignored) {
        }
        new FaqClient(context.getString(R.string.service_unavailable_try_later), url, listener).execute();
    }

    private FaqClient(@NonNull String emptyHeading, URL url, ResultAsyncTask.OnResultListener<String> listener) {
        super(url, RESTRequest.RequestMethod.GET, listener);
        this.emptyHeading = emptyHeading;
    }

    @Override
    protected String parseInputInBackground(InputStream in) throws IOException {
        Item[] items = null;
        try {
            // Gson fills an Item array from a top-level JSON array, matching the field names title
            // and content; any exception, including malformed JSON, leaves items null.
            items = getGson().fromJson(new BufferedReader(new InputStreamReader(in)), Item[].class);
        }
        catch (Exception ignored) {
        }

        StringBuilder html = new StringBuilder(HTML_TEMPLATE_OPEN);

        if (items != null && items.length > 0) {
            for (Item item : items) {
                // Title and content are appended as they arrive, so any markup inside them becomes
                // part of the page.
                html.append("<h3>").append(item.title).append("</h3>");
                html.append("<div>").append(item.content).append("</div>");
            }
        }
        else {
            html.append("<h3>").append(emptyHeading).append("</h3>");
        }

        return html.append(HTML_TEMPLATE_CLOSE).toString();
    }

    private static class Item {
        String title;
        String content;
    }
}
