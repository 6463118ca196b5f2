package com.teamcenter.net;

import com.teamcenter.net.commservice.TCCSConfiguration;
import com.teamcenter.net.commservice.util.TCCSConfigurationException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

/**
 * Sets up the proxy client (the comm service's HTTP side) from the comm service's configuration,
 * and loads that configuration again on request.
 */
public final class TcProxyClientInit
{
    private static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(TcProxyClientInit.class);

    private TcProxyClientInit()
    {
    }

    /** Logs the proxy client's version and the HTTP settings it starts with. */
    public static void init()
    {
        if (TCCS_LOGGER.isInfo())
        {
            TCCS_LOGGER.info("TcProxyClient version: " + TcProxyClientInfo.getVersion() + ", build date: "
                    + TcProxyClientInfo.getBuildDate() + (TCCSConfiguration.getInstance().getHttpConfig() == null
                            ? ", default HTTP settings" : ", HTTP settings from tccs.xml"));
        }
    }

    /** Reads tccs.xml again (HTTP, Kerberos and app settings); false when it can't be read. */
    public static boolean reConfig()
    {
        TCCSConfiguration conf = TCCSConfiguration.getInstance();
        try
        {
            conf.parseTCCSConfig(conf.getTccsConfigPath());
            return true;
        }
        catch (TCCSConfigurationException | RuntimeException e)
        {
            TCCS_LOGGER.error("Proxy configuration reload failed: " + e.getMessage());
            return false;
        }
    }
}
