package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.net.commservice.util.TCCSRequestException;

/**
 * A model event manager request failed because its client connection failed.
 */
public class TcMEMConnectionException extends TCCSRequestException
{
    private static final long serialVersionUID = 1L;

    public TcMEMConnectionException(int errorCode, String message)
    {
        super(errorCode, message);
    }
}
