package com.teamcenter.tctp;

/**
 * Stand-in for the outside TCTP library's error for a reply that is not TCTP.
 */
public class TctpParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TctpParseException(String message)
    {
        super(message);
    }
}
