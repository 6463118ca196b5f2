/*
 * Runs the comm service in this JVM and answers its login dialog with a user, password and realm,
 * from which it gets a Kerberos ticket. The KDC and config are set up before the service starts,
 * so the service reads this tccs.xml.
 */
package com.teamcenter.net.auth;

import static org.junit.Assert.assertEquals;

import com.teamcenter.net.Dialogs;
import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Negotiate answered with a Kerberos ticket got for the user and password that the comm service's
 * dialog asks for (no ticket cache here), with the comm service in this JVM (needs a display).
 */
public class KerberosTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestKdc kdc;

    @BeforeClass
    public static void start() throws Exception
    {
        kdc = new TestKdc(tmp.newFolder("kdc"));
        kdc.config();
        TestTccs.startInThisJvm();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        kdc.stop();
    }

    /**
     * Base-Full-Url aims the request at a URL rather than a named environment; the body asks for
     * two copies of one character.
     */
    static String request(String url) throws Exception
    {
        TcServerRequest request = new TcServerRequest(new TSPSession());
        request.setHeader("Base-Full-Url", url);
        request.setBody(new ByteArrayInputStream("response_size=2\nresponse_char=k".getBytes(StandardCharsets.UTF_8)));
        return request.execute();
    }

    @Test
    public void promptedUserGetsATicket() throws Exception
    {
        // execute blocks until the dialog is answered, so it runs on another thread while this
        // thread answers it.
        Future<String> reply = Executors.newSingleThreadExecutor().submit(() -> request(kdc.url()));
        // The texts go into the dialog's editable fields in order: user, password, realm.
        Dialogs.answer("OK", "alice", "wonder", TestKdc.REALM);
        assertEquals("kk", reply.get(60, TimeUnit.SECONDS));
    }
}
