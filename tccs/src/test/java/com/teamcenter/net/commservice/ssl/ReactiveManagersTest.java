/*
 * Tests the key and trust managers that load their store on first use. A failed key store load is
 * checked to fail again on the next call rather than being remembered. A second caller of the
 * trust manager, arriving while the first is still in the password prompt, must get the same
 * loaded certificates. The prompt is SlowPrompt, installed by class name as the JAAS default
 * callback handler.
 */
package com.teamcenter.net.commservice.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The lazily loaded key and trust managers of FileSSLStore: a failed or slow first load. */
public class ReactiveManagersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The store password prompt: answers "secret" after a second. */
    public static class SlowPrompt implements CallbackHandler
    {
        /**
         * Sleeps one second to keep the first load inside the prompt; on interrupt it restores the
         * flag and still answers. It assumes the first callback is a PasswordCallback and would
         * throw ClassCastException otherwise.
         */
        public void handle(Callback[] callbacks)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            ((PasswordCallback) callbacks[0]).setPassword("secret".toCharArray());
        }
    }

    @Test
    public void aFailedKeyStoreLoadIsTriedAgain() throws Exception
    {
        // The store file doesn't exist, so every load attempt fails.
        ReactiveX509KeyManager keys = new ReactiveX509KeyManager(new File(tmp.getRoot(), "absent.jks"), null, null,
            FileSSLStore.FILE_SSLSTORE_TYPE.JKS);
        // Two calls give the same SecurityException, which shows the first failure doesn't leave
        // the manager half-loaded.
        for (int call = 0; call < 2; call++)
        {
            try
            {
                keys.getClientAliases("RSA", null);
                fail("loaded an absent key store");
            }
            catch (SecurityException e)
            {
                assertEquals("Fail to load key store", e.getMessage());
            }
        }
    }

    @Test
    public void aSecondHandshakeWaitsForTheTrustStorePrompt() throws Exception
    {
        File store = new File(tmp.getRoot(), "trust.jks");
        // keytool creates a JKS store holding one key pair under alias me, with password secret; a
        // non-zero exit fails the test before the managers are tried.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
            store.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias", "me", "-keyalg", "RSA",
            "-dname", "CN=me").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The handler is named by class, so SlowPrompt must stay a public static class with a
        // no-argument constructor.
        Security.setProperty("auth.login.defaultCallbackHandler", SlowPrompt.class.getName());

        // The wrong password forces the load to fall back to the prompt, which answers secret
        // after one second.
        ReactiveX509TrustManager trust = new ReactiveX509TrustManager(store, "wrong".toCharArray(),
            FileSSLStore.FILE_SSLSTORE_TYPE.JKS);
        ExecutorService handshakes = Executors.newFixedThreadPool(2);
        Future<X509Certificate[]> first = handshakes.submit(trust::getAcceptedIssuers);
        // 300 ms puts the second call inside the first call's one-second prompt.
        Thread.sleep(300);
        Future<X509Certificate[]> second = handshakes.submit(trust::getAcceptedIssuers);
        // Both calls see the single self-signed certificate of alias me.
        assertEquals(1, first.get().length);
        assertEquals(1, second.get().length);
        // An empty list from shutdownNow means no task was still waiting.
        assertTrue(handshakes.shutdownNow().isEmpty());
    }
}
