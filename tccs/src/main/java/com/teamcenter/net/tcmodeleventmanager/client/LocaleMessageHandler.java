package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * The model event manager client's message lookup: the same bundle logic as the server proxy
 * client's handler.
 */
public class LocaleMessageHandler extends com.teamcenter.net.tcserverproxy.client.LocaleMessageHandler
{
    public LocaleMessageHandler(String path)
    {
        super(path);
    }
}
