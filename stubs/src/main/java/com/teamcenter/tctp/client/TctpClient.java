package com.teamcenter.tctp.client;

import com.teamcenter.io.ConnectException;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Stand-in for the outside TCTP client (the client side of a local pipe to a 2-tier tcserver):
 * connects to the pipe a server ID names, a Unix domain socket at /tmp/&lt;serverID&gt;.
 * The exchange (see PostRequest): a request "POST /&lt;resource&gt; TCTP/1.0", header lines
 * "Name: value", a Content-Length header and an empty line, then the body; a reply "TCTP/1.0
 * &lt;status&gt;", header lines with Content-Length, an empty line and the body.
 */
public class TctpClient
{
    SocketChannel connect(String serverID) throws ConnectException
    {
        try
        {
            SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            channel.connect(UnixDomainSocketAddress.of("/tmp/" + serverID));
            return channel;
        }
        catch (IOException e)
        {
            throw new ConnectException("Could not connect to the tcserver pipe " + serverID + ": " + e.getMessage());
        }
    }
}
