package com.teamcenter.net;

import com.teamcenter.net.commservice.InterfaceTCCSApp;
import com.teamcenter.net.commservice.InterfaceTCCSContainer;
import com.teamcenter.net.commservice.TCCSAppConfig;

/**
 * Plain stand-in for the file client cache app, a host program of its own that the comm service
 * starts by name. It serves nothing: it is always idle and runs until the comm service stops it.
 */
public final class FMSClientCacheApp implements InterfaceTCCSApp
{
    private volatile boolean running = true;

    private FMSClientCacheApp() {}

    public static InterfaceTCCSApp init(InterfaceTCCSContainer container, TCCSAppConfig config, String[] args)
    {
        return new FMSClientCacheApp();
    }

    public boolean isIdle()
    {
        return true;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void exitTCCSApp()
    {
        running = false;
    }
}
