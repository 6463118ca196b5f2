package com.teamcenter.net;

import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.fms.util.threads.InterfaceThreadManager;
import com.teamcenter.net.commservice.InterfaceTCCSApp;
import com.teamcenter.net.commservice.InterfaceTCCSContainer;
import com.teamcenter.net.commservice.TCCSAppConfig;
import com.teamcenter.net.commservice.util.LocaleMessageHandler;
import com.teamcenter.net.commservice.util.MonitorDataWrapper;
import com.teamcenter.net.tcmodeleventmanager.TcMEMPipeAcceptor;
import com.teamcenter.net.tcmodeleventmanager.TcMEMProcessor;
import com.teamcenter.net.tcmodeleventmanager.TcMEMRequestProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * The model event manager app: started by the comm service, it serves the clients of its pipe
 * through a TcMEMPipeAcceptor and keeps the threads it runs. It is idle while no client is
 * registered.
 */
public class TcModelEventManagerApp implements InterfaceTCCSApp, InterfaceThreadManager
{
    public static final LocaleMessageHandler tcmemLocalizer = new LocaleMessageHandler("com.teamcenter.net.tcmodeleventmanager.TextBundle");

    private static final MonitorDataWrapper MONITOR = new MonitorDataWrapper();

    private final InterfaceTCCSContainer container;
    private final List<BaseProcessor> managedThreads = new ArrayList<BaseProcessor>();

    private TcModelEventManagerApp(InterfaceTCCSContainer container)
    {
        this.container = container;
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

    public synchronized void registerManagedThread(BaseProcessor processor)
    {
        managedThreads.add(processor);
    }

    public synchronized void unRegisterManagedThread(BaseProcessor processor)
    {
        managedThreads.remove(processor);
    }

    /** The status of each thread the app runs. */
    public synchronized String getManagedThreadStatus()
    {
        StringBuilder status = new StringBuilder();
        for (BaseProcessor processor : managedThreads)
        {
            status.append(processor.getStatus()).append('\n');
        }
        return status.toString();
    }

    /** Idle while no client is registered. */
    public boolean isIdle()
    {
        return !TcMEMProcessor.hasRegisteredClients();
    }

    public synchronized boolean isRunning()
    {
        return !managedThreads.isEmpty();
    }

    /** Stops accepting clients and ends the threads serving them. */
    public void exitTCCSApp()
    {
        List<BaseProcessor> processors;
        synchronized (this)
        {
            processors = new ArrayList<BaseProcessor>(managedThreads);
        }
        for (BaseProcessor processor : processors)
        {
            processor.shutdown();
        }
    }

    /** Whether every app of the comm service is idle. */
    public boolean isTCCSIdle()
    {
        return container.isIdle();
    }

    /** Stops every app of the comm service, then the comm service itself; false when an app did not stop. */
    public boolean terminateCleanly()
    {
        boolean stopped = container.stopAllApplicationsCompletely();
        container.shutdown();
        return stopped;
    }

    public void forceExit()
    {
        container.forceExit();
    }
}
