/*
 * Runs a comm service that hosts TcModelEventManager and talks to it over the named pipe PIPE.
 * Higher-level calls go through TcMEMConnection, and raw messages go through AdminClient, which
 * frames FCCMessage requests. Before each test the config and one environment are written and the
 * process is started; after each test it is stopped. The tests cover clients sharing events under
 * one server ID, errors reaching the client, admin messages, soft stop and stop, and malformed
 * frames.
 */
package com.teamcenter.net.tcmodeleventmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.net.AdminClient;
import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcmodeleventmanager.client.TcMEMConnection;
import com.teamcenter.net.tcmodeleventmanager.client.TcMEMConnectionException;
import com.teamcenter.net.tcmodeleventmanager.client.TcMEMProtocolException;
import com.teamcenter.net.tcmodeleventmanager.client.TcMEMRuntimeException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model event manager app in a comm service started as its users start it (TCCS_CONFIG and
 * TCCS_CONFIG_HOME come from the build), driven through TcMEMConnection and a pipe client.
 */
public class TcModelEventManagerAppTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The pipe path depends on TCCS_CONFIG, so the tests must run with the same environment the
     * comm service was started with.
     */
    static final String PIPE = "/tmp/" + System.getenv("TCCS_CONFIG") + "_TcMEM";
    private Process tccs;
    private File log;

    @Before
    public void startTccs() throws Exception
    {
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcModelEventManager\" initialize=\"true\"/></tccsapps></tccsconfig>");
        TestTccs.environment("Local", 1, "<service type=\"tcserver\" endpoint=\"http://localhost/tc\"/>");
        log = tmp.newFile();
        tccs = TestTccs.start(tmp.getRoot(), log, "TcMEM Server pipe");
    }

    @After
    public void stopTccs() throws Exception
    {
        TestTccs.stop(tccs);
    }

    @Test
    public void clientsOfOneServerShareEvents() throws Exception
    {
        TcMEMConnection a = new TcMEMConnection();
        TcMEMConnection b = new TcMEMConnection();
        TcMEMConnection other = new TcMEMConnection();
        // The status check passes before any client is registered.
        assertEquals(TcMEMConnection.TCMEM_CONNECTION_STATUS_CHECK_OK, a.getStatus());
        // registerClient returns the clients registered under the same server ID: A alone first,
        // then A and B, while C under server T is kept separate.
        assertEquals(Arrays.asList("A"), a.registerClient("S", "A", "de_DE"));
        assertEquals(Arrays.asList("A", "B"), b.registerClient("S", "B", null));
        assertEquals(Arrays.asList("C"), other.registerClient("T", "C", null));
        assertEquals(Arrays.asList("A", "B"), a.getSharedClients());

        // putEvents returns the clients of the sender's server ID; both events are queued in
        // order.
        assertEquals(Arrays.asList("A", "B"), a.putEvents("<e1/>", "p1"));
        a.putEvents("<e2/>", "p2");
        List<String> shared = new ArrayList<String>();
        // B receives e1 then e2 joined into one string, and the list it passes in is filled with
        // the sharing clients.
        assertEquals("<e1/><e2/>", b.getEvents(shared, "g1"));
        assertEquals(Arrays.asList("A", "B"), shared);
        // The queue is drained by the previous read, the sender doesn't receive its own events,
        // and a client under another server ID receives none.
        assertEquals("", b.getEvents(null, "g2"));
        assertEquals("", a.getEvents(null, "g3"));
        assertEquals("", other.getEvents(null, "g4"));

        // Unregistering returns the clients still registered under the server ID.
        assertEquals(Arrays.asList("B"), a.unregisterClient());
        assertEquals(Arrays.asList("B"), b.getSharedClients());
        b.unregisterClient();
        other.unregisterClient();
    }

    @Test
    public void errorsReachTheClient() throws Exception
    {
        TcMEMConnection a = new TcMEMConnection();
        try
        {
            // A call made before registering is refused with a protocol error.
            a.getEvents(null, "before");
            fail("not registered");
        }
        catch (TcMEMProtocolException expected)
        {
        }
        TcMEMConnection twin = new TcMEMConnection();
        // twin registers the same server and client IDs as a and then unregisters, which removes A
        // on the server while a still believes it is registered; a's next call fails with code
        // 1100.
        a.registerClient("S", "A", null);
        twin.registerClient("S", "A", null);
        twin.unregisterClient();
        try
        {
            a.getSharedClients();
            fail("unregistered on the server");
        }
        catch (TcMEMRuntimeException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("1100: The client A is not registered under the server ID S"));
        }

        File moved = new File(PIPE + ".moved");
        // With the pipe moved away the connection constructor must fail; finally moves it back so
        // the stop after the test still finds it.
        new File(PIPE).renameTo(moved);
        try
        {
            new TcMEMConnection();
            fail("connected without a comm service");
        }
        catch (TcMEMConnectionException expected)
        {
        }
        finally
        {
            moved.renameTo(new File(PIPE));
        }

        // the example client, run without the native binding's library path
        Process noBinding = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "../examples/EventClient.java").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child can't block on a full output pipe.
        String out = new String(noBinding.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, noBinding.waitFor());
        assertTrue(out, out.contains("TcMEMConnectionException") && out.contains("could not be loaded"));
    }

    static int errorOf(FCCMessage reply)
    {
        // Asserts the reply is an error, then reads the error code as the first int of its
        // payload.
        assertEquals(FCCMessage.TYPE_ERROR, reply.getTypeID());
        return reply.getInt();
    }

    @Test
    public void answersAdminMessages() throws Exception
    {
        AdminClient admin = new AdminClient(PIPE);
        String home = System.getenv("TCCS_CONFIG_HOME");
        // Message 15 with version 10 and the matching config home succeeds, version 9 gets error
        // 111, and another home gets 112.
        assertEquals(FCCMessage.TYPE_SUCCESS, admin.ask(15, AdminClient.version(10, home)).getTypeID());
        assertEquals(111, errorOf(admin.ask(15, AdminClient.version(9, home))));
        assertEquals(112, errorOf(admin.ask(15, AdminClient.version(10, "/elsewhere"))));
        // The text reply to 1028 lists the versions of the three components and an uptime.
        String hello = admin.text(1028);
        assertTrue(hello, hello.contains("TcModelEventManager/12.2(20190515)") && hello.contains("TcProxyClient/12.2")
            && hello.contains("TcCommService/12.2") && hello.contains("online for"));
        // Message 6 with an empty payload succeeds; badFramesAreRefused uses the same probe.
        assertEquals(FCCMessage.TYPE_SUCCESS, admin.ask(6, new byte[0]).getTypeID());
        assertTrue(admin.text(1030).contains("TcMEMPipeAcceptor status"));
        assertTrue(admin.text(1029).contains("TcMEMRxPipeProcessor"));
        // The reply to 1031 ends with the config home joined to TCCS_CONFIG.
        assertTrue(admin.text(1031).endsWith(new File(home, System.getenv("TCCS_CONFIG")).getPath()));
        // An unknown message number gets error 100.
        assertEquals(100, errorOf(admin.ask(999, new byte[0])));

        // A request to 1026 is sent as a DATA message followed by an EOF message; the answer comes
        // back as DATA carrying the Local environment's listing, then an EOF of its own.
        admin.send(1026, FCCMessage.TYPE_DATA, "getEnv".getBytes(StandardCharsets.UTF_8));
        admin.send(1026, FCCMessage.TYPE_EOF, new byte[0]);
        String envs = new String(admin.reply().getBytes(), StandardCharsets.UTF_8);
        assertTrue(envs, envs.startsWith("envName=Local") && envs.contains("NumberOfProperties=2")
            && envs.contains("endpoint=http://localhost/tc"));
        assertEquals(FCCMessage.TYPE_EOF, admin.reply().getTypeID());
    }

    @Test
    public void softStopWaitsForIdleAndStopEndsTccs() throws Exception
    {
        TcMEMConnection client = new TcMEMConnection();
        client.registerClient("S", "busy", null);
        AdminClient admin = new AdminClient(PIPE);
        // Soft stop is refused with 801 while a client is registered; once it unregisters, the
        // same message stops the service and the process exits.
        assertEquals(801, errorOf(admin.ask(1033, new byte[0])));
        client.unregisterClient();
        assertTrue(admin.text(1033).contains("stopped"));
        assertTrue(tccs.waitFor(40, TimeUnit.SECONDS));

        // The service has just exited, so a new one is started before message 1034 kills it.
        stopTccs();
        startTccs();
        assertTrue(new AdminClient(PIPE).text(1034).contains("killed"));
        assertTrue(tccs.waitFor(40, TimeUnit.SECONDS));
    }

    @Test
    public void badFramesAreRefused() throws Exception
    {
        AdminClient admin = new AdminClient(PIPE);
        // Sequence number 5 out of order gets error 106, and a frame with sequence 1 is then
        // accepted.
        admin.seq = 5;
        assertEquals(106, errorOf(admin.ask(6, new byte[0])));
        admin.seq = 1;
        assertEquals(FCCMessage.TYPE_SUCCESS, admin.ask(6, new byte[0]).getTypeID());

        admin.out.clear();
        // The frame the assertion calls out of sync is written straight to the pipe, and reply()
        // must return null for it.
        admin.out.putInt(0x12345678).putLong(0).flip();
        admin.pipe.write(admin.out);
        assertNull("out of sync frame answered", admin.reply());

        AdminClient negative = new AdminClient(PIPE);
        negative.out.clear();
        // The header is laid out as SYNC, message 6, two zero shorts and a payload length of -5;
        // the negative length must get no reply.
        negative.out.putShort(FCCMessage.SYNC).putShort((short) 6).putShort((short) 0).putShort((short) 0).putInt(-5).flip();
        negative.pipe.write(negative.out);
        assertNull("negative payload answered", negative.reply());
    }
}
