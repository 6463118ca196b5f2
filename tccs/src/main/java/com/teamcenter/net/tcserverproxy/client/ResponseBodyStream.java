package com.teamcenter.net.tcserverproxy.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class for reading streamed response data from server.
 * 
 */
public class ResponseBodyStream extends InputStream
{
    private InputStream ins = null;
    /**
     * Last read result. Once it is negative, every read returns it without touching the underlying
     * stream, so end of stream and errors are sticky.
     */
    private int ret = 0;

    /**
     * Public constructor to initialize an ResponseBodyStream with inputstream.
     * 
     */
    public ResponseBodyStream(ResponseStream responseStream)
    {
        ins = responseStream;
    }

    /**
     * Reads the next byte of data from the input stream.
     * 
     * @return the next byte of data, or a negative value if end of the stream
     *         is reached or an error occurred
     */
    public int read() throws IOException
    {
        if ( ret < 0 )
        {
            return ret;
        }

        ret = ins.read();
        return ret;
    }

    /**
     * Reads up to len bytes of data from the input stream into an array of
     * bytes.
     * 
     * @return the number of bytes read, or a negative value if end of the
     *         stream is reached or an error occurred
     */
    public int read(byte resultBuf[], int off, int len) throws IOException
    {
        if ( ret < 0 )
        {
            return ret;
        }

        // A read of 0 bytes leaves ret at 0, so further reads still reach the stream.
        ret = ins.read(resultBuf, off, len);
        return ret;
    }

    /**
     * Reads data from the input stream into an array of bytes.
     * 
     * @return the number of bytes read, or a negative value if end of the
     *         stream is reached or an error occurred
     */
    public int read(byte resultBuf[]) throws IOException
    {
        if ( ret < 0 )
        {
            return ret;
        }

        ret = ins.read(resultBuf);
        return ret;
    }

    /**
     * Closes the input stream. Also closes the ResponseStream.
     * 
     */
    public void close() throws IOException
    {
        try
        {
            // In case a partial read happened before closing, read and throw
            // out the remaining bytes.
            if ( ret >= 0 )
            {
                byte[] b = new byte[16384];
                int bytesRead = ins.read(b);
                // Draining stops at the first read that returns 0 or less.
                while ( bytesRead > 0 )
                {
                    bytesRead = ins.read(b);
                }
                // Keeps the final result so reads after close see end of stream.
                ret = bytesRead;
            }
        }
        finally
        {
        	// close the stream
        	ins.close();
            // Both closes run even if draining throws.
            super.close();
        }
    }
}
