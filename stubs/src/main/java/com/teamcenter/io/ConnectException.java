package com.teamcenter.io;

/**
 * Stand-in for the outside local pipe library's failure to connect to a tcserver's pipe: nothing
 * listens on it.
 */
public class ConnectException extends TcPipeException
{
    private static final long serialVersionUID = 1L;

    public ConnectException(String message)
    {
        super(message);
    }
}
