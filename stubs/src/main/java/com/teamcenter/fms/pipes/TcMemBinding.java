package com.teamcenter.fms.pipes;

/**
 * Stand-in for the model event manager's native client binding (TcMemJavaBinding): the JNI
 * library in stubs/native hands each native method of TcMEMRequest on to these methods.
 */
public final class TcMemBinding
{
    /* Codes TcMEMRequest maps: ERR_TCMEMCP_INIT_NO_TCMEM, ERR_TCMEMCP_VERSION, ERR_TCMEMCP_NOT_EXECUTED. */
    private static final PipeRequestClient CLIENT = new PipeRequestClient("TcMEM", (short) 1026,
        new byte[] { 10, 0, 0, 10 }, -3001, -3017, -3010);

    private TcMemBinding() {}

    public static int init()
    {
        return CLIENT.init();
    }

    public static int term(Object request)
    {
        return CLIENT.complete(request);
    }

    public static int complete(Object request)
    {
        return CLIENT.complete(request);
    }

    public static int send(Object request, byte[] message)
    {
        return CLIENT.send(request, message);
    }

    public static int sendEOF(Object request)
    {
        return CLIENT.sendEOF(request);
    }

    public static int receive(Object request, byte[] buffer)
    {
        return CLIENT.receive(request, buffer);
    }

    public static int getLastError(byte[][] lastError)
    {
        return PipeRequestClient.getLastError(lastError);
    }
}
