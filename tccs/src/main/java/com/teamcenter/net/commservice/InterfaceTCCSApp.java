package com.teamcenter.net.commservice;

/**
 * An app hosted by the comm service. The app class also has a static
 * init(InterfaceTCCSContainer, TCCSAppConfig, String[]) that starts it and returns it.
 */
public interface InterfaceTCCSApp
{
    /** Whether the app has no work under way. */
    boolean isIdle();

    /** Whether the app still runs. */
    boolean isRunning();

    /** Asks the app to stop. */
    void exitTCCSApp();
}
