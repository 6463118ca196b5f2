package com.teamcenter.net.commservice.util;

/**
 * The comm service's message lookup: the same bundle logic as the client library's handler.
 */
public class LocaleMessageHandler extends com.teamcenter.net.tcserverproxy.client.LocaleMessageHandler
{
    public LocaleMessageHandler(String path)
    {
        super(path);
    }
}
