package com.teamcenter.fms.util.threads;

/**
 * Stand-in for the outside managed processor thread: start() registers it with its manager and
 * runs runInternal() on a thread of its own name; when runInternal() returns, the processor is
 * unregistered.
 */
public abstract class BaseProcessor implements Runnable
{
    private final String processorName;
    private final InterfaceThreadManager threadManager;
    private volatile boolean shutdown = false;

    protected BaseProcessor(String name, InterfaceThreadManager mgr)
    {
        processorName = name;
        threadManager = mgr;
    }

    public void start()
    {
        if (threadManager != null)
        {
            threadManager.registerManagedThread(this);
        }
        new Thread(this, processorName).start();
    }

    public final void run()
    {
        try
        {
            runInternal();
        }
        finally
        {
            if (threadManager != null)
            {
                threadManager.unRegisterManagedThread(this);
            }
        }
    }

    public abstract void runInternal();

    public abstract String getStatus();

    public void shutdown()
    {
        shutdown = true;
    }

    public boolean isShutdown()
    {
        return shutdown;
    }

    public String getProcessorName()
    {
        return processorName;
    }

    public InterfaceThreadManager getThreadManager()
    {
        return threadManager;
    }
}
