/*
 * Builds one framed request from the first argument and writes it on a client pipe. It then reads
 * the reply's fixed header first, and the rest of the frame only after that header gives its
 * length. The reply's type decides what is printed and the exit status.
 */
package com.teamcenter.fms.pipes;

import com.teamcenter.fms.clientcache.FCCMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server proxy's admin utility tspstat (run by stubs/bin/tspstat): sends one admin
 * message to the server proxy pipe, /tmp/&lt;TCCS_CONFIG&gt;_TSP, and prints the answer.
 * Options: -hello (772), -summary (773), -status (774), -echo &lt;text&gt; (771), -config (775),
 * -reconfig (776), -stop (777, soft stop), -kill (778), -version (15, with this TCCS_CONFIG_HOME).
 * Exit status: 0 answered, 1 error answer, 2 no server proxy or a bad option.
 */
public final class TspStat
{
    private static final String[] OPTIONS = { "hello", "summary", "status", "echo", "config", "reconfig", "stop", "kill", "version" };
    private static final short[] TYPES = { 772, 773, 774, 771, 775, 776, 777, 778, 15 };

    private TspStat() {}

    public static void main(String[] args)
    {
        int option = -1;
        for (int i = 0; args.length > 0 && i < OPTIONS.length; i++)
        {
            option = args[0].equals("-" + OPTIONS[i]) ? i : option;
        }
        if (option < 0)
        {
            System.err.println("usage: tspstat -hello|-summary|-status|-echo <text>|-config|-reconfig|-stop|-kill|-version");
            System.exit(2);
        }
        byte[] payload = new byte[0];
        if (TYPES[option] == 771)
        {
            payload = ("TSP\0" + (args.length > 1 ? args[1] : "") + "\0").getBytes(StandardCharsets.UTF_8);
        }
        else if (TYPES[option] == 15)
        {
            String home = System.getenv("TCCS_CONFIG_HOME");
            byte[] cfg = (home == null ? "" : home).getBytes(StandardCharsets.UTF_8);
            payload = ByteBuffer.allocate(5 + cfg.length).put(new byte[] { 10, 0, 0, 10 }).put(cfg).put((byte) 0).array();
        }
        String cfg = System.getenv("TCCS_CONFIG");
        Pipe pipe = new Pipe("/tmp/" + (cfg == null || cfg.isEmpty() ? "Teamcenter" : cfg) + "_TSP", false);
        if (pipe.open() != 0)
        {
            System.err.println("tspstat: the server proxy is not running");
            System.exit(2);
        }
        ByteBuffer bb = ByteBuffer.allocate(Pipe.getMaxBufferSize());
        FCCMessage.build(bb, TYPES[option], (short) 0, FCCMessage.TYPE_REQUEST, (byte) 0, payload, payload.length);
        pipe.write(bb);
        bb.clear();
        boolean answered = readFully(pipe, bb, FCCMessage.HEADER_LENGTH)
                && readFully(pipe, bb, FCCMessage.HEADER_LENGTH + FCCMessage.prePayloadLength(bb));
        pipe.close();
        if (!answered)
        {
            System.err.println("tspstat: the server proxy closed the connection");
            System.exit(2);
        }
        FCCMessage reply = FCCMessage.fromByteBuffer(bb);
        if (reply.getTypeID() == FCCMessage.TYPE_ERROR)
        {
            int code = reply.getInt();
            System.out.println("Error " + code + ": " + new String(reply.getBytes(), StandardCharsets.UTF_8));
            System.exit(1);
        }
        System.out.println(reply.getTypeID() == FCCMessage.TYPE_SUCCESS ? "OK" : new String(reply.getBytes(), StandardCharsets.UTF_8));
    }

    private static boolean readFully(Pipe pipe, ByteBuffer bb, int length)
    {
        bb.limit(length);
        while (bb.hasRemaining())
        {
            if (pipe.read(bb) < 0)
            {
                return false;
            }
        }
        return true;
    }
}
