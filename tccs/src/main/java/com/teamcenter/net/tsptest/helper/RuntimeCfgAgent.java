package com.teamcenter.net.tsptest.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: makes sure the config directory the launched comm service reads,
 * TCCS_CONFIG_HOME/TCCS_CONFIG, holds a tccs.xml: when it has none, the shipped
 * config/Teamcenter/tccs.xml of TCCS_HOME is copied there.
 */
public final class RuntimeCfgAgent
{
    private RuntimeCfgAgent() {}

    public static void setRuntimeCfg(EnvMgr envMgr) throws IOException
    {
        if (envMgr.getTccsConfigHome() == null)
        {
            return;
        }
        File cfgDir = new File(envMgr.getTccsConfigHome(), envMgr.getTccsConfig());
        File tccsXml = new File(cfgDir, "tccs.xml");
        if (!tccsXml.exists())
        {
            cfgDir.mkdirs();
            Files.copy(new File(envMgr.getTccsHome(), "config/Teamcenter/tccs.xml").toPath(), tccsXml.toPath());
        }
    }
}
