package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.net.commservice.util.TCCSRequestException;

/**
 * A TSPProtocolException is thrown when the server answers outside the protocol (an unexpected
 * reply code, a bad URL)
 */
public class TSPProtocolException extends TCCSRequestException {

    private static final long serialVersionUID = 1L;

    public TSPProtocolException(int errorNum, String message) {
        super(errorNum, message);
    }

    public TSPProtocolException(int errorNum, String message, Throwable cause) {
        super(errorNum, message, cause);
    }

}
