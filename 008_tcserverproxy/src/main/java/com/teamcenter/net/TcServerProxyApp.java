package com.teamcenter.net;

import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.net.commservice.InterfaceTCCSApp;
import com.teamcenter.net.commservice.InterfaceTCCSContainer;
import com.teamcenter.net.commservice.ManagedTCCSApp;
import com.teamcenter.net.commservice.TCCSAppConfig;
import com.teamcenter.net.commservice.util.LocaleMessageHandler;
import com.teamcenter.net.commservice.util.MonitorDataWrapper;
import com.teamcenter.net.tcserverproxy.TSPPRxPipeProcessor;
import com.teamcenter.net.tcserverproxy.TSPPipeAcceptor;
import com.teamcenter.net.tcserverproxy.TSPRequestProcessor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The server proxy app: started by the comm service, it serves the clients of its pipe through a
 * TSPPipeAcceptor and keeps the threads it runs. It is idle while no client request is in progress.
 */
public class TcServerProxyApp extends ManagedTCCSApp
{
    public static final LocaleMessageHandler tspLocalizer = new LocaleMessageHandler("com.teamcenter.net.tcserverproxy.TextBundle");

    private static final MonitorDataWrapper MONITOR = new MonitorDataWrapper();
    private static final AtomicLong MSG_COUNTER = new AtomicLong();

    private TcServerProxyApp(InterfaceTCCSContainer container)
    {
        super(container);
    }

    public static InterfaceTCCSApp init(InterfaceTCCSContainer container, TCCSAppConfig config, String[] args)
    {
        TcServerProxyApp app = new TcServerProxyApp(container);
        new TSPPipeAcceptor("TSPPipeAcceptor", app, new TSPRequestProcessor(app)).start();
        return app;
    }

    public static MonitorDataWrapper getMonitorDataWrapper()
    {
        return MONITOR;
    }

    /** The monitor of the calling thread's request steps. */
    public static MonitorDataWrapper getMonitorForThread()
    {
        return MONITOR;
    }

    /** Counts a message read from a client. */
    public static void incrementMsgCounter()
    {
        MSG_COUNTER.incrementAndGet();
    }

    /** The status of each thread the app runs, then the count of client messages. */
    @Override
    public String getManagedThreadStatus()
    {
        return super.getManagedThreadStatus() + MSG_COUNTER.get() + " client messages\n";
    }

    /** Idle while no client request is in progress. */
    public boolean isIdle()
    {
        for (BaseProcessor processor : getManagedThreads())
        {
            if (processor instanceof TSPPRxPipeProcessor && ((TSPPRxPipeProcessor) processor).isBusy())
            {
                return false;
            }
        }
        return true;
    }

    /** Ends every thread the app runs. */
    public void shutdownManagedThreads()
    {
        exitTCCSApp();
    }

    /** Told by the acceptor when it ends: the clients still connected are let go too. */
    public void shutdownApp()
    {
        exitTCCSApp();
    }
}
