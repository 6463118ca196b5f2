package com.teamcenter.fms.util;

/**
 * Stand-in for the outside library tag: the suffix the native client bindings carry in their
 * library names. The stand-in bindings built in stubs/ have none.
 */
public final class FMSLibTag
{
    private FMSLibTag() {}

    public static String getLibSuffix()
    {
        return "";
    }
}
