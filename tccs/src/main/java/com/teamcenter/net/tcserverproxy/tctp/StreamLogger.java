package com.teamcenter.net.tcserverproxy.tctp;

import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains an output stream of a process that ServerManager starts, logging each line under the
 * process's name, so that the process never stalls on a full pipe.
 */
public class StreamLogger extends Thread
{
    private static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(StreamLogger.class);

    private final InputStream stream;
    private final String name;

    public StreamLogger(InputStream stream, String name)
    {
        this.stream = stream;
        this.name = name;
        setDaemon(true);
    }

    public void run()
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
        {
            for (String line; (line = reader.readLine()) != null;)
            {
                if (TCCS_LOGGER.isInfo())
                {
                    TCCS_LOGGER.info(name + ": " + line);
                }
            }
        }
        catch (IOException e)
        {
            // the process has ended
        }
    }
}
