package com.teamcenter.net.auth.tccs;

import org.apache.http.client.protocol.HttpClientContext;

/**
 * The HTTP state of the comm service's user outside any client session: the credentials and
 * cookies of requests that bring no state of their own.
 */
public final class HttpStateInstance
{
    private static final HttpClientContext STATE = HttpClientContext.create();

    private HttpStateInstance()
    {
    }

    public static HttpClientContext getState()
    {
        return STATE;
    }
}
