package com.teamcenter.net.proxy.http;

import java.io.IOException;

/**
 * An I/O failure of a request that must not be sent again, e.g. because its body could no longer
 * be had from the client. ProxiedRetryHandler never retries it.
 */
public class NonRetryableHttpException extends IOException
{
    private static final long serialVersionUID = 1L;

    public NonRetryableHttpException(String message)
    {
        super(message);
    }
}
