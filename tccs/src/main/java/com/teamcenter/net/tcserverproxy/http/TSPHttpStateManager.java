package com.teamcenter.net.tcserverproxy.http;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.protocol.HttpClientContext;

/**
 * Keeps the HTTP state (cookies, authentication) of each client session, keyed by its session ID,
 * so the requests of one session reach the server as one HTTP session.
 */
public final class TSPHttpStateManager
{
    private static final TSPHttpStateManager MANAGER = new TSPHttpStateManager();

    private final Map<String, TSPHttpState> states = new HashMap<String, TSPHttpState>();

    private TSPHttpStateManager()
    {
    }

    public static TSPHttpStateManager getManager()
    {
        return MANAGER;
    }

    /** A new session ID, unique in this process. */
    public String createSessionID()
    {
        return UUID.randomUUID().toString();
    }

    /** The state of the session, made at its first request. */
    public synchronized HttpClientContext getHttpState(String sessionID)
    {
        TSPHttpState state = states.get(sessionID);
        if (state == null)
        {
            state = new TSPHttpState();
            states.put(sessionID, state);
        }
        state.updateLastUsed();
        return state;
    }
}
