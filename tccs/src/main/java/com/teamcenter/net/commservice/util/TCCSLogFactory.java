package com.teamcenter.net.commservice.util;

/**
 * Hands out the comm service loggers, one per class or name.
 */
public final class TCCSLogFactory
{
    private TCCSLogFactory() {}

    public static TCCSMLDLog getLog(Class<?> c)
    {
        return new TCCSMLDLog(c);
    }

    public static TCCSMLDLog getLog(String name)
    {
        return new TCCSMLDLog(name);
    }
}
