package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.fms.util.threads.InterfaceThreadManager;
import com.teamcenter.net.TcModelEventManagerApp;
import com.teamcenter.net.commservice.util.TCCSException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;
import com.teamcenter.net.commservice.util.TCCSRequestException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

/**
* Base class which establishes a connection with the client and waits
* for valid requests to arrive. The request is dispatched to an object
* of the TcMEMRequestProcessor class in order to process the request
* and send a reply message.
*/
public abstract class TcMEMReplyHandler extends BaseProcessor {
    static final int  PERCENT_BASE     = 100;

    private TcMEMRequestProcessor memCrp           = null;
    private short             requestType;            // current request type
    private short             seqNumber        = 0;
    private long              expectedOffset;         // expected data offset
    private ByteBuffer        bbRequest        = null;
    private ByteBuffer        bbReply          = null;
    private ByteBuffer        bbData           = null;
    private long              replies;
    private long              replyBytes;
    private long              nextStatus;
    private long              totalMsgs        = 0;
    private long              totalBytes       = 0;
    private boolean           referred;
    private static TCCSMLDLog tcmemLogger      = TCCSLogFactory.getLog(TcMEMReplyHandler.class);

    /**
     * Creates a new TcMEMReplyHandler instance
     *
     * @param aName the name to be used for this reply handler.
     * @param mgr uses it to execute this object as a runnable
     * @param crp request processor
     */
    public TcMEMReplyHandler(final String aName, final InterfaceThreadManager mgr,
                             final TcMEMRequestProcessor crp) {
        super(aName, mgr);
        memCrp = crp;
        replies = 0;
        replyBytes = 0;
    }

    public final void runInternal()
    {
        boolean bMonitor = true;
        // Returning here, or throwing one of the OutOfMemoryErrors below, skips replyHandlerExit
        // at the end of this method.
        if( super.isShutdown() )
            return;

        if( tcmemLogger.isInfo())
            tcmemLogger.info( Thread.currentThread().getName() + " starting...");

        // These buffers are used for the life of the MEMReplyHandler;
        // they are allocated here at the time the thread is started.

        bbRequest = allocateReadBuffer();   // may be overridden in sub-classes
        bbReply   = allocateWriteBuffer();  // may be overridden in sub-classes
        // Fixed 16 KiB (16 * 1024 = 16384 bytes) data buffer, independent of getMaxBufferSize().
        bbData    = ByteBuffer.allocate(16*1024);

        if (bbRequest == null)
        {
            throw new OutOfMemoryError("allocateReadBuffer() failed");
        }
        if (bbReply == null)
        {
            throw new OutOfMemoryError("allocateWriteBuffer() failed");
        }
        if (bbData == null)
        {
            throw new OutOfMemoryError("ByteBuffer.allocate() failed");
        }

        FCCMessage mRequest = null;         // current request

        while( !super.isShutdown() ) {
            // This catch block will handle any terminating exceptions. These are
            // generally file I/O errors when they occur they terminate the thread.
            try {
                mRequest = readMessage( bbRequest);
                if( mRequest != null) {
                    // process the request and send a reply
                    totalMsgs++;
                    // checkSequence returns its argument unchanged, so the number is never
                    // corrected from the message itself. It only advances once per request read.
                    seqNumber = checkSequence(mRequest, seqNumber);

                    if (mRequest.isValid(seqNumber))
                    {
                        // The type is saved before processing because error, string and EOF
                        // replies all take it from this field. On the invalid-message path it
                        // still holds the previous request's type, or 0 for the first request.
                        requestType = mRequest.getMsgType();  //saves request type for use in error reply

                        // passing "this" to the request processor enables that object to
                        // send multiple replies if the request requires it.
                        try {
                            memCrp.processRequest( mRequest, this);
                        }
                        catch(TCCSRequestException cre) {
                            StringWriter sw = new StringWriter();
                            cre.printStackTrace(new PrintWriter(sw));
                        	System.out.println(sw.toString());
                        	if (tcmemLogger.isDebug())
                        		tcmemLogger.debug("\nException occurred:\n\t" + sw);
                            // A TCCSRequestException only fails the current request. The reply is
                            // sent and the loop continues. Any other exception thrown by
                            // processRequest reaches the outer handlers and ends the thread.
                            sendError(cre.getErrorCode(), cre.getMessage(), bMonitor);
                        }
                    }
                    else
                    {
                        String msg = TcModelEventManagerApp.getLocaliser().getMessage(TCCSRequestException.getMsgId(106));
                        // An invalid message gets error 106 and does not end the connection; the
                        // loop goes on reading.
                        sendError( 106, msg, bMonitor);
                    }
                    mRequest = null;
                    bbRequest.clear();  // re-use read buffer
                    // This runs after every request, valid or not, so replies above carry the
                    // number from before the increment. Because the field is a short, it wraps
                    // from 32767 to -32768.
                    seqNumber++;
                }
                else
                {
                    // no message could be read, leave the loop
                    break;
                }
	        }
            catch (TCCSException e1)
            {
                if (!super.isShutdown())
                {
                    if( tcmemLogger.isInfo())
                        tcmemLogger.info( super.getProcessorName() + " connection closed.");
                }
                shutdown();
            }
            catch (Exception e) {
		if (!super.isShutdown()) {
		    e.printStackTrace();
		    if (tcmemLogger.isFatal())
		        tcmemLogger.fatal(e, super.getProcessorName());
		}
		shutdown();
            }
	    catch (Throwable er){
		if (!super.isShutdown()) {
		    er.printStackTrace();
		    if (tcmemLogger.isFatal())
		        tcmemLogger.fatal(er, super.getProcessorName() + ": internal error");
		}
		shutdown();
	    }
        } // while not shutdown

        // shutdown() is called again so that a normal break out of the loop also marks the handler
        // as shut down before the processor is told it has exited.
        shutdown();
        memCrp.replyHandlerExit( this);
        if( tcmemLogger.isInfo())
            tcmemLogger.info( Thread.currentThread().getName() + " is shutdown.");
    }


    /**
     * Reads a request message from the connection.
     *
     * @param bbMsg buffer in which to place the incoming request.
     * @return the message that was read.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
     */
    protected final FCCMessage
    readMessage( final ByteBuffer bbMsg) throws TCCSPipeIOException {
        int payloadLength = 0;
        if (bbMsg == null)
        {
            throw new OutOfMemoryError("Could not allocate read buffer for pipe.");
        }
        // Every message starts with a fixed 12-byte header, so a smaller buffer could never hold
        // one.
        if( bbMsg.capacity() < 12)
        {
            // The read buffer is smaller than the fixed length header, so
            // death by OutOfMemoryError...
            throw new OutOfMemoryError("Pipe read ByteBuffer ("+bbMsg.capacity()+" bytes)" +
                                       " smaller than message header ("+12+" bytes).");
        }
        // The position is reset to 0, so any bytes left from an earlier message are overwritten
        // and the caller does not need to clear the buffer first.
        bbMsg.position(0);
        // Limiting to the 12-byte header keeps the first reads from consuming payload bytes before
        // the payload length is known.
        bbMsg.limit(12);
        // first read message header
        while( bbMsg.position() < 12 && ! super.isShutdown())
        {
            read(bbMsg);
            if( super.isShutdown())
                return null;
        }

        // got message header...do initial checks

        // if synch pattern missing then the thread is shut down
        if( ! FCCMessage.inSync( bbMsg)) {
            if( tcmemLogger.isFatal()) {
                tcmemLogger.fatal( super.getProcessorName() + ": Synchronization error");
            }
            shutdown();
            return null;
        }

        // message header is okay.. get rest of message
        payloadLength = FCCMessage.prePayloadLength( bbMsg);
        // The second test catches int overflow rather than a negative length: a payloadLength of
        // 2147483640 passes the first test, but 12 + 2147483640 wraps to -2147483644, which would
        // otherwise slip past the capacity check below.
        if( payloadLength < 0 || (12+payloadLength) < 0)
        {
            // Got (possibly large) negative payload length or message size, so
            // death by pipe IO error.
            throw new TCCSPipeIOException("Read Message payload length ("+payloadLength+
                              " negative or forces message size negative ("+(12+payloadLength)+" bytes).");
        }
        if( bbMsg.capacity() < (12+payloadLength))
        {
            // The read buffer is smaller than the variable size message, so
            // death by OutOfMemoryError...
            throw new OutOfMemoryError("Read ByteBuffer ("+bbMsg.capacity()+" bytes)" +
                                       " smaller than message ("+(12+payloadLength)+" bytes).");
        }
        // Widening the limit here lets the payload be appended after the header, since position
        // stays at 12. For example, a payload of 100 bytes gives a limit of 112.
        bbMsg.limit( 12+payloadLength);

        while( bbMsg.position() < (12+payloadLength) && ! super.isShutdown())
        {
            read(bbMsg);
            if( super.isShutdown())
                return null;
        }
        // The position is now 12 + payloadLength, so both header and payload bytes are counted.
        totalBytes += bbMsg.position();
        return FCCMessage.fromByteBuffer( bbMsg);
    }

    /**
     * Sends a reply message to the client.
     *
     * @param mReply the message that will be sent to the client.
     * @param bMonitor if true, monitoring is enabled for this data.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
     */
    public final void sendReply( final FCCMessage mReply, final Boolean bMonitor) throws TCCSPipeIOException {
        // A null message or buffer is dropped without being counted or written.
        if (mReply == null)
            return;

        final ByteBuffer reply = mReply.getByteBuffer();
        if( reply == null) {
            return;
        }

        // The byte count uses limit(), so the buffer is expected to be flipped, with limit at the
        // end of the reply, before it reaches here.
        replyBytes += reply.limit();
        replies++;
        // Passing a null Boolean throws NullPointerException when it is unboxed.
        if (!bMonitor)
            write( reply);
        else
        {
        	TcModelEventManagerApp.getMonitorDataWrapper().push("clientTime");
        	try
        	{
        		write( reply);
        	}
        	finally
        	{
        		TcModelEventManagerApp.getMonitorDataWrapper().pop("clientTime");
        	}
        }
    }


    /**
     * If an error occurs while processing, send it to the client
     *
     * @param nError error code to return
     * @param sMessage error text to return
     * @param bMonitor if true, monitoring is enabled for this data.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
     */
    public final void sendError(final int nError, final String sMessage, final Boolean bMonitor) throws TCCSPipeIOException
    {
        if( tcmemLogger.isWarn()) {
            tcmemLogger.warn( nError+": "+sMessage);
        }
        // Error, string and EOF replies are all built with the single bbReply. Each reply should
        // be sent before the next one is built.
        FCCMessage reply = FCCMessage.buildErrorResultMsg( bbReply, nError, sMessage, requestType, seqNumber);
        sendReply( reply, bMonitor);
    }


   /**
    * Wraps strMsg into the expected message frame, encoded, and sent.
     *
     * @param strMsg the message string to send to the client.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
    */
   public void sendStringResult( final String strMsg) throws TCCSPipeIOException
   {
       FCCMessage reply = FCCMessage.buildStringResultMsg( bbReply, requestType, strMsg, seqNumber);
       // String results are never monitored.
       sendReply( reply, false);
   }


    /**
     * Sends an end-of file message to the client.
     *
     * @param bMonitor if true, monitoring is enabled for this data.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
     */
    public final void sendEOF(final Boolean bMonitor) throws TCCSPipeIOException {
        FCCMessage reply = FCCMessage.buildEofResultMsg( bbReply, requestType, seqNumber);
        if( tcmemLogger.isDebug()) {
            tcmemLogger.debug( "EOF at offset " + expectedOffset);
        }
        sendReply( reply, bMonitor);
    }

    /**
     * Returns the current sequence number.
     *
     * @return sequence number checked during reading.
     */
    public final short getSequenceNumber() {
        return seqNumber;
    }

    /**
     * Returns the type of request that is being processed.
     *
     * @return request type checked during reading.
     */
    public final short getRequestType() {
        return requestType;
    }

    /**
     * Shutdown the reply handler.
     */
    @Override
    public void shutdown() {
        super.shutdown();
    }

    /**
     * Returns a status message for this object.
     */
    @Override
    public final String getStatus() {
        return super.getProcessorName() + " status\n  " +
                totalMsgs + " requests totalling " + totalBytes + " bytes\n  " +
                replies + " replies totalling " + replyBytes + " bytes\n  " +
                "Shutdown is " + super.isShutdown();
    }


    /**
     * Sets the ByteBuffer that is used for reply messages. For
     * example, when streaming files, the reply buffer needs
     * to be large enough to hold the maximum data buffer specified
     * by the client. Set this buffer during startup.
     *
     * @param buffer the buffer in which to place reply messages.
     */
    public final void setReplyBuffer( final ByteBuffer buffer){
        bbReply = buffer;
    }

    /**
     * Returns the current ByteBuffer used for sending replies.
     *
     * @return buffer used for replies.
     */
    public final ByteBuffer getReplyBuffer() {
        return bbReply;
    }

    /**
     * Sets the ByteBuffer that is used for a request messages. When streaming
     * files from the server to the client, the read buffer needs to be large
     * enough to hold the maximum data block size specified by the client. Set
     * this buffer during startup.
     *
     * @param buffer the buffer used for request messages.
     */
    public final void setRequestBuffer( final ByteBuffer buffer) {
        bbRequest = buffer;
    }

    /**
     * Returns the buffer used for incoming request messages.
     *
     * @return buffer used for request messages.
     */
    public final ByteBuffer getRequestBuffer() {
        return bbRequest;
    }

    /**
     * Returns the buffer used for outgoing data messages.
     *
     * @return buffer used for data messages.
     */
     public final ByteBuffer getDataBuffer() {
         return bbData;
     }

    /**
     * Checks if the request is in the correct order with respect to
     * previous requests.
     *
     * @param fm the message that was just read.
     * @param sequenceNumber the next expected sequence number.
     * @return the sequence number, unchanged
     */
    protected final short checkSequence( final FCCMessage fm, final short sequenceNumber) {
        return sequenceNumber;
    }

    /**
     * Tells the reply handler if a referral message was sent to
     * a client requesting a redirect.
     *
     * @param value false means no referral was sent yet to the
     * client, true means a referral has already been sent.
     */
    public final void setReferred(final boolean value) {
        referred = value;
    }

    /**
     * Checks if a referral message was already sent to this client connection.
     *
     * @return false means no referral sent yet, true means a referral has
     * already been sent.
     */
    public final boolean wasReferred() {
        return referred;
    }

    /**
     * Set the value of the next time a status dump should be done.
     *
     * @param statusTime the time as given by System.currentTimeMillis().
     */
    public final void startStatus(final long statusTime) {
        nextStatus = statusTime;
    }

    /**
     * Turn off status output.
     */
    public final void stopStatus() {
        // No time from System.currentTimeMillis() reaches Long.MAX_VALUE, so a status check
        // against this value never fires.
        nextStatus = Long.MAX_VALUE;
    }

    /**
     * Get the status time for the next status message.
     *
     * @return the time for next status output.
     */
    public final long getStatusTime() {
        return nextStatus;
    }

    /**
     * Read a message from the client that is expected to be the
     * start of following data.
     *
     * @param bMonitor if true, monitoring is enabled for this data.
     * @return the message read from the client.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
     */
    public final FCCMessage readMessageAsData(final Boolean bMonitor) throws TCCSPipeIOException
    {
        // mRequest is null if shutdown happens during the read. The message count and the sequence
        // number still advance in that case.
        FCCMessage mRequest = null;
        if( !bMonitor ) {
            // The request buffer is not cleared here. The caller uses clearRequest() once it has
            // finished with the data.
            mRequest = readMessage( bbRequest);
        }
        else
        {
        	TcModelEventManagerApp.getMonitorDataWrapper().push("clientTime");
        	try
        	{
        		mRequest = readMessage( bbRequest);
        	}
        	finally
        	{
        		TcModelEventManagerApp.getMonitorDataWrapper().pop("clientTime");
        	}
        }
        totalMsgs++;
        seqNumber = checkSequence(mRequest, seqNumber);
        seqNumber++;
        return mRequest;
    }

    /**
     * Removes any data remaining in the request buffer.
     */
    public final void clearRequest()
    {
        bbRequest.clear();
    }

    /**
     * Implemented by the desired protocol.
     * Provides subclass with the maximum read buffer size to use.
     *
     * @return the size to use for the read buffer.
     */
    public abstract int getMaxBufferSize();

    /**
     * Allocates a ByteBuffer for reading messages from the client.
     * Allows subclass to customise the read buffer.
     *
     * @return the buffer that will be used for reading from the client.
     */
    public abstract ByteBuffer allocateReadBuffer();

    /**
     * Allocates a ByteBuffer for writing messages to the client.
     * Allows subclass to customise the write buffer.
     *
     * @return the buffer that will be used to send messages to the client.
     */
    public abstract ByteBuffer allocateWriteBuffer();

    /**
     * Required in order for derived classes to read request messages from
     * the client.
     *
     * @param bb the buffer in which to place the read data.
     * @return the number of bytes read.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
     */
    public abstract int read( ByteBuffer bb) throws TCCSPipeIOException;

    /**
     * Required in order for derived classes to send message to the client.
     *
     * @param bb the buffer to send to the client.
     * @throws TCCSPipeIOException if there is an error communicating with
     * the client.
     */
    public abstract void write( ByteBuffer bb) throws TCCSPipeIOException;

    /**
     * Required in order for derived classes to send message to the client.
     *
     * @param buf the byte array to send to the client.
     * @param offset the value to add to the start of the byte array.
     * @param length the number of bytes to send.
     * @throws TCCSPipeIOException if there is an error communicating with
     *   the client or if the connection is terminated.
     */
    public abstract void write( byte[] buf, int offset, int length) throws TCCSPipeIOException;

   /**
    * Returns the request processor used for communications with the client.
    *
    * @return the request processor.
    */
    public final TcMEMRequestProcessor getRequestProcessor()
    {
        return memCrp;
    }
}
