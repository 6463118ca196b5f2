/*
 * Starts a separate comm service process before each test, with the server proxy and model event
 * manager apps and three environments. The tests drive it over the proxy's admin pipe, through the
 * environment query client and through a model event connection. startTccs writes the config and
 * environments before the process starts, and stopTccs ends it; tests that end the process
 * themselves still go through stopTccs afterwards. errorOf checks that a reply is an error before
 * reading its integer code, and names turns environment lists into their names in order so they
 * can be compared as one string.
 */
package com.teamcenter.net.tcserverproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.net.AdminClient;
import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcmodeleventmanager.client.TcMEMConnection;
import com.teamcenter.net.tcserverproxy.admin.Environment;
import com.teamcenter.net.tcserverproxy.admin.EnvironmentInfo;
import com.teamcenter.net.tcserverproxy.client.TSPConnectionException;
import com.teamcenter.net.tcserverproxy.client.TSPException;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server proxy app in a comm service started as its users start it (TCCS_CONFIG and
 * TCCS_CONFIG_HOME come from the build), driven through the client libraries and a pipe client.
 */
public class TcServerProxyAppTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path is built from the TCCS_CONFIG environment variable, so the tests only find the pipe
     * when the build sets it; if the variable is unset, string concatenation puts "null" into the
     * path.
     */
    static final String PIPE = "/tmp/" + System.getenv("TCCS_CONFIG") + "_TSP";
    private Process tccs;
    private File log;

    @Before
    public void startTccs() throws Exception
    {
        // Both apps are initialized because two stop tests register a model event client and the
        // echo check addresses TcMEM by name.
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcServerProxy\" initialize=\"true\"/>"
            + "<tccsappconfig name=\"TcModelEventManager\" initialize=\"true\"/></tccsapps></tccsconfig>");
        // Local and Next share one install UID so that the installUID filter in environmentQueries
        // matches two environments, and Next keeps a query string in its endpoint to show it comes
        // back unchanged.
        environment("Local", 1, "http://localhost:7001/tc", "12.2", "LOCAL-UID");
        environment("Old", 2, "http://127.0.0.1:7002/tc", "11.2", "OLD-UID");
        environment("Next", 3, "http://127.0.0.1:7003/tc?site=2", "12.3", "LOCAL-UID");
        log = tmp.newFile();
        tccs = TestTccs.start(tmp.getRoot(), log, "TSP Server pipe", "TcMEM Server pipe");
    }

    /**
     * Builds one tcserver service element from the given values; they are inserted without XML
     * escaping, so they must not contain quotes.
     */
    private static void environment(String name, int index, String endpoint, String version, String uid) throws Exception
    {
        TestTccs.environment(name, index, "<service type=\"tcserver\" endpoint=\"" + endpoint + "\" version=\"" + version
            + "\" installuid=\"" + uid + "\"/>");
    }

    @After
    public void stopTccs() throws Exception
    {
        TestTccs.stop(tccs);
    }

    @Test
    public void adminMessagesAreAnswered() throws Exception
    {
        AdminClient admin = new AdminClient(PIPE);
        // The reply must name the first three components at 12.2 and FMSUtil at any version, and
        // must also contain the uptime phrase.
        String hello = admin.text(772);
        for (String component : new String[] { "TcServerProxy/12.2(", "TcProxyClient/12.2(", "TcCommService/12.2(", "FMSUtil/" })
        {
            assertTrue(hello, hello.contains(component));
        }
        assertTrue(hello, hello.contains("online for"));
        assertTrue(admin.text(773).contains("TSPPipeAcceptor status"));
        assertTrue(admin.text(774).contains("TSPPRxPipeProcessor"));
        // The reply must end with TCCS_CONFIG_HOME joined with TCCS_CONFIG; for example, a home of
        // /h and a config of c give /h/c.
        assertTrue(admin.text(775).endsWith(new File(System.getenv("TCCS_CONFIG_HOME"), System.getenv("TCCS_CONFIG")).getPath()));
        assertEquals("Reconfiguration is successful.", admin.text(776));

        // The payload is an app name and a text, each followed by a NUL byte. The TSP app echoes
        // the text back, while the same payload naming TcMEM gets an error reply with code -1.
        FCCMessage echo = admin.ask(771, "TSP\0hello\0".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", new String(echo.getBytes(), StandardCharsets.UTF_8));
        assertEquals(-1, errorOf(admin.ask(771, "TcMEM\0hello\0".getBytes(StandardCharsets.UTF_8))));
        // an exception without a client code of its own reaches the client as 1000
        assertEquals(1000, errorOf(admin.ask(999, new byte[0])));

        String home = System.getenv("TCCS_CONFIG_HOME");
        // Version 10 with the real home succeeds. Version 9, or a different home, each get the
        // proxy's connection exception code, and the reply text names the value that did not
        // match.
        assertEquals(FCCMessage.TYPE_SUCCESS, admin.ask(15, AdminClient.version(10, home)).getTypeID());
        FCCMessage badVersion = admin.ask(15, AdminClient.version(9, home));
        assertEquals(TcServerRequest.TSP_CONNECTIONEXCEPTION_CODE, errorOf(badVersion));
        assertTrue(new String(badVersion.getBytes(), StandardCharsets.UTF_8).contains("version does not match"));
        FCCMessage badHome = admin.ask(15, AdminClient.version(10, "/elsewhere"));
        assertEquals(TcServerRequest.TSP_CONNECTIONEXCEPTION_CODE, errorOf(badHome));
        assertTrue(new String(badHome.getBytes(), StandardCharsets.UTF_8).contains("(/elsewhere) does not match"));
    }

    @Test
    public void softStopWaitsForIdleThenStops() throws Exception
    {
        TcMEMConnection busy = new TcMEMConnection();
        busy.registerClient("S", "A", null);
        // While a model event client is registered, this request is refused with code 801. After
        // unregistering, the same request reports "stopped" and the process must exit within 30
        // seconds.
        assertEquals(801, errorOf(new AdminClient(PIPE).ask(777, new byte[0])));
        busy.unregisterClient();
        assertTrue(new AdminClient(PIPE).text(777).contains("stopped"));
        assertTrue(tccs.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void stopEndsTccs() throws Exception
    {
        // The client is never unregistered, so the "killed" reply shows that this request ends the
        // process even with a client connected.
        new TcMEMConnection().registerClient("S", "A", null);
        assertTrue(new AdminClient(PIPE).text(778).contains("killed"));
        assertTrue(tccs.waitFor(30, TimeUnit.SECONDS));
        // The assertion only fails if the pipe is still there and readable while the process is
        // still alive; once the process has exited, the conjunction is false.
        assertFalse(new File(PIPE).exists() && new File(PIPE).canRead() && tccs.isAlive());
    }

    @Test
    public void environmentQueries() throws Exception
    {
        // Names come back in the order Local, Old, Next.
        assertEquals("[Local, Old, Next]", names(new EnvironmentInfo().getEnvironments()));
        Environment old = new EnvironmentInfo().getEnvironment("Old");
        assertEquals("http://127.0.0.1:7002/tc", old.getService("tcserver").getProperty("endpoint"));
        assertEquals(2, old.getIndex());
        assertEquals("http://127.0.0.1:7003/tc?site=2", new EnvironmentInfo().getEnvironment("Next").getService("tcserver").getProperty("endpoint"));
        assertNull(new EnvironmentInfo().getEnvironment("Nope"));

        // In version patterns, "12.*" matches 12.2 and 12.3, "*" matches all, and "|" separates
        // alternatives. A bare "12" matches none, so a pattern is not a prefix match. An
        // "installUID:" term after an empty alternative selects by install UID, which Local and
        // Next share.
        assertEquals("[Local, Next]", names(new EnvironmentInfo().getEnvsForVersion("12.*")));
        assertEquals("[Local, Old, Next]", names(new EnvironmentInfo().getEnvsForVersion("*")));
        assertEquals("[Old]", names(new EnvironmentInfo().getEnvsForVersion("11.2")));
        assertEquals("[Local, Old]", names(new EnvironmentInfo().getEnvsForVersion("11.2|12.2")));
        assertEquals("[]", names(new EnvironmentInfo().getEnvsForVersion("12")));
        assertEquals("[Local, Next]", names(new EnvironmentInfo().getEnvsForVersion("|installUID:LOCAL-UID")));

        // A URL under an endpoint's path matches that environment, an exact endpoint also matches,
        // and text that is not a URL matches nothing instead of throwing.
        assertEquals("[Local]", names(new EnvironmentInfo().getEnvironmentsForURL("http://localhost:7001/tc/RestServices/x")));
        assertEquals("[Old]", names(new EnvironmentInfo().getEnvironmentsForURL("http://127.0.0.1:7002/tc")));
        assertEquals("[]", names(new EnvironmentInfo().getEnvironmentsForURL("not a url")));
    }

    @Test
    public void noTccsIsAConnectionError() throws Exception
    {
        // Moving the pipe file aside leaves the client without a comm service to reach; the
        // finally block restores it even when fail throws.
        File moved = new File(PIPE + ".moved");
        new File(PIPE).renameTo(moved);
        try
        {
            new EnvironmentInfo().getEnvironments();
            fail("connected without a comm service");
        }
        catch (TSPConnectionException expected)
        {
        }
        finally
        {
            moved.renameTo(new File(PIPE));
        }
    }

    /** Each request exception of the app reaches the client as the client exception of its name. */
    @Test
    public void exceptionCodesMapToClientExceptions() throws Exception
    {
        // The app config maps each server-side http exception class name to a numeric code held as
        // a string. Rethrowing that code on the client must produce the exception with the same
        // simple name. fail throws an AssertionError, which is not a TSPException, so the catch
        // cannot swallow it.
        for (String name : new String[] { "TSPConnectionException", "TSPProtocolException", "TSPRuntimeException" })
        {
            String code = TCServerProxyAppConfig.getInstance().getExceptionCode("com.teamcenter.net.tcserverproxy.http." + name);
            try
            {
                TcServerRequest.throwTcServerJavaBindingException(Integer.parseInt(code));
                fail(name);
            }
            catch (TSPException e)
            {
                assertEquals(name, e.getClass().getSimpleName());
            }
        }
        // A request exception outside the app's http package has no code, so getExceptionCode
        // returns null.
        assertNull(TCServerProxyAppConfig.getInstance().getExceptionCode("com.teamcenter.net.commservice.util.TCCSRequestException"));
    }

    private static String names(List<Environment> environments)
    {
        List<String> names = new ArrayList<String>();
        for (Environment env : environments)
        {
            names.add(env.getName());
        }
        return names.toString();
    }

    /**
     * Asserting the error type first makes a success reply fail the test instead of yielding a
     * meaningless integer.
     */
    static int errorOf(FCCMessage reply)
    {
        assertEquals(FCCMessage.TYPE_ERROR, reply.getTypeID());
        return reply.getInt();
    }
}
