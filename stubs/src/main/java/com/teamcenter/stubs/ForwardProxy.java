/*
 * Unlike a real forward proxy, this one opens no tunnel for CONNECT: it forwards only requests
 * whose URI is absolute, and it does so over a direct connection.
 */
package com.teamcenter.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for a forward HTTP proxy in front of the web tier: asks the client to authenticate
 * (407, through a Challenge), then forwards the request to the absolute URI it names and passes
 * the reply back.
 */
public final class ForwardProxy
{
    private final HttpServer server;
    private final Challenge challenge;

    public ForwardProxy(int port, Challenge challenge) throws IOException
    {
        this.challenge = challenge;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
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
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!challenge.accepts(exchange, true))
        {
            return;
        }
        HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        target.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
        {
            String name = header.getKey();
            if (!name.startsWith("Proxy-") && !name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-length")
                && !name.equalsIgnoreCase("Transfer-encoding") && !name.equalsIgnoreCase("Connection"))
            {
                target.setRequestProperty(name, String.join(", ", header.getValue()));
            }
        }
        if (body.length > 0)
        {
            target.setDoOutput(true);
            try (OutputStream out = target.getOutputStream())
            {
                out.write(body);
            }
        }
        int status = target.getResponseCode();
        for (Map.Entry<String, List<String>> header : target.getHeaderFields().entrySet())
        {
            if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Transfer-encoding")
                && !header.getKey().equalsIgnoreCase("Content-length"))
            {
                exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            }
        }
        byte[] reply;
        try (InputStream in = status >= 400 ? target.getErrorStream() : target.getInputStream())
        {
            reply = in == null ? new byte[0] : in.readAllBytes();
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
