package com.teamcenter.net.tcserverproxy.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an <code>InputStream</code> over the response of a
 * <code>TcServerRequest</code>.
 * The class implements buffered input.
 */
public class ResponseStream extends InputStream {

	private TcServerRequest requestObject = null;
	
    public ResponseStream(TcServerRequest req) {
    	requestObject    = req;
    }
    
    private int		    count = 0;
    private int	        pos = 0;
    private byte[]    buffer  = null;

    // Implementation

    /** Make sure there is some data to read */
    private void fill() throws IOException {
        // New data is received only after every buffered byte is consumed, so unread bytes are
        // never overwritten.
        if (pos < count) {
            return;
        }
        
        if (buffer == null) {
        	// Allocated on the first fill. Its size matches the RESPONSE_BUF_MAX_SIZE threshold of the direct read
        	// path.
        	buffer = new byte[TcServerRequest.RESPONSE_BUF_MAX_SIZE];
        }
        
        this.count = requestObject.TcServerProxyReceive(buffer);
        this.pos   = 0;
    }


    // Interface methods

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] resultBuf, int off, int len) throws IOException {
    	
    	//
    	// Performance optimization.
    	// Check if correct size buffer was supplied.
    	//
    	if (pos >= count && off == 0 && len >= TcServerRequest.RESPONSE_BUF_MAX_SIZE) {
    		// Reads straight into the caller's array and skips the copy. This is taken only when
    		// no buffered bytes remain, so nothing is skipped, and only when len reaches the RESPONSE_BUF_MAX_SIZE
    		// buffer size.
    		return requestObject.TcServerProxyReceive(resultBuf);
    	}
    	
        if (len == 0) {
            return 0;
        }
        
        int bytes = count-pos;
        if (bytes <= 0) {
            fill();
            bytes = count-pos;
        }
        
        if (bytes <= 0) {
        	if (count > 0) {
        		// fill resets pos to 0, so a positive count with no bytes left means pos ran past
        		// count.
        		throw new IllegalStateException("Unexpected state.  count = " + count + " pos = " + pos);
        	}
        	
        	// count is zero or negative here, and that receive result is passed on as the end
        	// value.
        	return count;
        }

        if (len < bytes) {
            bytes = len;
        }

        System.arraycopy(buffer,pos,resultBuf,off,bytes);
        pos += bytes;
        return bytes;
    }
    
    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] resultBuf) throws IOException {
        return read(resultBuf, 0, resultBuf.length);
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        if (pos >= count) {
            fill();
        }
        
        if (pos >= count) {
        	if (count > 0) {
        		throw new IllegalStateException("Unexpected state.  count = " + count + " pos = " + pos);
        	}
        	
        	return count;
        }

        byte b = buffer[pos++];
        // The mask maps bytes 0x80 to 0xFF to 128 to 255, so a data byte is never negative.
        return b & 0xff;
    }
    
    public void close() throws IOException {
    	// Completes the request before the base close.
    	requestObject.doComplete();
    	super.close();
    }    

}
