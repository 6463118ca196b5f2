/*
 * Starts a web-tier stub on a free port and a comm service hosting TcServerProxy, then sends
 * TcServerRequests through it. The three environments are Web, pointing at the stub; Down,
 * pointing at a port that was opened and closed again; and NoServer, which has only an sso
 * service. Request bodies are key=value lines that, as the asserts show, tell the stub what to
 * send back, such as response_size, response_char and include_request_header. The tests check URL
 * forms, streaming, compression, cookies and error mapping; the last one calls HttpTSPProcessor's
 * classifiers directly.
 */
package com.teamcenter.net.tcserverproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcserverproxy.client.TSPConnectionException;
import com.teamcenter.net.tcserverproxy.client.TSPException;
import com.teamcenter.net.tcserverproxy.client.TSPProtocolException;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;
import com.teamcenter.net.tcserverproxy.http.HttpTSPProcessor;
import com.teamcenter.stubs.WebTier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests forwarded by the server proxy of a started comm service to the web-tier stand-in,
 * through TcServerRequest.
 */
public class ForwardingTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebTier web;
    private String base;
    private Process tccs;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the stub take a free port, which getPort reports.
        web = new WebTier(0, "/tc");
        base = "http://localhost:" + web.getPort() + "/tc";
        int closed;
        // The socket is opened on a free port and closed at once, so Down points at a port nothing
        // listens on unless another process takes it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcServerProxy\" initialize=\"true\"/></tccsapps></tccsconfig>");
        TestTccs.environment("Web", 1, "<service type=\"tcserver\" endpoint=\"" + base + "\"/>");
        TestTccs.environment("Down", 2, "<service type=\"tcserver\" endpoint=\"http://localhost:" + closed + "/tc\"/>");
        TestTccs.environment("NoServer", 3, "<service type=\"sso\" endpoint=\"" + base + "/sso\"/>");
        tccs = TestTccs.start(tmp.getRoot(), tmp.newFile(), "TSP Server pipe");
    }

    @After
    public void stop() throws Exception
    {
        TestTccs.stop(tccs);
        web.stop();
    }

    private static TcServerRequest request(TSPSession session, String body, String... headers) throws Exception
    {
        TcServerRequest request = new TcServerRequest(session);
        // Headers come as name, value pairs; an odd count makes headers[i + 1] throw.
        for (int i = 0; i < headers.length; i += 2)
        {
            request.setHeader(headers[i], headers[i + 1]);
        }
        request.setBody(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    /**
     * Asks the stub for five x characters followed by an echo of the request line and headers.
     */
    private static final String ECHO = "response_size=5\nresponse_char=x\ninclude_request_header=true\n";

    @Test
    public void everyUrlFormReachesTheServer() throws Exception
    {
        // Env-Name or Server-Url, combined with Service-Name and Operation-Name, reaches
        // /tc/RestServices/S/Op.
        String reply = request(new TSPSession(), ECHO, "Env-Name", "Web", "Service-Name", "S", "Operation-Name", "Op").execute();
        assertTrue(reply, reply.startsWith("xxxxx\nPOST /tc/RestServices/S/Op?"));
        reply = request(new TSPSession(), ECHO, "Server-Url", base, "Service-Name", "S", "Operation-Name", "Op").execute();
        assertTrue(reply, reply.startsWith("xxxxx\nPOST /tc/RestServices/S/Op?"));
        // Base-Server-Url replaces the RestServices part with its own path.
        reply = request(new TSPSession(), ECHO, "Base-Server-Url", base + "/JsonRestServices", "Service-Name", "S", "Operation-Name", "Op").execute();
        assertTrue(reply, reply.startsWith("xxxxx\nPOST /tc/JsonRestServices/S/Op?"));
        // Base-Full-Url is used as given, and Service-Name adds nothing to the path.
        reply = request(new TSPSession(), ECHO, "Base-Full-Url", base + "/full", "Service-Name", "S").execute();
        assertTrue(reply, reply.startsWith("xxxxx\nPOST /tc/full?"));
    }

    @Test
    public void streamedReplyThenComplete() throws Exception
    {
        TcServerRequest request = request(new TSPSession(), "response_size=70000\nresponse_char=s\nxml_streaming=true", "Env-Name", "Web");
        // send returns the reply as a stream; doComplete comes only after the stream has been read
        // to its end.
        InputStream in = request.send();
        String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        request.doComplete();
        // All 70000 streamed characters arrive, each an s.
        assertEquals(70000, reply.length());
        assertTrue(reply.matches("s+"));
    }

    @Test
    public void simpleRequestAndCompression() throws Exception
    {
        // The static simple request posts straight to a URL; the echoed headers show it asks for
        // gzip.
        String simple = TcServerRequest.TcServerSimpleRequest(base + "/simple", "response_size=3\nresponse_char=q\ninclude_request_header=true",
            null, "text/xml", "XmlRpc");
        assertTrue(simple, simple.startsWith("qqq\nPOST /tc/simple"));
        assertTrue(simple, simple.contains("Accept-encoding: gzip"));
        String zipped = request(new TSPSession(), "response_size=20000\nresponse_char=z", "Env-Name", "Web", "Use-Compression", "true").execute();
        String plain = request(new TSPSession(), "response_size=20000\nresponse_char=z", "Env-Name", "Web", "Use-Compression", "false").execute();
        // A compressed reply decodes to exactly the text of an uncompressed one.
        assertEquals(plain, zipped);
        assertEquals(20000, zipped.length());
    }

    /**
     * The timeout turns a hang into a failure.
     */
    @Test(timeout = 60000)
    public void stringBodyGoesWithTheHeaders() throws Exception
    {
        TcServerRequest request = new TcServerRequest(new TSPSession());
        request.setHeader("Base-Full-Url", base);
        request.setBody("response_size=6\nresponse_char=B\n");
        assertEquals("BBBBBB", request.execute());
        request = new TcServerRequest(new TSPSession());
        request.setHeader("Env-Name", "Web");
        request.setBody("response_size=2\nresponse_char=s");
        InputStream in = request.send();
        assertEquals("ss", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        request.doComplete();
    }

    @Test
    public void httpResponseDetailsComeBack() throws Exception
    {
        // Setting HEADER_GET_HTTP_RESPONSE makes the status code, status text and content type
        // readable after execute.
        TcServerRequest request = request(new TSPSession(), "response_size=1", "Env-Name", "Web", TcServerRequest.HEADER_GET_HTTP_RESPONSE, "true");
        request.execute();
        assertEquals("200", request.getResponseCode());
        assertEquals("OK", request.getResponseText());
        assertEquals("text/plain; charset=UTF-8", request.getContentType());
    }

    @Test
    public void sessionKeepsItsCookie() throws Exception
    {
        TSPSession session = new TSPSession();
        String first = request(session, ECHO, "Env-Name", "Web").execute();
        // The first request carries no cookie; the stub sets one, the second request sends it, and
        // the third sends the same value.
        assertFalse(first, first.contains("JSESSIONID"));
        String second = request(session, ECHO, "Env-Name", "Web").execute();
        assertTrue(second, second.contains("Cookie: JSESSIONID="));
        String third = request(session, ECHO, "Env-Name", "Web").execute();
        // Takes the cookie from JSESSIONID= to the end of its echoed line.
        String cookie = second.substring(second.indexOf("JSESSIONID=")).split("\n")[0];
        assertTrue(third, third.contains(cookie));
        // A new session starts with no cookie.
        assertFalse(request(new TSPSession(), ECHO, "Env-Name", "Web").execute().contains("JSESSIONID"));
    }

    @Test
    public void errorsReachTheClient() throws Exception
    {
        // An unknown environment name is a connection error that names the environment.
        error(TSPConnectionException.class, "Nope is not configured", "response_size=1", "Env-Name", "Nope");
        error(TSPConnectionException.class, "Sales$2 is not configured", "response_size=1", "Env-Name", "Sales$2");
        // An environment without a tcserver service is a protocol error, and a port with no
        // listener is a connection error.
        error(TSPProtocolException.class, "NoServer has no tcserver", "response_size=1", "Env-Name", "NoServer");
        error(TSPConnectionException.class, "No connection to the server", "response_size=1", "Env-Name", "Down");
        // A path the stub doesn't serve gives a protocol error containing "did not find".
        error(TSPProtocolException.class, "did not find", "response_size=1", "Base-Full-Url", "http://localhost:" + web.getPort() + "/other");
        String html = "error_code=503\nerror_message=busy now\nraw_response_only=false";
        // With raw_response_only=false the 503 message leaves out the body text; the
        // HttpGetResponse header, or a body without raw_response_only=false, brings the text into
        // the message.
        String htmlError = error(TSPProtocolException.class, "unexpected code 503", html, "Env-Name", "Web");
        assertFalse(htmlError, htmlError.contains("busy now"));
        assertTrue(error(TSPProtocolException.class, "unexpected code 503", html, "Env-Name", "Web", "HttpGetResponse", "true")
            .contains("busy now"));
        assertTrue(error(TSPProtocolException.class, "unexpected code 503", "error_code=503\nerror_message=busy now", "Env-Name", "Web")
            .contains("busy now"));
        // Env-Name and Server-Url together are rejected as an invalid header.
        error(TSPException.class, "header is not valid", "response_size=1", "Env-Name", "Web", "Server-Url", base);
    }

    private static String error(Class<? extends TSPException> type, String text, String body, String... headers) throws Exception
    {
        try
        {
            // fail throws an AssertionError that the catch below doesn't take; the return after it
            // only satisfies the compiler.
            request(new TSPSession(), body, headers).execute();
            fail("no error: " + text);
            return null;
        }
        catch (TSPException e)
        {
            // isInstance also accepts subclasses of the expected type.
            assertTrue(e.getClass().getName(), type.isInstance(e));
            assertTrue(e.getMessage(), e.getMessage().contains(text));
            return e.getMessage();
        }
    }

    /** Which replies are errors: HTML with any code but 200 (or 2xx when the HTTP reply is asked for); others but 200, 401, 500. */
    @Test
    public void errorClassification()
    {
        // Only the classifiers are called, so the processor is built with null.
        HttpTSPProcessor processor = new HttpTSPProcessor(null);
        assertFalse(processor.isErrorWithHtml("text/html", 200, false));
        // A charset parameter still counts as HTML, and 201 is an error when the HTTP reply isn't
        // asked for.
        assertTrue(processor.isErrorWithHtml("text/html; charset=UTF-8", 201, false));
        // When the HTTP reply is asked for, 207 passes but 500 does not.
        assertFalse(processor.isErrorWithHtml("text/html", 207, true));
        assertTrue(processor.isErrorWithHtml("text/html", 500, true));
        // isErrorWithHtml is false for a non-HTML 500.
        assertFalse(processor.isErrorWithHtml("text/plain", 500, false));
        assertFalse(processor.isUnexpectedError(401, false));
        assertFalse(processor.isUnexpectedError(500, false));
        // A redirect code is unexpected either way, and 401 is unexpected only when the HTTP reply
        // is asked for.
        assertTrue(processor.isUnexpectedError(302, false));
        assertTrue(processor.isUnexpectedError(401, true));
        assertFalse(processor.isUnexpectedError(204, true));
    }
}
