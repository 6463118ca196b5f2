package com.teamcenter.net.tcserverproxy.client;

/**
 * TSPRuntimeException is thrown if errors unrecognized message or
 * errors communicating with the server
 */
public class TSPRuntimeException extends TSPException {
    private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception: it extends TSPException, not RuntimeException, so callers must
	 * catch or declare it.
	 */
	public TSPRuntimeException(String message) {
        super(message);
    }
    
    public TSPRuntimeException(int errorNum, String message) {
        super(errorNum, message);
    }
}
