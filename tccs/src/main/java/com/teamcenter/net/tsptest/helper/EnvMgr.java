package com.teamcenter.net.tsptest.helper;

/**
 * Test helper: the settings a launcher test runs with. A null argument is taken from the
 * environment variable of the same name (JAVA_HOME, TCCS_HOME, TCCS_CONFIG, TCCS_CONFIG_HOME,
 * JRE64_HOME, JRE_HOME); the Java home falls back to JRE64_HOME, then JRE_HOME, and TCCS_CONFIG
 * to "Teamcenter".
 */
public class EnvMgr
{
    private final String javaHome;
    private final String tccsHome;
    private final String tccsConfig;
    private final String tccsConfigHome;

    public EnvMgr(String javaHome, String tccsHome, String tccsConfig, String tccsConfigHome, String jre64Home, String jreHome)
    {
        this.javaHome = first(javaHome, System.getenv("JAVA_HOME"), jre64Home, System.getenv("JRE64_HOME"), jreHome,
            System.getenv("JRE_HOME"));
        this.tccsHome = first(tccsHome, System.getenv("TCCS_HOME"));
        this.tccsConfig = first(tccsConfig, System.getenv("TCCS_CONFIG"), "Teamcenter");
        this.tccsConfigHome = first(tccsConfigHome, System.getenv("TCCS_CONFIG_HOME"));
    }

    private static String first(String... values)
    {
        for (String value : values)
        {
            if (value != null && !value.trim().isEmpty())
            {
                return value;
            }
        }
        return null;
    }

    public String getJavaHome()
    {
        return javaHome;
    }

    /** The folder whose bin/tccs is the launcher. */
    public String getTccsHome()
    {
        return tccsHome;
    }

    public String getTccsConfig()
    {
        return tccsConfig;
    }

    public String getTccsConfigHome()
    {
        return tccsConfigHome;
    }
}
