package com.teamcenter.net.commservice.util;

/**
 * Describes a throwable, or the innermost cause of one, in one line for logs and messages.
 */
public final class ExceptionCauseFinder
{
    private ExceptionCauseFinder() {}

    /**
     * The class and message of the innermost cause, e.g. "java.io.IOException: Broken pipe".
     */
    public static String describeCause(Throwable t)
    {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause)
        {
            cause = cause.getCause();
        }
        return describeThrowable(cause);
    }

    /**
     * The class and message of the throwable itself.
     */
    public static String describeThrowable(Throwable t)
    {
        String msg = t.getLocalizedMessage();
        return msg == null ? t.getClass().getName() : t.getClass().getName() + ": " + msg;
    }
}
