/*
 * Checks how JSONRPCResponse.parse turns a decoded JSON object into a version, an id, a result and
 * an error. The first test reads a 2.0 result, then reads a reply that has no "jsonrpc" member as
 * version 1 carrying an error. The second test expects three inputs to come back as a parse error:
 * a null object, a reply with neither result nor error, and an error that has no code.
 */
package egle.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONRPCResponseTest {

    @Test
    public void parsesVersionTwoResultAndVersionOneError() throws Exception {
        JSONRPCResponse ok = JSONRPCResponse.parse(new JSONObject("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":[1,2]}"));
        assertEquals(JSONRPCResponse.Version.JSONRPC2, ok.getVersion());
        assertEquals(7, ok.getId());
        // The result stays as JSON, so its toString gives the array text back unchanged.
        assertEquals("[1,2]", ok.getResult().toString());
        assertNull(ok.getError());

        JSONRPCResponse failed = JSONRPCResponse.parse(new JSONObject("{\"id\":1,\"error\":{\"code\":-32601,\"message\":\"no such method\"}}"));
        assertEquals(JSONRPCResponse.Version.JSONRPC1, failed.getVersion());
        assertNull(failed.getResult());
        assertEquals(-32601, failed.getError().getCode());
        assertEquals("no such method", failed.getError().getMessage());
    }

    @Test
    public void malformedResponsesAreParseErrors() throws Exception {
        // A null object still yields a response whose error carries ERROR_PARSE, so getError() can
        // be read here without a null check.
        assertEquals(JSONRPCResponse.ERROR_PARSE, JSONRPCResponse.parse(null).getError().getCode());
        assertEquals(JSONRPCResponse.ERROR_PARSE, JSONRPCResponse.parse(new JSONObject("{\"id\":1}")).getError().getCode());
        // An error object without "code" is not accepted as it stands: the code becomes
        // ERROR_PARSE and the "x" message is not kept.
        JSONRPCResponse noCode = JSONRPCResponse.parse(new JSONObject("{\"error\":{\"message\":\"x\"}}"));
        assertEquals(JSONRPCResponse.ERROR_PARSE, noCode.getError().getCode());
        assertNull(noCode.getError().getMessage());
    }
}
