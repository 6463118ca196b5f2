/*
 * Runs TCCSMain as a separate JVM, the way its users run it, and checks what it does. start
 * launches the process with its own user.home, HOME and TCCS_CONFIG_HOME, sending merged output to
 * a file. waitFor polls that file for a log line, and lockFile finds the lock file the process
 * keeps under the home directory. The tests cover a second instance being refused while the first
 * holds the lock, idle shutdown, finding a personal config and reporting it as bad, and starting
 * with no config directory.
 */
package com.teamcenter.net.commservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TCCSMain run as its users run it: config discovery, the process lock, bad configs, idle shutdown. */
public class TCCSMainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single app, so the idle test starts with FMSClientCache alone.
     */
    static final String FCC_ONLY = "<tccsapps><tccsappconfig name=\"FMSClientCache\" initialize=\"true\"/></tccsapps>";

    /** Starts TCCSMain with the given user home, HOME and TCCS_CONFIG_HOME (null: unset). */
    static Process start(File home, String configHome, File out) throws IOException
    {
        // The child uses the same java binary and class path as the test JVM, so it loads the
        // classes under test.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), TCCSMain.class.getName());
        Map<String, String> env = pb.environment();
        // Removes the values the build may set, so only the home and configHome given here decide
        // where the config is found.
        env.remove("TCCS_CONFIG");
        env.remove("TCCS_CONFIG_HOME");
        env.put("HOME", home.getPath());
        if (configHome != null)
        {
            env.put("TCCS_CONFIG_HOME", configHome);
        }
        // Merging stderr into the output file lets waitFor see error messages as well as normal
        // log lines.
        return pb.redirectErrorStream(true).redirectOutput(out).start();
    }

    static String waitFor(File out, String text, long seconds) throws Exception
    {
        // Polls every 200 ms until the deadline, so a 30-second wait reads the file about 150
        // times; the file is reread whole each time.
        long end = System.currentTimeMillis() + seconds * 1000;
        String log = "";
        while (System.currentTimeMillis() < end)
        {
            log = Files.readString(out.toPath());
            if (log.contains(text))
            {
                return log;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no '" + text + "' in:\n" + log);
    }

    File lockFile(File home)
    {
        // The lock directory is found by "_lock_" in its name; if none matches, dirs[0] throws.
        File[] dirs = home.listFiles((dir, name) -> name.contains("_lock_"));
        return new File(dirs[0], "Teamcenter.lck");
    }

    @Test
    public void startsOnceAndShutsDownWhenIdle() throws Exception
    {
        File home = tmp.newFolder("home");
        // The config directory is named Teamcenter and its parent is passed as TCCS_CONFIG_HOME;
        // maxidletime 1 lets idle shutdown happen within the test.
        File cfg = TCCSConfigurationTest.configDir(tmp.newFolder("cfghome", "Teamcenter"),
            "<tccsconfig>" + FCC_ONLY + "<maxidletime value=\"1\"/></tccsconfig>");
        TCCSConfigurationTest.env(cfg, "envs", "Local", "<environment><service type=\"tcserver\" endpoint=\"http://localhost/tc\"/></environment>");
        File out1 = tmp.newFile();
        Process first = start(home, cfg.getParent(), out1);
        // Waiting for the environments line ensures the first process holds the lock before the
        // second starts.
        waitFor(out1, "Environments loaded from envs: [Local]", 30);
        assertTrue(lockFile(home).exists());

        File out2 = tmp.newFile();
        Process second = start(home, cfg.getParent(), out2);
        // The second process has to exit on its own, having failed to take the lock.
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        assertTrue(waitFor(out2, "TCCS now terminates", 1).contains("Could not obtain file lock"));

        // The 100-second limit leaves room for the one-minute idle time plus startup.
        assertTrue("idle TCCS still runs", first.waitFor(100, TimeUnit.SECONDS));
        assertTrue(waitFor(out1, "TCCS idle.  Automatic shutdown in progress.", 1).contains("lock released"));
        assertFalse(lockFile(home).exists());
    }

    @Test
    public void findsThePersonalConfigAndReportsABadOne() throws Exception
    {
        File home = tmp.newFolder("home");
        // With TCCS_CONFIG_HOME unset, the config is put under home/Siemens/cfg/tccs/Teamcenter;
        // it has no tccsapps, so reading it must fail.
        TCCSConfigurationTest.configDir(new File(home, "Siemens/cfg/tccs/Teamcenter"), "<tccsconfig><maxidletime value=\"1\"/></tccsconfig>");
        File out = tmp.newFile();
        Process p = start(home, null, out);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String log = Files.readString(out.toPath());
        assertTrue(log, log.contains("TCCS Configuration found in " + home + "/Siemens/cfg/tccs/Teamcenter"));
        assertTrue(log, log.contains("Error reading TCCS configuration files"));
        assertTrue(log, log.contains("Element tccsapps not found"));
        // No lock file is left behind after the failed start.
        assertFalse(lockFile(home).exists());
    }

    @Test
    public void withoutConfigDirStartsTheDefaultApps() throws Exception
    {
        File home = tmp.newFolder("home");
        File out = tmp.newFile();
        // TCCS_CONFIG_HOME names a directory that doesn't exist.
        Process p = start(home, new File(home, "absent").getPath(), out);
        try
        {
            String log = waitFor(out, "TCCS process lock obtained", 30);
            assertTrue(log, log.contains("'TCCS_CONFIG_HOME' was specified"));
            // Waits 2 seconds so an app initialisation error that is logged after the lock line
            // still gets caught.
            Thread.sleep(2000);
            log = Files.readString(out.toPath());
            assertFalse(log, log.contains("Error initializing com.teamcenter.net.FMSClientCacheApp"));
            assertTrue(p.isAlive());
        }
        finally
        {
            p.destroy();
        }
        // destroy sends SIGTERM on Unix, and a JVM ended by it exits with 128 + 15 = 143; the lock
        // file must be gone even after this termination.
        assertEquals(143, p.waitFor());
        assertFalse(lockFile(home).exists());
    }
}
