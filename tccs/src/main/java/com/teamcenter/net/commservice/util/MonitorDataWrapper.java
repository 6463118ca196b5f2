package com.teamcenter.net.commservice.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Times the steps of a request on the calling thread: start and stop bracket a request, push and
 * pop bracket a named step inside it. The times are logged at debug level.
 */
public class MonitorDataWrapper
{
    private static final TCCSMLDLog LOGGER = TCCSLogFactory.getLog(MonitorDataWrapper.class);

    private final ThreadLocal<Deque<Long>> starts = ThreadLocal.withInitial(ArrayDeque::new);

    public void start(String label)
    {
        starts.get().clear();
        push(label);
    }

    public void stop(String label)
    {
        pop(label);
    }

    public void push(String label)
    {
        starts.get().push(System.nanoTime());
    }

    public void pop(String label)
    {
        Long start = starts.get().poll();
        if (start != null && LOGGER.isDebug())
        {
            LOGGER.debug(label + ": " + (System.nanoTime() - start) / 1000000L + " ms");
        }
    }
}
