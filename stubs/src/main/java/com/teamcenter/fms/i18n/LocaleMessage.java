package com.teamcenter.fms.i18n;

/**
 * Stand-in for the outside locale message holder; the model event manager only creates one.
 */
public class LocaleMessage
{
    public LocaleMessage(String bundleName)
    {
    }
}
