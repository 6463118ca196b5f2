package com.teamcenter.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the 2-tier tcserver that the server proxy starts per user through
 * &lt;tcroot&gt;/tctpservers/starttcserver.sh &lt;pipeName&gt; &lt;tcroot&gt; &lt;tcdata&gt; &lt;encoding&gt;:
 * listens on the pipe /tmp/&lt;pipeName&gt; (TCTP framing as in com.teamcenter.tctp.client.TctpClient),
 * appends "&lt;pipeName&gt; &lt;pid&gt;" to $HOME/TCCS_server_&lt;user&gt;.log, where the server proxy
 * looks for it, and serves until it is killed. A login (Core-2006-03/2008-06/2011-06-Session,
 * login or loginSSO) is answered "logged in"; other requests from their body keys as the web-tier
 * stand-in does (response_size, response_char, error_code, error_message). Every reply ends with a
 * line "served-by &lt;pipeName&gt; &lt;pid&gt;".
 */
public final class TcServer
{
    private TcServer() {}

    public static void main(String[] args) throws IOException
    {
        String pipeName = args[0];
        long pid = ProcessHandle.current().pid();
        Path path = Path.of("/tmp", pipeName);
        Files.deleteIfExists(path);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        try (FileWriter log = new FileWriter(System.getenv("HOME") + "/TCCS_server_" + System.getProperty("user.name") + ".log", true))
        {
            log.write(pipeName + " " + pid + "\n");
        }
        System.out.println("tcserver stand-in " + pipeName + " (pid " + pid + ") ready");
        while (true)
        {
            try (SocketChannel client = server.accept())
            {
                answer(Channels.newInputStream(client), Channels.newOutputStream(client), pipeName + " " + pid);
            }
            catch (IOException e)
            {
                System.out.println("tcserver stand-in: " + e);
            }
        }
    }

    private static void answer(InputStream in, OutputStream out, String servedBy) throws IOException
    {
        String requestLine = line(in);
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = line(in); line != null && !line.isEmpty(); line = line(in))
        {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))), StandardCharsets.UTF_8);
        Map<String, String> keys = new HashMap<String, String>();
        for (String line : body.split("\n"))
        {
            int eq = line.indexOf('=');
            if (eq > 0)
            {
                keys.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        int status = Integer.parseInt(keys.getOrDefault("error_code", "0"));
        StringBuilder reply = new StringBuilder();
        String operation = headers.getOrDefault("Operation", "");
        if (status != 0)
        {
            reply.append(keys.getOrDefault("error_message", ""));
        }
        else if (headers.getOrDefault("Service", "").matches("Core-20(06-03|08-06|11-06)-Session")
            && (operation.equals("login") || operation.equals("loginSSO")))
        {
            status = 200;
            reply.append("logged in: ").append(body.trim());
        }
        else
        {
            status = 200;
            for (int i = Integer.parseInt(keys.getOrDefault("response_size", "0")); i > 0; i--)
            {
                reply.append(keys.getOrDefault("response_char", "a").charAt(0));
            }
        }
        reply.append("\nserved-by ").append(servedBy).append(" for ").append(requestLine);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("TCTP/1.0 " + status + "\nContent-Length: " + bytes.length + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String line(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            line.write(c);
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }
}
