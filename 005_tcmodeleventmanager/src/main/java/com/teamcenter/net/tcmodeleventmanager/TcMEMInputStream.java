package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a model event manager request, streamed from the client: the first read asks the
 * client for the body (instruction 19), then the data frames are read up to the end-of-data frame.
 */
public class TcMEMInputStream extends InputStream
{
    private static final byte TCMEM_SEND_BODY = 19;

    private final TcMEMReplyHandler iHand;
    private boolean requested = false;
    private boolean ended = false;
    private byte[] data = new byte[0];
    private int pos = 0;

    public TcMEMInputStream(TcMEMReplyHandler iHand)
    {
        this.iHand = iHand;
    }

    /** Makes data of the next frame available; false at the end of the body. */
    private boolean fill() throws IOException
    {
        try
        {
            if (!requested)
            {
                requested = true;
                iHand.getRequestProcessor().setPipeMode(TcMEMRequestProcessor.MODE_DURING_STREAMING);
                iHand.sendReply(FCCMessage.buildTcMEMResponseMsg(iHand.getReplyBuffer(), (short) 1026,
                        iHand.getSequenceNumber(), TCMEM_SEND_BODY), true);
            }
            while (!ended && pos >= data.length)
            {
                FCCMessage msg = iHand.readMessageAsData(true);
                if (msg == null || msg.getTypeID() == 2)
                {
                    ended = true;
                    iHand.getRequestProcessor().setPipeMode(TcMEMRequestProcessor.MODE_EOF_RECEIVED);
                }
                else
                {
                    data = msg.getBytes();
                    pos = 0;
                }
            }
            return pos < data.length;
        }
        catch (TCCSPipeIOException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public int read() throws IOException
    {
        return fill() ? data[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (!fill())
        {
            return -1;
        }
        int count = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, count);
        pos += count;
        return count;
    }
}
