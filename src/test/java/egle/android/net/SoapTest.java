/*
 * Tests SOAPRequest against LocalServer with a handler that records the Result element of the
 * body. For SOAP 1.1 it checks the exact envelope sent, with its extra namespace, header and body,
 * plus the SOAPAction header and text/xml content type. It also checks that a SOAP 1.2 fault
 * (Code/Value and Reason/Text) and a SOAP 1.1 fault (faultcode and faultstring) are read into the
 * response's fault, that SOAP 1.2 uses application/soap+xml, and that an unclosed envelope gives a
 * null response.
 */
package egle.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import egle.xml.SOAPMessageHandler;
import egle.xml.SOAPMessageResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.Attributes;

import es.lorrarex.Host;

import java.net.URL;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SoapTest {

    /** A caller's handler: it reads the Result element of the body. */
    private static class AddHandler extends SOAPMessageHandler {
        /**
         * Stays null unless a Result element in urn:calc ends inside the body.
         */
        String result;

        @Override
        protected void onBodyContentStartElement(String uri, String localName, String qName, Attributes attributes) {
        }

        @Override
        protected void onBodyContentEndElement(String uri, String localName, String qName) {
            // Matches on namespace URI and local name, so the prefix the server uses does not
            // matter; getCharacters gives the element's text, "5" here.
            if ("urn:calc".equals(uri) && "Result".equals(localName)) {
                result = getCharacters();
            }
        }
    }

    private static class AddRequest extends SOAPRequest {
        /**
         * The same handler is returned to the request, so the test can read its result after the
         * call.
         */
        final AddHandler handler = new AddHandler();

        AddRequest(URL url, EnvelopeVersion version) {
            // No listener; Host.result collects the response.
            super(url, version, null);
        }

        @Override
        protected SOAPMessageHandler createBackgroundSOAPMessageHandler() {
            return handler;
        }
    }

    private static SOAPMessageResponse call(AddRequest request) {
        return Host.result(request);
    }

    @Test
    public void aSoap11CallSendsItsEnvelopeAndParsesTheBody() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<m:AddResponse xmlns:m=\"urn:calc\"><m:Result>5</m:Result></m:AddResponse></soap:Body></soap:Envelope>";
            AddRequest request = new AddRequest(server.url("/calc"), SOAPRequest.EnvelopeVersion.SOAP11);
            request.setSoapActionHeader("urn:calc#Add");
            // Declares the prefix on the Envelope element, as the expected text shows with
            // xmlns:m="urn:calc".
            request.addEnvelopeNamespace("m", "urn:calc");
            request.setHeader("<m:Session>7</m:Session>");
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("m:a", "2");
            // Each entry becomes a child of m:Add, giving <m:Add><m:a>2</m:a></m:Add>; with a
            // single entry the HashMap's order cannot change the text.
            request.setBody(SOAPRequest.prepareSimpleParameters("m:Add", parameters));

            SOAPMessageResponse response = call(request);
            assertNull(response.getFault());
            assertEquals("5", request.handler.result);
            // The envelope must match byte for byte: namespaces on Envelope, the header inside
            // soap:Header, then the body.
            assertEquals("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"urn:calc\">"
                    + "<soap:Header><m:Session>7</m:Session></soap:Header><soap:Body><m:Add><m:a>2</m:a></m:Add></soap:Body>"
                    + "</soap:Envelope>", server.requestBody);
            assertEquals("urn:calc#Add", server.requestHeaders.getFirst("SOAPAction"));
            assertEquals("text/xml;charset=UTF-8", server.requestHeaders.getFirst("Content-Type"));
        }
    }

    @Test
    public void soap11And12FaultsAreReadAndBadXmlGivesNoResponse() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.body = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><env:Fault>"
                    + "<env:Code><env:Value>env:Sender</env:Value></env:Code>"
                    + "<env:Reason><env:Text xml:lang=\"en\">Division by zero</env:Text></env:Reason>"
                    + "</env:Fault></env:Body></env:Envelope>";
            AddRequest request = new AddRequest(server.url("/calc"), SOAPRequest.EnvelopeVersion.SOAP12);
            SOAPMessageResponse response = call(request);
            assertEquals("env:Sender", response.getFault().getCode());
            assertEquals("Division by zero", response.getFault().getReason());
            assertEquals("application/soap+xml;charset=UTF-8", server.requestHeaders.getFirst("Content-Type"));
            // No SOAP action was set on this request, so no SOAPAction header is sent.
            assertNull(server.requestHeaders.getFirst("SOAPAction"));

            // SOAP 1.1 leaves the fault's children unqualified
            server.body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                    + "<faultcode>soap:Client</faultcode><faultstring>Bad operand</faultstring>"
                    + "</soap:Fault></soap:Body></soap:Envelope>";
            response = call(new AddRequest(server.url("/calc"), SOAPRequest.EnvelopeVersion.SOAP11));
            assertEquals("soap:Client", response.getFault().getCode());
            assertEquals("Bad operand", response.getFault().getReason());

            // The envelope is never closed, so parsing fails and the call gives no response.
            server.body = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>";
            assertNull(call(new AddRequest(server.url("/calc"), SOAPRequest.EnvelopeVersion.SOAP12)));
        }
    }
}
