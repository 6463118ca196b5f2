package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * TcMEMException is the base of the exceptions the model event manager client throws; it may
 * carry the major error code the failure was reported with.
 */
public class TcMEMException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int majorCode;

    public TcMEMException(String msg)
    {
        this(0, msg);
    }

    public TcMEMException(int majorCode, String msg)
    {
        super(msg);
        this.majorCode = majorCode;
    }

    public int getMajorCode()
    {
        return majorCode;
    }
}
