package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.net.commservice.util.TCCSRequestException;

/**
 * A TSPConnectionException is thrown when the proxy fails to make a connection
 * to a TC Server
 */
public class TSPConnectionException extends TCCSRequestException {

    private static final long serialVersionUID = 1L;

    public TSPConnectionException(int errorNum, String message) {
        super(errorNum, message);
    }

    public TSPConnectionException(int errorNum, String message, Throwable cause) {
        super(errorNum, message, cause);
    }

}
