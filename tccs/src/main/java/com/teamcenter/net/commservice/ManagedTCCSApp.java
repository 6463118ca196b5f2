package com.teamcenter.net.commservice;

import com.teamcenter.fms.util.threads.BaseProcessor;
import com.teamcenter.fms.util.threads.InterfaceThreadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the comm service's apps: keeps the threads an app runs (it runs while any is left), ends
 * them on exit, and hands the app's stop requests on to the comm service.
 */
public abstract class ManagedTCCSApp implements InterfaceTCCSApp, InterfaceThreadManager
{
    private final InterfaceTCCSContainer container;
    private final List<BaseProcessor> managedThreads = new ArrayList<BaseProcessor>();

    protected ManagedTCCSApp(InterfaceTCCSContainer container)
    {
        this.container = container;
    }

    public synchronized void registerManagedThread(BaseProcessor processor)
    {
        managedThreads.add(processor);
    }

    public synchronized void unRegisterManagedThread(BaseProcessor processor)
    {
        managedThreads.remove(processor);
    }

    /** The threads the app runs now. */
    protected synchronized List<BaseProcessor> getManagedThreads()
    {
        return new ArrayList<BaseProcessor>(managedThreads);
    }

    /** The status of each thread the app runs. */
    public String getManagedThreadStatus()
    {
        StringBuilder status = new StringBuilder();
        for (BaseProcessor processor : getManagedThreads())
        {
            status.append(processor.getStatus()).append('\n');
        }
        return status.toString();
    }

    public synchronized boolean isRunning()
    {
        return !managedThreads.isEmpty();
    }

    /** Ends every thread the app runs. */
    public void exitTCCSApp()
    {
        for (BaseProcessor processor : getManagedThreads())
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
