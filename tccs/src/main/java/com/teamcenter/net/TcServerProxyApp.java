package com.teamcenter.net;

import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.net.commservice.Environment;
import com.teamcenter.net.commservice.InterfaceTCCSApp;
import com.teamcenter.net.commservice.InterfaceTCCSContainer;
import com.teamcenter.net.commservice.ManagedTCCSApp;
import com.teamcenter.net.commservice.TCCSAppConfig;
import com.teamcenter.net.commservice.TCCSConfiguration;
import com.teamcenter.net.commservice.util.LocaleMessageHandler;
import com.teamcenter.net.commservice.util.MonitorDataWrapper;
import com.teamcenter.net.tcserverproxy.TSPPRxPipeProcessor;
import com.teamcenter.net.tcserverproxy.TSPPipeAcceptor;
import com.teamcenter.net.tcserverproxy.TSPRequestProcessor;
import com.teamcenter.net.tcserverproxy.tctp.ServerManager;
import com.teamcenter.tctp.client.TctpClient;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The server proxy app: started by the comm service, it serves the clients of its pipe through a
 * TSPPipeAcceptor and keeps the threads it runs. It is idle while no client request is in progress.
 * At its start it launches the tcserver of each 2-tier environment whose tcserver service says
 * prelaunch; at its exit it stops the tcservers it started.
 */
public class TcServerProxyApp extends ManagedTCCSApp
{
    public static final LocaleMessageHandler tspLocalizer = new LocaleMessageHandler("com.teamcenter.net.tcserverproxy.TextBundle");

    private static final MonitorDataWrapper MONITOR = new MonitorDataWrapper();
    private static final AtomicLong MSG_COUNTER = new AtomicLong();
    private static final TctpClient TCTP_CLIENT = new TctpClient();

    private TcServerProxyApp(InterfaceTCCSContainer container)
    {
        super(container);
    }

    public static InterfaceTCCSApp init(InterfaceTCCSContainer container, TCCSAppConfig config, String[] args)
    {
        TcServerProxyApp app = new TcServerProxyApp(container);
        new TSPPipeAcceptor("TSPPipeAcceptor", app, new TSPRequestProcessor(app)).start();
        // A process ended by a signal does not reach exitTCCSApp: its tcservers are stopped here.
        Runtime.getRuntime().addShutdownHook(new Thread(ServerManager::shutDownTcServers, "tcserver shutdown"));
        for (final Environment env : TCCSConfiguration.getInstance().getEnvironments2Tier())
        {
            if (env.getService("tcserver") != null && env.getService("tcserver").getTcServerPreLaunchFlag())
            {
                ServerManager.setPreLaunch(true);
                ServerManager.setPrelaunchEnv(env);
                new Thread(() -> ServerManager.startTcServer(env, "", true), "tcserver prelaunch " + env.getName()).start();
            }
        }
        return app;
    }

    /** The client of the local pipes to 2-tier tcservers. */
    public static TctpClient getTcTpClient()
    {
        return TCTP_CLIENT;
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

    /** Ends every thread the app runs and stops the tcservers it started. */
    @Override
    public void exitTCCSApp()
    {
        super.exitTCCSApp();
        ServerManager.shutDownTcServers();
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
