package com.teamcenter.net.tcserverproxy;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.fms.util.threads.InterfaceThreadManager;
import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.commservice.util.TCCSException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;
import com.teamcenter.net.commservice.util.TCCSRequestException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The ReplyHandler is responsible for reading incoming request messages and
 * writing reply messages. It is the base class for the various
 * flavors of protocol speakers.
 */
public abstract class TSPReplyHandler extends BaseProcessor {
    static final int PERCENT_BASE = 100;

    // request processor that handles the incoming requests
    private TSPRequestProcessor proxyCrp = null;

    /**
     * Type of the last valid request; error replies for an invalid message reuse it, or 0 before
     * any valid request.
     */
    private short requestType;
    
    // Tracks sequence number for current message.
    // It's a short so it can't hold huge numbers!  short is only 16 bits of integer.
    private short seqNumber = 0;

    // Offset logged when an EOF reply is sent
    private long expectedOffset;

    // Transmit and receive buffers for the request
    private ByteBuffer bbRequest = null;
    private ByteBuffer bbReply = null;
    /**
     * Fixed 16384-byte scratch buffer exposed to request processors through getDataBuffer().
     */
    private ByteBuffer bbData = null;

    // Reply counter
    private long replies;

    // Reply byte counter
    private long replyBytes;

    // Fields for diagnostics only
    private long totalMsgs = 0;
    private long totalBytes = 0;
    private int pipeMode;
    public static final int MODE_NEUTRAL = 0;
    public static final int MODE_DURING_STREAMING = 1;
    public static final int MODE_EOF_RECEIVED = 2;
    public static final int MODE_CLIENT_WAITING = 3;
    
    private Locale requestLocale = Locale.getDefault();
    
    private String sessionID = null;
    
    private HashMap<String,String> responseHeaders = new HashMap<String,String>();
    
    // Log factory used to create a TCCSMLDLog appropriate for this class.
    protected static final TCCSMLDLog TCCS_LOGGER =  TCCSLogFactory.getLog(TSPReplyHandler.class);  

    // ---------------------------------------------------------------------------
    /**
     * Required methods
     */
    abstract public int getMaxBufferSize();

    abstract public ByteBuffer allocateReadBuffer();

    abstract public ByteBuffer allocateWriteBuffer();

    abstract public int read(ByteBuffer buffer) throws TCCSPipeIOException;

    abstract public void write(ByteBuffer buffer) throws TCCSPipeIOException;
    
    /**
     * Write part of a byte array.
     * 
     * @param bytes     Byte[] contining the data to write
     * @param offset    Where in the byte[] to begin writing
     * @param length    Number of bytes to write from the byte[] 
     * 
     * @throws TCCSPipeIOException  If writing to the pipe fails.
     */
    abstract public void write(byte bytes[], int offset, int length) throws TCCSPipeIOException;
    
    /**
     * Default no-arg constructor is not allowed
     */
    private TSPReplyHandler() {
        super(null, null);

        throw new Error("Cannot instatiate ReplyHandler() without required parameters");
    }

    /**
     * Parameter constructor
     *
     * @param name    String holding name of the handler
     * @param mgr     Reference to parent/creating ThreadManager
     * @param crp Request processor to handle the requests
     */
    public TSPReplyHandler(String name, InterfaceThreadManager mgr, TSPRequestProcessor crp) {
        super(name, mgr);
        proxyCrp = crp;
        replies = 0;
        replyBytes = 0;
        pipeMode = MODE_NEUTRAL;
    }
    
    /**
     * Main service loop.  Loop continuously until shutdown is triggered, reading request messages and 
     * replying to them.  Any exception or error shuts the handler down.
     */
    public void runInternal() {
        // Returns before allocating any buffers if shutdown came before the thread started.
        if( super.isShutdown() )
            return;

        if (TCCS_LOGGER.isInfo()) 
        {
            TCCS_LOGGER.info(Thread.currentThread().getName() + " starting...");
        }
        
        // Create a read/write buffer to exchange messages with the dispatcher
        bbRequest = allocateReadBuffer();
        bbReply = allocateWriteBuffer();
        bbData = ByteBuffer.allocate(16384);
        if( bbRequest == null )
        {
            throw new OutOfMemoryError("allocateReadBuffer() failed");
        }
        else if( bbReply == null )
        {
            throw new OutOfMemoryError("allocateWriteBuffer() failed");
        }
        else if( bbData == null )
        {
            throw new OutOfMemoryError("ByteBuffer.allocate() failed");
        }

        // Now loop indefinitely reading incoming FCC messages
        FCCMessage mRequest = null;
        while (!(super.isShutdown())) 
        {
            try {
                if (TCCS_LOGGER.isDebug()) {
                    TCCS_LOGGER.debug(super.getProcessorName() + " reading message.");
                }
                mRequest = readMessage(bbRequest);                
                totalMsgs++;
                TcServerProxyApp.incrementMsgCounter();
                // The check runs before isValid(), so the number it returns is the one validated
                // against. The default checkSequence keeps the expected number unchanged.
                seqNumber = checkSequence(mRequest, seqNumber);
                if (mRequest.isValid(seqNumber)) 
                {
                    // While processRequest runs, seqNumber still holds this request's number; it
                    // is incremented only after the reply is sent.
                    requestType = mRequest.getMsgType();
                    
                    // Proper request type and proper sequence number  
                    // Send the request along for processing.
                    try {
                        
                        // The reply handler is passed on in order to let the request processor control it directly.
                        proxyCrp.processRequest(mRequest, this);
                    }
                    catch( TCCSRequestException cre )
                    {
                        // Request exception, convert and send it on to the client.
                        
                        String exceptionType = cre.getClass().getName();
                    	// A missing or empty mapping falls back to code 1000.
                    	String code = TCServerProxyAppConfig.getInstance().getExceptionCode(exceptionType);
                    	
                        if(code == null || code.equals(""))
                        {
                        	code = "1000";
                        }

                        // A code that is not a decimal int throws NumberFormatException, which the
                        // generic catch below turns into a handler shutdown.
                        int majorCode = Integer.parseInt(code);
                        sendError(majorCode, cre.getMessage(), true);                    	
                    }
                }
                else 
                {
                    String msg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(106));

                    // The reply carries the same sequence number as the rejected message.
                    sendError(106, msg, true);
                }
                 
                // Once we're done, clear buffers and start over
                mRequest = null;
                bbRequest.clear();
                // Reached only when processing finishes without an exception; any exception shuts
                // the handler down.
                seqNumber++;
            } catch (TCCSException e1) { // Any exceptions from the pipe means that the connection in lost
                if (!super.isShutdown() && TCCS_LOGGER.isInfo()) {
                    TCCS_LOGGER.info(super.getProcessorName() + " connection closed.");
                }
                shutdown();
            } catch( Exception e )
            {
                if (!super.isShutdown()) {
                    e.printStackTrace();
                    if (TCCS_LOGGER.isError()) {
                        TCCS_LOGGER.error(super.getProcessorName(), e);
                    }
                }  
                shutdown();
            } catch (Throwable er) {
                if (!super.isShutdown()) {
                    er.printStackTrace();
                    if (TCCS_LOGGER.isError()) {
                        TCCS_LOGGER.error(super.getProcessorName() + ": internal error", er);
                    }
                }
                shutdown();
            }
        }

       
        // Cleanup.
        shutdown();
        if (TCCS_LOGGER.isInfo()) 
        {
            TCCS_LOGGER.info(Thread.currentThread().getName() + " is shutdown.");
        }
    }

    /**
     * Retrieve a message from the pipe.  bbMsg must be sized to
     * accomodate the largest single message that could be received.
     * The message header is 12 bytes long.
     *
     * @return FCCMessage built from the bytes read.
     *
     */
    protected FCCMessage readMessage(ByteBuffer bbMsg) throws TCCSPipeIOException {
        int payloadLength = 0;
        if( bbMsg == null )
        {
            throw new OutOfMemoryError("Could not allocate read buffer for pipe.");
        }
        else if( bbMsg.capacity() < 12 )
        {
            throw new OutOfMemoryError("Pipe read ByteBuffer (" + bbMsg.capacity() + " bytes)"
                    + " smaller than message header (" + 12 + " bytes).");
        }
        // Read the message header
        bbMsg.position(0);
        // The limit caps each read at the header, so no payload bytes are consumed before the
        // length is known.
        bbMsg.limit(12);
        while (bbMsg.position() < 12 && !super.isShutdown()) 
        {
            // A read may return fewer bytes than asked for, so it loops until the header is
            // complete.
            read(bbMsg);
            if( super.isShutdown() )
            {
                throw new TCCSPipeIOException("Shutdown triggered while reading the message header.");
            }
        }

        /*
         Synchronization check - should never happen.
        */
        if( !FCCMessage.inSync(bbMsg) )
        {
            if (TCCS_LOGGER.isError()) {
                TCCS_LOGGER.error(super.getProcessorName()
                        + ": Synchronization error");
            }
            shutdown();
            throw new TCCSPipeIOException("Pipe Streaming is out of synch!");
        }

        // Example: payloadLength Integer.MAX_VALUE makes 12 + payloadLength wrap to a negative
        // int; the second test catches that overflow.
        payloadLength = FCCMessage.prePayloadLength(bbMsg);
        if( (payloadLength < 0) || ((12 + payloadLength) < 0) )
        {
            throw new TCCSPipeIOException("Read Message payload length (" + payloadLength + " negative"
                    + " or forces message size negative (" + (12 + payloadLength) + " bytes).");
        }
        else if( (bbMsg.capacity()) < (12 + payloadLength) )
        {
            throw new OutOfMemoryError("Read ByteBuffer (" + bbMsg.capacity() + " bytes)"
                    + " smaller than message (" + (12 + payloadLength) + " bytes).");
        }
        // Position is left at 12, so the payload lands right after the header in the same buffer.
        bbMsg.limit(12 + payloadLength);
        while (bbMsg.position() < (12 + payloadLength) && !super.isShutdown()) 
        {
            read(bbMsg);
            if( super.isShutdown() )
            {
                throw new TCCSPipeIOException("Shutdown triggered while reading the payload.");
            }
        }
        // Counts header and payload bytes, e.g. 12 + 100 = 112 for a 100-byte payload.
        totalBytes += bbMsg.position();
        return FCCMessage.fromByteBuffer(bbMsg);        
    }

    /**
     * Write reply message to the pipe.
     *
     * @param mReply FCCMessage to write
     *
     */
    public void sendReply(FCCMessage mReply, Boolean bMonitor) throws TCCSPipeIOException  {
        if (mReply == null) 
        {
            return;
        }

        ByteBuffer reply = mReply.getByteBuffer();
        if (reply == null) 
        {
            return;
        }
        // Counters are updated before the write, so a write that fails is still counted.
        replyBytes += reply.limit();
        replies++;
        // bMonitor is unboxed here, so a null value throws NullPointerException.
        if( ! bMonitor )
        {
            write(reply);
        }
        else
        {
            TcServerProxyApp.getMonitorDataWrapper().push("Client Time");
            try
            {
                write(reply);
            }
            finally
            {
                // Pop in finally keeps the monitor push/pop calls balanced when the write throws.
                TcServerProxyApp.getMonitorDataWrapper().pop("Client Time");
            }
        }
    }

    /**
     * Send an error response to the client.
     *
     * @param nError   int error code
     * @param sMessage String error message
     */
    public void sendError(int nError, String sMessage, Boolean bMonitor) throws TCCSPipeIOException   {
        // Built in the shared reply buffer with the current request type and sequence number.
        FCCMessage reply = FCCMessage.buildErrorResultMsg(bbReply, nError, sMessage, requestType, seqNumber);

        sendReply(reply, bMonitor);
    }

    /**
     * Send a string reply to the client.
     *
     * @param strMsg String with the reply data
     */
    public void sendStringResult(String strMsg) throws TCCSPipeIOException {
        FCCMessage reply = FCCMessage.buildStringResultMsg(bbReply, requestType, strMsg, seqNumber);

        sendReply(reply, Boolean.FALSE);
    }

    /**
     * Send an EOF reply to the client.
     * The reply is always sent with monitoring on.
     *
     */
    public void sendEOF(Boolean bMonitor) throws TCCSPipeIOException {
        FCCMessage reply = FCCMessage.buildEofResultMsg(bbReply, requestType, seqNumber);

        if (TCCS_LOGGER.isDebug()) {
            TCCS_LOGGER.debug("EOF at offset " + expectedOffset);
        }
        
        // Monitoring is always on for EOF, whatever bMonitor holds.
        sendReply(reply, Boolean.TRUE);
    }

    /**
     * Return the message sequence value.
     *
     * @return short holding the next message sequence
     */
    public short getSequenceNumber() {
        return seqNumber;
    }

    /**
     * Return the typeID of the message.
     *
     * @return short holding the typeID
     */
    public short getRequestType() {
        return requestType;
    }

    /**
     * Method returns the status of the ReplyHandler.
     */
    @Override
    public String getStatus() {
        return super.getProcessorName() + " status\n  "
                + totalMsgs + " requests totalling " + totalBytes + " bytes\n  "
                + replies + " replies totalling " + replyBytes + " bytes\n  "
                + "Shutdown is " + super.isShutdown();
    }

    public void setReplyBuffer(ByteBuffer buffer) 
    {
        bbReply = buffer;
    }

    public ByteBuffer getReplyBuffer() 
    {
        return bbReply;
    }

    public void setRequestBuffer(ByteBuffer buffer) 
    {
        bbRequest = buffer;
    }

    public ByteBuffer getRequestBuffer() 
    {
        return bbRequest;
    }
    
    public ByteBuffer getDataBuffer() {
        return bbData;
    }

    /**
     * Do the sequence check
     * 
     * @param fm    Message to check
     * @param sequenceNumber next expected sequence nbr
     */
    protected short checkSequence (FCCMessage fm, short sequenceNumber)
    {
        // Subclasses may override this to resync; the value returned becomes the sequence number
        // that isValid() checks against.
        return sequenceNumber;
    }

    /**
     * Read the next message as opaque data, without dispatching it for processing.
     * Counters and the sequence number are updated as for a normal request.
     * 
     * @param bMonitor      flag:  whether to put data in the stopwatch or not
     * 
     * @return The next message read from the pipe.
     * 
     * @throws TCCSPipeIOException
     */
    public FCCMessage readMessageAsData (Boolean bMonitor) throws TCCSPipeIOException
    {
        FCCMessage mRequest = null;
        
        if( ! bMonitor )
        {
            // Unlike runInternal(), the message is not validated or dispatched here; the caller
            // must interpret it.
            mRequest = readMessage(bbRequest);
        }
        else
        {
            TcServerProxyApp.getMonitorDataWrapper().push("Client Time");
            try
            {
                mRequest = readMessage(bbRequest);
            }
            finally
            {
                TcServerProxyApp.getMonitorDataWrapper().pop("Client Time");
            }
        }
        
        totalMsgs++;
        TcServerProxyApp.incrementMsgCounter();
        seqNumber = checkSequence(mRequest, seqNumber);

        // Incremented for every message read, so sequence numbers stay aligned with the dispatch
        // loop.
        seqNumber++;
        return mRequest;
    }

    /**
     * Getter:  return the request processor.
     * 
     * @return The TSPRequestProcessor
     */
    public TSPRequestProcessor getRequestProcessor ()
    {
        return proxyCrp;
    }
    
    /**
     * Store the current pipe mode
     * 
     * @param mode      One of the MODE_ constants
     */
    public void setPipeMode (int mode)
    {
        pipeMode = mode;
    }

    public Locale getRequestLocale() {
        return requestLocale;
    }

    public void setRequestLocale(Locale locale) {
        this.requestLocale = locale;
    }
        
    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String id) {
        this.sessionID = id;
    }
    
    /**
     * While streaming, read and discard messages until one of type 2 arrives.
     */
    public void wipeOutStreamingData () throws TCCSPipeIOException
    {
        FCCMessage msg;
        
        // Does nothing in any other mode. The mode is not reset here; callers must do that with
        // setPipeMode().
        if( pipeMode == MODE_DURING_STREAMING )
        {
            do
            {
                // Each discarded message goes through readMessageAsData, so counters and the
                // sequence number still advance.
                msg = readMessageAsData(true);             
            } while (msg.getTypeID() != 2);
        }
    }
    
    public void setResponseHeader(String name, String value) {
        responseHeaders.put(name,value);
    }
    
    /**
     * Convert the list of response headers to a key-value pair string.
     * Each entry will be in the form 'key=value'.  Each pair is separated
     * by a newline character ('\n').  The final entry will be terminated 
     * with an additional newline character.  If an entry contains a 'null'
     * value, the response string will use the empty string in stead.
     * 
     * @return  The formatted string.
     */
    public String formatResponseHeaders() 
    {
        StringBuffer headers = new StringBuffer("");
        
        for (Map.Entry<String,String> headerEntry : responseHeaders.entrySet())
        {
            String headerValue = "";
            // The literal string "null" is treated the same as a null value and written as empty.
            if( headerEntry.getValue() != null && !headerEntry.getValue().equals("null") )
                headerValue = headerEntry.getValue();
            
            // Example: entries a=1 and b=null give "a=1\nb=\n\n"; HashMap gives no fixed order of
            // entries.
            headers.append( headerEntry.getKey() + "=" + headerValue );
            headers.append('\n');
        }
        
        // A final newline character delimits the list
        headers.append('\n');
        
        return headers.toString();
    }
}
