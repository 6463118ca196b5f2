package com.teamcenter.net.commservice.util;

/**
 * The TCCS configuration (tccs.xml or an environment folder) can't be read or is not valid.
 */
public class TCCSConfigurationException extends TCCSException
{
    private static final long serialVersionUID = 1L;

    public TCCSConfigurationException(String message)
    {
        super(message);
    }

    public TCCSConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
