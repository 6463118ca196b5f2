/*
 * Pipe client that sends FCCMessage frames to an app of the comm service and reads the replies.
 * Each frame carries seq, which goes up by one per frame. reply reads the fixed 12-byte header
 * first, then the payload length that the header gives.
 */
package com.teamcenter.net;

import static org.junit.Assert.assertEquals;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.fms.pipes.Pipe;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A pipe client of an app of the comm service, speaking FCCMessage frames. */
public class AdminClient
{
    public final Pipe pipe;
    /**
     * Both buffers are sized to the pipe's maximum, so one frame must fit in one buffer; out is
     * rebuilt for each send.
     */
    public final ByteBuffer out = ByteBuffer.allocate(Pipe.getMaxBufferSize());
    final ByteBuffer in = ByteBuffer.allocate(Pipe.getMaxBufferSize());
    public short seq = 0;

    public AdminClient(String pipeName)
    {
        pipe = new Pipe(pipeName, false);
        assertEquals(0, pipe.open());
    }

    public void send(int msgType, byte typeID, byte[] payload)
    {
        FCCMessage.build(out, (short) msgType, seq++, typeID, (byte) 0, payload, payload.length);
        pipe.write(out);
    }

    public FCCMessage ask(int msgType, byte[] payload)
    {
        send(msgType, FCCMessage.TYPE_REQUEST, payload);
        return reply();
    }

    public FCCMessage reply()
    {
        in.clear();
        // A negative read during the header means the pipe closed, and null is returned; the
        // payload loop below has no such check.
        in.limit(12);
        while (in.hasRemaining())
        {
            if (pipe.read(in) < 0)
            {
                return null;
            }
        }
        // For example, a header announcing 8 more bytes sets the limit to 20, and reading stops
        // when the buffer is full.
        in.limit(12 + FCCMessage.prePayloadLength(in));
        while (in.hasRemaining())
        {
            pipe.read(in);
        }
        return FCCMessage.fromByteBuffer(in);
    }

    public String text(int msgType)
    {
        FCCMessage reply = ask(msgType, new byte[0]);
        // Compares "string" with the kind of reply, so that an error reply fails with its error
        // code in the message.
        assertEquals(reply.getTypeID() == FCCMessage.TYPE_ERROR ? "error " + reply.getInt() : "string",
            "string", reply.getTypeID() == FCCMessage.TYPE_STRING ? "string" : "other");
        return new String(reply.getBytes(), StandardCharsets.UTF_8);
    }

    public static byte[] version(int major, String home)
    {
        byte[] h = home.getBytes(StandardCharsets.UTF_8);
        // The result holds major, three fixed bytes, the UTF-8 home and a 0 terminator: home "ab"
        // gives 4 + 2 + 1 = 7 bytes.
        return ByteBuffer.allocate(5 + h.length).put(new byte[] { (byte) major, 0, 0, 10 }).put(h).put((byte) 0).array();
    }
}
