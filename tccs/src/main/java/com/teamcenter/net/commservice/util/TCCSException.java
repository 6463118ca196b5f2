package com.teamcenter.net.commservice.util;

/**
 * Base of the comm service's checked exceptions.
 */
public class TCCSException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TCCSException(String message)
    {
        super(message);
    }

    public TCCSException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
