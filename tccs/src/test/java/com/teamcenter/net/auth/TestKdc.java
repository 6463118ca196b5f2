package com.teamcenter.net.auth;

import com.teamcenter.net.TestTccs;
import com.teamcenter.stubs.Challenge;
import com.teamcenter.stubs.WebTier;

import java.io.File;
import java.net.ServerSocket;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A KDC (Apache Kerby) for realm EXAMPLE.COM with the user alice (password wonder) and the service
 * HTTP/localhost, whose keytab the web-tier stand-in accepts Negotiate with; and the comm service's
 * config naming its krb5.conf.
 */
public final class TestKdc
{
    public static final String REALM = "EXAMPLE.COM";

    public final SimpleKdcServer kdc;
    public final File krb5conf;
    public final WebTier web;
    public final File keytab;

    public TestKdc(File dir) throws Exception
    {
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        try (ServerSocket socket = new ServerSocket(0))
        {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice", "wonder");
        keytab = new File(dir, "http.keytab");
        kdc.createAndExportPrincipals(keytab, "HTTP/localhost");
        krb5conf = new File(dir, "krb5.conf");
        System.setProperty("java.security.krb5.conf", krb5conf.getPath());
        web = new WebTier(0, "/tc");
        web.setChallenge(new Challenge("Negotiate", "HTTP/localhost@" + REALM, keytab.getPath(), ""));
    }

    /** tccs.xml with the server proxy and Kerberos on with this KDC's krb5.conf. */
    public void config() throws Exception
    {
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcServerProxy\" initialize=\"true\"/></tccsapps>"
            + "<kerberosconfig><enabled value=\"true\"/><krb5path value=\"" + krb5conf + "\"/></kerberosconfig></tccsconfig>");
    }

    /** A URL of the web tier in the comm service's own login mode (a /tccs path), where it answers challenges. */
    public String url()
    {
        return "http://localhost:" + web.getPort() + "/tc/tccs/negotiate";
    }

    public void stop() throws Exception
    {
        web.stop();
        kdc.stop();
    }
}
