/*
 * Displays the page named by the intent's data in a WebView, with the "title" extra in the action
 * bar and an Up arrow that closes the screen. The WebViewClient drives a SwipeRefreshLayout as a
 * load spinner: it turns on when a page starts and off when the page finishes or fails. JavaScript
 * is enabled for the page.
 */
package com.fennevo.phone.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennevo.phone.R;

/**
 * Shows the page given as the intent's data, titled with the String extra "title".
 */
public class WebActivity extends AppCompatActivity {

    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            // setDisplayOptions replaces every option at once, so only the Up arrow and the title
            // show.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        setContentView(R.layout.activity_web);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.refresh);
        final WebView webView = findViewById(R.id.web);
        swipeRefreshLayout.setColorSchemeResources(R.color.phone_accent, R.color.phone_primary_dark);
        // The spinner only follows page loads; there is nothing to pull.
        swipeRefreshLayout.setEnabled(false);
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
                // A failed load also stops the spinner, so it does not stay on.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        final Uri uri = getIntent().getData();
        // With no data nothing loads and the spinner never starts.
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen and returns to whichever screen started it, not to a
            // declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
