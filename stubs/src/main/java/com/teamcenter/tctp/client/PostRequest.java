package com.teamcenter.tctp.client;

import com.teamcenter.io.TcPipeException;
import com.teamcenter.tctp.TctpParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside TCTP post request: sends its headers and body to the tcserver of the
 * server ID over its pipe (framing in TctpClient) and reads the reply. The body, given as bytes or
 * a stream, is read once, so execute sends it again on a retry.
 */
public class PostRequest
{
    private final TctpClient client;
    private final String serverID;
    private final String resource;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] body = new byte[0];
    private InputStream bodyStream;

    public PostRequest(TctpClient client, String serverID, String access, String resource)
    {
        this.client = client;
        this.serverID = serverID;
        this.resource = resource;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setBodyBytes(byte[] bytes)
    {
        body = bytes;
        bodyStream = null;
    }

    public void setBodyStream(InputStream stream)
    {
        bodyStream = stream;
    }

    public TctpResponse execute() throws TcPipeException, TctpParseException
    {
        try (SocketChannel channel = client.connect(serverID))
        {
            if (bodyStream != null)
            {
                body = bodyStream.readAllBytes();
                bodyStream = null;
            }
            StringBuilder head = new StringBuilder("POST /" + resource + " TCTP/1.0\n");
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                if (header.getValue() != null)
                {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
                }
            }
            head.append("Content-Length: ").append(body.length).append("\n\n");
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(head.toString().getBytes(StandardCharsets.UTF_8));
            request.write(body);
            ByteBuffer out = ByteBuffer.wrap(request.toByteArray());
            while (out.hasRemaining())
            {
                channel.write(out);
            }
            return TctpResponse.read(Channels.newInputStream(channel));
        }
        catch (TcPipeException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new TcPipeException("TCTP exchange with " + serverID + " failed: " + e.getMessage());
        }
    }
}
