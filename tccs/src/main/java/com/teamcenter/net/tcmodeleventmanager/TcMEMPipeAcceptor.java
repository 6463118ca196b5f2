/*
 * Runs on its own thread: it opens a named server pipe, then loops on accept and starts a
 * processor thread for each client pipe, each one given the same request processor. The loop ends
 * when accept returns null or the acceptor has been shut down, after which the acceptor shuts down
 * again, so the server pipe is closed on every exit path.
 */
package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.fms.pipes.Pipe;
import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.net.TcModelEventManagerApp;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

/**
 * Opens the model event manager's pipe, /tmp/&lt;TCCS_CONFIG&gt;_TcMEM, and hands each client
 * connection to a TcMEMRxPipeProcessor of its own, all sharing one request processor.
 */
public class TcMEMPipeAcceptor extends BaseProcessor
{
    private static final TCCSMLDLog TCMEM_LOGGER = TCCSLogFactory.getLog(TcMEMPipeAcceptor.class);

    /**
     * The counter is static, so processor names keep counting up across acceptors; it only labels
     * threads.
     */
    private static int processorCounter = 0;
    private final String pipeName;
    private final TcMEMRequestProcessor memCrp;
    private volatile Pipe serverPipe = null;
    private long accepts = 0;

    public TcMEMPipeAcceptor(String name, TcModelEventManagerApp mgr, TcMEMRequestProcessor crp)
    {
        super(name, mgr);
        memCrp = crp;
        String cfgName = System.getenv("TCCS_CONFIG");
        // An unset or empty TCCS_CONFIG falls back to Teamcenter: TCCS_CONFIG=Prod gives
        // /tmp/Prod_TcMEM, and none gives /tmp/Teamcenter_TcMEM.
        if (cfgName == null || cfgName.length() == 0)
        {
            cfgName = "Teamcenter";
        }
        pipeName = "/tmp/" + cfgName + "_TcMEM";
    }

    public void runInternal()
    {
        serverPipe = new Pipe(pipeName, true);
        int status = serverPipe.open();
        // A negative status means the open failed; the acceptor then shuts itself down and accepts
        // nothing.
        if (status < 0)
        {
            TCMEM_LOGGER.fatal("TcMEM Server pipe open failed: " + Pipe.errorString(status));
            shutdown();
            return;
        }
        if (TCMEM_LOGGER.isInfo())
        {
            TCMEM_LOGGER.info("TcMEM Server pipe '" + pipeName + "' open.");
        }
        while (!isShutdown())
        {
            Pipe clientPipe = serverPipe.accept();
            if (clientPipe == null || isShutdown())
            {
                break;
            }
            accepts++;
            new TcMEMRxPipeProcessor("TcMEMRxPipeProcessor " + processorCounter++, getThreadManager(), clientPipe, memCrp).start();
        }
        // Shutting down here also closes the server pipe when the loop ended on a null accept.
        shutdown();
        if (TCMEM_LOGGER.isInfo())
        {
            TCMEM_LOGGER.info(Thread.currentThread().getName() + " is shutdown.");
        }
    }

    /** Stops accepting: closing the server pipe ends a pending accept. */
    @Override
    public void shutdown()
    {
        super.shutdown();
        // The pipe is null when shutdown comes before runInternal has opened it; the field is
        // volatile so that a shutdown from another thread sees a pipe just opened.
        if (serverPipe != null)
        {
            serverPipe.close();
        }
    }

    @Override
    public String getStatus()
    {
        return getProcessorName() + " status - " + accepts + " accepted connections, Shutdown is " + isShutdown();
    }
}
