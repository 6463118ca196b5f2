package com.teamcenter.fms.pipes;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the outside local named pipe: on this OS a Unix domain socket at the pipe's path.
 * A server pipe (open, accept) hands out one connected pipe per client; a client pipe connects on
 * open. Reads and writes block; a negative result is an error code for errorString.
 */
public class Pipe
{
    public static final int ERR_OPEN = -1;
    public static final int ERR_CLOSED = -2;
    public static final int ERR_IO = -3;

    private static final int MAX_BUFFER_SIZE = 64 * 1024 + 12;

    private final String name;
    private final boolean server;
    private ServerSocketChannel serverChannel;
    private volatile SocketChannel channel;
    private ByteBuffer directIn;
    private ByteBuffer directOut;

    public Pipe(String name, boolean server)
    {
        this.name = name;
        this.server = server;
    }

    private Pipe(String name, SocketChannel channel)
    {
        this(name, false);
        this.channel = channel;
    }

    public static int getMaxBufferSize()
    {
        return MAX_BUFFER_SIZE;
    }

    public static String errorString(int code)
    {
        switch (code)
        {
            case ERR_OPEN:
                return "Pipe could not be opened";
            case ERR_CLOSED:
                return "Pipe closed by the other end";
            default:
                return "Pipe I/O error " + code;
        }
    }

    /** Server: listens at the pipe's path, replacing a stale one. Client: connects to it. */
    public int open()
    {
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(name);
        try
        {
            if (server)
            {
                Files.deleteIfExists(Path.of(name));
                serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
                serverChannel.bind(address);
            }
            else
            {
                channel = SocketChannel.open(address);
            }
            return 0;
        }
        catch (IOException e)
        {
            return ERR_OPEN;
        }
    }

    public boolean isOpen()
    {
        return server ? serverChannel != null && serverChannel.isOpen() : channel != null && channel.isOpen();
    }

    /** Waits for a client; null when the server pipe is closed or fails. */
    public Pipe accept()
    {
        try
        {
            return new Pipe(name, serverChannel.accept());
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    public ByteBuffer getDirectInputBuf()
    {
        if (directIn == null)
        {
            directIn = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
        }
        return directIn;
    }

    public ByteBuffer getDirectOutputBuf()
    {
        if (directOut == null)
        {
            directOut = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
        }
        return directOut;
    }

    /** Reads into the buffer from its position up to its limit; the count read, or an error code. */
    public int read(ByteBuffer bb)
    {
        try
        {
            int n = channel.read(bb);
            return n < 0 ? ERR_CLOSED : n;
        }
        catch (IOException | RuntimeException e)
        {
            return ERR_IO;
        }
    }

    public int readDirect()
    {
        return read(directIn);
    }

    /** Writes the buffer from its start up to its limit; the count written, or an error code. */
    public int write(ByteBuffer bb)
    {
        try
        {
            int n = 0;
            bb.position(0);
            while (bb.hasRemaining())
            {
                n += channel.write(bb);
            }
            return n;
        }
        catch (IOException | RuntimeException e)
        {
            return ERR_IO;
        }
    }

    public int writeDirect()
    {
        return write(directOut);
    }

    public int write(byte[] ba, int offset, int length)
    {
        return write(ByteBuffer.wrap(ba, offset, length).slice());
    }

    /** Ends the connection for both ends. */
    public void disconnect()
    {
        try
        {
            if (channel != null)
            {
                channel.shutdownOutput();
            }
        }
        catch (IOException | RuntimeException e)
        {
            // already gone
        }
    }

    public void close()
    {
        try
        {
            if (channel != null)
            {
                channel.close();
            }
            if (serverChannel != null)
            {
                serverChannel.close();
                Files.deleteIfExists(Path.of(name));
            }
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
