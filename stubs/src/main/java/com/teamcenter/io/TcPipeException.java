package com.teamcenter.io;

import java.io.IOException;

/**
 * Stand-in for the outside local pipe library's I/O failure on a pipe to a tcserver.
 */
public class TcPipeException extends IOException
{
    private static final long serialVersionUID = 1L;

    public TcPipeException(String message)
    {
        super(message);
    }
}
