package com.teamcenter.net.commservice;

/**
 * What the comm service offers to the apps it hosts.
 */
public interface InterfaceTCCSContainer
{
    /** Whether every hosted app is idle. */
    boolean isIdle();

    /** Asks the comm service to stop; its monitor loop then stops the apps. */
    void shutdown();

    /** Stops every app and waits for them; true when all stopped in time. */
    boolean stopAllApplicationsCompletely();

    /** Releases the process lock and ends the process. */
    void forceExit();
}
