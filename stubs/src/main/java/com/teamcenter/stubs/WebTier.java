package com.teamcenter.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Stand-in for the 4-tier web tier (the server the server proxy forwards requests to): a plain
 * HTTP server on a loopback port that answers each POST from the body keys the utest TSPClient
 * sends, one "key=value" per line:
 * <ul>
 * <li>error_code: 0 answers 200, any other value is the status, with error_message as the body;</li>
 * <li>response_size, response_char: the body of a 200 starts with that many of that character;</li>
 * <li>include_request_header, include_request_body: the request line and header lines (name: value),
 * then the request's body follow, each after a line break;</li>
 * <li>raw_response_only: true answers text/plain, false application/xml (text/html for an error);</li>
 * <li>xml_streaming: true sends the reply chunked, false with a length.</li>
 * </ul>
 * Paths outside the context (default /tc) get a 404 HTML page. Accept-Encoding gzip gzips the reply.
 * Each client gets a session cookie (JSESSIONID) at its first request. With a Challenge set, a
 * session's requests are asked to authenticate until one does. With a banner set, GET
 * &lt;context&gt;/sso/loginservice/LoginBannerBody.jsp answers it. It listens on HTTPS when given an
 * SSL context (optionally asking for a client certificate).
 * Run: java -cp stubs/target/stubs-12.2.jar com.teamcenter.stubs.WebTier [port] [context]
 */
public final class WebTier
{
    private final HttpServer server;
    private final String context;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> authenticated = new ConcurrentHashMap<String, Boolean>();
    private volatile Challenge challenge;
    private volatile String banner;

    public WebTier(int port, String context) throws IOException
    {
        this(port, context, null, false);
    }

    /** On HTTPS with the SSL context when it is not null. */
    public WebTier(int port, String context, SSLContext ssl, final boolean needClientAuth) throws IOException
    {
        this.context = context;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (ssl == null)
        {
            server = HttpServer.create(address, 50);
        }
        else
        {
            HttpsServer https = HttpsServer.create(address, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl)
            {
                public void configure(HttpsParameters params)
                {
                    SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                    parameters.setNeedClientAuth(needClientAuth);
                    params.setSSLParameters(parameters);
                }
            });
            server = https;
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void setChallenge(Challenge challenge)
    {
        this.challenge = challenge;
    }

    public void setBanner(String banner)
    {
        this.banner = banner;
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (!(exchange.getRequestURI().getPath() + "/").startsWith(context + "/"))
        {
            reply(exchange, 404, "text/html", "<html><body>Not found: " + exchange.getRequestURI() + "</body></html>", false);
            return;
        }
        if (exchange.getRequestURI().getPath().equals(context + "/sso/loginservice/LoginBannerBody.jsp"))
        {
            reply(exchange, banner == null ? 404 : 200, "text/html", banner == null ? "" : banner, false);
            return;
        }
        String session = session(exchange);
        if (challenge != null && !authenticated.containsKey(session))
        {
            if (!challenge.accepts(exchange, false))
            {
                return;
            }
            authenticated.put(session, true);
        }
        Map<String, String> keys = new HashMap<String, String>();
        for (String line : new String(request, StandardCharsets.UTF_8).split("\n"))
        {
            int eq = line.indexOf('=');
            if (eq > 0)
            {
                keys.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        int status = Integer.parseInt(keys.getOrDefault("error_code", "0"));
        boolean raw = !"false".equals(keys.get("raw_response_only"));
        StringBuilder body = new StringBuilder();
        if (status == 0)
        {
            status = 200;
            char c = keys.getOrDefault("response_char", "a").charAt(0);
            for (int i = Integer.parseInt(keys.getOrDefault("response_size", "0")); i > 0; i--)
            {
                body.append(c);
            }
            if ("true".equals(keys.get("include_request_header")))
            {
                body.append('\n').append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI());
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                {
                    body.append('\n').append(header.getKey()).append(": ").append(String.join(", ", header.getValue()));
                }
            }
            if ("true".equals(keys.get("include_request_body")))
            {
                body.append('\n').append(new String(request, StandardCharsets.UTF_8));
            }
        }
        else
        {
            body.append(keys.getOrDefault("error_message", ""));
        }
        String type = raw ? "text/plain" : status == 200 ? "application/xml" : "text/html";
        reply(exchange, status, type, body.toString(), "true".equals(keys.get("xml_streaming")));
    }

    /** Keeps the client's session, or starts one with a new cookie; its id. */
    private String session(HttpExchange exchange)
    {
        String id = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for (String part : cookie.split(";"))
            {
                if (part.trim().startsWith("JSESSIONID=") && sessions.contains(part.trim().substring(11)))
                {
                    id = part.trim().substring(11);
                }
            }
        }
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            sessions.add(id);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=" + context);
        }
        return id;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text, boolean chunked) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type + "; charset=UTF-8");
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip"))
        {
            java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped))
            {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            headers.set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, chunked ? 0 : bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        WebTier tier = new WebTier(args.length > 0 ? Integer.parseInt(args[0]) : 7080, args.length > 1 ? args[1] : "/tc");
        System.out.println("Web tier stand-in on http://localhost:" + tier.getPort() + (args.length > 1 ? args[1] : "/tc"));
    }
}
