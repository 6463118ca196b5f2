package com.teamcenter.fms.util.threads;

/**
 * Stand-in for the outside thread manager interface: the owner of managed processor threads,
 * told when one starts and when one ends.
 */
public interface InterfaceThreadManager
{
    void registerManagedThread(BaseProcessor processor);

    void unRegisterManagedThread(BaseProcessor processor);
}
