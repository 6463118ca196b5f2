package com.teamcenter.net.tcserverproxy;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.net.commservice.util.FrameInputStream;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;

import java.io.IOException;

/**
 * The body of a client request, streamed from the client once it has been asked for it
 * (instruction 16): the data frames are read up to the end-of-data frame.
 */
public class TSPInputStream extends FrameInputStream
{
    private final TSPReplyHandler iHand;

    public TSPInputStream(TSPReplyHandler iHand)
    {
        this.iHand = iHand;
    }

    protected byte[] nextFrame() throws IOException
    {
        try
        {
            FCCMessage msg = iHand.readMessageAsData(true);
            if (msg.getTypeID() == 2)
            {
                iHand.setPipeMode(TSPReplyHandler.MODE_EOF_RECEIVED);
                return null;
            }
            return msg.getBytes();
        }
        catch (TCCSPipeIOException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}
