package com.teamcenter.net.tcmodeleventmanager.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * The response of a <code>TcMEMRequest</code> as an <code>InputStream</code>: each read receives
 * the next instruction or data pack from the model event manager; -1 ends the data.
 */
public class ResponseStream extends InputStream
{
    private final TcMEMRequest requestObject;

    public ResponseStream(TcMEMRequest req)
    {
        requestObject = req;
    }

    public int read(byte[] resultBuf) throws IOException
    {
        return requestObject.TcMemReceive(resultBuf);
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        int count = read(one);
        return count == 1 ? one[0] & 0xff : count;
    }
}
