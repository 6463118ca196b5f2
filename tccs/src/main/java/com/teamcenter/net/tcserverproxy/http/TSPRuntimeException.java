package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.net.commservice.util.TCCSRequestException;

/**
 * A TSPRuntimeException is thrown when a request can not be carried out (a bad request header,
 * an internal failure)
 */
public class TSPRuntimeException extends TCCSRequestException {

    private static final long serialVersionUID = 1L;

    public TSPRuntimeException(int errorNum, String message) {
        super(errorNum, message);
    }

    public TSPRuntimeException(int errorNum, String message, Throwable cause) {
        super(errorNum, message, cause);
    }

}
