package com.teamcenter.net;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A comm service started as its users start it, in a process of its own, from the config directory
 * that TCCS_CONFIG and TCCS_CONFIG_HOME (set by the build) name.
 */
public final class TestTccs
{
    public static final String CONFIG = System.getenv("TCCS_CONFIG");

    private TestTccs() {}

    public static File configDir()
    {
        return new File(System.getenv("TCCS_CONFIG_HOME"), CONFIG);
    }

    /** Writes tccs.xml; the environments written before are dropped. */
    public static void config(String tccsXml) throws Exception
    {
        for (String kind : new String[] { "envs", "envs_2Tier" })
        {
            File envs = new File(configDir(), kind);
            for (File env : envs.exists() ? envs.listFiles() : new File[0])
            {
                new File(env, "environment.xml").delete();
                env.delete();
            }
        }
        new File(configDir(), "envs").mkdirs();
        Files.writeString(new File(configDir(), "tccs.xml").toPath(), tccsXml);
    }

    /** Writes envs/&lt;name&gt;/environment.xml with the given service elements. */
    public static void environment(String name, int index, String services) throws Exception
    {
        environment("envs", name, index, services);
    }

    /** Writes &lt;kind&gt;/&lt;name&gt;/environment.xml (kind envs or envs_2Tier) with the given service elements. */
    public static void environment(String kind, String name, int index, String services) throws Exception
    {
        File dir = new File(configDir(), kind + "/" + name);
        dir.mkdirs();
        Files.writeString(new File(dir, "environment.xml").toPath(),
            "<environment name=\"" + name + "\" index=\"" + index + "\">" + services + "</environment>");
    }

    /** Starts TCCSMain with its output in the log file; waits until every ready text is logged. */
    public static Process start(File home, File log, String... ready) throws Exception
    {
        return start(new String[0], home, log, ready);
    }

    /** The same, with system properties (-Dname=value) for the comm service's JVM. */
    public static Process start(String[] properties, File home, File log, String... ready) throws Exception
    {
        return start(java.util.Collections.<String, String>emptyMap(), properties, home, log, ready);
    }

    /** The same, with environment variables added for the comm service's process. */
    public static Process start(java.util.Map<String, String> env, String[] properties, File home, File log, String... ready)
        throws Exception
    {
        java.util.List<String> command = new java.util.ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Duser.home=" + home);
        command.addAll(java.util.Arrays.asList(properties));
        command.addAll(java.util.Arrays.asList("-cp", System.getProperty("java.class.path"), "com.teamcenter.net.commservice.TCCSMain"));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        builder.environment().putAll(env);
        Process tccs = builder.start();
        for (int i = 0; i < 150; i++)
        {
            String text = Files.readString(log.toPath());
            boolean all = true;
            for (String r : ready)
            {
                all &= text.contains(r);
            }
            if (all)
            {
                break;
            }
            Thread.sleep(100);
        }
        return tccs;
    }

    /** Starts TCCSMain in this JVM (so that its dialogs can be answered here); waits until the server proxy answers. */
    public static void startInThisJvm() throws Exception
    {
        Thread tccs = new Thread(() -> com.teamcenter.net.commservice.TCCSMain.main(new String[0]), "TCCSMain");
        tccs.setDaemon(true);
        tccs.start();
        for (int i = 0; i < 100; i++)
        {
            try
            {
                new AdminClient("/tmp/" + CONFIG + "_TSP").text(772);
                return;
            }
            catch (AssertionError | RuntimeException notYet)
            {
                Thread.sleep(200);
            }
        }
    }

    public static void stop(Process tccs) throws Exception
    {
        tccs.destroy();
        tccs.waitFor(30, TimeUnit.SECONDS);
    }
}
