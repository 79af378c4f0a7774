/*
 * Shows the terms of service in a WebView with a pull-to-refresh spinner used as a loading
 * indicator. onCreate sets up the action bar, ties the spinner to page-load callbacks, routes
 * tapped links by URL scheme and configures the WebView settings. It then asks TosClient for the
 * terms asynchronously. When the result arrives, the returned HTML is shown, or a bundled asset
 * page if the result is null.
 */
package es.lorrarex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import egle.android.util.ResultAsyncTask;
import egle.android.util.Timer;

import es.lorrarex.R;
import es.lorrarex.api.user.TosClient;

public class TosActivity extends AppCompatActivity {

    /**
     * The home item is the up arrow enabled in onCreate; it finishes the activity instead of
     * navigating to a parent, and any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.tos));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        setContentView(R.layout.activity_web);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.refresh);
        final WebView webView = findViewById(R.id.web);
        swipeRefreshLayout.setColorSchemeResources(R.color.phone_accent, R.color.phone_primary_dark,
                R.color.phone_accent, R.color.phone_primary_dark);
        // The user pull gesture is switched off, so the spinner normally moves only through the
        // WebViewClient callbacks below.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is deferred through a single-shot Timer started with 1000 rather than
                // run directly inside the refresh callback.
                final Timer timer = new Timer(new Timer.OnTimeoutListener() {
                    @Override
                    public void onTimeout(Timer timer) {
                        webView.reload();
                    }
                });
                timer.setSingleShot(true);
                timer.start(1000);
            }
        });

        // Each load turns the spinner on when it starts and off when it finishes or fails, so a
        // failed load does not leave it spinning.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // http and https links load in this same WebView and are consumed. mailto links go to
            // whatever app handles ACTION_VIEW. Any other scheme, or an unparsable URL, returns
            // false so the WebView handles it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri = Uri.parse(url);
                if (uri != null) {
                    final String scheme = uri.getScheme();
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        webView.loadUrl(uri.toString());
                        return true;
                    } else if ("mailto".equals(scheme)) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // With no mail app the link does nothing.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setLoadsImagesAutomatically(true);
        // Both file-URL access setters exist only from Jelly Bean on, so older versions keep the
        // platform defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Show the remote terms if available, otherwise fall back to the bundled copy
        TosClient.execute(new ResultAsyncTask.OnResultListener<String>() {
            @Override
            public void onResult(ResultAsyncTask<String> task, String data) {
                // The result can arrive after the user has left the screen, so a finishing
                // activity skips touching the WebView.
                if (isFinishing()) {
                    return;
                }
                if (data != null) {
                    // The HTML string is rendered directly, with UTF-8 declared in the MIME type
                    // because the encoding argument is null.
                    webView.loadData(data, "text/html; charset=UTF-8", null);
                } else {
                    webView.loadUrl("file:///android_asset/tos.html");
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen view is sent on every onStart, so each return to the foreground is counted
        // again.
        Application.sendGoogleAnalyticsScreenView("/app/register");
    }
}
