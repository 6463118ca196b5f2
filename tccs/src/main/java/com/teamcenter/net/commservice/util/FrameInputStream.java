package com.teamcenter.net.commservice.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a client request as a stream over the data frames that carry it; subclasses read
 * the frames from their app's reply handler.
 */
public abstract class FrameInputStream extends InputStream
{
    private boolean ended = false;
    private byte[] data = new byte[0];
    private int pos = 0;

    /** The data of the next frame; null at the end of the body. */
    protected abstract byte[] nextFrame() throws IOException;

    /** Makes data of the next frame available; false at the end of the body. */
    private boolean fill() throws IOException
    {
        while (!ended && pos >= data.length)
        {
            byte[] next = nextFrame();
            ended = next == null;
            data = ended ? data : next;
            pos = ended ? pos : 0;
        }
        return pos < data.length;
    }

    public int read() throws IOException
    {
        return fill() ? data[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (!fill())
        {
            return -1;
        }
        int count = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, count);
        pos += count;
        return count;
    }
}
