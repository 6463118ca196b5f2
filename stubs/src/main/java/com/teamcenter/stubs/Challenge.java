/*
 * accepts reads the header meant for a server or a proxy and checks it by the configured scheme.
 * On any failure it writes the challenge, sends the 401 or 407 response and closes the exchange.
 * Digest nonces go into a set shared across requests, so an answer must carry a nonce that this
 * instance issued. NTLM needs two round trips: a first message gets a fresh challenge, and only a
 * third message is checked.
 */
package com.teamcenter.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * The authentication of the stand-in web tier and forward proxy (stubs): asks for one scheme (Basic,
 * Digest, NTLM or Negotiate; 401 for a server, 407 for a proxy) and checks the answer against one
 * account: Basic and Digest by user and password, NTLM as far as the user and domain of its third
 * message, Negotiate by accepting the SPNEGO token through the JDK's GSS with the service's keytab
 * (for Negotiate the "user" is the service principal and the "password" the keytab's path).
 */
public final class Challenge
{
    private static final String REALM = "tc";

    private final String scheme;
    private final String user;
    private final String password;
    private final String domain;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /** @param scheme Basic, Digest, NTLM or Negotiate */
    public Challenge(String scheme, String user, String password, String domain)
    {
        this.scheme = scheme;
        this.user = user;
        this.password = password;
        this.domain = domain;
    }

    /**
     * Whether the request proves the account. When not, the challenge (or NTLM's second message)
     * is sent with an HTML body.
     */
    boolean accepts(HttpExchange exchange, boolean proxy) throws IOException
    {
        String answer = exchange.getRequestHeaders().getFirst(proxy ? "Proxy-Authorization" : "Authorization");
        String challenge = scheme.equals("Digest") ? digestChallenge() : scheme;
        if (answer != null && answer.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1))
        {
            String credentials = answer.substring(scheme.length() + 1).trim();
            switch (scheme)
            {
                case "Basic":
                    if (new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8).equals(user + ":" + password))
                    {
                        return true;
                    }
                    break;
                case "Digest":
                    if (digestMatches(credentials, exchange.getRequestMethod()))
                    {
                        return true;
                    }
                    break;
                case "Negotiate":
                    if (negotiateAccepts(Base64.getDecoder().decode(credentials)))
                    {
                        return true;
                    }
                    break;
                default:
                    byte[] message = Base64.getDecoder().decode(credentials);
                    if (message[8] == 1)
                    {
                        challenge = "NTLM " + Base64.getEncoder().encodeToString(ntlmChallenge());
                    }
                    else if (message[8] == 3 && ntlmMatches(message))
                    {
                        return true;
                    }
            }
        }
        exchange.getResponseHeaders().set(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", challenge);
        byte[] body = ("<html><body>" + (proxy ? "Proxy a" : "A") + "uthentication required</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(proxy ? 407 : 401, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        return false;
    }

    /** Accepts the SPNEGO token as the service (user) with the keys of its keytab (password). */
    private boolean negotiateAccepts(final byte[] token)
    {
        try
        {
            final Map<String, String> options = new HashMap<String, String>();
            options.put("useKeyTab", "true");
            options.put("keyTab", password);
            options.put("principal", user);
            options.put("storeKey", "true");
            options.put("isInitiator", "false");
            options.put("doNotPrompt", "true");
            LoginContext login = new LoginContext("stand-in", new Subject(), null, new Configuration()
            {
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
                }
            });
            login.login();
            return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<Boolean>) () -> {
                GSSManager manager = GSSManager.getInstance();
                Oid spnego = new Oid("1.3.6.1.5.5.2");
                GSSContext context = manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, spnego,
                    GSSCredential.ACCEPT_ONLY));
                context.acceptSecContext(token, 0, token.length);
                return context.isEstablished();
            });
        }
        catch (Exception e)
        {
            System.out.println("Negotiate refused: " + e);
            return false;
        }
    }

    private String digestChallenge()
    {
        String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        nonces.add(nonce);
        return "Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\"";
    }

    private boolean digestMatches(String credentials, String method)
    {
        Map<String, String> fields = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(credentials);
        while (m.find())
        {
            fields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        if (!user.equals(fields.get("username")) || !nonces.contains(fields.get("nonce")))
        {
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + fields.get("uri"));
        String expected = md5(ha1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":"
            + fields.get("qop") + ":" + ha2);
        return expected.equals(fields.get("response"));
    }

    private static String md5(String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** NTLM's second message: no target, unicode and NTLM flags, a random challenge. */
    private byte[] ntlmChallenge()
    {
        ByteBuffer message = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        message.putShort((short) 0).putShort((short) 0).putInt(48);
        message.putInt(0x00000201);
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        message.put(nonce).putLong(0);
        message.putShort((short) 0).putShort((short) 0).putInt(48);
        return message.array();
    }

    /** The user and domain of NTLM's third message. */
    private boolean ntlmMatches(byte[] message)
    {
        ByteBuffer bb = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        Charset charset = (bb.getInt(60) & 1) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
        return user.equals(field(message, bb, 36, charset)) && domain.equalsIgnoreCase(field(message, bb, 28, charset));
    }

    private static String field(byte[] message, ByteBuffer bb, int at, Charset charset)
    {
        return new String(message, bb.getInt(at + 4), bb.getShort(at) & 0xffff, charset);
    }
}
