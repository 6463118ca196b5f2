/*
 * Decodes a Base64 request into length-prefixed messages, signs each message as a detached CMS
 * signature and returns the results in the same Base64 framing. processRequest builds one
 * CMSSignedDataGenerator through createGenerator before the loop and reuses it for every message.
 * If the key cannot be loaded, every entry carries the localized pkcs7_no_key text. A failure
 * while signing one message affects only that entry, so a reply has one entry per request message,
 * in request order.
 */
package com.teamcenter.crypto;

import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.commservice.HttpConfig;
import com.teamcenter.net.commservice.TCCSConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs the messages of a generatePKCS7Signatures request with the user's certificate: the first
 * key entry of the key store that httpconfig names (keystore, keystorepassword, keystoretype).
 * Request and reply are the Base64 framing of PKCS7Signature: a count, then each message with its
 * length; a count, then per message a success flag and the PEM signature or the error text.
 */
public final class PKCS7SignatureProcessor
{
    private PKCS7SignatureProcessor()
    {
    }

    /**
     * Reads the whole request before decoding it. A truncated request makes readInt or readFully
     * throw EOFException, and then no reply is built. For example, the bytes 00 00 00 02, then 00
     * 00 00 02 'a' 'b', then 00 00 00 01 'c' (before Base64) give two messages, ab and c.
     */
    public static byte[] processRequest(InputStream request, Locale locale) throws IOException
    {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = request.read(buffer)) != -1;)
        {
            encoded.write(buffer, 0, n);
        }
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // a request wrapped into lines, as the reply is, still decodes.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded.toByteArray())));
        int count = in.readInt();
        byte[][] messages = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            messages[i] = new byte[in.readInt()];
            in.readFully(messages[i]);
        }

        CMSSignedDataGenerator generator = null;
        String keyError = null;
        try
        {
            // The key store is opened once per request, even when the count is zero.
            // createGenerator either returns a generator or throws, so a null generator always
            // comes with keyError set.
            generator = createGenerator();
        }
        catch (Exception e)
        {
            keyError = TcServerProxyApp.tspLocalizer.getMessage("pkcs7_no_key", new String[] { e.getMessage() }, locale);
        }

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeInt(count);
        for (byte[] message : messages)
        {
            byte[] result;
            boolean signed = false;
            if (generator == null)
            {
                result = keyError.getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                try
                {
                    // Passing false leaves the message out of the SignedData, which makes the
                    // signature detached, so a verifier needs the original bytes alongside the
                    // PEM.
                    byte[] der = generator.generate(new CMSProcessableByteArray(message), false).getEncoded();
                    // The MIME encoder splits the Base64 into 76-character lines joined by CRLF.
                    // The whole text is ASCII, so US-ASCII loses nothing.
                    result = ("-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END PKCS7-----")
                            .getBytes(StandardCharsets.US_ASCII);
                    signed = true;
                }
                catch (Exception e)
                {
                    // String.valueOf turns a null exception message into the text null instead of
                    // failing here.
                    result = TcServerProxyApp.tspLocalizer.getMessage("pkcs7_sign_failed", new String[] { String.valueOf(e.getMessage()) }, locale)
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            // Each entry is a one-byte flag, a four-byte big-endian length and then the bytes. The
            // flag is 1 only for a PEM signature, so it alone tells a signature from an error
            // text.
            out.writeBoolean(signed);
            out.writeInt(result.length);
            out.write(result);
        }
        out.flush();
        return Base64.getMimeEncoder().encode(reply.toByteArray());
    }

    private static CMSSignedDataGenerator createGenerator() throws Exception
    {
        HttpConfig config = TCCSConfiguration.getInstance().getHttpConfig();
        // With no httpconfig or an empty keystore path, processRequest catches this IOException
        // and reports it as pkcs7_no_key for every message.
        String path = config == null ? "" : String.valueOf(config.getKeystore().getValue());
        if (path.isEmpty())
        {
            throw new IOException("no keystore in httpconfig");
        }
        // The same password opens both the key store and, further down, the private key entry.
        char[] password = String.valueOf(config.getKeystorePassword().getValue()).toCharArray();
        KeyStore store = KeyStore.getInstance(String.valueOf(config.getKeystoreType().getValue()));
        try (InputStream in = new FileInputStream(path))
        {
            store.load(in, password);
        }
        // Trusted-certificate entries are skipped. The first key entry in the order
        // store.aliases() gives is used, and any later key entries are ignored.
        for (String alias : Collections.list(store.aliases()))
        {
            if (store.isKeyEntry(alias))
            {
                PrivateKey key = (PrivateKey) store.getKey(alias, password);
                X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                // An RSA key gives SHA256withRSA, an EC key gives SHA256withECDSA and a DSA key
                // gives SHA256withDSA.
                String algorithm = "SHA256with" + (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm());
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                        .build(new JcaContentSignerBuilder(algorithm).build(key), cert));
                // Only the signer's own certificate is embedded, with no chain.
                generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
                return generator;
            }
        }
        throw new IOException("no key entry in " + path);
    }
}
