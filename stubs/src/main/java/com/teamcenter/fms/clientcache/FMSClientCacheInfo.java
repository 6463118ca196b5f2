package com.teamcenter.fms.clientcache;

/**
 * Stand-in for the file client cache's version class, read by name in the comm service's start log.
 */
public final class FMSClientCacheInfo
{
    private FMSClientCacheInfo() {}

    public static String getVersion()
    {
        return "stand-in";
    }

    public static String getBuildDate()
    {
        return "none";
    }
}
