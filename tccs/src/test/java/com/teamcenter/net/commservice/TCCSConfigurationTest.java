/*
 * Tests how TCCSConfiguration parses a tccs.xml directory, using the shared singleton. Each test
 * builds a config directory in a temporary folder with configDir and env. It then clears the
 * static instance and TCCSMain's shared directory by reflection, calls
 * getInstance().parseTCCSConfig, and checks the parsed apps, idle time, environments, the shared
 * merge and the error messages. The reset has to run before getInstance; otherwise the parse lands
 * on a configuration left over from an earlier test.
 */
package com.teamcenter.net.commservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.teamcenter.net.commservice.util.TCCSConfigurationException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** tccs.xml parsing and its errors, environment loading and the shared-directory merge. */
public class TCCSConfigurationTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A tccsapps block with two app entries, which satisfies the required tccsapps and
     * tccsappconfig elements so that other parts of each test can be checked.
     */
    static final String APPS = "<tccsapps><tccsappconfig name=\"FMSClientCache\" initialize=\"true\"/>"
        + "<tccsappconfig name=\"TcServerProxy\" initialize=\"false\"/></tccsapps>";

    /** A fresh configuration singleton, as at process start. */
    @Before
    @After
    public void reset() throws Exception
    {
        // Clearing the singleton makes the next getInstance build a new configuration, so
        // environments parsed by an earlier test don't carry over; running after each test too
        // keeps later test classes in the same JVM clean.
        setStatic(TCCSConfiguration.class, "instance", null);
        // With sharedDir null, no shared directory is merged unless a test sets one.
        setStatic(TCCSMain.class, "sharedDir", null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception
    {
        // Reflection reaches the private static field by name; renaming it makes getDeclaredField
        // throw NoSuchFieldException and fail every test here.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static File configDir(File parent, String tccsXml) throws Exception
    {
        // Creates any missing parent folders, then writes tccs.xml; returning the directory lets
        // callers pass it straight to env.
        parent.mkdirs();
        Files.writeString(new File(parent, "tccs.xml").toPath(), tccsXml);
        return parent;
    }

    static void env(File configDir, String folder, String dir, String xml) throws Exception
    {
        // Environment files live at configDir/folder/dir/ENVIRONMENT_FILE; the tests use folder
        // "envs" for 4-tier environments and "envs_2Tier" for 2-tier ones.
        File d = new File(configDir, folder + File.separator + dir);
        d.mkdirs();
        Files.writeString(new File(d, Environment.ENVIRONMENT_FILE).toPath(), xml);
    }

    @Test
    public void readsAppsIdleTimeAndEnvironments() throws Exception
    {
        File cfg = configDir(tmp.newFolder("cfg"), "<tccsconfig>" + APPS + "<maxidletime value=\"7\"/></tccsconfig>");
        // Bee is named by its name attribute rather than its directory B, while A and Two, which
        // have no name attribute, take the directory name.
        env(cfg, "envs", "B", "<environment name=\"Bee\" index=\"2\"><service type=\"tcserver\" endpoint=\"http://b\" version=\"11.2\"/></environment>");
        env(cfg, "envs", "A", "<environment index=\"3\"><service type=\"tcserver\" endpoint=\"http://a\"/></environment>");
        env(cfg, "envs_2Tier", "Two", "<environment index=\"9\"><service type=\"tcserver\" protocol=\"tctp\" tcroot=\"/tc\"/></environment>");

        TCCSConfiguration conf = TCCSConfiguration.getInstance();
        conf.parseTCCSConfig(cfg.getPath());

        assertEquals(7, conf.getMaxIdleTimeMins());
        assertEquals("true", conf.getTCCSAppConfig("FMSClientCache").getInitialize());
        assertEquals("false", conf.getTCCSAppConfig("TcServerProxy").getInitialize());
        // The expected order, Two, Bee, A, is not the order the files were written in.
        assertEquals("[Two, Bee, A]", names(conf.getEnvironments()));
        assertEquals("http://b", conf.getEnvironment4Tier("Bee").getService("tcserver").getEndpoint());
        assertEquals("/tc", conf.getEnvironment2Tier("Two").getService("tcserver").getTcRoot());
    }

    @Test
    public void sharedEnvironmentsMergeBehindLocalOnes() throws Exception
    {
        File cfg = configDir(tmp.newFolder("cfg"), "<tccsconfig>" + APPS + "</tccsconfig>");
        env(cfg, "envs", "Prod", "<environment><service type=\"tcserver\" endpoint=\"http://local\"/></environment>");
        File shared = tmp.newFolder("shared");
        env(shared, "envs", "Prod", "<environment><service type=\"tcserver\" endpoint=\"http://shared\"/></environment>");
        env(shared, "envs", "Dev", "<environment><service type=\"tcserver\" endpoint=\"http://dev\"/></environment>");
        // The shared directory must be set before the parse, which reads it; it holds a
        // conflicting Prod and an extra Dev.
        setStatic(TCCSMain.class, "sharedDir", shared);

        TCCSConfiguration conf = TCCSConfiguration.getInstance();
        conf.parseTCCSConfig(cfg.getPath());

        // Prod appears once even though both directories define it, and Dev comes in from the
        // shared directory alone.
        assertEquals("[Dev, Prod]", names(conf.getEnvironments4Tier()));
        assertEquals("http://local", conf.getEnvironment4Tier("Prod").getService("tcserver").getEndpoint());
        // Shared 4-tier environments don't show up as 2-tier ones.
        assertNull(conf.getEnvironment2Tier("Dev"));
    }

    @Test
    public void badFilesAreConfigurationErrors() throws Exception
    {
        expectError(tmp.newFolder("root"), "<config>" + APPS + "</config>", "Invalid root element");
        expectError(tmp.newFolder("noapps"), "<tccsconfig><maxidletime value=\"1\"/></tccsconfig>", "Element tccsapps not found");
        expectError(tmp.newFolder("noconf"), "<tccsconfig><tccsapps><other/></tccsapps></tccsconfig>", "Required element tccsappconfig");
        // An unclosed root tag is malformed XML and surfaces as a read error.
        expectError(tmp.newFolder("broken"), "<tccsconfig>", "Could not read");
        File cfg = configDir(tmp.newFolder("badenv"), "<tccsconfig>" + APPS + "</tccsconfig>");
        // An environment directory with no environment file also fails the whole parse.
        new File(cfg, "envs/Empty").mkdirs();
        expectError(cfg, null, "Could not read");
    }

    private void expectError(File dir, String xml, String message) throws Exception
    {
        // Each call needs a fresh singleton, because several calls share one test method.
        reset();
        if (xml != null)
        {
            configDir(dir, xml);
        }
        try
        {
            TCCSConfiguration.getInstance().parseTCCSConfig(dir.getPath());
            // fail throws an AssertionError, which the catch below doesn't take, so a parse that
            // succeeds fails the test.
            fail("no error for " + xml);
        }
        catch (TCCSConfigurationException e)
        {
            if (!e.getMessage().contains(message))
            {
                // Rethrowing a wrong-message exception reports the real parse error instead of a
                // bare assertion.
                throw e;
            }
        }
    }

    static String names(List<Environment> envs)
    {
        List<String> names = new ArrayList<String>();
        for (Environment env : envs)
        {
            names.add(env.getName());
        }
        // List.toString joins the names, for example "[Dev, Prod]", so a whole order is compared
        // in one assertEquals.
        return names.toString();
    }
}
