package com.teamcenter.net.tcserverproxy.client;

/**
 * TSPProtocolException is thrown if errors unrecognized message or errors communicating with the server.
 */
public class TSPProtocolException extends TSPException {
    private static final long serialVersionUID = 1L;

	public TSPProtocolException(String message) {
        super(message);
    }
    
    /**
     * errorNum is returned by getErrorCode. Otherwise the code stays GENERIC_ERROR_CODE.
     */
    public TSPProtocolException(int errorNum, String message) {
        super(errorNum, message);
    }
}
