/*
 * Builds fresh stores for each test: a server key for CN=localhost, a client key, and a trust
 * store holding both certificates. It then starts an HTTPS web tier and a comm service process
 * configured with a given httpconfig fragment and JVM properties. Each test chooses whether the
 * web tier demands a client certificate and where the service gets its trust and key, then sends
 * one forwarded request whose body asks for "sss". stop ends the service only if it was started,
 * then stops the web tier.
 */
package com.teamcenter.net.tcserverproxy.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcserverproxy.client.TSPConnectionException;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;
import com.teamcenter.stubs.WebTier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Forwarded requests to an HTTPS web tier under each SSL store that httpconfig chooses. */
public class HttpsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File server, client, trust;
    private WebTier web;
    private Process tccs;

    @Before
    public void stores() throws Exception
    {
        // The SAN dns:localhost matches the endpoint host; the client key has no SAN because it is
        // only presented as a client certificate.
        server = keytool("server.jks", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost");
        client = keytool("client.jks", "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=Test User");
        File serverCert = new File(tmp.getRoot(), "server.cer");
        File clientCert = new File(tmp.getRoot(), "client.cer");
        keytool("server.jks", "-exportcert", "-alias", "server", "-file", serverCert.getPath());
        keytool("client.jks", "-exportcert", "-alias", "client", "-file", clientCert.getPath());
        trust = keytool("trust.jks", "-importcert", "-noprompt", "-alias", "server", "-file", serverCert.getPath());
        // trust.jks holds both certificates, so the same file lets the service trust the server
        // and the web tier trust the client.
        keytool("trust.jks", "-importcert", "-noprompt", "-alias", "client", "-file", clientCert.getPath());
    }

    @After
    public void stop() throws Exception
    {
        if (tccs != null)
        {
            TestTccs.stop(tccs);
        }
        web.stop();
    }

    /**
     * Appends the store path, the JKS type and the "secret" passwords to the given arguments, and
     * requires exit code 0.
     */
    private File keytool(String store, String... args) throws Exception
    {
        File ks = new File(tmp.getRoot(), store);
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-keystore", ks.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret"));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return ks;
    }

    private static KeyStore load(File file) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(file))
        {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }

    /** The web tier on HTTPS with the server key, trusting the client certificate when it asks for one. */
    private void startWeb(boolean needClientAuth) throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(load(server), "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(load(trust));
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Trust managers from trust.jks let the web tier accept the client certificate when
        // needClientAuth is true; a null SecureRandom selects the default source.
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        web = new WebTier(0, "/tc", ssl, needClientAuth);
    }

    /**
     * Writes the config with the fragment inside httpconfig and registers the Secure environment
     * at the web tier's port, so startWeb must run first. The extra strings are passed to the
     * started process.
     */
    private void startTccs(String httpconfig, String... properties) throws Exception
    {
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcServerProxy\" initialize=\"true\"/></tccsapps>"
            + "<httpconfig>" + httpconfig + "</httpconfig></tccsconfig>");
        TestTccs.environment("Secure", 1, "<service type=\"tcserver\" endpoint=\"https://localhost:" + web.getPort() + "/tc\"/>");
        tccs = TestTccs.start(properties, tmp.getRoot(), tmp.newFile(), "TSP Server pipe");
    }

    /**
     * Each call uses a new session, and the body asks for three "s" characters, so a successful
     * reply is "sss".
     */
    private static String request() throws Exception
    {
        TcServerRequest request = new TcServerRequest(new TSPSession());
        request.setHeader("Env-Name", "Secure");
        request.setBody(new ByteArrayInputStream("response_size=3\nresponse_char=s".getBytes(StandardCharsets.UTF_8)));
        return request.execute();
    }

    @Test
    public void untrustedCertificatesAllowed() throws Exception
    {
        startWeb(false);
        // The web tier asks for no client certificate, and only the allowuntrustedcertificates
        // setting makes the service accept its self-signed certificate.
        startTccs("<allowuntrustedcertificates value=\"true\"/>");
        assertEquals("sss", request());
    }

    @Test
    public void fileStoresGiveTrustAndTheClientCertificate() throws Exception
    {
        startWeb(true);
        // The web tier requires a client certificate. The httpconfig keystore supplies it, and the
        // truststore supplies trust in the server.
        startTccs("<keystore value=\"" + client + "\"/><keystorepassword value=\"secret\"/>"
            + "<truststore value=\"" + trust + "\"/><truststorepassword value=\"secret\"/>");
        assertEquals("sss", request());
    }

    @Test
    public void jdkTrustAndRuntimeKeyStore() throws Exception
    {
        startWeb(true);
        // The httpconfig is empty, and both stores come only from the standard javax.net.ssl
        // system properties of the service's JVM.
        startTccs("", "-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=secret",
            "-Djavax.net.ssl.keyStore=" + client, "-Djavax.net.ssl.keyStorePassword=secret");
        assertEquals("sss", request());
    }

    @Test
    public void jdkTrustRefusesAnUnknownServer() throws Exception
    {
        startWeb(false);
        // With no store config and no properties, the JDK's default trust store does not hold the
        // generated certificate. The request must therefore fail as a TSPConnectionException whose
        // message says the server could not be reached.
        startTccs("");
        try
        {
            request();
            fail("trusted a self-signed server");
        }
        catch (TSPConnectionException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("could not be reached"));
        }
    }
}
