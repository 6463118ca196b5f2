package com.teamcenter.fms.pipes;

import com.teamcenter.fms.clientcache.FCCMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the client side of the native client bindings: the Java half that a binding's JNI
 * functions hand each call on to (see stubs/native). A request object gets its own pipe
 * connection at its first send; complete() closes it. The exchange follows FCCMessage.
 */
public class PipeRequestClient
{
    private final String appName;
    private final short requestType;
    private final byte[] version;
    private final int noServerCode;
    private final int versionCode;
    private final int requestErrorCode;

    private final Map<Object, Connection> connections = Collections.synchronizedMap(new WeakHashMap<Object, Connection>());
    private static final ThreadLocal<String> LAST_ERROR = new ThreadLocal<String>();

    /**
     * @param appName the app's pipe, /tmp/&lt;TCCS_CONFIG&gt;_&lt;appName&gt;
     * @param requestType the message type of the app's requests
     * @param version the four version bytes sent in the version check
     * @param noServerCode returned when the app can't be reached
     * @param versionCode returned when the app refuses the version check
     * @param requestErrorCode returned when the app answers a request with an error; with 0 for
     *            both codes, the app's error code is returned (negative, as every error) and its
     *            message is the last error
     */
    public PipeRequestClient(String appName, short requestType, byte[] version, int noServerCode, int versionCode,
        int requestErrorCode)
    {
        this.appName = appName;
        this.requestType = requestType;
        this.version = version;
        this.noServerCode = noServerCode;
        this.versionCode = versionCode;
        this.requestErrorCode = requestErrorCode;
    }

    private String pipeName()
    {
        String cfg = System.getenv("TCCS_CONFIG");
        return "/tmp/" + (cfg == null || cfg.isEmpty() ? "Teamcenter" : cfg) + "_" + appName;
    }

    /** Checks that the app answers and accepts this client's version and TCCS_CONFIG_HOME. */
    public int init()
    {
        Connection c = new Connection();
        try
        {
            if (!c.open())
            {
                LAST_ERROR.set("Could not connect to " + pipeName());
                return noServerCode;
            }
            String home = System.getenv("TCCS_CONFIG_HOME");
            byte[] cfg = (home == null ? "" : home).getBytes(StandardCharsets.UTF_8);
            ByteBuffer payload = ByteBuffer.allocate(version.length + cfg.length + 1).put(version).put(cfg).put((byte) 0);
            c.send((short) 15, FCCMessage.TYPE_REQUEST, payload.array());
            FCCMessage reply = c.receive();
            if (reply == null)
            {
                return noServerCode;
            }
            return reply.getTypeID() == FCCMessage.TYPE_ERROR ? error(reply, versionCode) : 0;
        }
        finally
        {
            c.close();
        }
    }

    private Connection connection(Object request)
    {
        Connection c = connections.get(request);
        if (c == null)
        {
            c = new Connection();
            connections.put(request, c);
            if (!c.open())
            {
                LAST_ERROR.set("Could not connect to " + pipeName());
            }
        }
        return c;
    }

    /** Sends a data frame; the count sent, or an error code. */
    public int send(Object request, byte[] message)
    {
        Connection c = connection(request);
        return c.send(requestType, FCCMessage.TYPE_DATA, message) ? Math.max(message.length, 1) : noServerCode;
    }

    public int sendEOF(Object request)
    {
        return connection(request).send(requestType, FCCMessage.TYPE_EOF, new byte[0]) ? 0 : noServerCode;
    }

    /**
     * The next frame from the app: an instruction gives its number, data its length (copied into
     * the buffer), end of data -1, success 0, an error the error code.
     */
    public int receive(Object request, byte[] buffer)
    {
        FCCMessage reply = connection(request).receive();
        if (reply == null)
        {
            LAST_ERROR.set("Connection to " + pipeName() + " lost");
            return noServerCode;
        }
        switch (reply.getTypeID())
        {
            case FCCMessage.TYPE_RESPONSE:
                return reply.getInstruction();
            case FCCMessage.TYPE_EOF:
                return -1;
            case FCCMessage.TYPE_ERROR:
                return error(reply, requestErrorCode);
            case FCCMessage.TYPE_SUCCESS:
                return 0;
            default:
                byte[] data = reply.getBytes();
                int length = Math.min(data.length, buffer.length);
                System.arraycopy(data, 0, buffer, 0, length);
                return length;
        }
    }

    private static int error(FCCMessage reply, int code)
    {
        int appError = reply.getInt();
        String message = new String(reply.getBytes(), StandardCharsets.UTF_8);
        LAST_ERROR.set(code == 0 ? message : appError + ": " + message);
        return code == 0 ? -Math.abs(appError) : code;
    }

    /** Ends the request: its connection closes. */
    public int complete(Object request)
    {
        Connection c = connections.remove(request);
        if (c != null)
        {
            c.close();
        }
        return 0;
    }

    public int getLastError(byte[][] lastError)
    {
        String error = LAST_ERROR.get();
        lastError[0] = error == null ? null : error.getBytes(StandardCharsets.UTF_8);
        return 0;
    }

    /** One pipe connection and the sequence number of the frames sent on it. */
    private final class Connection
    {
        private final Pipe pipe = new Pipe(pipeName(), false);
        private final ByteBuffer in = ByteBuffer.allocate(Pipe.getMaxBufferSize());
        private final ByteBuffer out = ByteBuffer.allocate(Pipe.getMaxBufferSize());
        private short sequence = 0;

        boolean open()
        {
            return pipe.open() == 0;
        }

        boolean send(short msgType, byte typeID, byte[] payload)
        {
            if (!pipe.isOpen())
            {
                return false;
            }
            FCCMessage.build(out, msgType, sequence++, typeID, (byte) 0, payload, payload.length);
            return pipe.write(out) >= 0;
        }

        FCCMessage receive()
        {
            in.clear();
            if (!pipe.isOpen() || !readFully(FCCMessage.HEADER_LENGTH) || !FCCMessage.inSync(in))
            {
                return null;
            }
            return readFully(FCCMessage.HEADER_LENGTH + FCCMessage.prePayloadLength(in)) ? FCCMessage.fromByteBuffer(in) : null;
        }

        private boolean readFully(int length)
        {
            in.limit(length);
            while (in.hasRemaining())
            {
                if (pipe.read(in) < 0)
                {
                    return false;
                }
            }
            return true;
        }

        void close()
        {
            pipe.close();
        }
    }
}
