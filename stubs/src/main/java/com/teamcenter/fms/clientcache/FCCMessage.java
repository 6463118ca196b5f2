package com.teamcenter.fms.clientcache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside message frame of the local pipe protocol: the builders and readers that
 * the comm service's apps and the stand-in client bindings call.
 *
 * <pre>
 * Frame = 12-byte header + payload, big-endian:
 *   0-1   sync        0x46 0x43 ("FC"); a frame without it is out of sync
 *   2-3   msgType     short: 15 version check, 6 echo, 1026 model event request, 770 server proxy
 *                     request, 1028-1034 and 771-778 admin messages
 *   4-5   sequence    short: the sender's frame count on this connection, from 0
 *   6     typeID      0 plain request, 1 data, 2 end of data, 3 response (instruction),
 *                     4 string result, 5 error result, 6 success
 *   7     instruction the instruction of a response frame (16, 17, 18, 19, 20), else 0
 *   8-11  payload length (int)
 * Payloads: plain request - the message's fields (version check: 4 version bytes and a
 *   NUL-terminated TCCS_CONFIG_HOME; echo text: NUL-terminated policy and text); data - raw
 *   bytes; string result - UTF-8 text; error result - int error code, then UTF-8 text;
 *   end of data, response and success - empty.
 * </pre>
 * A request of the apps (1026, 770) is: data frames holding the header lines (name=value, then
 * an empty line), an end-of-data frame; the app may answer with a response frame naming an
 * instruction (19: send the body as data frames and an end-of-data frame), then answers with a
 * response frame carrying 20 (the response follows), data frames and an end-of-data frame, or
 * with an error result at any point.
 */
public final class FCCMessage
{
    public static final short SYNC = 0x4643;
    public static final int HEADER_LENGTH = 12;

    public static final byte TYPE_REQUEST = 0;
    public static final byte TYPE_DATA = 1;
    public static final byte TYPE_EOF = 2;
    public static final byte TYPE_RESPONSE = 3;
    public static final byte TYPE_STRING = 4;
    public static final byte TYPE_ERROR = 5;
    public static final byte TYPE_SUCCESS = 6;

    private final ByteBuffer bb;
    private final short msgType;
    private final short sequence;
    private final byte typeID;
    private final byte instruction;

    private FCCMessage(ByteBuffer bb)
    {
        this.bb = bb;
        msgType = bb.getShort(2);
        sequence = bb.getShort(4);
        typeID = bb.get(6);
        instruction = bb.get(7);
    }

    /** Whether the header in the buffer starts with the sync pattern. */
    public static boolean inSync(ByteBuffer bb)
    {
        return bb.getShort(0) == SYNC;
    }

    /** The payload length of the header in the buffer. */
    public static int prePayloadLength(ByteBuffer bb)
    {
        return bb.getInt(8);
    }

    /** Reads the frame in the buffer; the payload is then read from its start. */
    public static FCCMessage fromByteBuffer(ByteBuffer bb)
    {
        bb.limit(HEADER_LENGTH + prePayloadLength(bb));
        bb.position(HEADER_LENGTH);
        return new FCCMessage(bb);
    }

    /** Writes a frame into the buffer from its start and leaves it ready to be sent. */
    public static FCCMessage build(ByteBuffer bb, short msgType, short seq, byte typeID, byte instruction, byte[] payload, int length)
    {
        bb.clear();
        bb.putShort(SYNC).putShort(msgType).putShort(seq).put(typeID).put(instruction).putInt(length);
        bb.put(payload, 0, length);
        bb.flip();
        return new FCCMessage(bb);
    }

    private static FCCMessage build(ByteBuffer bb, short msgType, short seq, byte typeID, byte[] payload)
    {
        return build(bb, msgType, seq, typeID, (byte) 0, payload, payload.length);
    }

    public static FCCMessage buildEofResultMsg(ByteBuffer bb, short msgType, short seq)
    {
        return build(bb, msgType, seq, TYPE_EOF, new byte[0]);
    }

    public static FCCMessage buildSuccessResultMsg(ByteBuffer bb, short msgType, short seq)
    {
        return build(bb, msgType, seq, TYPE_SUCCESS, new byte[0]);
    }

    public static FCCMessage buildStringResultMsg(ByteBuffer bb, short msgType, String text, short seq)
    {
        return build(bb, msgType, seq, TYPE_STRING, text.getBytes(StandardCharsets.UTF_8));
    }

    public static FCCMessage buildErrorResultMsg(ByteBuffer bb, int error, String text, short msgType, short seq)
    {
        byte[] msg = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        return build(bb, msgType, seq, TYPE_ERROR, ByteBuffer.allocate(4 + msg.length).putInt(error).put(msg).array());
    }

    public static FCCMessage buildTcMEMDataPack(ByteBuffer bb, byte[] data, int length, short msgType, short seq)
    {
        return build(bb, msgType, seq, TYPE_DATA, (byte) 0, data, length);
    }

    public static FCCMessage buildTSPDataPack(ByteBuffer bb, byte[] data, int length, short msgType, short seq)
    {
        return buildTcMEMDataPack(bb, data, length, msgType, seq);
    }

    public static FCCMessage buildTcMEMResponseMsg(ByteBuffer bb, short msgType, short seq, byte instruction)
    {
        return build(bb, msgType, seq, TYPE_RESPONSE, instruction, new byte[0], 0);
    }

    public static FCCMessage buildTSPResponseMsg(ByteBuffer bb, short msgType, short seq, byte instruction)
    {
        return buildTcMEMResponseMsg(bb, msgType, seq, instruction);
    }

    public ByteBuffer getByteBuffer()
    {
        return bb;
    }

    public short getMsgType()
    {
        return msgType;
    }

    public byte getTypeID()
    {
        return typeID;
    }

    public byte getInstruction()
    {
        return instruction;
    }

    /** A frame is valid when it carries the sequence number the reader expects next. */
    public boolean isValid(short expectedSequence)
    {
        return sequence == expectedSequence;
    }

    public byte get()
    {
        return bb.get();
    }

    public int getInt()
    {
        return bb.getInt();
    }

    /** The rest of the payload. */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        return bytes;
    }

    /** The UTF-8 text up to the next NUL or the end of the payload. */
    public String getNulTermString()
    {
        int start = bb.position();
        int end = start;
        while (end < bb.limit() && bb.get(end) != 0)
        {
            end++;
        }
        byte[] bytes = new byte[end - start];
        bb.get(bytes);
        if (bb.hasRemaining())
        {
            bb.get();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public String getNulTermStringUTF()
    {
        return getNulTermString();
    }

    public String getPolicyString()
    {
        return getNulTermString();
    }

    /** An int length, then that many bytes of UTF-8 text. */
    public String getLengthString()
    {
        byte[] bytes = new byte[bb.getInt()];
        bb.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
