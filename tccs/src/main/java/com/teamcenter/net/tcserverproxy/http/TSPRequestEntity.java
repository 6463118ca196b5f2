package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.mld.logging.Log;
import com.teamcenter.net.commservice.util.TCCSException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.proxy.http.NonRetryableHttpException;
import com.teamcenter.net.tcserverproxy.TSPReplyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * TSPRequestEntity asks the client for the request body and buffers it
 * so the HTTP request can be repeated.
 *
 */
public class TSPRequestEntity implements HttpEntity
{
    /**
     * Chunk size to use when reading input from InputStream.
     */
    private static final int BYTE_ARRAY_SIZE = 4096;

    /** Logging: logs be here if needed */
    private static Log TCCS_LOGGER = TCCSLogFactory.getLog(TSPRequestEntity.class);

    /**
     * A negative length tells HttpClient the length is unknown. When chunking is allowed, it sends
     * the body chunked.
     */
    private static final int CONTENT_LENGTH_AUTO = -2;

    /**
     * The actual entity's content:
     */
    private InputStream content;
    /**
     * Holds every byte read from the client stream, so the body can be sent again. isRepeatable
     * relies on this.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Some entities have their own content-type, if null
     * getContentType() returns null also.
     */
    private Header contentType = null;

    /** handler for communication with client to ask for body */
    private TSPReplyHandler iHand;

    /** flag is data requested */
    private boolean bodyRequested = false;

    /** is the body all here? */
    private boolean bodyComplete = false;

    private boolean chunkingAllowed = true;

    /**
     * Creates new TSPRequestEntity
     *
     * @param content An InputStream to the entity's content
     * @param handler to write requests to
     * @param contenttype Content type of entity, can be null
     * @param chunking allowed
     */
    public TSPRequestEntity(InputStream content, TSPReplyHandler handler, Header contenttype,
            boolean chunking)
    {
        this.content = content;
        this.contentType = contenttype;
        this.iHand = handler;
        this.chunkingAllowed = chunking;
    }

    /*
     * HttpEntity.getContentLength()
     * @see org.apache.http.HttpEntity#getContentLength()
     */
    @Override
    public long getContentLength()
    {
        // For a chunked body the length is not needed and nothing is read. Otherwise the whole
        // body is read into memory just to learn its size.
        if (this.chunkingAllowed)
        {
            return CONTENT_LENGTH_AUTO;
        }

        if (this.content == null)
        {
            throw new IllegalStateException("Content must be set before requesting content length");
        }

        try
        {
            if (!bodyComplete)
                getBody();
            return buffer.size();
        }
        catch (IOException ioe)
        {
            if(TCCS_LOGGER.isError())
                TCCS_LOGGER.error("Error determining content length", ioe);
            throw new RuntimeException("Error determining content length", ioe);
        }
    }

    /**
     * The body must be requested first because the client sends it only after being asked. The
     * stream is then read to end of stream.
     */
    private void getBody() throws IOException
    {
        askForBody();
        if (!bodyComplete)
        {
            byte[] tmp = new byte[BYTE_ARRAY_SIZE];
            int i = 0;
            while ((i = content.read(tmp)) >= 0)
            {
                buffer.write(tmp, 0, i);
            }
        }
        bodyComplete = true;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#getContentType()
     */
    @Override
    public Header getContentType()
    {
        return this.contentType;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#isRepeatable()
     */
    @Override
    public boolean isRepeatable()
    {
        // True only because the first full read is buffered. Later writes replay the buffer and do
        // not read the stream again.
        return true;
    }

    /*
     * HttpEntity.writeTo(OutputStream)
     * @see org.apache.http.HttpEntity#writeTo(java.io.OutputStream)
     */
    @Override
    public void writeTo(OutputStream out) throws IOException
    {
        if (this.content == null)
        {
            throw new IllegalStateException("Content must be set before entity is written");
        }

        // if we have an uncompleted buffer, write that first
        if (buffer.size() > 0)
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("\nTSPRequestEntity is writing buffered data to output stream. Current buffer size is: " + this.buffer.size());
            out.write(buffer.toByteArray());
        }
        // then, ask for more
        askForBody();
        if (!bodyComplete)
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("\nTSPRequestEntity is attempting to write the full body to output stream.");
            byte[] tmp = new byte[BYTE_ARRAY_SIZE];
            int i = 0;
            // Each chunk is sent and also buffered so that a retry can replay it.
            while ((i = content.read(tmp)) >= 0)
            {
                buffer.write(tmp, 0, i);
                out.write(tmp, 0, i);
            }
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("\nTSPRequestEntity finishes writing the full body to output stream. " + buffer.size() + " bytes were written in total.");
        }
        bodyComplete = true;
    }

    /**
     * Reads the full body of this entity into the buffer.
     *
     * @return returns the body as an InputStream containing the buffered contents
     * @throws IOException On I/O error
     */
    public InputStream writeRequest() throws IOException
    {
        // Returns null when the body was already complete with zero bytes.
        InputStream bufferedRequest = null;
        if (this.content == null)
        {
            throw new IllegalStateException("Content must be set before entity is written");
        }

        // if we have an uncompleted buffer, write that first
        if (buffer.size() > 0)
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("\nTSPRequestEntity is writing buffered data to output stream. Current buffer size is: " + this.buffer.size());
            bufferedRequest = new ByteArrayInputStream(buffer.toByteArray());
        }
        // then, ask for more
        askForBody();
        if (!bodyComplete)
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("\nTSPRequestEntity is attempting to write the full body to output stream.");
            byte[] tmp = new byte[BYTE_ARRAY_SIZE];
            int i = 0;
            while ((i = content.read(tmp)) >= 0)
            {
                buffer.write(tmp, 0, i);
            }
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("\nTSPRequestEntity finishes writing the full body to output stream. " + buffer.size() + " bytes were written in total.");
            bufferedRequest = new ByteArrayInputStream(buffer.toByteArray());
        }

        bodyComplete = true;
        return bufferedRequest;
    }

    /**
     * Ask client to send the body.
     */
    private void askForBody() throws NonRetryableHttpException
    {
        // The body is asked for at most once per entity. bodyRequested is set only after the send
        // succeeds, so a failed send is attempted again on the next call.
        if (!bodyRequested)
        {
            try
            {
                FCCMessage reply = FCCMessage.buildTSPResponseMsg(iHand.getReplyBuffer(), (short) 770, iHand.getSequenceNumber(), (byte) 16);
                iHand.sendReply(reply, true);
                iHand.setPipeMode(TSPReplyHandler.MODE_DURING_STREAMING);
            }
            catch (TCCSException e)
            {
                // This type of exception is not recoverable since the request body is in an
                // opaque input stream.  Thus, it prevents retries.
                throw new NonRetryableHttpException("Error asking for request body " + e);
            }
            bodyRequested = true;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#isChunked()
     */
    @Override
    public boolean isChunked()
    {
        return chunkingAllowed;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#getContentEncoding()
     */
    @Override
    public Header getContentEncoding()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#getContent()
     */
    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException
    {
        if (this.content == null)
        {
            throw new IllegalStateException("Content must be set before entity is written");
        }

        // Ask for the inputstream of the posted data
        askForBody();
        // Returns the raw client stream, not the buffer. Bytes the caller reads from it are not
        // buffered.
        return content;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#isStreaming()
     */
    @Override
    public boolean isStreaming()
    {
        // Reports non-streaming because the body is buffered for replay.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.http.HttpEntity#consumeContent()
     */
    @Override
    public void consumeContent() throws IOException
    {
    }

}
