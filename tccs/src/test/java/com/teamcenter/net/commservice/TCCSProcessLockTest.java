/*
 * Exercises TCCSProcessLock directly. The constructor takes a lock for a home directory and config
 * name and throws if it can't, and releaseProcessLock frees it and removes its file so it can be
 * taken again.
 */
package com.teamcenter.net.commservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One lock per user home and config; released, it can be taken again. */
public class TCCSProcessLockTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondLockFailsUntilReleased() throws Exception
    {
        String home = tmp.getRoot().getPath();
        TCCSProcessLock first = new TCCSProcessLock(home, "Teamcenter");
        // A different config name in the same home is a separate lock and doesn't conflict.
        TCCSProcessLock other = new TCCSProcessLock(home, "utest");
        try
        {
            // Taking the same name again while it is held must throw; any Exception type is
            // accepted.
            new TCCSProcessLock(home, "Teamcenter");
            fail("second lock taken");
        }
        catch (Exception expected)
        {
        }
        first.releaseProcessLock();
        // Once released, the lock can be taken again; it is released straight away.
        new TCCSProcessLock(home, "Teamcenter").releaseProcessLock();
        other.releaseProcessLock();
        // The first entry of the temporary root is taken as the lock directory.
        File lockDir = tmp.getRoot().listFiles()[0];
        assertFalse(new File(lockDir, "Teamcenter.lck").exists());
    }

    @Test(expected = Exception.class)
    public void missingHomeFails() throws Exception
    {
        // A home directory that doesn't exist makes the constructor throw.
        new TCCSProcessLock(new File(tmp.getRoot(), "absent").getPath(), "Teamcenter");
    }
}
