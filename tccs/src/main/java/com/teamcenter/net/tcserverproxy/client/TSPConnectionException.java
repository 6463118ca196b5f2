package com.teamcenter.net.tcserverproxy.client;

/**
 * TSPConnectionException is thrown if errors are encountered trying to connect to the server.
 */
public class TSPConnectionException extends TSPException {
    private static final long serialVersionUID = 1L;

	/**
     * The normal constructor takes as arguments, a human readable description of the error that occurred.
     *
     * @param message      A human readable description of the error that occurred.
     */
    public TSPConnectionException(String message) {
        super(message);
    }
    
    /**
     * errorNum becomes the getErrorCode value. The one-argument constructor leaves
     * GENERIC_ERROR_CODE instead.
     */
    public TSPConnectionException(int errorNum, String message) {
        super(errorNum, message);
    }
}
