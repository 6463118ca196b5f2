package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.fms.pipes.Pipe;
import com.teamcenter.fms.util.threads.InterfaceThreadManager;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;

import java.nio.ByteBuffer;

public class TcMEMRxPipeProcessor extends TcMEMReplyHandler
{
    
    private volatile Pipe tcmemPipe = null; 
    /**
     * Volatile so that shutdown, running on another thread, sees whether a read is in progress.
     */
    private volatile boolean bReading;
    private static TCCSMLDLog tcmemLogger = TCCSLogFactory.getLog(TcMEMRxPipeProcessor.class);
   
    
    /**
     * Construct a RxPipeProcessor
     */
    public TcMEMRxPipeProcessor(String aName,
                             InterfaceThreadManager mgr,
                                Pipe pipe,
                                TcMEMRequestProcessor crp)
    {
        super(aName, mgr, crp);
        
        tcmemPipe = pipe;
        bReading = false;
        
    }
    
    public final int getMaxBufferSize()
    {
        return Pipe.getMaxBufferSize();
    }

    /**
     * Reuses an existing request buffer. The pipe's direct input buffer is preferred, and a heap
     * buffer of the pipe's maximum size is the fallback. With no pipe, the current buffer is
     * returned, which may be null.
     */
    public final ByteBuffer allocateReadBuffer()
    {
        // Request
        if (tcmemPipe != null)
        {
            // Prefer the pipe's direct input buffer to avoid copying.
            if (super.getRequestBuffer() == null)
            {
                super.setRequestBuffer(tcmemPipe.getDirectInputBuf());
            }
            
            // Still failed to get DirectBuffer
            if (super.getRequestBuffer() == null)
            {
                // allocate a heap buffer now
                super.setRequestBuffer(ByteBuffer.allocate(Pipe.getMaxBufferSize()));

            }
        }
        return super.getRequestBuffer();
    }

    /**
     * Same rule for the reply buffer, using the pipe's direct output buffer.
     */
    public final ByteBuffer allocateWriteBuffer()
    {
        // Reply
        if (tcmemPipe != null)
        {
            // Prefer the pipe's direct output buffer to avoid copying.
            if (super.getReplyBuffer() == null)
            {
                super.setReplyBuffer(tcmemPipe.getDirectOutputBuf());
            }

            // Still failed to get DirectBuffer
            if (super.getReplyBuffer() == null)
            {
                // allocate a heap buffer now.
                super.setReplyBuffer(ByteBuffer.allocate(Pipe.getMaxBufferSize()));
            }

        }
        return super.getReplyBuffer();
    }
    
   

    public final int read(ByteBuffer bb) throws TCCSPipeIOException
    {
        int nRet;
        bReading = true;
        // Matched by identity with a direct buffer. The direct path reads into the pipe's own
        // buffer, and bb itself is not passed; a heap fallback buffer is read into as itself.
        if (bb.isDirect() && bb == super.getRequestBuffer())
        {
            nRet = tcmemPipe.readDirect();
        }
        else
        {
            nRet = tcmemPipe.read(bb);
        }
        bReading = false;
        // A negative count is a pipe error code and is turned into an exception with the pipe's
        // error text.
        if (nRet < 0)
        {
            throw new TCCSPipeIOException(Pipe.errorString(nRet));
        }
        return nRet;
    }
    
  

    public final void write(ByteBuffer bb) throws TCCSPipeIOException
    {
        if (bb.limit() == bb.capacity())
        {
            bb.limit(bb.capacity());
        }

        // As in read, the direct buffer from allocateWriteBuffer is written through the pipe's
        // direct path.
        if (bb.isDirect() && bb == super.getReplyBuffer())
        {
            if (tcmemLogger.isDebug())
            {
                tcmemLogger.debug("Writing DirectByteBuffer message, offset " + bb.position() + ", size "
                        + bb.remaining());
            }
            tcmemPipe.writeDirect();
        }
        else
        {
            if (tcmemLogger.isDebug())
            {
                tcmemLogger.debug("Writing HeapByteBuffer message, offset " + bb.position() + ", size " + bb.remaining());
            }
            tcmemPipe.write(bb);
        }
    }
    
    public final void write(byte[] ba, int offset, int length) throws TCCSPipeIOException
    {
        tcmemPipe.write(ba, offset, length);        
    }


    public synchronized void shutdown()
    {
        super.shutdown();
        if (tcmemPipe != null)
        {
            // Only done while a read is in progress.
            if (bReading)
            {
                // Write a zero-filled frame so a pending read on the pipe returns.
                ByteBuffer bbTrash = ByteBuffer.allocate(12);
                {
                    for (int i = 0; i < bbTrash.capacity(); i++)
                        bbTrash.put((byte) 0);
                }
                bbTrash.flip();
                tcmemPipe.write(bbTrash);
            }
            // Disconnects before closing.
            tcmemPipe.disconnect();
            tcmemPipe.close();
        }
        // Null out the pointer
        super.setRequestBuffer(null);
        super.setReplyBuffer(null);


    }
}
