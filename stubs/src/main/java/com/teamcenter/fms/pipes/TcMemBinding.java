package com.teamcenter.fms.pipes;

/**
 * Stand-in for the model event manager's native client binding (TcMemJavaBinding): the JNI
 * library in stubs/native hands each native method of TcMEMRequest on to this client.
 */
public final class TcMemBinding
{
    /* Codes TcMEMRequest maps: ERR_TCMEMCP_INIT_NO_TCMEM, ERR_TCMEMCP_VERSION, ERR_TCMEMCP_NOT_EXECUTED. */
    public static final PipeRequestClient CLIENT = new PipeRequestClient("TcMEM", (short) 1026,
        new byte[] { 10, 0, 0, 10 }, -3001, -3017, -3010);

    private TcMemBinding() {}
}
