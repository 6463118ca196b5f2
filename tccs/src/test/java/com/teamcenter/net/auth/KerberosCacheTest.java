/*
 * Checks that the comm service answers Negotiate from the user's ticket cache, without any dialog.
 * The cache is named by KRB5CCNAME and holds a ticket got for the test principal beforehand. The
 * service runs in its own process, and no password is passed to it. One test goes straight to the
 * KDC's web tier; the other goes through a forward proxy that challenges with Negotiate before a
 * plain web tier.
 */
package com.teamcenter.net.auth;

import static org.junit.Assert.assertEquals;

import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;
import com.teamcenter.stubs.Challenge;
import com.teamcenter.stubs.ForwardProxy;
import com.teamcenter.stubs.WebTier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.util.Collections;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.client.KrbKdcOption;
import org.apache.kerby.kerberos.kerb.client.KrbOption;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Negotiate of the server and of a forward proxy answered with the ticket of the user's ticket cache (KRB5CCNAME), without a dialog. */
public class KerberosCacheTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestKdc kdc;
    private Process tccs;
    private ForwardProxy proxy;
    private WebTier plain;

    @Before
    public void start() throws Exception
    {
        // The ticket is requested with the password here, and only the cache file reaches the
        // service.
        kdc = new TestKdc(tmp.newFolder("kdc"));
        File cache = new File(tmp.getRoot(), "krb5cc_alice");
        KOptions request = new KOptions();
        request.add(KrbOption.CLIENT_PRINCIPAL, "alice@" + TestKdc.REALM);
        request.add(KrbOption.USE_PASSWD, true);
        request.add(KrbOption.USER_PASSWD, "wonder");
        request.add(KrbKdcOption.NOT_FORWARDABLE);
        request.add(KrbKdcOption.NOT_PROXIABLE);
        TgtTicket tgt = kdc.kdc.getKrbClient().requestTgt(request);
        kdc.kdc.getKrbClient().storeTicket(tgt, cache);
        // config drops the environments written before, so it has to run before the environment
        // below is written.
        kdc.config();
        // Port 0 gives free ports; the proxy challenges with the same service principal and keytab
        // as the KDC's web tier.
        proxy = new ForwardProxy(0, new Challenge("Negotiate", "HTTP/localhost@" + TestKdc.REALM, kdc.keytab.getPath(), ""));
        plain = new WebTier(0, "/tc");
        // this machine by its name, which the JVM's proxy selection sends through the proxy
        TestTccs.environment("Proxied", 1, "<service type=\"tcserver\" endpoint=\"http://"
            + java.net.InetAddress.getLocalHost().getHostName() + ":" + plain.getPort() + "/tc\"/>");
        // nonProxyHosts=localhost keeps the first test's direct localhost request off the proxy,
        // while the host-name endpoint still goes through it.
        tccs = TestTccs.start(Collections.singletonMap("KRB5CCNAME", "FILE:" + cache), new String[] { "-Dhttp.proxyHost=localhost",
            "-Dhttp.proxyPort=" + proxy.getPort(), "-Dhttp.nonProxyHosts=localhost" }, tmp.getRoot(), tmp.newFile(), "TSP Server pipe");
    }

    @After
    public void stop() throws Exception
    {
        TestTccs.stop(tccs);
        kdc.stop();
        proxy.stop();
        plain.stop();
    }

    @Test
    public void ticketCacheAnswersNegotiate() throws Exception
    {
        // response_size=2 with response_char=k must come back as "kk".
        assertEquals("kk", KerberosTest.request(kdc.url()));
    }

    @Test
    public void ticketCacheAnswersTheForwardProxy() throws Exception
    {
        TcServerRequest request = new TcServerRequest(new TSPSession());
        request.setHeader("Env-Name", "Proxied");
        request.setHeader("Use-Callback", "true");
        // Env-Name picks the Proxied environment instead of a URL; two 'p' characters are asked
        // for, so "pp" proves the request passed the proxy's challenge.
        request.setBody(new ByteArrayInputStream("response_size=2\nresponse_char=p".getBytes(StandardCharsets.UTF_8)));
        assertEquals("pp", request.execute());
    }
}
