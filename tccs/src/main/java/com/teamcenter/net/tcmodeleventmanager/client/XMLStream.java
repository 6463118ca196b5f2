/*
 * An input stream that holds no state and yields a zero byte on every read, never reporting end of
 * stream.
 */
package com.teamcenter.net.tcmodeleventmanager.client;

import java.io.IOException;
import java.io.InputStream;

public class XMLStream extends InputStream
{
    public XMLStream()
    {
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException
    {
        return 0;
    }
}
