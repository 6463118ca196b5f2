package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.net.auth.tccs.HttpStateInstance;

import org.apache.http.client.protocol.HttpClientContext;

/**
 * The <code>TCCSUserSession</code> class is utility class for accessing user information and in particular
 * getting the user's HttpClient State Instance.
 *
 */
public class TCCSUserSession
{
    /**
     * Takes whatever HttpStateInstance.getState() returns at construction; getHttpState() keeps
     * returning that same reference afterwards.
     */
    public TCCSUserSession()
    {
        userstate = HttpStateInstance.getState();
    }

    /**
     * Returns the current user's HttpClient State Instance for retrieval of credentials and proxy credentials.
     * @return the current user's HttpClient state information
     */
    public HttpClientContext getHttpState()
    {
        return this.userstate;
    }

    HttpClientContext userstate = null;
}
