package com.teamcenter.net;

import com.teamcenter.net.commservice.InterfaceTCCSApp;
import com.teamcenter.net.commservice.InterfaceTCCSContainer;
import com.teamcenter.net.commservice.ManagedTCCSApp;
import com.teamcenter.net.commservice.TCCSAppConfig;
import com.teamcenter.net.commservice.util.LocaleMessageHandler;
import com.teamcenter.net.commservice.util.MonitorDataWrapper;
import com.teamcenter.net.tcmodeleventmanager.TcMEMPipeAcceptor;
import com.teamcenter.net.tcmodeleventmanager.TcMEMProcessor;
import com.teamcenter.net.tcmodeleventmanager.TcMEMRequestProcessor;

/**
 * The model event manager app: started by the comm service, it serves the clients of its pipe
 * through a TcMEMPipeAcceptor and keeps the threads it runs. It is idle while no client is
 * registered.
 */
public class TcModelEventManagerApp extends ManagedTCCSApp
{
    public static final LocaleMessageHandler tcmemLocalizer = new LocaleMessageHandler("com.teamcenter.net.tcmodeleventmanager.TextBundle");

    private static final MonitorDataWrapper MONITOR = new MonitorDataWrapper();

    private TcModelEventManagerApp(InterfaceTCCSContainer container)
    {
        super(container);
    }

    public static InterfaceTCCSApp init(InterfaceTCCSContainer container, TCCSAppConfig config, String[] args)
    {
        TcModelEventManagerApp app = new TcModelEventManagerApp(container);
        new TcMEMPipeAcceptor("TcMEMPipeAcceptor", app, new TcMEMRequestProcessor(app)).start();
        return app;
    }

    public static LocaleMessageHandler getLocaliser()
    {
        return tcmemLocalizer;
    }

    public static MonitorDataWrapper getMonitorDataWrapper()
    {
        return MONITOR;
    }

    /** Idle while no client is registered. */
    public boolean isIdle()
    {
        return !TcMEMProcessor.hasRegisteredClients();
    }
}
