package com.teamcenter.net.tsptest.helper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: runs the launcher, TCCS_HOME/bin/tccs, with an option in an environment the test
 * revises (JAVA_HOME and TCCS_CONFIG set from the constructor), and gives its exit status.
 */
public class TCCSLauncher
{
    private final String tccsHome;
    private final Map<String, String> revisions = new HashMap<String, String>();

    public TCCSLauncher(String javaHome, String tccsHome, String tccsConfig)
    {
        this.tccsHome = tccsHome;
        reviseEnv("JAVA_HOME", javaHome);
        reviseEnv("TCCS_CONFIG", tccsConfig);
    }

    /** Sets a variable of the launcher's environment; null removes it. */
    public void reviseEnv(String name, String value)
    {
        revisions.put(name, value);
    }

    public int statCommand(String option) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder(new File(tccsHome, "bin/tccs").getPath(), option).inheritIO();
        for (Map.Entry<String, String> revision : revisions.entrySet())
        {
            if (revision.getValue() == null)
            {
                pb.environment().remove(revision.getKey());
            }
            else
            {
                pb.environment().put(revision.getKey(), revision.getValue());
            }
        }
        try
        {
            return pb.start().waitFor();
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
