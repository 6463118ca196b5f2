package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * TcMEMConnectionException indicates that the model event manager could not be reached.
 */
public class TcMEMConnectionException extends TcMEMException
{
    private static final long serialVersionUID = 1L;

    public TcMEMConnectionException(String msg)
    {
        super(msg);
    }
}
