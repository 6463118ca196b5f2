package com.teamcenter.net.tcserverproxy;

import com.teamcenter.fms.pipes.Pipe;
import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.commservice.ShutdownLogger;
import com.teamcenter.net.commservice.util.OSUtil;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

/**
 * Accept connections from clients on the TSP server pipe.
 * Create an instance of TSPPRxPipeProcessor and start it for every accepted connection.
 * Runs until shutdown is triggered.
 */
public class TSPPipeAcceptor extends BaseProcessor {
    /**
     * Fixed pause between a failed or closed server pipe and the next attempt to open it; it is
     * not increased on repeated failures.
     */
    private static final long INITIAL_WAIT = 1000;   // Wait 1.0 seconds before reopening the server pipe

    private long totalMsgs = 0;
    /**
     * Static, so processor names keep counting up across every acceptor in the process.
     */
    private static int proxyCounter = 0;
    private String pipeName = "NoName";
    private volatile Pipe serverPipe = null;
    private TSPRequestProcessor proxyCrp = null;
    private TcServerProxyApp tspApp;
    /**
     * Static, so the count in getStatus() covers all acceptor instances, while totalMsgs is per
     * instance.
     */
    private static long accepts = 0;
    
    // Log factory used to create a TCCSMLDLog appropriate for this class.
    protected static final TCCSMLDLog TCCS_LOGGER =  TCCSLogFactory.getLog(TSPPipeAcceptor.class);    
    
    // Logger to use for logging shutdown-related events.
    private static final TCCSMLDLog SHUTDOWN_LOGGER = ShutdownLogger.getInstance();

    /**
     * No arg constructor not allowed
     */
    private TSPPipeAcceptor() {
        // A superclass constructor call must come first, so dummy arguments are passed before the
        // throw.
        super("", null);
        throw new Error("Cannot instatiate PipeProxyAcceptor() without required parameters");
    }

    /**
     * Parameter constructor
     *
     * @param   -   name     String holding name of the acceptor
     * @param   -   mgr      Reference to the owning TcServerProxyApp
     * @param   -   crp      Request processor handed to each pipe processor
     */
    public TSPPipeAcceptor(String name,
                                   TcServerProxyApp mgr,
                                   TSPRequestProcessor crp) {
        super(name, mgr);
        tspApp = mgr;
        proxyCrp = crp;

        readProperties();
    }

    /**
     * Build the name of the named pipe.
     *
     * The configuration name is taken from the environment variable "TCCS_CONFIG";
     * if it is missing or empty, "Teamcenter" is used.
     */
    private void readProperties() {
        // Example: with TCCS_CONFIG unset, the name is \\.\pipe\Teamcenter_TSP on Windows and
        // /tmp/Teamcenter_TSP elsewhere.
        final String appName = "TSP";
        
        if( OSUtil.isWindowsOS() )
        {
            // The Java literal stands for the Windows named pipe prefix \\.\pipe\.
            pipeName = "\\\\.\\pipe\\";
        }
        else
        {
            pipeName = "/tmp/";
        }
        
        // A null or empty value both fall back to the default name.
        String cfgName = System.getenv("TCCS_CONFIG");
        if( cfgName == null )
            cfgName = "Teamcenter";
        else if( cfgName.length() == 0 )
            cfgName = "Teamcenter";
        
        pipeName += cfgName + "_" + appName;
    }

    /**
     * Main service loop
     *
     * Normal lifecycle of the loop:
     * - Open the server pipe
     * - If open succeeded, 
     *   - Accept connections and start a pipe processor for each one
     * - Otherwise, log error and shutdown the Proxy.
     */
    public void runInternal() {
        int     status = 0;

        if (TCCS_LOGGER.isInfo()) {
            TCCS_LOGGER.info(Thread.currentThread().getName() + " starting TSP........");
        }

        while (!isShutdown()) {
            try {

                // A new Pipe object is made on each pass of the outer loop, so a reopen after the
                // pause never reuses a closed pipe.
                serverPipe = new Pipe(pipeName, true);
                Pipe proxyPipe = null;

                // Open the pipe for listening
                status = serverPipe.open();
                // A failed open is treated as fatal: the acceptor shuts down instead of waiting
                // and retrying.
                if (status < 0) {
                    if (TCCS_LOGGER.isFatal()) {
                        TCCS_LOGGER.fatal("TSP Server pipe open failed: " + Pipe.errorString(status));
                    }
                    shutdown();
                    break;
                }
                if (!serverPipe.isOpen()) {
                    if (TCCS_LOGGER.isFatal()) {
                        TCCS_LOGGER.fatal("TSP Server pipe NOT OPEN.");
                    }
                    shutdown();
                    break;
                }

                if (TCCS_LOGGER.isInfo()) {
                    TCCS_LOGGER.info("TSP Server pipe '" + pipeName + "' open.");
                }

                while (!isShutdown()) {
                    if (serverPipe.isOpen()) {
                        // Block in accept() until a connection completes or failure occurs
                        proxyPipe = serverPipe.accept();
                        SHUTDOWN_LOGGER.debug("TSP Pipe accept returned!");
                        
                        // If accept() is dying, close the serverPipe and start shutting down
                        if( proxyPipe == null )
                        {
                            serverPipe.close();
                            // Clearing the field stops the finally block from closing the pipe a
                            // second time.
                            serverPipe = null;

                            if( !isShutdown() )
                            {
                                // Only the base shutdown flag is set here, not the override that
                                // also unregisters; the whole app is then told to stop its managed
                                // threads.
                                super.shutdown();
                                TCCS_LOGGER.fatal("Pipe accept failed!  TSP exiting!");
                                tspApp.shutdownManagedThreads();
                            }

                            break;
                        }

                        // If shutdown was triggered, get out of the loop 
                        if (isShutdown()) {
                            break;
                        } else {
                            totalMsgs++;
                            accepts++;

                            // Start a pipe processor for the connection
                            if (proxyPipe.isOpen()) {
                                if (TCCS_LOGGER.isInfo()) {
                                    TCCS_LOGGER.info("Proxy pipe open.");
                                }

                                // Each connection gets its own processor thread, and every one
                                // shares the same request processor.
                                TSPPRxPipeProcessor proxy = new TSPPRxPipeProcessor("TSPPRxPipeProcessor " + proxyCounter++,
                                        getThreadManager(),
                                        proxyPipe,
                                        proxyCrp);

                                proxy.start();
                            } else {
                                if (TCCS_LOGGER.isWarn()) {
                                    TCCS_LOGGER.warn("Proxy pipe NOT OPEN.");
                                }
                            }
                        }
                    } else {
                        // The server pipe is not open, leave the accept loop
                        if (TCCS_LOGGER.isWarn()) {
                            TCCS_LOGGER.warn("Server pipe NOT OPEN.");
                        }
                        // Leaving only the inner loop leads to the pause and a reopen, unless
                        // shutdown is set.
                        break;
                    }
                }
            } catch (Throwable e) {
                if (!isShutdown()) {
                    e.printStackTrace();
                    if (TCCS_LOGGER.isFatal()) {
                        TCCS_LOGGER.fatal("PipeProxyAcceptor shutting down.");
                    }
                }
                // Any throwable ends the outer loop, because the shutdown flag is set whether or
                // not it was already on.
                super.shutdown();
            } finally {
                // Close the pipe and clean up
                if (null != serverPipe) {
                    if (serverPipe.isOpen()) {
                        serverPipe.close();
                    }
                }
            }

            // If the loop exited without shutdown, wait and reopen the pipe
            if (!isShutdown()) {
                try {
                    // An interrupt only cuts the pause short; the loop condition decides whether
                    // to reopen.
                    Thread.sleep(INITIAL_WAIT);
                } catch (InterruptedException ie) {
                    // no-op
                }
            }
        }    // Bottom of the outer loop
        
        // tell client app it's time to shutdown
        tspApp.shutdownApp();
        // Reached on every exit path, so the app is always told to shut down when this thread
        // ends.
        if (TCCS_LOGGER.isInfo()) {
            TCCS_LOGGER.info(Thread.currentThread().getName() + " is shutdown.");
        }
    }

    
    /** 
     * Override BaseProcessor.shutdown() and unregister this thread from the app.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        // Besides setting the flag, this removes the acceptor from the app's managed thread list.
        tspApp.unRegisterManagedThread(this);
    }

    /** 
     * Implement BaseProcessor.getStatus() to give some useful info
     * 
     * @return - String containing status data for the thread
     */
    @Override
    public String getStatus() {
        return getProcessorName() + " status - " + accepts + " accepted connections, Shutdown is " + isShutdown();
    }

}
