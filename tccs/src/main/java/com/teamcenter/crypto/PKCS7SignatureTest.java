/*
 * Tests PKCS7Signature.sign: each input byte array should come back as one text block framed by
 * "-----BEGIN PKCS7-----" and "-----END PKCS7-----". signAndTest builds a signer for the given
 * locale, or the JVM default if none is given, signs the batch, and rethrows any element that is
 * not a String. It then checks that there is one output per input. Helpers build single, paired,
 * large random and German-locale batches. The two public tests expect an IllegalArgumentException
 * for a null array and for an array holding a null element.
 */
package com.teamcenter.crypto;

import java.util.Locale;
import java.util.Random;

import junit.framework.TestCase;

public class PKCS7SignatureTest extends TestCase {
    /**
     * Read once when the class loads, so a later Locale.setDefault call does not change the
     * fallback.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    private void signAndTest(final byte[][] messages, Locale locale)
            throws Exception {

        if (locale == null) {
            locale = DEFAULT_LOCALE;
        }

        final PKCS7Signature binding = new PKCS7Signature(locale);

        final Object[] signOutput = binding.sign(messages);

        // PKCS7 TSP binding will always return array with Exceptions or String
        // objects inside.
        assertNotNull(signOutput);
        for (final Object element : signOutput) {
            if (!(element instanceof String)) {
                // Any non-String element is cast to Exception and rethrown, so a signing failure
                // shows up with its own stack trace.
                throw (Exception) element;
            } else {
                assertTrue(element instanceof String);
                assertTrue(((String) element)
                        .startsWith("-----BEGIN PKCS7-----"));
                assertTrue(((String) element).endsWith("-----END PKCS7-----"));
            }
        }

        // The per-element checks pass even if results are missing, so the count is compared
        // separately.
        assertEquals(messages.length, signOutput.length);

    }

    private void tst1Signature() throws Exception {

        final byte[][] messages = new byte[][] { "test".getBytes() };

        signAndTest(messages, null);
    }

    private void tst2Signature() throws Exception {

        final byte[][] messages = new byte[][] { "test1".getBytes(),
                "test2".getBytes() };

        signAndTest(messages, null);
    }

    private void tstNBigSignature() throws Exception {
        final int nMessages = 500;
        // 500 messages of 102,400 bytes each come to 51,200,000 bytes of unseeded random data,
        // which differs on every run.
        final int messageSize = 100 * 1024;
        final byte[][] messages = new byte[nMessages][messageSize];
        final Random random = new Random();
        for (int i = 0; i < nMessages; i++) {
            random.nextBytes(messages[i]);
        }

        signAndTest(messages, null);
    }

    private void tstNSignature() throws Exception {
        final int nMessages = 2000;
        // 2000 messages of 10,240 bytes each come to 20,480,000 bytes.
        final int messageSize = 10 * 1024;
        final byte[][] messages = new byte[nMessages][messageSize];
        final Random random = new Random();
        for (int i = 0; i < nMessages; i++) {
            random.nextBytes(messages[i]);
        }

        signAndTest(messages, null);
    }

    private void tstLocale() throws Exception {

        final byte[][] messages = new byte[][] { "test".getBytes() };

        signAndTest(messages, Locale.GERMANY);
    }

    public void testNullMessages() throws Exception {
        try {
            new PKCS7Signature().sign((byte[]) null);
            fail("TSP Binding is supposed throw an error.");
        } catch (final IllegalArgumentException success) {
            // Ok
        }
    }

    public void testContainsNullMessage() throws Exception {
        try {
            new PKCS7Signature().sign(new byte[][] { "test1".getBytes(), null,
                    "test2".getBytes() });
            fail("TSP Binding is supposed throw an error.");
        } catch (final IllegalArgumentException success) {
            // Ok
        }
    }

}
