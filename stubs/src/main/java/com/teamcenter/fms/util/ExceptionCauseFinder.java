package com.teamcenter.fms.util;

/**
 * Stand-in for the outside exception describer: one line with the class and message of a throwable.
 */
public final class ExceptionCauseFinder
{
    private ExceptionCauseFinder() {}

    public static String describeThrowable(Throwable t)
    {
        String msg = t.getLocalizedMessage();
        return msg == null ? t.getClass().getName() : t.getClass().getName() + ": " + msg;
    }
}
