package com.teamcenter.net.tcserverproxy.client.utest;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers of the utest harness.
 */
public final class TSPTestUtil
{
    private TSPTestUtil()
    {
    }

    /** The stack trace of the throwable as text; empty for null. */
    public static String getStackTrace(Throwable t)
    {
        if (t == null)
        {
            return "";
        }
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
