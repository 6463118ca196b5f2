package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

/**
 * The one logger for shutdown steps, shared by the comm service and its apps.
 */
public final class ShutdownLogger
{
    private static final TCCSMLDLog INSTANCE = TCCSLogFactory.getLog(ShutdownLogger.class);

    private ShutdownLogger() {}

    public static TCCSMLDLog getInstance()
    {
        return INSTANCE;
    }
}
