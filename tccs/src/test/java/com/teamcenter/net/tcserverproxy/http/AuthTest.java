/*
 * Starts several local web tiers: three with Basic, Digest and NTLM challenges, plain ones, two
 * with login banners and one over HTTPS. It also starts an NTLM-challenging forward proxy, then
 * runs the comm service inside this JVM so its dialogs can be answered through Dialogs. Requests
 * run on a thread pool through send, because each one waits on a dialog that the test thread
 * answers; reply and failure then wait up to 60 seconds for the result or the thrown TSPException.
 * The stores and the proxy system properties are set before the config and environments are
 * written and the service starts.
 */
package com.teamcenter.net.tcserverproxy.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.net.Dialogs;
import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcserverproxy.client.CredentialProvider;
import com.teamcenter.net.tcserverproxy.client.CredentialsUnavailableException;
import com.teamcenter.net.tcserverproxy.client.DefaultCredentialProvider;
import com.teamcenter.net.tcserverproxy.client.TSPException;
import com.teamcenter.net.tcserverproxy.client.TSPProtocolException;
import com.teamcenter.net.tcserverproxy.client.TSPRuntimeException;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;
import com.teamcenter.stubs.Challenge;
import com.teamcenter.stubs.ForwardProxy;
import com.teamcenter.stubs.WebTier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Challenges, the login banner and a trust store password on the way of forwarded requests, with
 * the comm service running in this JVM so that its dialogs can be answered here (needs a display).
 */
public class AuthTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A cached pool gives each pending request its own thread while a dialog is open on the test
     * thread.
     */
    private static final ExecutorService CLIENTS = Executors.newCachedThreadPool();
    private static WebTier basic, digest, ntlm, plain, banner, banner2, secure;
    private static ForwardProxy proxy;

    @BeforeClass
    public static void startTccs() throws Exception
    {
        // Port 0 in web means any free port, read later through getPort.
        basic = web(new Challenge("Basic", "tc", "secret", ""));
        digest = web(new Challenge("Digest", "tc", "secret", ""));
        ntlm = web(new Challenge("NTLM", "tc", "secret", "DOM"));
        plain = web(null);
        banner = web(null);
        banner.setBanner("<b>Authorized use only</b>");
        banner2 = web(null);
        banner2.setBanner("Second banner");
        // The proxy also takes a free port, and its challenge credentials are the ones
        // forwardProxyAsksTheClientOrTheDialog types into the dialogs.
        proxy = new ForwardProxy(0, new Challenge("NTLM", "dummyuser", "111", "DOM"));

        File server = keytool("server.jks", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost");
        File cert = new File(tmp.getRoot(), "server.cer");
        keytool("server.jks", "-exportcert", "-alias", "server", "-file", cert.getPath());
        File trust = keytool("trust.jks", "-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath());
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(server))
        {
            ks.load(in, "secret".toCharArray());
        }
        // The web tier uses only the server key: null trust managers and no client authentication.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        secure = new WebTier(0, "/tc", ssl, false);

        // Plain HTTP goes through the forward proxy while localhost bypasses it, so only the
        // Proxied environment, addressed by host name, passes through the proxy.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(proxy.getPort()));
        System.setProperty("http.nonProxyHosts", "localhost");
        // The configured truststore password differs from the store's "secret", which is what gets
        // wrongTrustStorePasswordIsAskedFor its password dialog.
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcServerProxy\" initialize=\"true\"/></tccsapps>"
            + "<httpconfig><truststore value=\"" + trust + "\"/><truststorepassword value=\"wrong\"/></httpconfig></tccsconfig>");
        // this machine by its name, which the JVM's proxy selection sends through the proxy (unlike loopback names)
        String host = java.net.InetAddress.getLocalHost().getHostName();
        TestTccs.environment("Proxied", 1, "<service type=\"tcserver\" endpoint=\"http://" + host + ":" + plain.getPort() + "/tc\"/>");
        TestTccs.environment("Banner", 2, "<service type=\"tcserver\" endpoint=\"http://localhost:" + banner.getPort() + "/tc\"/>");
        TestTccs.environment("Banner2", 3, "<service type=\"tcserver\" endpoint=\"http://localhost:" + banner2.getPort() + "/tc\"/>");
        TestTccs.environment("Secure", 4, "<service type=\"tcserver\" endpoint=\"https://localhost:" + secure.getPort() + "/tc\"/>");
        // The service starts last, after the system properties, stores and environments are in
        // place.
        TestTccs.startInThisJvm();
    }

    @AfterClass
    public static void stopServers()
    {
        for (WebTier tier : new WebTier[] { basic, digest, ntlm, plain, banner, banner2, secure })
        {
            tier.stop();
        }
        proxy.stop();
    }

    private static WebTier web(Challenge challenge) throws Exception
    {
        // A null challenge leaves the tier without authentication.
        WebTier tier = new WebTier(0, "/tc");
        tier.setChallenge(challenge);
        return tier;
    }

    /**
     * Runs the JDK's keytool with the given arguments plus the store path, the JKS type and
     * "secret" for both passwords, and fails on a non-zero exit. It returns the store file whether
     * the command writes to it or only reads from it.
     */
    private static File keytool(String store, String... args) throws Exception
    {
        File ks = new File(tmp.getRoot(), store);
        java.util.List<String> command = new java.util.ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(java.util.Arrays.asList(args));
        command.addAll(java.util.Arrays.asList("-keystore", ks.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret"));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return ks;
    }

    private static Future<String> send(TSPSession session, CredentialProvider provider, String... headers)
    {
        // Headers come as alternating name and value pairs, so an odd count would index past the
        // array inside the task. The body asks for a reply of 4 "y" characters, which is why
        // successful replies are "yyyy". A null provider leaves the request's own default in
        // place.
        return CLIENTS.submit(() -> {
            TcServerRequest request = new TcServerRequest(session);
            for (int i = 0; i < headers.length; i += 2)
            {
                request.setHeader(headers[i], headers[i + 1]);
            }
            if (provider != null)
            {
                request.setProxyCredentialProvider(provider);
            }
            request.setBody(new ByteArrayInputStream("response_size=4\nresponse_char=y".getBytes(StandardCharsets.UTF_8)));
            return request.execute();
        });
    }

    private static String reply(Future<String> reply) throws Exception
    {
        return reply.get(60, TimeUnit.SECONDS);
    }

    /**
     * The task's exception arrives wrapped in an ExecutionException, and its cause is cast to
     * TSPException, so a cause of another type throws ClassCastException. The AssertionError from
     * fail is not caught here and propagates.
     */
    private static TSPException failure(Future<String> reply) throws Exception
    {
        try
        {
            reply.get(60, TimeUnit.SECONDS);
            fail("no error");
            return null;
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            return (TSPException) e.getCause();
        }
    }

    @Test
    public void serverChallengesAreAnsweredInTheLoginDialog() throws Exception
    {
        // For each scheme, the first request on a fresh session opens the login dialog, answered
        // with tc and secret plus the DOM domain only for NTLM. A second request on the same
        // session must succeed with no dialog showing.
        for (WebTier tier : new WebTier[] { basic, digest, ntlm })
        {
            TSPSession session = new TSPSession();
            String url = "http://localhost:" + tier.getPort() + "/tc/tccs/login";
            Future<String> first = send(session, null, "Base-Full-Url", url);
            Dialogs.answer("OK", "tc", "secret", tier == ntlm ? "DOM" : "");
            assertEquals("yyyy", reply(first));
            assertEquals("yyyy", reply(send(session, null, "Base-Full-Url", url)));
            assertFalse(Dialogs.anyShowing());
        }
        // Cancelling the dialog leaves the server's 401 as a TSPProtocolException whose message
        // carries the status.
        Future<String> cancelled = send(new TSPSession(), null, "Base-Full-Url", "http://localhost:" + basic.getPort() + "/tc/tccs/login");
        Dialogs.answer("Cancel");
        TSPException e = failure(cancelled);
        assertTrue(e.getMessage(), e instanceof TSPProtocolException && e.getMessage().contains("401"));
    }

    @Test
    public void forwardProxyAsksTheClientOrTheDialog() throws Exception
    {
        // With Use-Callback true and a German DefaultCredentialProvider, the dialog's confirm
        // button is "Anmelden"; the typed values match the proxy's challenge.
        Future<String> viaLoginDialog = send(new TSPSession(), new DefaultCredentialProvider(Locale.GERMAN), "Env-Name", "Proxied",
            "Use-Callback", "true");
        Dialogs.answer("Anmelden", "dummyuser", "111", "DOM");
        assertEquals("yyyy", reply(viaLoginDialog));

        // A provider that throws CredentialsUnavailableException surfaces as a TSPRuntimeException
        // that carries its message.
        CredentialProvider none = scope -> {
            throw new CredentialsUnavailableException("no credentials here");
        };
        TSPException e = failure(send(new TSPSession(), none, "Env-Name", "Proxied", "Use-Callback", "true"));
        assertTrue(e.getMessage(), e instanceof TSPRuntimeException && e.getMessage().contains("no credentials here"));

        // With Use-Callback false and no provider, the comm service asks through its own dialog,
        // confirmed with "OK".
        Future<String> viaTccs = send(new TSPSession(), null, "Env-Name", "Proxied", "Use-Callback", "false");
        Dialogs.answer("OK", "dummyuser", "111", "DOM");
        assertEquals("yyyy", reply(viaTccs));
    }

    @Test
    public void loginBannerShowsOncePerUri() throws Exception
    {
        // headers[1] holds the environment name and is replaced below to reach the second banner
        // tier.
        String[] headers = { "Env-Name", "Banner", "SessionID", "TcSSUniqueSessionID", "Service-Name", "S", "Operation-Name", "O" };
        Future<String> first = send(new TSPSession(), null, headers);
        Dialogs.answer("I agree");
        assertEquals("yyyy", reply(first));
        // A new session gets no banner, so the acceptance from the first request is not tied to
        // the session.
        assertEquals("yyyy", reply(send(new TSPSession(), null, headers)));
        assertFalse(Dialogs.anyShowing());

        // Banner2 is a different URI, so its banner shows again, and choosing "Exit" fails the
        // request with a TSPRuntimeException.
        headers[1] = "Banner2";
        Future<String> declined = send(new TSPSession(), null, headers);
        Dialogs.answer("Exit");
        TSPException e = failure(declined);
        assertTrue(e.getMessage(), e instanceof TSPRuntimeException && e.getMessage().contains("banner was not accepted"));
    }

    @Test
    public void wrongTrustStorePasswordIsAskedFor() throws Exception
    {
        Future<String> secureReply = send(new TSPSession(), null, "Env-Name", "Secure");
        // Answering the password dialog with "secret" replaces the configured wrong password and
        // lets the HTTPS request through.
        Dialogs.answer("OK", "secret");
        assertEquals("yyyy", reply(secureReply));
    }
}
