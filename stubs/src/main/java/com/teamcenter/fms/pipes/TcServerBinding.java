package com.teamcenter.fms.pipes;

/**
 * Stand-in for the server proxy's native client binding (TcServerJavaBinding): the JNI library in
 * stubs/native hands each native method of TcServerRequest on to this client.
 */
public final class TcServerBinding
{
    /* -3001: no server proxy (TSPConnectionException); the app's own codes (-1001, -1002, -1003) pass through. */
    public static final PipeRequestClient CLIENT = new PipeRequestClient("TSP", (short) 770,
        new byte[] { 10, 0, 0, 10 }, -3001, 0, 0);

    private TcServerBinding() {}
}
