package com.teamcenter.net.tcserverproxy;

import com.teamcenter.net.commservice.HttpConfig;
import com.teamcenter.net.commservice.TCCSConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The server proxy app's settings: the HTTP settings of the comm service's configuration, and the
 * code under which each request exception reaches the client (the codes TcServerRequest maps back
 * to its TSPConnection, TSPProtocol and TSPRuntime exceptions).
 */
public final class TCServerProxyAppConfig
{
    private static final TCServerProxyAppConfig INSTANCE = new TCServerProxyAppConfig();

    private final Map<String, String> exceptionCodes = new HashMap<String, String>();

    private TCServerProxyAppConfig()
    {
        exceptionCodes.put("com.teamcenter.net.tcserverproxy.http.TSPConnectionException", "-1001");
        exceptionCodes.put("com.teamcenter.net.tcserverproxy.http.TSPProtocolException", "-1002");
        exceptionCodes.put("com.teamcenter.net.tcserverproxy.http.TSPRuntimeException", "-1003");
    }

    public static TCServerProxyAppConfig getInstance()
    {
        return INSTANCE;
    }

    public HttpConfig getHttpConfig()
    {
        return TCCSConfiguration.getInstance().getHttpConfig();
    }

    /** The client error code for an exception class name; null when it has none. */
    public String getExceptionCode(String exceptionClassName)
    {
        return exceptionCodes.get(exceptionClassName);
    }
}
