/*
 * Checks PKCS7Signature against a comm service started in its own process with the server proxy
 * app on. With a key store configured, each message must come back as PEM-wrapped PKCS#7 whose
 * signer certificate is the key store's and which verifies over the message's UTF-8 bytes. Without
 * one, each message must fail with a TSPException. Each test calls startTccs itself, and stopTccs
 * ends the process after it.
 */
package com.teamcenter.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teamcenter.net.TestTccs;
import com.teamcenter.net.tcserverproxy.client.TSPException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PKCS7Signature against the server proxy of a started comm service, signing with httpconfig's key store. */
public class SignatureTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process tccs;

    /**
     * The httpconfig text is spliced inside the httpconfig element, so an empty string starts the
     * service with no key store at all.
     */
    private void startTccs(String httpconfig) throws Exception
    {
        TestTccs.config("<tccsconfig><tccsapps><tccsappconfig name=\"TcServerProxy\" initialize=\"true\"/></tccsapps>"
            + "<httpconfig><allowuntrustedcertificates value=\"true\"/>" + httpconfig + "</httpconfig></tccsconfig>");
        TestTccs.environment("Local", 1, "<service type=\"tcserver\" endpoint=\"http://localhost/tc\"/>");
        // The service runs with user.home in the temporary folder and logs to a fresh file; start
        // returns once "TSP Server pipe" is logged or its polling runs out.
        tccs = TestTccs.start(tmp.getRoot(), tmp.newFile(), "TSP Server pipe");
    }

    @After
    public void stopTccs() throws Exception
    {
        TestTccs.stop(tccs);
    }

    @Test
    public void signsEachMessageWithTheUsersKey() throws Exception
    {
        File ks = new File(tmp.getRoot(), "user.jks");
        // The JDK's own keytool makes an RSA key pair in a JKS store; it must exit with 0 before
        // the service is started to read that store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
            ks.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias", "user", "-keyalg", "RSA",
            "-dname", "CN=Test User").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        startTccs("<keystore value=\"" + ks + "\"/><keystorepassword value=\"secret\"/>");

        // A single message gives one object, and several give an array in argument order; the
        // Locale constructor must not change the result.
        Object one = new PKCS7Signature().sign("hello");
        verify("hello", (String) one);
        Object[] two = new PKCS7Signature(Locale.GERMANY).sign("first", "second");
        assertEquals(2, two.length);
        verify("first", (String) two[0]);
        verify("second", (String) two[1]);
    }

    private static void verify(String message, String pem) throws Exception
    {
        assertTrue(pem, pem.startsWith("-----BEGIN PKCS7-----") && pem.endsWith("-----END PKCS7-----"));
        // "-----BEGIN PKCS7-----" is 21 characters and "-----END PKCS7-----" is 19, so the
        // substring is the Base64 body; the MIME decoder skips its line breaks.
        byte[] der = Base64.getMimeDecoder().decode(pem.substring(21, pem.length() - 19));
        // The signature is checked as detached, with the content supplied separately from the DER.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(message.getBytes(StandardCharsets.UTF_8)), der);
        // Only the first signer is checked, and only against the certificate that matches its
        // identifier.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertEquals("CN=Test User", cert.getSubject().toString());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    @Test
    public void withoutAKeyEachMessageFails() throws Exception
    {
        startTccs("");
        // With several messages, each failure is returned as an array element; the single-message
        // call below throws instead.
        Object[] two = new PKCS7Signature().sign("first", "second");
        assertTrue(two[0] instanceof TSPException && two[1] instanceof TSPException);
        assertTrue(((TSPException) two[0]).getMessage().contains("No signing key"));
        try
        {
            new PKCS7Signature().sign("alone");
            fail("signed without a key");
        }
        catch (TSPException e)
        {
            assertTrue(e.getMessage().contains("No signing key"));
        }
    }
}
