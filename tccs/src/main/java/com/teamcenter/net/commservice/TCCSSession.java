/*
 * Holds one process-wide map of named values behind getInstance; the ConcurrentHashMap lets any
 * thread get and set without extra locking.
 */
package com.teamcenter.net.commservice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Process-wide named values shared between the comm service and its apps.
 */
public final class TCCSSession
{
    private static final TCCSSession INSTANCE = new TCCSSession();

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    private TCCSSession() {}

    public static TCCSSession getInstance()
    {
        return INSTANCE;
    }

    public Object get(String key)
    {
        return values.get(key);
    }

    public void set(String key, Object value)
    {
        // A null key or value throws NullPointerException, because ConcurrentHashMap rejects
        // nulls.
        values.put(key, value);
    }
}
