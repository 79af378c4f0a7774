/*
 * Tests RESTRequest and HttpClient against LocalServer, using small subclasses that write a text
 * body and read the answer as a string. It checks the method, body and content type the server
 * receives, that an error status gives a null result while the status code is kept, that turning
 * caching off for one request leaves the JVM-wide default alone, that the client's Basic
 * authorization header decodes to user and password, and that a client with no URL returns null.
 * Each test closes its server through try-with-resources.
 */
package egle.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import egle.android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorrarex.Host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /** A caller's REST request: posts its text and reads the answer as text. */
    private static class TextRequest extends RESTRequest<String> {
        /**
         * Text sent as the request body, encoded as UTF-8.
         */
        private final String output;

        TextRequest(URL url, RequestMethod method, String output, OnResultListener<String> listener) {
            super(url, method, listener);
            this.output = output;
        }

        @Override
        protected void doOutputInBackground(OutputStream out) {
            try {
                out.write(output.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }

        @Override
        protected String parseInputInBackground(InputStream in) throws IOException {
            // createString is inherited; the answer is read whole as a string.
            return createString(in);
        }
    }

    /** A caller's synchronous client, with Basic authentication. */
    private static class TextClient extends HttpClient<String> {
        private final URL url;
        private final Method method;

        TextClient(URL url, Method method) {
            this.url = url;
            this.method = method;
        }

        @Override
        protected void configureConnection(HttpURLConnection conn) {
            // The password holds a colon, so the decoded header shows the pair is joined as
            // user:password unchanged, giving "ana:s3cret:pass".
            Pair<String, String> authorization = HttpBasicAuthHelper.newRequestProperty("ana", "s3cret:pass");
            conn.setRequestProperty(authorization.first, authorization.second);
        }

        @Override
        protected Method getMethod() {
            return method;
        }

        @Override
        protected URL getURL() {
            return url;
        }

        @Override
        protected String parseInput(InputStream in) throws IOException {
            return createString(in);
        }
    }

    private static String await(TextRequest request) {
        return Host.result(request);
    }

    @Test
    public void restRequestsGetAndPostAndKeepTheErrorStatus() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.body = "line one\nline two";
            // A GET writes the empty string as its output.
            TextRequest get = new TextRequest(server.url("/items"), RESTRequest.RequestMethod.GET, "", null);
            assertEquals("line one\nline two", await(get));
            assertEquals(200, get.getResponseCode());
            assertEquals("GET", server.method);

            server.body = "created";
            server.status = 201;
            TextRequest post = new TextRequest(server.url("/items"), RESTRequest.RequestMethod.POST, "name=ana", null);
            assertEquals("created", await(post));
            assertEquals("POST", server.method);
            assertEquals("name=ana", server.requestBody);
            // The subclass sets no content type, so the form type comes from RESTRequest for a
            // POST.
            assertEquals("application/x-www-form-urlencoded", server.requestHeaders.getFirst("Content-Type"));

            server.status = 404;
            TextRequest missing = new TextRequest(server.url("/none"), RESTRequest.RequestMethod.GET, "", null);
            // A 404 gives a null result, yet the request keeps its status code.
            assertNull(await(missing));
            assertEquals(404, missing.getResponseCode());

            // the request's caching is its own: other connections keep the default
            server.url("/").openConnection().setDefaultUseCaches(true);
            TextRequest uncached = new TextRequest(server.url("/none"), RESTRequest.RequestMethod.GET, "", null);
            // setDefaultUseCaches on any URLConnection sets the default for every later one; the
            // check after this request proves it only changed its own connection.
            uncached.setUseCachesEnabled(false);
            await(uncached);
            assertTrue(server.url("/").openConnection().getDefaultUseCaches());
        }
    }

    @Test
    public void theHttpClientSendsBasicAuthorizationAndReportsItsStatus() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.body = "welcome";
            TextClient client = new TextClient(server.url("/account"), HttpClient.Method.GET);
            assertEquals("welcome", client.execute());
            assertEquals(200, client.getResponseCode());
            String authorization = server.requestHeaders.getFirst("Authorization");
            // Strips the "Basic " prefix and decodes the Base64 rest back to the user and password
            // pair.
            assertEquals("ana:s3cret:pass", new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8));

            server.status = 500;
            // The same client is reused: a 500 gives null and the new status replaces 200.
            assertNull(client.execute());
            assertEquals(500, client.getResponseCode());

            server.url("/").openConnection().setDefaultUseCaches(true);
            client.setUseCachesEnabled(false);
            client.execute();
            assertTrue(server.url("/").openConnection().getDefaultUseCaches());
            // A client with no URL returns null rather than throwing.
            assertNull(new TextClient(null, HttpClient.Method.GET).execute());
        }
    }
}
