package com.teamcenter.net.commservice.util;

/**
 * A pipe read or write failed, or the pipe stream lost its framing: the connection is lost.
 */
public class TCCSPipeIOException extends TCCSException
{
    private static final long serialVersionUID = 1L;

    public TCCSPipeIOException(String message)
    {
        super(message);
    }
}
