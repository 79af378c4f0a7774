/*
 * Checks where the terms page's content comes from. Opened from the register form, TosActivity
 * shows the terms file served by the local mapp server as loaded data; when that file is missing,
 * it loads the bundled asset instead. openFromTheRegisterForm() waits for either kind of load,
 * since the server fetch is asynchronous.
 */
package es.lorrarex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import es.lorrarex.AppProcess;
import es.lorrarex.Host;
import es.lorrarex.MappServerProcess;
import es.lorrarex.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TosTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        MappServerProcess.start();
    }

    private ShadowWebView openFromTheRegisterForm() {
        RegisterActivity register = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorrarex://register")));
        register.findViewById(R.id.tos).performClick();
        TosActivity tos = Host.start(Host.nextStarted());
        ShadowWebView web = shadowOf((WebView) tos.findViewById(R.id.web));
        // Either a data load or a URL load ends the wait, and which one happened tells the source.
        Host.await(() -> web.getLastLoadData() != null || web.getLastLoadedUrl() != null, Duration.ofSeconds(10));
        return web;
    }

    @Test
    public void showsTheProvidersTermsAsServed() throws Exception {
        ShadowWebView web = openFromTheRegisterForm();
        // The served file, decoded as UTF-8, must equal the loaded data exactly.
        assertEquals(new String(Files.readAllBytes(MappServerProcess.dataFile("tos", "YOUR_APP_ID.html")),
                StandardCharsets.UTF_8), web.getLastLoadData().data);
    }

    @Test
    public void showsTheBundledTermsWhenTheProviderHasNone() throws Exception {
        Path terms = MappServerProcess.dataFile("tos", "YOUR_APP_ID.html");
        // The file's bytes are kept so the finally block can put it back for the tests that
        // follow.
        byte[] saved = Files.readAllBytes(terms);
        Files.delete(terms);
        try {
            assertEquals("file:///android_asset/tos.html", openFromTheRegisterForm().getLastLoadedUrl());
        } finally {
            // Restored even when the assertion fails.
            Files.write(terms, saved);
        }
    }
}
