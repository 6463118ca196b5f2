package com.teamcenter.net.commservice.util;

/**
 * A client request failed. The error code goes back to the client in the error reply together with
 * the message; the apps' text bundles hold the message of each code under getMsgId(code).
 */
public class TCCSRequestException extends TCCSException
{
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public TCCSRequestException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public TCCSRequestException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * The text bundle key of an error code's message, for example "error_706".
     */
    public static String getMsgId(int errorCode)
    {
        return "error_" + errorCode;
    }
}
