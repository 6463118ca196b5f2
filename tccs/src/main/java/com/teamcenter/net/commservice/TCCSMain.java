/*
 * Starts a long-running service process, loads its applications by reflection, and keeps it alive
 * until it is shut down or has been idle too long. main builds the single instance, registers a
 * JVM shutdown hook, and then runInternal resolves a config directory, takes a process lock under
 * user.home, and either parses the configuration or falls back to three fixed applications.
 * runloop polls every application's idleness every 5 seconds and waits on the instance monitor;
 * shutdown() sets the volatile flag and calls notifyAll to wake it. cleanup then asks each
 * application to exit, polls isRunning for up to 120 rounds, and calls forceExit after an idle
 * timeout or when an application still runs.
 */
package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.ssl.SSLStoreFactory;
import com.teamcenter.net.commservice.util.ExceptionCauseFinder;
import com.teamcenter.net.commservice.util.LocaleMessageHandler;
import com.teamcenter.net.commservice.util.OSUtil;
import com.teamcenter.net.commservice.util.TCCSConfigurationException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public class TCCSMain implements InterfaceTCCSContainer
{
    /**
     * Read by runloop without a lock and set only inside shutdown() under the instance monitor. No
     * shown code resets it, so once true it stays true.
     */
    private volatile boolean shutdown = false;
    // CHECKSTYLE:OFF
    private static final long MONITOR_FREQUENCY = 5000L;
    private static final int ONE_MINUTE_MILLISECONDS = 60000;
    /**
     * 60000 / 5000 = 12 monitor cycles per minute, the factor that turns minutes of idle time into
     * runloop iterations.
     */
    private static final int ONE_MINUTE_CYCLES = ONE_MINUTE_MILLISECONDS/((int)MONITOR_FREQUENCY);
    /**
     * The default idle limit becomes 240 * 12 = 2880 cycles, which is four hours at one check
     * every 5 seconds.
     */
    private static final int DEFAULT_IDLE_TCCS_MINUTES = 240;
    // CHECKSTYLE:ON

    private static int maxIdleTimeCycles = DEFAULT_IDLE_TCCS_MINUTES*ONE_MINUTE_CYCLES;
    /**
     * The sleep between rounds of waitForAppsToStop. With 120 retries this gives about 120 * 300
     * ms = 36 seconds of waiting, not counting the time spent in exitTCCSApp and isRunning calls.
     */
    private static final long TERMINATE_SLEEP_INTERVAL = 300;
    private static final int TERMINATE_RETRIES = 120;

    /**
     * Created in runInternal and left null if user.home is null or the constructor throws.
     * hookShutdown and forceExit release it only when it is non-null.
     */
    private TCCSProcessLock tccsProcessLock;
    /**
     * Only addTCCSApp adds to this list, and only non-null results. isIdle, shutdownApps and
     * waitForAppsToStop all iterate it.
     */
    private ArrayList<InterfaceTCCSApp> tccsApps = new ArrayList<InterfaceTCCSApp>();
    /**
     * Set only by runloop when the idle limit is exceeded. It makes cleanup call forceExit even
     * when every application stopped in time.
     */
    private static boolean timedOut = false;

    protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(TCCSMain.class);
    private static final TCCSMLDLog SHUTDOWN_LOGGER = ShutdownLogger.getInstance();

    private static LocaleMessageHandler tccsLocalizer = new LocaleMessageHandler("com.teamcenter.net.commservice.i18n.TextBundle");

    private static File configDir=null;  // Local config directory to pull alternate configuration files
    private static File sharedDir=null;  // Shared config directory to pull alternate configuration files

    /**
     * Filled by getConfigDir from TCCS_CONFIG, defaulting to "Teamcenter". It is passed with
     * user.home to TCCSProcessLock, so it must be set before the lock is built; runInternal
     * ensures this by calling getConfigDir first.
     */
    private static String tccsEnvStr = null;

    /*
     * InterfaceTCCSContainer used as the initial argument to the application's init method.
     */
    private static final Class<?>[] INIT_ARG_CLASSES =
    {
        InterfaceTCCSContainer.class,
        TCCSAppConfig.class,
        String[].class
    };

    /**
     * Acts as a marker, not a path. runInternal uses it when no config directory was found, and
     * string equality with it selects the branch that starts the three fixed applications without
     * a configuration.
     */
    private static final String DEFAULT_CONFIG = "default";
    private static final String FCC_STARTUP_CLASS = "com.teamcenter.net.FMSClientCacheApp";
    private static final String TCMEM_STARTUP_CLASS = "com.teamcenter.net.TcModelEventManagerApp";
    private static final String TSP_STARTUP_CLASS = "com.teamcenter.net.TcServerProxyApp";

    /**
     * Set at the start of discovery, so getConfigDir searches the environment only once even when
     * that search finds nothing.
     */
    private static boolean configProcessed = false;

    /**
     * Holds the single instance created in main.
     */
    private static TCCSMain tccs = null;

    /**
     * Runs when the class is loaded, so the reverse proxy stream handler factory is initialized
     * before main or any other code here runs.
     */
    static
    {
        initReverseProxy();
    }

    /**
     * The version lookup runs only when info logging is enabled. After it, the order is fixed:
     * construct the instance, register the shutdown hook, then block in runInternal until the
     * service ends.
     */
    public static void main(String[] args)
    {

        // Set the name of this thread to "TCCS".
        Thread.currentThread().setName("TCCS");

        if (TCCS_LOGGER.isInfo())
        {
            String nameTCCS    = "TcCommService";
            String nameFCC     = "FMSClientCache";
            String nameProxy   = "TcProxyClient";
            String nameTSP     = "TcServerProxy";
            String nameTcMEM   = "TcModelEventManager";

            // Each component's version and build date are fetched by reflection from its info
            // class and concatenated into the log exactly as returned.
            String versionFCC    = (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.fms.clientcache.FMSClientCacheInfo",        "getVersion",   null, null);
            String buildDateFCC  = (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.fms.clientcache.FMSClientCacheInfo",        "getBuildDate", null, null);
            String versionProxy  = (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.net.TcProxyClientInfo",               "getVersion",   null, null);
            String buildDateProxy= (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.net.TcProxyClientInfo",               "getBuildDate", null, null);
            String versionTSP    = (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.net.TcServerProxyInfo",                 "getVersion",   null, null);
            String buildDateTSP  = (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.net.TcServerProxyInfo",                 "getBuildDate", null, null);
            String versionTcMEM  = (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.net.TcModelEventManagerInfo",           "getVersion",   null, null);
            String buildDateTcMEM= (String) ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.net.TcModelEventManagerInfo",           "getBuildDate", null, null);

            TCCS_LOGGER.info("Starting TCCS with the following software components:\n"
                    + nameTCCS
                        + "   Version: "      + TcCommServiceInfo.getVersion()
                        + "   Build Date: "   + TcCommServiceInfo.getBuildDate()
                        + "\n"
                    + nameFCC
                        + "   Version: "      + versionFCC
                        + "   Build Date: "   + buildDateFCC
                        + "\n"
                    + nameProxy
                        + "   Version: "      + versionProxy
                        + "   Build Date: "   + buildDateProxy
                        + "\n"
                    + nameTSP
                        + "   Version: "      + versionTSP
                        + "   Build Date: "   + buildDateTSP
                        + "\n"
                    + nameTcMEM
                        + "   Version: "      + versionTcMEM
                        + "   Build Date: "   + buildDateTcMEM
                        );
        }

        // initInternal registers the shutdown hook before runInternal takes the process lock, so a
        // JVM exit at any later point still runs hookShutdown and can release a lock that has been
        // taken.
        tccs = new TCCSMain();
        tccs.initInternal();
        tccs.runInternal(args);
        // Reached whenever runInternal returns: after cleanup, after an early return on a lock
        // failure, or when no application was created.
        SHUTDOWN_LOGGER.info("Exiting TCCS ...");
    }

    private void initInternal()
    {
        // The hook thread calls hookShutdown on this instance when the JVM begins to exit,
        // including exits started by forceExit's System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
        {
            public void run()
            {
                TCCSMain.this.hookShutdown();
            }
        }));
    }

    /**
     * Resolves the config source, takes the per-user process lock, initializes security and proxy
     * settings, creates applications, and then runs the monitor loop and cleanup only if at least
     * one application was created. With no user.home it prints an error and does nothing else.
     */
    private void runInternal(String[] args)
    {
        String userHome = null;
        File cfgDir = getConfigDir();
        String tccsFilePath = null;

        userHome = System.getProperty("user.home");

        if (cfgDir != null)
        {
            // A non-null cfgDir means configDir holds the same File, because getConfigDir either
            // returns configDir itself or stores every non-null result through setConfigDir first.
            tccsFilePath = configDir.toString();
        }
        else
        {
            tccsFilePath = DEFAULT_CONFIG;
        }

        if (userHome != null)
        {
            // Lock the TCCS directory to make sure only one TCCS exists for this user.
            try
            {
                // If the lock cannot be taken, startup stops here: no configuration is parsed and
                // no application is created.
                tccsProcessLock = new TCCSProcessLock(userHome, tccsEnvStr);
            }
            catch (Exception e)
            {

                System.err.println(ExceptionCauseFinder.describeCause(e) + "\n" + "TCCS now terminates.");
                return;
            }

            if (TCCS_LOGGER.isInfo())
            {
                TCCS_LOGGER.info("TCCS Configuration found in " + tccsFilePath + "\n");
            }

            TCCSConfiguration tccsConf = TCCSConfiguration.getInstance();

            // A real path means a configuration was found. In this branch the idle limit, SSL and
            // Kerberos are set from the parsed configuration, and the applications come from its
            // entries.
            if (!tccsFilePath.equals(DEFAULT_CONFIG))
            {
                try
                {
                    tccsConf.parseTCCSConfig(tccsFilePath);
                    List<TCCSAppConfig> tccsAppConfigList = tccsConf.getTCCSAppConfigs();
                    //store the max idle time in monitor cycles
                    maxIdleTimeCycles = (int)(tccsConf.getMaxIdleTimeMins()*ONE_MINUTE_CYCLES);
    
                    // Sets the default JAAS callback handler as a security property before the SSL
                    // and Kerberos setup that follows.
                    Security.setProperty("auth.login.defaultCallbackHandler", "com.teamcenter.net.auth.http.DialogCallbackHandler");
                    initSSL(tccsConf);
                    initKerberos(tccsConf);
                    initProxy();
    
                    // Create TCCS apps if they are enabled (initialize="true").
                    for (int i=0; i < tccsAppConfigList.size(); i++)
                    {
                        TCCSAppConfig tccsAppConfig = tccsAppConfigList.get(i);
                        // Only entries whose initialize value is exactly the string "true" are
                        // started. The class name is derived from the entry name: for example, the
                        // name FMSClientCache becomes com.teamcenter.net.FMSClientCacheApp.
                        if (tccsAppConfig.getInitialize().equals("true"))
                        {
                            String className = "com.teamcenter.net." + tccsAppConfig.getName() + "App";
                            addTCCSApp(className, tccsAppConfig, args);
                        }
                    }
                }
                catch (TCCSConfigurationException tce)
                {
                    // A configuration error ends this branch. Any applications already added
                    // remain in tccsApps and still run; if there are none, the loop below is
                    // skipped and main returns.
                    if (TCCS_LOGGER.isFatal())
                    {
                        TCCS_LOGGER.fatal("Error reading TCCS configuration files from " + configDir.getAbsolutePath() +
                                "\n" + "Please install/re-install TCCS" + tce.getMessage());
                    }
                }
            }
            else
            {
                // In the fallback, only the proxy is initialized; neither SSL nor Kerberos is set
                // up. The three standard applications are then started with a null TCCSAppConfig.
                initProxy();

                addTCCSApp(FCC_STARTUP_CLASS, null, args);
                addTCCSApp(TCMEM_STARTUP_CLASS, null, args);
                addTCCSApp(TSP_STARTUP_CLASS, null, args);
            }

            // When every application failed to initialize, neither the loop nor cleanup runs, and
            // the process continues toward the end of main.
            if (tccsApps.size() > 0)
            {
                // Loop until TCCS is shut down or has been idle too long.
                runloop();
                // Clean up all services.
                cleanup();
            }
        }
        else
        {
            System.err.println("Environment user.home is null.");
        }
    }

    /**
     * Initializes the reverse proxy URL stream handler factory by reflection.
     */
    private static void initReverseProxy()
    {
        // Both null arguments request a static init method with no parameters.
        ReflectionInvoker.callStaticMethodByReflection(
                "com.teamcenter.net.proxy.http.ProxiedURLStreamHandlerFactory", "init", null, null);
    }

    /**
     * Initialize TcProxyClient by reflection.
     */
    private void initProxy()
    {
        ReflectionInvoker.callStaticMethodByReflection("com.teamcenter.net.TcProxyClientInit", "init", null, null);
    }


    /**
     * Uses the com.teamcenter.net.commservice.ssl.SSLStoreFactory class to initialize SSL.
     * @param conf
     *          The parsed TCCS configuration.
     */
    private void initSSL(TCCSConfiguration conf)
    {
        // The returned instance is discarded; the call is made for the initialization that
        // getInstance performs.
        SSLStoreFactory.getInstance(conf.getAllowSmartCardCertLoad());
    }

    private void initKerberos(TCCSConfiguration conf)
    {
        KerberosConfig kerberosconf = conf.getKerberosConfig();
        if (kerberosconf != null && kerberosconf.getIsEnabled())
        {
            // Points JAAS at a login configuration file named login.conf and sets the Kerberos
            // file path. Both happen only when a Kerberos config exists and is enabled.
            System.setProperty("java.security.auth.login.config", "login.conf");

            // The path is optional: a null or empty value leaves java.security.krb5.conf
            // unchanged. The second debug message below still reports the value as read.
            String krbPath = (String) kerberosconf.getKrb5Path().getValue();
            if (krbPath != null && krbPath.length() > 0)
            {
                System.setProperty("java.security.krb5.conf", krbPath);
            }

            if (TCCS_LOGGER.isDebug())
            {
                TCCS_LOGGER.debug("Initialized Kerberos - setting system property " +
                        "'java.security.auth.login.config' to 'login.conf'");
                TCCS_LOGGER.debug("Initialized Kerberos - setting system property " +
                        "'java.security.krb5.conf' to '" + krbPath + "'");
            }
        }
    }

    /**
     * Counts consecutive idle checks and resets the count whenever any application is busy. For
     * example, with the default 2880, the limit is crossed on the 2881st consecutive idle check,
     * about four hours after the last activity. Each pass then waits up to 5 seconds on the
     * instance monitor, which notifyAll in shutdown() cuts short.
     */
    private void runloop()
    {

        int idleTime = 0;

        try
        {
            while (!shutdown)
            {
                //monitor idleTime for shutdown
                if (isIdle())
                {
                    idleTime++;
                }
                else
                {
                    idleTime = 0;
                }

                // A limit of zero or less turns off idle shutdown entirely, so only shutdown() can
                // end the loop.
                if (idleTime > maxIdleTimeCycles && maxIdleTimeCycles > 0)
                {
                    if (TCCS_LOGGER.isWarn())
                    {
                        TCCS_LOGGER.warn("TCCS idle.  Automatic shutdown in progress.");
                    }

                    timedOut = true;
                    // Sets the shutdown flag and returns to runInternal, which runs cleanup.
                    // Because timedOut is now set, cleanup ends with forceExit.
                    shutdown();
                    return;
                }

                synchronized (this)
                {
                    // Object.wait requires holding this monitor. The 5-second bound means a change
                    // to the flag is noticed within one cycle even without a notify.
                    this.wait(MONITOR_FREQUENCY);
                }
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, including an interrupted wait, ends the loop. The stack trace is
            // printed only when the loop did not end because of a shutdown already in progress.
            if (!shutdown)
            {
                t.printStackTrace();
            }
        }

    }

    /**
     * Calls the static init(InterfaceTCCSContainer, TCCSAppConfig, String[]) of the named class
     * with this container, the entry's config (null in the fallback) and the program arguments. A
     * null result is logged and not added.
     */
    private void addTCCSApp(String className, TCCSAppConfig config, String[] args)
    {
        InterfaceTCCSContainer container = this;

        Object[] initArgs =
        {
            container, config, args
        };

        InterfaceTCCSApp newApp = (InterfaceTCCSApp) ReflectionInvoker
            .callStaticMethodByReflection(className, "init", INIT_ARG_CLASSES, initArgs);

        if (newApp == null)
        {
            if (TCCS_LOGGER.isError())
            {
                TCCS_LOGGER.error("Error initializing " + className + "!");
            }
        }
        else
        {
            tccsApps.add(newApp);
        }
    }

    // Runs from the JVM shutdown hook thread before the JVM exits.
    void hookShutdown()
    {
        SHUTDOWN_LOGGER.info("TCCS JVM Shutdown detected (hookShutdown).");
        if (tccsProcessLock != null)
        {
            tccsProcessLock.releaseProcessLock();
        }
        SHUTDOWN_LOGGER.info("TCCS process lock released.  Shutdown complete (hookShutdown).");
        shutdown();
    }

    /**
     * Called by runInternal after runloop returns. It asks every application to exit and waits for
     * them, then forces a process exit after an idle timeout or when applications are still
     * running.
     */
    public void cleanup()
    {
        if (SHUTDOWN_LOGGER.isDebug())
        {
            String threadName = Thread.currentThread().getName();
            SHUTDOWN_LOGGER.debug(threadName + " cleaning up TCCS...");
        }

        shutdownApps();
        boolean succeeded = waitForAppsToStop();

        // Either condition leads to System.exit(0). When the service was stopped by shutdown() and
        // every application stopped in time, cleanup returns normally instead.
        if (timedOut || !succeeded)
        {
            SHUTDOWN_LOGGER.info(Thread.currentThread().getName() + ": TCCS cleanup calling forceExit()...");
            forceExit();
        }
    }

    /**
     * Returns false at the first application that reports busy. Null entries are skipped, and an
     * application whose isIdle throws is logged and treated as idle. An empty list, or a list
     * where every application is idle, returns true.
     */
    @Override
    public boolean isIdle()
    {
        String threadName = Thread.currentThread().getName();
        for (InterfaceTCCSApp app : tccsApps)
        {
            if (null != app)
            {
                try
                {
                    if (!app.isIdle())
                    {
                        if (SHUTDOWN_LOGGER.isDebug())
                        {
                            SHUTDOWN_LOGGER.debug(threadName + ": TCCS (" + app.getClass().getSimpleName()
                                    + ") is not idle.");
                        }

                        return false;
                    }
                }
                catch (Throwable t)
                {
                    SHUTDOWN_LOGGER.warn("During " + threadName + "'s TCCS idleness check, "
                            + app.getClass().getSimpleName() + ".isIdle() threw: " + ExceptionCauseFinder.describeCause(t));
                }
            }
        }

        if (SHUTDOWN_LOGGER.isDebug())
        {
            SHUTDOWN_LOGGER.debug(threadName + ": TCCS is idle.");
        }

        return true;
    }

    private static final ByteBuffer SUN_VM_DEADLOCK_WORKAROUND = ByteBuffer.allocateDirect(1);

    /**
     * Idempotent: only the first caller sets the flag and wakes runloop through notifyAll; every
     * later call just logs and returns. Holding the monitor pairs this call with the wait in
     * runloop.
     */
    @Override
    public void shutdown()
    {
        String threadName = Thread.currentThread().getName();

        synchronized (this)
        {
            if (shutdown)
            {
                if (SHUTDOWN_LOGGER.isDebug())
                {
                    SHUTDOWN_LOGGER.debug(threadName + " ignoring redundant TCCS shutdown.");
                }
                return;
            }

            if (SHUTDOWN_LOGGER.isDebug())
            {
                SHUTDOWN_LOGGER.debug(threadName + " shutting down TcCommService.");
            }
            shutdown = true;

            this.notifyAll();
        }
    }

    /**
     * Calls exitTCCSApp once on each non-null application. A Throwable from one application is
     * logged and does not stop the others from being asked.
     */
    private void shutdownApps()
    {
        String threadName = Thread.currentThread().getName();

        for (InterfaceTCCSApp app : tccsApps)
        {
            if (null != app)
            {
                String appName = app.getClass().getSimpleName();

                try
                {
                    if (SHUTDOWN_LOGGER.isDebug())
                    {
                        SHUTDOWN_LOGGER.debug(threadName + " shutting down " + appName + " app (shutdownApps)...");
                    }
                    app.exitTCCSApp();
                }
                catch (Throwable t)
                {
                    SHUTDOWN_LOGGER.warn(threadName + ": Exception shutting down " + appName + " app (shutdownApps): "
                            + ExceptionCauseFinder.describeCause(t));
                }
            }
        }
    }

    /*
     * Wait for all TCCS apps to stop.
     */
    private boolean waitForAppsToStop()
    {
        // Each round calls isRunning on every application, calls exitTCCSApp again on those still
        // running, and counts them. It returns true on the first round where the count is zero,
        // and false after 120 rounds. An application whose isRunning throws is not counted. An
        // empty list skips the loop and yields false.
        String threadName = Thread.currentThread().getName();

        for (int j = 0; j < TERMINATE_RETRIES && tccsApps.size() > 0; j++)
        {
            int runningApps = 0;

            for (InterfaceTCCSApp app : tccsApps)
            {
                if (null != app)
                {
                    String appName = app.getClass().getSimpleName();

                    try
                    {
                        if (app.isRunning())
                        {
                            if (SHUTDOWN_LOGGER.isDebug())
                            {
                                SHUTDOWN_LOGGER.debug(threadName + " shutting down " + appName
                                        + " app (waitForAppsToStop)...");
                            }
                            app.exitTCCSApp();
                            runningApps++;
                        }
                    }
                    catch (Throwable t)
                    {
                        SHUTDOWN_LOGGER.warn(threadName + ": Exception shutting down " + appName
                                + " app (waitForAppsToStop): " + ExceptionCauseFinder.describeCause(t));
                    }
                }
            }

            if (runningApps <= 0)
            {
                SHUTDOWN_LOGGER.info("TCCS shutdown: All applications are shutdown.");
                return true;
            }

            if (SHUTDOWN_LOGGER.isDebug())
            {
                SHUTDOWN_LOGGER.debug(threadName + ": TCCS shutdown, " + runningApps
                        + " applications are still running (waitForAppsToStop)...");
                for (InterfaceTCCSApp app : tccsApps)
                {
                    if (null != app)
                    {
                        String appName = app.getClass().getSimpleName();

                        try
                        {
                            if (app.isRunning())
                            {
                                SHUTDOWN_LOGGER.debug(threadName + ": " + appName
                                        + " app is still running (waitForAppsToStop)!");
                            }
                            else
                            {
                                SHUTDOWN_LOGGER.debug(threadName + ": " + appName
                                        + " app has terminated (waitForAppsToStop).");
                            }
                        }
                        catch (Throwable t)
                        {
                            SHUTDOWN_LOGGER.warn(threadName + ": " + appName + ".isRunning() threw: "
                                    + ExceptionCauseFinder.describeCause(t));
                        }
                    }
                }
            }
            try
            {
                // An interrupt only cuts this one sleep short: the trace is printed and the next
                // round starts.
                Thread.sleep(TERMINATE_SLEEP_INTERVAL);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        SHUTDOWN_LOGGER.warn("TCCS shutdown: Some applications are still running!");
        return false;
    }


    /**
     * Gets the parsed TCCS configuration from the session.
     */
    public static TCCSConfiguration getTCCSConfiguration()
    {
        // The configuration is stored in the session under the fully qualified class name string;
        // the cast assumes the stored object is a TCCSConfiguration.
        TCCSSession tccsSession = TCCSSession.getInstance();
        return (TCCSConfiguration) tccsSession.get("com.teamcenter.net.commservice.TCCSConfiguration");
    }

    /**
     * Stores the parsed TCCS configuration in the session.
     */
    public static void setTCCSConfiguration(TCCSConfiguration tccsConf)
    {
        TCCSSession tccsSession = TCCSSession.getInstance();
        tccsSession.set("com.teamcenter.net.commservice.TCCSConfiguration", tccsConf);
    }

    public static LocaleMessageHandler getTccsLocalizer()
    {
        return tccsLocalizer;
    }

    /**
     * getConfigDir stores its results through this method. A non-null value set before the first
     * getConfigDir call makes that call return it without searching the environment.
     */
    public static void setConfigDir(File cfgDir)
    {
        configDir = cfgDir;
    }

    public static File getSharedDir()
    {
        return sharedDir;
    }

    /*
     *  Evaluate the settings in TCCS_CONFIG/TCCS_CONFIG_HOME and return an appropriate config directory.
     *  TCCS_CONFIG defaults to "Teamcenter". The directory is chosen in this order:
     *      Order             TCCS_CONFIG_HOME                    Path to config directory
     *      1                     Set                               $TCCS_CONFIG_HOME/$TCCS_CONFIG (else null)
     *      2                   Not Set              <home-prof>/Siemens/cfg/tccs/$TCCS_CONFIG
     *      3                   Not Set             <shared-prof>/Siemens/cfg/tccs/$TCCS_CONFIG
     *      4                   Not Set                                null
     */

    public static synchronized File getConfigDir()
    {
        // The discovery runs only once; afterwards, or if setConfigDir() was already called,
        // the current value of configDir is returned.
        if (configDir == null && !configProcessed)
        {
            File cfgDir = null;

            // Set before the search, so even a null result is not recomputed: later calls go to
            // the else branch and return configDir.
            configProcessed = true;

            // Pull the TCCS_CONFIG (environment alternative profile) item from environment
            tccsEnvStr = System.getenv("TCCS_CONFIG");

            if (tccsEnvStr == null || tccsEnvStr.equals(""))
            {
                tccsEnvStr = "Teamcenter";
            }

            // Check for existence of TCCS_CONFIG_HOME environment setting
            String localConfigDir = System.getenv("TCCS_CONFIG_HOME");

            /*
             *  TCCS_CONFIG_HOME Set
             *  In this case the config directory ($TCCS_CONFIG_HOME/$TCCS_CONFIG) assumed to exist
             *  if we do not find it, we return null.
             */
            if ((localConfigDir != null) && !(localConfigDir.equals("")))
            {
                // For example, with TCCS_CONFIG_HOME=/opt/cfg and no TCCS_CONFIG set, this is
                // /opt/cfg/Teamcenter. If that directory does not exist, the result is null, and
                // the personal and shared locations are not tried.
                cfgDir = new File(localConfigDir + File.separatorChar + tccsEnvStr);

                if (TCCS_LOGGER.isInfo())
                {
                    TCCS_LOGGER.info("Attempting to read local configuration from : " + cfgDir.getAbsolutePath() + "\n");
                }

                if (cfgDir.exists())
                {
                    setConfigDir(cfgDir);
                    return cfgDir;
                }
                else
                {
                    if (TCCS_LOGGER.isFatal())
                    {
                        TCCS_LOGGER.fatal("The environment variable 'TCCS_CONFIG_HOME' was specified,\n" + "but there " +
                                "is no configuration directory or file available in: " + cfgDir.getAbsolutePath()
                                + "\n" + "Please install/re-install TCCS.\n");
                    }
                    return null;
                }

            }
            String userConfigDir = "";
            String sharedConfigDir = "";

            // On Windows both locations come from the user and all-users profile variables.
            // Elsewhere, the personal base is HOME and the shared base is fixed at /etc.
            if (OSUtil.isWindowsOS())
            {
                userConfigDir   = System.getenv("USERPROFILE");
                sharedConfigDir = System.getenv("ALLUSERSPROFILE");

            }
            else
            {
                userConfigDir   = System.getenv("HOME");
                sharedConfigDir = "/etc";
            }
            // For example, with HOME=/home/u this becomes /home/u/Siemens/cfg/tccs/Teamcenter. An
            // unset variable is concatenated as the text "null".
            String userLoc  = userConfigDir   + "/Siemens/cfg/tccs/" + tccsEnvStr;
            cfgDir          = new File(userLoc);

            String sharedLoc     = sharedConfigDir + "/Siemens/cfg/tccs/" + tccsEnvStr;
            File   sharedcfgDir  = new File(sharedLoc);

            if (TCCS_LOGGER.isInfo())
            {
                TCCS_LOGGER.info("Attempting to read personal configuration from : " + cfgDir.getAbsolutePath() + "\n");
            }
            if (cfgDir.exists())
            {
                setConfigDir(cfgDir);
                if (sharedcfgDir.exists())
                {
                    // sharedDir is recorded only when the personal directory wins. When the shared
                    // directory itself becomes the config directory, sharedDir stays null.
                    sharedDir = sharedcfgDir;
                }
                return cfgDir;
            }
            else
            {
                TCCS_LOGGER.info("Attempting to read shared configuration from : " + sharedcfgDir.getAbsolutePath() + "\n");
                if (sharedcfgDir.exists())
                {
                    setConfigDir(sharedcfgDir);
                    return sharedcfgDir;
                }
                else
                {
                    if (TCCS_LOGGER.isInfo())
                    {
                        TCCS_LOGGER.info("TCCS configuration directory not found");
                    }
                    // A null result makes runInternal use DEFAULT_CONFIG and start the three fixed
                    // applications.
                    return null;
                }
            }
        }
        else
        {
            // Either setConfigDir() was called or the discovery already ran;
            // return the value currently held in configDir.
            return configDir;
        }
    }

    /**
     * Runs the same two steps as cleanup but never forces an exit. It returns whether every
     * application reported stopped within the retry window.
     */
    @Override
    public boolean stopAllApplicationsCompletely()
    {
        if (SHUTDOWN_LOGGER.isDebug())
        {
            String threadName = Thread.currentThread().getName();
            SHUTDOWN_LOGGER.debug(threadName + " stopping all TCCS applications completely...");
        }

        shutdownApps();
        return waitForAppsToStop();
    }

    /**
     * Releases the process lock and exits with status 0 whatever the cause. System.exit also
     * starts the JVM's shutdown hooks, including the one registered in initInternal, so
     * hookShutdown runs afterwards as well.
     */
    @Override
    public void forceExit()
    {
        if (SHUTDOWN_LOGGER.isDebug())
        {
            String threadName = Thread.currentThread().getName();
            SHUTDOWN_LOGGER.debug(threadName + " forcing TCCS process exit.");
        }


        // Release the process lock before exiting the JVM.
        if (tccsProcessLock != null)
        {
            tccsProcessLock.releaseProcessLock();
        }
        SHUTDOWN_LOGGER.info("TCCS lock released.  Shutdown complete (forceExit).");
        System.exit(0);
    }
}
