package com.teamcenter.tctp.client;

import com.teamcenter.tctp.TctpParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside TCTP reply: its status, headers and body (framing in TctpClient).
 */
public class TctpResponse
{
    private final int statusCode;
    private final Map<String, Header> headers;
    private final byte[] body;

    private TctpResponse(int statusCode, Map<String, Header> headers, byte[] body)
    {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    /** A reply header. */
    public static final class Header
    {
        private final String value;

        Header(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    /** The header of that name, null when the reply has none. */
    public Header getHeader(String name)
    {
        return headers.get(name.toLowerCase());
    }

    public InputStream getBodyStream()
    {
        return new ByteArrayInputStream(body);
    }

    static TctpResponse read(InputStream in) throws IOException, TctpParseException
    {
        String status = line(in);
        if (status == null || !status.startsWith("TCTP/1.0 "))
        {
            throw new TctpParseException("Not a TCTP reply: " + status);
        }
        Map<String, Header> headers = new HashMap<String, Header>();
        for (String line = line(in); line != null && !line.isEmpty(); line = line(in))
        {
            int colon = line.indexOf(':');
            if (colon <= 0)
            {
                throw new TctpParseException("Bad TCTP header: " + line);
            }
            headers.put(line.substring(0, colon).trim().toLowerCase(), new Header(line.substring(colon + 1).trim()));
        }
        try
        {
            Header length = headers.get("content-length");
            byte[] body = length == null ? in.readAllBytes() : in.readNBytes(Integer.parseInt(length.getValue()));
            return new TctpResponse(Integer.parseInt(status.substring(9).trim()), headers, body);
        }
        catch (NumberFormatException e)
        {
            throw new TctpParseException("Bad TCTP reply: " + e.getMessage());
        }
    }

    /** The next line without its end, null at the end of the stream. */
    static String line(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            line.append((char) c);
        }
        return c == -1 && line.length() == 0 ? null : new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
