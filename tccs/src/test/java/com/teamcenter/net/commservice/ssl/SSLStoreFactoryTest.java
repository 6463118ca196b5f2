/*
 * Checks which SSLStore SSLStoreFactory.getNewInstance picks for each kind of httpconfig. storeFor
 * clears the configuration singleton, writes a tccs.xml with the given httpconfig, parses it and
 * returns the simple class name of the store, or null when none is made. keyStore creates a real
 * JKS file with keytool and returns the XML that points both the key store and the trust store at
 * it.
 */
package com.teamcenter.net.commservice.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teamcenter.net.commservice.TCCSConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SSLStoreFactory's choice of store for each httpconfig case. */
public class SSLStoreFactoryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Object storeFor(String httpconfig) throws Exception
    {
        // Clearing the singleton makes each storeFor call parse its own tccs.xml.
        Field f = TCCSConfiguration.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        File cfg = tmp.newFolder();
        // App X is only there to satisfy the required tccsapps and tccsappconfig elements.
        Files.writeString(new File(cfg, "tccs.xml").toPath(), "<tccsconfig><tccsapps><tccsappconfig name=\"X\"/></tccsapps>"
            + "<httpconfig>" + httpconfig + "</httpconfig></tccsconfig>");
        TCCSConfiguration.getInstance().parseTCCSConfig(cfg.getPath());
        SSLStore store = SSLStoreFactory.getNewInstance();
        return store == null ? null : store.getClass().getSimpleName();
    }

    private String keyStore(String name) throws Exception
    {
        File ks = new File(tmp.getRoot(), name);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
            ks.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias", "me", "-keyalg", "RSA",
            "-dname", "CN=me").inheritIO().start();
        assertEquals(0, p.waitFor());
        // The same file serves as both key store and trust store, with password secret.
        return "<keystore value=\"" + ks + "\"/><keystorepassword value=\"secret\"/>"
            + "<truststore value=\"" + ks + "\"/><truststorepassword value=\"secret\"/>";
    }

    @Test
    public void choosesTheStoreFromHttpConfig() throws Exception
    {
        String both = keyStore("store.jks");
        // Splitting at the truststore element gives the key-store elements and the trust-store
        // elements separately.
        String keyOnly = both.substring(0, both.indexOf("<truststore"));
        String trustOnly = both.substring(both.indexOf("<truststore"));
        String untrusted = "<allowuntrustedcertificates value=\"true\"/>";

        // Allowing untrusted certificates picks AlwaysTrustFileSSLStore, with or without a key
        // store.
        assertEquals("AlwaysTrustFileSSLStore", storeFor(untrusted));
        assertEquals("AlwaysTrustFileSSLStore", storeFor(untrusted + keyOnly));
        // An empty httpconfig picks BrowserSSLStore, whereas a trust store, alone or with a key
        // store, picks FileSSLStore.
        assertEquals("BrowserSSLStore", storeFor(""));
        assertEquals("FileSSLStore", storeFor(trustOnly));
        assertEquals("FileSSLStore", storeFor(both));
        // No store is made for a key store without a trust store, for sslEnabled false, or for a
        // trust store file that doesn't exist.
        assertNull(storeFor(keyOnly));
        assertNull(storeFor("<sslEnabled value=\"false\"/>"));
        assertNull(storeFor("<truststore value=\"" + new File(tmp.getRoot(), "absent.jks") + "\"/>"));
    }
}
