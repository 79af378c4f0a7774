/*
 * Shows the account web site in a WebView and exposes a JavaScript bridge to it. The WebViewClient
 * keeps navigation to the site's scheme and host inside the view, hands other URLs to the system,
 * records each started page in currentUrl and switches between the progress, page and no-network
 * views. The bridge's getToken reads currentUrl, so it returns the session token only while a site
 * page is loaded, and openURL lets the page open any URI outside the app. The fragment retains its
 * instance, and DialerActivity keeps a single instance as its account tab.
 */
package es.lorrarex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fennevo.phone.session.Session;

import es.lorrarex.R;

public class MyAccountFragment extends Fragment {

    private static final String URL_SITE = "https://user.account.example";

    /**
     * Name under which the bridge object is visible to page scripts.
     */
    private static final String JS_INTERFACE = "hus";

    /**
     * A load error clears this so onPageFinished keeps the page hidden behind the no-network
     * message; every page start sets it again.
     */
    private boolean loaded = false;

    /**
     * volatile because bridge methods run on a WebView background thread while onPageStarted
     * writes the field on the UI thread.
     */
    private volatile String currentUrl;

    /**
     * Compares only scheme and host, ignoring case, port and path; the same host over another
     * scheme, or a subdomain, does not match. Null gives false.
     */
    private static boolean isSiteUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri site = Uri.parse(URL_SITE);
        Uri uri = Uri.parse(url);
        return site.getScheme().equalsIgnoreCase(uri.getScheme()) && site.getHost().equalsIgnoreCase(uri.getHost());
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, which keeps the fields of this instance.
        setRetainInstance(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root does not take layout params from the container.
        return inflater.inflate(R.layout.fragment_my_account, null);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = view.getContext();
        WebView webView = view.findViewById(R.id.web);
        TextView noNetworkTextView = view.findViewById(R.id.no_network);
        ProgressBar progressBar = view.findViewById(R.id.progress);

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public String getToken() {
                // Checked on each call, so a script on a page outside the site gets null instead
                // of the token.
                if (!isSiteUrl(currentUrl)) {
                    return null;
                }
                Session session = Session.from(context);
                return session.getToken();
            }

            // Opens any parseable URI with ACTION_VIEW from the view's context; null input returns
            // silently, and a start failure is ignored.
            @JavascriptInterface public void openURL(String url) {
                if (url == null) {
                    return;
                }
                Uri uri = Uri.parse(url);
                if (uri == null) {
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
                catch (Exception ex) {
                    // Do nothing
                }
            }
        }, JS_INTERFACE);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge; pages loaded from file URLs get no access to other
        // files or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.setWebViewClient(new WebViewClient() {
            // Each new page hides the WebView and shows progress until it finishes; loaded is set
            // back to true so an earlier error does not hide a later good page.
            @Override public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                currentUrl = url;
                loaded = true;
                webView.setVisibility(View.INVISIBLE);
                noNetworkTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (loaded) {
                    webView.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            }

            // Marks the load as failed; the page stays hidden, and onPageFinished then only
            // removes the spinner.
            @Override public void onReceivedError(WebView webView, int code, String description, String url) {
                loaded = false;
                noNetworkTextView.setVisibility(View.VISIBLE);
            }

            // Returning false lets the WebView load site URLs itself; any other URL is sent to an
            // external viewer, and returning true stops the WebView from loading it even when no
            // app can handle it.
            @Override public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (isSiteUrl(url)) {
                    return false;
                }
                if (url != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }
                    catch (Exception ex) {
                        // Do nothing
                    }
                }
                return true;
            }
        });
        // Each new view starts at the site root.
        webView.loadUrl(URL_SITE);
    }
}
