package com.teamcenter.crypto;

import com.teamcenter.net.tcserverproxy.client.TSPException;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Locale;

/**
 * Class that can been used to generate PKCS#7 signatures of String or byte[] content.
 * <p/>
 * Requires the TcServerProxy to generate the signatures.
 */
@SuppressWarnings("all")
public class PKCS7Signature {
    /**
     * Sent as the Locale header of every request. It is never null after construction.
     */
    private Locale locale;
    private static final String DEFAULT_ENCODING = "UTF-8";


    /**
     * Creates an instance of PKCS7Signature using the default locale.
     */
    public PKCS7Signature() {
        this(null);
    }


    /**
     * Creates an instance of PKCS7Signature from the given locale.
     *
     * @param locale the locale to use for this instance.
     */
    public PKCS7Signature(Locale locale) {
        // A null locale falls back to the JVM default at construction time, so later changes to
        // the default do not affect this instance.
        if (locale == null) {
            this.locale = Locale.getDefault();
        } else {
            this.locale = locale;
        }
    }


    /**
     * Generates a PKCS#7 signature of the given string.  The string will be encoded in UTF-8.
     *
     * @param message the String to sign.
     * @return String the bytes of the resulting signature.
     * @throws TSPException execution of the request failed.
     * @throws IOException  there's a problem encoding the message
     */
    public Object sign(String message) throws TSPException, IOException {
        // A null message throws NullPointerException here. On success the result is the signature
        // text the server returned in ASCII; if the server refuses, the call throws.
        return sign(message.getBytes(DEFAULT_ENCODING));
    }


    /**
     * Generates a list of PKCS#7 Signatures from the given messages.
     * A signature is returned for each message.
     *
     * @param messages the list of messages to sign.
     * @return Object[] an array containing the elements in the signature list in the order in the request,
     * or null if no messages are given.
     * If any messages fail to be signed, a TSPException will be returned for the specific message signature.
     * @throws TSPException       there's a problem executing the request.
     * @throws IOException        there's a problem encoding the messages
     */
    public Object[] sign(String... messages) throws TSPException, IOException {
        if (messages == null || messages.length == 0) {
            return null;
        }
        byte[][] byteMessages = new byte[messages.length][];
        for (int i = 0; i < messages.length; i++) {
            // Every string is encoded before anything is sent, so a null element fails here with
            // NullPointerException and no request goes out.
            byteMessages[i] = messages[i].getBytes(DEFAULT_ENCODING);
        }
        return sign(byteMessages);
    }


    /**
     * Generates a PKCS#7 signature of the given message.
     *
     * @param message the message to sign.
     * @return Object the byte representation of the message signature.
     * @throws TSPException       execution of the request failed, or the message could not be signed.
     * @throws IOException        there's a problem encoding the message.
     * @throws IllegalArgumentException indicates a null or empty message
     */
    public Object sign(byte... message) throws TSPException, IOException {
        // Signs a batch of one. parseResponse throws when the only result is a failure, so this
        // never returns a TSPException as a value. A null message becomes a null batch entry,
        // which prepareRequest rejects.
        return sign(new byte[][]{message})[0];
    }


    /**
     * Generates a list of PKCS#7 Signatures from the given messages.
     * A signature is returned for each message.
     *
     * @param messages the list of messages to sign.
     * @return Object[] an array containing the elements in the signature list in the order in the request,
     * or null if no messages are given.
     * The contents of the array depends on the success/failure of signing the
     * specific message.  If the message signing was successful, the element
     * will contain a String representation of the byte-array signature.
     * If the message signing was unsuccessful the element will contain
     * a TSPException.
     * @throws TSPException       there's a problem executing the request.
     * @throws IOException        there's a problem encoding the messages.
     * @throws IllegalArgumentException indicates a null or empty message
     */
    public Object[] sign(byte[][] messages) throws TSPException, IOException {
        if (messages == null || messages.length == 0) {
            return null;
        }

        // The body is built first, so a null or empty message throws IllegalArgumentException
        // before any connection is made.
        byte[] requestBody = prepareRequest(messages);
        TcServerRequest request = new TcServerRequest(new TSPSession());
        TcServerRequest.init();
        request.setHeader("generatePKCS7Signatures", "");
        // Locale.toString form, e.g. "en_US".
        request.setHeader("Locale", locale.toString());
        request.setBody(new ByteArrayInputStream(requestBody));
        return parseResponse(request.execute().getBytes());
    }


    /**
     * Determines the result of the operation.  Each element is either a signature String
     * or a TSPException.  If the response holds a single TSPException, it is thrown.
     *
     * @return an array containing the resulting signatures for this request.
     * @throws TSPException if the response consists of a single exception.
     * @throws IOException  there's a problem parsing the response.
     */
    private static Object[] parseResponse(byte[] encoded) throws TSPException, IOException {
        DataInputStream is = new DataInputStream(
                                            new ByteArrayInputStream(
                                                Base64.getMimeDecoder().decode(encoded)));

        // Decoded layout, big-endian: an int count, then for each entry a boolean success flag, an
        // int length and that many bytes.
        int size = is.readInt();
        Object[] objects = new Object[size];
        for (int i = 0; i < size; i++) {
            boolean status = is.readBoolean();
            int length = is.readInt();
            byte[] data = new byte[length];
            int len = is.read(data);
            if (len != data.length) {
                throw new IOException("Invalid Response: Message length mismatch.");
            }
            // Success bytes are the signature text in ASCII. Failure bytes are a UTF-8 error
            // message, which is wrapped here and not thrown.
            if (status) {
                objects[i] = new String(data, "ASCII");
            } else {
                objects[i] = new TSPException(new String(data, DEFAULT_ENCODING));
            }
        }
        // A lone failure is thrown, so single-message callers get an exception. In a larger batch,
        // failures stay in their slots.
        if (objects.length == 1 && objects[0] instanceof TSPException) {
            throw (TSPException) objects[0];
        }
        return objects;
    }


    /**
     * Layout before Base64: an int count, then for each message an int length and its bytes. For
     * example, "ab" and "c" give 4 + (4+2) + (4+1) = 15 bytes.
     */
    private static byte[] prepareRequest(byte[][] messages) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        os.writeInt(messages.length);

        for (int i = 0; i < messages.length; i++) {
            // Checked while writing, so the whole request is rejected if any one entry is null or
            // empty.
            if (messages[i] == null || messages[i].length == 0) {
                throw new IllegalArgumentException("Message may not be null or empty");
            }
            // Write the length of the message ahead of its bytes.
            os.writeInt(messages[i].length);
            os.write(messages[i]);
        }
        os.flush();

        return Base64.getMimeEncoder().encode(baos.toByteArray());
    }

}
