package com.teamcenter.net.tcserverproxy.http;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;

/**
 *
 * HTTP client context with its own cookie store that also tracks
 * the last time it was used.
 *
 */
public class TSPHttpState extends HttpClientContext
{
    /**
     * Milliseconds since the epoch, and zero until the first updateLastUsed. A dedicated lock is
     * used because plain long reads and writes are not guaranteed atomic in Java.
     */
    private long lastUsed = 0;
    private final Object LAST_USED_LOCK = new Object();

    /** Cookie collection */
    private final CookieStore cookieStore;

    public TSPHttpState()
    {
        // Create a wrapper for the cookie collection for inspection.
        cookieStore = new BasicCookieStore();
        // Each state gets its own BasicCookieStore, so cookies are never shared between states.
        this.setCookieStore(this.cookieStore);
    }

    /**
     * Update the last used time.
     */
    public void updateLastUsed()
    {
        synchronized (this.LAST_USED_LOCK)
        {
            this.lastUsed = System.currentTimeMillis();
        }
    }

    /**
     * Get the last used time.
     * @return long
     */
    public long getLastUsed()
    {
        synchronized (this.LAST_USED_LOCK)
        {
            return this.lastUsed;
        }
    }

}
