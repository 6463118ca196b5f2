package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.net.commservice.util.FrameInputStream;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;

import java.io.IOException;

/**
 * The body of a model event manager request, streamed from the client: the first read asks the
 * client for the body (instruction 19), then the data frames are read up to the end-of-data frame.
 */
public class TcMEMInputStream extends FrameInputStream
{
    private static final byte TCMEM_SEND_BODY = 19;

    private final TcMEMReplyHandler iHand;
    private boolean requested = false;

    public TcMEMInputStream(TcMEMReplyHandler iHand)
    {
        this.iHand = iHand;
    }

    protected byte[] nextFrame() throws IOException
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
            FCCMessage msg = iHand.readMessageAsData(true);
            if (msg == null || msg.getTypeID() == 2)
            {
                iHand.getRequestProcessor().setPipeMode(TcMEMRequestProcessor.MODE_EOF_RECEIVED);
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
