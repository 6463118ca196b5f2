package com.teamcenter.net.tcserverproxy.client;

/**
 * TSPUnrecognizedException is thrown if the client receives an exception from the server for an unrecognized exception.
 */
public class TSPUnrecognizedException extends TSPException {
    private static final long serialVersionUID = 1L;

	public TSPUnrecognizedException(String message) {
        super(message);
    }
    
    /**
     * errorNum is kept as the error code. The other constructor uses GENERIC_ERROR_CODE.
     */
    public TSPUnrecognizedException(int errorNum, String message) {
        super(errorNum, message);
    }
}
