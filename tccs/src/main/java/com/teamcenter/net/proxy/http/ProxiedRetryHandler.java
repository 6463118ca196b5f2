package com.teamcenter.net.proxy.http;

import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Decides whether a request that failed with an I/O error is sent again: at most maxRetries times;
 * never after a NonRetryableHttpException or a refused connection; after a connection that the
 * server dropped without a reply only with stale checking on; after another socket error only when
 * retryOnSocketException is set.
 */
public class ProxiedRetryHandler implements HttpRequestRetryHandler
{
    private static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(ProxiedRetryHandler.class);

    private final int maxRetries;
    private final boolean staleChecking;
    private final boolean retryOnSocketException;

    public ProxiedRetryHandler(int maxRetries, boolean staleChecking, boolean retryOnSocketException)
    {
        this.maxRetries = maxRetries;
        this.staleChecking = staleChecking;
        this.retryOnSocketException = retryOnSocketException;
    }

    public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
    {
        boolean retry = false;
        if (executionCount <= maxRetries && !(exception instanceof NonRetryableHttpException)
                && !(exception instanceof ConnectException))
        {
            if (exception instanceof NoHttpResponseException)
            {
                retry = staleChecking;
            }
            else if (exception instanceof SocketException)
            {
                retry = retryOnSocketException;
            }
        }
        if (TCCS_LOGGER.isDebug())
        {
            TCCS_LOGGER.debug("Request failed (attempt " + executionCount + "): " + exception + (retry ? ", retrying." : ", not retried."));
        }
        return retry;
    }
}
