package com.teamcenter.net.tcserverproxy;

import com.teamcenter.fms.pipes.Pipe;
import com.teamcenter.fms.util.threads.InterfaceThreadManager;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;

import java.nio.ByteBuffer;

/**
 * Serves one client connection of the server proxy pipe: the TSPReplyHandler's reads and writes go
 * through the connection's pipe.
 */
public class TSPPRxPipeProcessor extends TSPReplyHandler
{
    private volatile Pipe tspPipe = null;
    /**
     * Volatile so that shutdown, running on another thread, sees whether a read is in progress.
     */
    private volatile boolean bReading;
    private volatile int pipeMode = MODE_NEUTRAL;

    public TSPPRxPipeProcessor(String aName, InterfaceThreadManager mgr, Pipe pipe, TSPRequestProcessor crp)
    {
        super(aName, mgr, crp);
        tspPipe = pipe;
        bReading = false;
    }

    /** Whether a client request is in progress: its pipe mode has left neutral. */
    public boolean isBusy()
    {
        return pipeMode != MODE_NEUTRAL;
    }

    @Override
    public void setPipeMode(int mode)
    {
        super.setPipeMode(mode);
        pipeMode = mode;
    }

    public final int getMaxBufferSize()
    {
        return Pipe.getMaxBufferSize();
    }

    /** The pipe's direct input buffer, else a heap buffer of the pipe's maximum size. */
    public final ByteBuffer allocateReadBuffer()
    {
        if (tspPipe != null && super.getRequestBuffer() == null)
        {
            super.setRequestBuffer(tspPipe.getDirectInputBuf());
            if (super.getRequestBuffer() == null)
            {
                super.setRequestBuffer(ByteBuffer.allocate(Pipe.getMaxBufferSize()));
            }
        }
        return super.getRequestBuffer();
    }

    /** The pipe's direct output buffer, else a heap buffer of the pipe's maximum size. */
    public final ByteBuffer allocateWriteBuffer()
    {
        if (tspPipe != null && super.getReplyBuffer() == null)
        {
            super.setReplyBuffer(tspPipe.getDirectOutputBuf());
            if (super.getReplyBuffer() == null)
            {
                super.setReplyBuffer(ByteBuffer.allocate(Pipe.getMaxBufferSize()));
            }
        }
        return super.getReplyBuffer();
    }

    public final int read(ByteBuffer bb) throws TCCSPipeIOException
    {
        bReading = true;
        int nRet = bb.isDirect() && bb == super.getRequestBuffer() ? tspPipe.readDirect() : tspPipe.read(bb);
        bReading = false;
        if (nRet < 0)
        {
            throw new TCCSPipeIOException(Pipe.errorString(nRet));
        }
        return nRet;
    }

    public final void write(ByteBuffer bb) throws TCCSPipeIOException
    {
        int nRet = bb.isDirect() && bb == super.getReplyBuffer() ? tspPipe.writeDirect() : tspPipe.write(bb);
        if (nRet < 0)
        {
            throw new TCCSPipeIOException(Pipe.errorString(nRet));
        }
    }

    public final void write(byte[] ba, int offset, int length) throws TCCSPipeIOException
    {
        if (tspPipe.write(ba, offset, length) < 0)
        {
            throw new TCCSPipeIOException("Pipe write failed");
        }
    }

    /** Ends the handler and closes its connection, which also ends a read in progress. */
    public synchronized void shutdown()
    {
        super.shutdown();
        if (tspPipe != null)
        {
            tspPipe.disconnect();
            tspPipe.close();
        }
    }
}
