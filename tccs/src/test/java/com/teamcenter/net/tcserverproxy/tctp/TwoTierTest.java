/*
 * Runs a comm service process with four 2-tier environments: multi-server, single-server,
 * prelaunched, and one whose start script sleeps 4 seconds before running the usual one. Login and
 * query requests go through TcServerRequest. Each server reply ends with a "served-by" line that
 * carries the serving process's PID, and servedBy, alive and awaitGone use it to check which
 * process answered and that processes end. stopTccs sends an admin request over the proxy pipe
 * while the process is alive, then calls TestTccs.stop.
 */
package com.teamcenter.net.tcserverproxy.tctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.teamcenter.net.AdminClient;
import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests to 2-tier environments through the server proxy of a started comm service, served by
 * tcserver stand-ins that it starts with the shipped starttcserver.sh.
 */
public class TwoTierTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process tccs;

    @Before
    public void startTccs() throws Exception
    {
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcServerProxy\" initialize=\"true\"/></tccsapps></tccsconfig>");
        // Requires TCCS_HOME; tcroot and tcdata both point at the stubs directory holding
        // tctpservers/starttcserver.sh.
        String tcroot = new File(System.getenv("TCCS_HOME"), "stubs/tcroot").getPath();
        // The element is left open so each environment can add its own attributes before closing
        // it.
        String server = "<service type=\"tcserver\" tcroot=\"" + tcroot + "\" tcdata=\"" + tcroot + "\" tccharencodingset=\"UTF-8\"";
        TestTccs.environment("envs_2Tier", "Multi", 1, server + "/>");
        TestTccs.environment("envs_2Tier", "Single", 2, server + " singleserver=\"true\"/>");
        TestTccs.environment("envs_2Tier", "Pre", 3, server + " prelaunch=\"true\"/>");
        // a tcserver that writes its log line only after the server proxy's first look at the log
        File slow = new File(tmp.newFolder("slow"), "tctpservers/starttcserver.sh");
        slow.getParentFile().mkdirs();
        // The wrapper sleeps 4 seconds, then execs the stub script with the same arguments, so the
        // PID it reports is the one the service started.
        Files.writeString(slow.toPath(), "#!/bin/sh\nsleep 4\nexec " + tcroot + "/tctpservers/starttcserver.sh \"$@\"\n");
        slow.setExecutable(true);
        // The replace swaps every occurrence of tcroot, so both tcroot and tcdata point at the
        // folder above the wrapper's tctpservers directory.
        TestTccs.environment("envs_2Tier", "Slow", 4, server.replace(tcroot, slow.getParentFile().getParent()) + "/>");
        tccs = TestTccs.start(tmp.getRoot(), tmp.newFile(), "TSP Server pipe");
    }

    /** Stopped through the app, which stops the tcservers it started. */
    @After
    public void stopTccs() throws Exception
    {
        if (tccs.isAlive())
        {
            // This is the same admin request that stopEndsTccs expects to end the process.
            new AdminClient("/tmp/" + TestTccs.CONFIG + "_TSP").text(778);
        }
        TestTccs.stop(tccs);
    }

    private static String request(TSPSession session, String env, String service, String operation, String body) throws Exception
    {
        TcServerRequest request = new TcServerRequest(session);
        request.setHeader("Env-Name", env);
        request.setHeader("Service-Name", service);
        request.setHeader("Operation-Name", operation);
        request.setBody(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return request.execute();
    }

    private static String login(TSPSession session, String env, String user) throws Exception
    {
        return request(session, env, "Core-2008-06-Session", "login",
            "<LoginInput username=\"" + user + "\" sessionDiscriminator=\"d\"/>");
    }

    /** The pid of the tcserver that served the reply. */
    private static long servedBy(String reply)
    {
        // Takes the text from "served-by " on and splits it on spaces; the token two places after
        // "served-by" is the PID.
        String[] served = reply.substring(reply.indexOf("served-by ")).split(" ");
        return Long.parseLong(served[2]);
    }

    private static boolean alive(long pid)
    {
        // A PID with no process counts as not alive.
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    private static void awaitGone(long pid) throws Exception
    {
        // Returns at once if the PID no longer exists; otherwise it waits up to 30 seconds and
        // throws on timeout.
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        if (process.isPresent())
        {
            process.get().onExit().get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void serversPerUserDiscriminator() throws Exception
    {
        TSPSession first = new TSPSession();
        String login = login(first, "Multi", "u1");
        assertTrue(login, login.startsWith("logged in: <LoginInput username=\"u1\""));
        long a = servedBy(login);
        // The expected pipe name joins the user, the environment, the user and the discriminator
        // "d", and is followed by a space.
        assertTrue(login, login.contains("TctpTcServer_" + System.getProperty("user.name") + "_Multi_u1_d "));
        String query = request(first, "Multi", "Query", "find", "response_size=3\nresponse_char=k");
        assertTrue(query, query.startsWith("kkk\nserved-by"));
        // A query on the same session reaches the same process as its login.
        assertEquals(a, servedBy(query));

        TSPSession second = new TSPSession();
        long b = servedBy(login(second, "Multi", "u2"));
        // A second user in the multi-server environment gets a separate process.
        assertNotEquals(a, b);
        String slow = login(new TSPSession(), "Slow", "u1");
        // The slow environment still gets its server, even though its script waits 4 seconds
        // before starting it.
        assertTrue(slow, slow.contains("TctpTcServer_" + System.getProperty("user.name") + "_Slow_u1_d "));

        // In the single-server environment, both users are served by one process.
        assertEquals(servedBy(login(new TSPSession(), "Single", "u1")), servedBy(login(new TSPSession(), "Single", "u2")));

        // Once the first session's server is killed, its next request starts a new process.
        ProcessHandle.of(a).get().destroyForcibly();
        awaitGone(a);
        long restarted = servedBy(request(first, "Multi", "Query", "find", "response_size=1"));
        assertNotEquals(a, restarted);
        assertTrue(alive(restarted));

        // shutdownServer on the second session ends the process that served its login.
        new TcServerRequest(second).shutdownServer();
        awaitGone(b);

        long pre = servedBy(request(new TSPSession(), "Pre", "Query", "find", "response_size=1"));
        // ended as bin/tccs -kill ends it
        TestTccs.stop(tccs);
        awaitGone(restarted);
        awaitGone(pre);
        assertFalse(alive(restarted) || alive(pre));
    }

    /** The prelaunched server answers a request whose String body goes with its headers. */
    @Test(timeout = 120000)
    public void prelaunchStartsTheServerWithTheApp() throws Exception
    {
        // With no login, the prelaunched server uses the EmptyDiscr name seen in
        // DiscriminatorTest. The loop checks up to 100 times at 100 ms intervals for a process
        // whose command line contains it.
        String pipe = "TctpTcServer_" + System.getProperty("user.name") + "_Pre_EmptyDiscr";
        long pid = -1;
        for (int i = 0; i < 100 && pid < 0; i++)
        {
            pid = ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(pipe))
                .mapToLong(ProcessHandle::pid).findFirst().orElse(-1);
            Thread.sleep(100);
        }
        assertTrue("no prelaunched server", pid > 0);
        TcServerRequest request = new TcServerRequest(new TSPSession());
        request.setHeader("Env-Name", "Pre");
        request.setHeader("Service-Name", "Query");
        request.setHeader("Operation-Name", "find");
        // The body is set as a String instead of a stream.
        request.setBody("response_size=2\nresponse_char=t");
        String reply = request.execute();
        assertTrue(reply, reply.startsWith("tt\nserved-by"));
        // The request must reach the prelaunched process found above, not a newly started one.
        assertEquals(pid, servedBy(reply));
    }
}
