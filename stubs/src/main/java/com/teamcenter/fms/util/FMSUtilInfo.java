package com.teamcenter.fms.util;

/**
 * Stand-in for the outside utility library's version class, shown in hello replies.
 */
public final class FMSUtilInfo
{
    private FMSUtilInfo() {}

    public static String getVersion()
    {
        return "stand-in";
    }

    public static String getBuildDate()
    {
        return "none";
    }
}
