/*
 * Covers the signed-in app's web pages: the account page in dialer tab 3, the report and FAQ page
 * in tab 4, and WebActivity. page() opens a dialer tab by index and returns the fragment's view.
 * bridge() calls a method of the JavaScript interface registered as "hus" by reflection, as the
 * page's script would. setUp signs in a fresh session whose token the account page must hand out
 * only on its own site.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fennevo.phone.app.WebActivity;
import com.fennevo.phone.session.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.MappServerProcess;
import es.lorrarex.R;
import es.lorrarex.SignUp;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private Session session;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        session = SignUp.session("34601300001");
    }

    private static View page(Class<? extends Fragment> cls, int index) {
        return DialerPages.open(index, cls).getView();
    }

    /** The hus bridge's method, as the page's JavaScript calls it. */
    private static Object bridge(ShadowWebView web, String method, Object... args) throws Exception {
        // Matches on the name only; the first public method with that name is invoked with the
        // given arguments, and none found gives NoSuchMethodException.
        Object hus = web.getJavascriptInterface("hus");
        for (Method m : hus.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the bridge's class is not public, because reflection would otherwise
                // refuse the call from outside its package.
                m.setAccessible(true);
                return m.invoke(hus, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void myAccountGivesTheTokenOnlyToItsSite() throws Exception {
        View view = page(MyAccountFragment.class, 3);
        WebView webView = view.findViewById(R.id.web);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://user.account.example", web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();

        // A page starting on the account site shows the progress view and lets the bridge return
        // the session token.
        client.onPageStarted(webView, "https://user.account.example/balance", null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress).getVisibility());
        assertEquals(session.getToken(), bridge(web, "getToken"));
        client.onPageFinished(webView, "https://user.account.example/balance");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.progress).getVisibility());

        // A URL off the site is taken over (true) and opened outside through a view intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.example/checkout"));
        assertEquals(Uri.parse("https://pay.example/checkout"), Host.nextStarted().getData());
        client.onPageStarted(webView, "https://pay.example/checkout", null);
        // Once a foreign page has started, getToken gives null.
        assertNull(bridge(web, "getToken"));
        // openURL starts a view intent for the given address.
        bridge(web, "openURL", "https://www.lorrarex.example/help");
        assertEquals(Uri.parse("https://www.lorrarex.example/help"), Host.nextStarted().getData());

        // An error reported before the page finishes leaves the no-network view visible and the
        // web view INVISIBLE, not GONE.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://user.account.example");
        client.onPageFinished(webView, "https://user.account.example");
        assertEquals(View.VISIBLE, view.findViewById(R.id.no_network).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void feedbackIsSentWithTheCallSettingsAndTheFaqShowsTheProvidersItems() throws Exception {
        View view = page(ReportFragment.class, 4);
        ShadowWebView faq = shadowOf((WebView) view.findViewById(R.id.web));
        // The FAQ is fetched from the server and loaded as data with a base URL, so this waits for
        // that load.
        Host.await(() -> faq.getLastLoadDataWithBaseURL() != null, Duration.ofSeconds(10));
        assertTrue(faq.getLastLoadDataWithBaseURL().data.contains("<h3>How do I call with Lorrarex?</h3>"));

        view.findViewById(R.id.send).performClick();
        // An empty issue is stopped with a toast before anything is sent.
        assertEquals(Host.app().getString(R.string.feedback_issue_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.issue)).setText("Echo");
        ((EditText) view.findViewById(R.id.comment)).setText("I hear myself");
        view.findViewById(R.id.send).performClick();
        Host.await(() -> Host.app().getString(R.string.feedback_send_ok).equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(10));
        // The server keeps the body it last received for /mapp/feedback.
        JSONObject feedback = new JSONObject(MappServerProcess.stored("/mapp/feedback"));
        assertEquals("Echo", feedback.getString("type"));
        assertEquals("I hear myself", feedback.getString("comments"));
        assertEquals("Lorrarex 1.0", feedback.getString("appVersion"));
        // The config field carries the call settings, here the default audio mode.
        assertTrue(feedback.getString("config").contains("audio_mode=default"));
        // A successful send clears the issue field.
        assertEquals("", ((EditText) view.findViewById(R.id.issue)).getText().toString());

        // the server refuses a session it no longer knows
        session.setToken("revoked");
        ((EditText) view.findViewById(R.id.issue)).setText("Echo");
        // The server refuses the revoked token, so an error dialog appears and the issue text is
        // kept for another try.
        view.findViewById(R.id.send).performClick();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofSeconds(10));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.feedback_send_error), shadowOf(error).getMessage().toString());
        assertEquals("Echo", ((EditText) view.findViewById(R.id.issue)).getText().toString());
    }

    @Test
    public void withoutFaqItemsTheServiceIsUnavailable() throws Exception {
        Path faq = MappServerProcess.dataFile("faq", "YOUR_APP_ID.json");
        byte[] saved = Files.readAllBytes(faq);
        // An empty JSON array means the provider has no FAQ items.
        Files.write(faq, "[]".getBytes());
        try {
            ShadowWebView web = shadowOf((WebView) page(ReportFragment.class, 4).findViewById(R.id.web));
            Host.await(() -> web.getLastLoadDataWithBaseURL() != null, Duration.ofSeconds(10));
            // With no items, the FAQ page shows the service-unavailable string as its heading.
            assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h3>" + Host.app().getString(R.string.service_unavailable_try_later) + "</h3>"));
        } finally {
            // Restores the FAQ file even if the assertion fails.
            Files.write(faq, saved);
        }
    }

    @Test
    public void webActivityShowsItsPageWithItsTitle() {
        // The data URI is the page to load and the "title" extra becomes the action bar title.
        WebActivity activity = Host.start(new Intent(Host.app(), WebActivity.class)
                .setData(Uri.parse("https://www.lorrarex.example/help")).putExtra("title", "Help"));
        assertEquals("Help", activity.getSupportActionBar().getTitle());
        assertEquals("https://www.lorrarex.example/help", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
        // The home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
