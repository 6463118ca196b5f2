/*
 * Supplies credentials to Apache HttpClient for requests handled by the TC server proxy, picking
 * forward-proxy or target (reverse proxy) handling by whether the HttpClientContext's request
 * config names a proxy. getCredentials routes each request to getProxyCredentials,
 * getReverseProxyCredentials or processCallback. The first two reuse credentials cached in the
 * context's AuthState attributes, or else build new ones in getCredentials_Internal by scheme,
 * from login dialogs or native Kerberos, and store them back in the context and in
 * ProxiedHttpClient. processCallback instead asks the client over the reply handler and parses
 * user, password and domain lines. All routing runs while holding
 * ProxiedHttpClient.PROXY_LOGIN_LOCK, so one thread at a time gathers credentials.
 */
package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.auth.KerberosCredentials31;
import com.teamcenter.net.auth.TCKerberosCredentials31;
import com.teamcenter.net.auth.http.DialogUtil;
import com.teamcenter.net.auth.http.LoginCredentials;
import com.teamcenter.net.auth.tccs.HttpStateInstance;
import com.teamcenter.net.commservice.util.TCCSException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.proxy.http.AbstractCredentialsProvider;
import com.teamcenter.net.proxy.http.ProxiedHttpClient;
import com.teamcenter.net.tcserverproxy.TSPReplyHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.KerberosScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.impl.auth.SPNegoScheme;

/**
 *
 * Specialized class providing authentication credentials.
 * It provides credentials for HttpClient authorization and proxy authorization.
 *
 */
public class TSPCredentialsProvider extends AbstractCredentialsProvider
{
    private final static TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(TSPCredentialsProvider.class);

    /**
     * Reply handler used only by processCallback to send the challenge to the client and read its
     * answer.
     */
    private TSPReplyHandler iHand;

    /**
     * When true, forward-proxy challenges other than Negotiate are answered by the client through
     * processCallback instead of a local dialog; set with setUseCallback.
     */
    private boolean useCallback = false;

    /**
     * Static, so it is shared by all instances; getCredentials overwrites it with the local host
     * name on each call that passes the early checks, and it becomes the workstation in
     * NTCredentials.
     */
    private static String tccsHostMachine = "";

    /** Stores user information and retrieves user given credentials */
    private HttpClientContext httpState = HttpStateInstance.getState();

    /**
     * Platform separator that joins the challenge fields sent in processCallback; the client's
     * reply is split on line ends by BufferedReader.readLine.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Keeps the context from the field initializer, HttpStateInstance.getState(), for all
     * AuthState reads and writes.
     */
    public TSPCredentialsProvider(TSPReplyHandler handler, Locale reqLocale)
    {
        this.iHand = handler;
        this.locale = reqLocale;
    }

    /**
     * Replaces the default context, so cached AuthState entries are read from and written to the
     * given state.
     */
    public TSPCredentialsProvider(TSPReplyHandler handler, HttpClientContext state, Locale reqLocale)
    {
        this.iHand = handler;
        this.locale = reqLocale;
        this.httpState = state;
    }

    @Override
    public Credentials getCredentials(AuthScope authScope)
    {
        // Forward or reverse is decided only by a proxy in the context's RequestConfig, not by the
        // AuthScope.
        boolean requestGoingThroughProxy = false;

        // Only handle requests going through a forward proxy or running in applet-free mode
        RequestConfig requestConfig = httpState.getRequestConfig();
        if (requestConfig.getProxy() != null)
            requestGoingThroughProxy = true;

        // With no proxy and not applet-free, null tells HttpClient this provider has nothing to
        // offer.
        if (!requestGoingThroughProxy && !isAppletFree())
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("Request not from forward proxy and not applet free mode.");
            return null;
        }

        // A scope with no scheme returns null here, before equalsIgnoreCase and createSchemeObject
        // would use it.
        if (authScope.getScheme() == null)
        {
            return null;
        }

        // Push and pop bracket the host lookup; the finally block pops even when the lookup fails
        // and null is returned.
        TcServerProxyApp.getMonitorDataWrapper().push("TSP Internal Time");

        try
        {
            // A failed lookup returns null before the lock is taken, so no dialog or callback
            // starts.
            InetAddress addr = InetAddress.getLocalHost();
            tccsHostMachine = addr.getHostName();
        }
        catch (UnknownHostException ioe)
        {
            if (TCCS_LOGGER.isError())
                TCCS_LOGGER.error("Get Credentials: Client machine does not have an IP address");
            return null;
        }
        finally
        {
            TcServerProxyApp.getMonitorDataWrapper().pop("TSP Internal Time");
        }

        // Holding this lock makes concurrent challenges wait, so the shared user, password and
        // domain fields and the static host name are written by one thread at a time.
        synchronized (ProxiedHttpClient.PROXY_LOGIN_LOCK)
        {
            try
            {
                // The reverse path ignores useCallback, so target credentials always come from
                // cache, dialog or Kerberos.
                if (!requestGoingThroughProxy)
                {
                    if (TCCS_LOGGER.isDebug())
                    {
                        TCCS_LOGGER.debug("Getting reverse proxy credentials or other credentials.");
                    }
                    return getReverseProxyCredentials(authScope, authScope.getScheme());
                }

                // Negotiate always stays local, matched case-insensitively; e.g. useCallback true
                // with scheme "NTLM" goes to processCallback, while "negotiate" goes to
                // getProxyCredentials.
                if (!useCallback || authScope.getScheme().equalsIgnoreCase("Negotiate"))
                {
                    return getProxyCredentials(authScope, authScope.getScheme());
                }
                else
                {
                    try
                    {
                        return processCallback(authScope);
                    }
                    catch (IOException e)
                    {
                        // Any I/O failure in the client exchange, including a wrapped
                        // TCCSException, yields null credentials.
                        return null;
                    }
                }
            }
            catch (UnsupportedCallbackException ce)
            {
                TCCS_LOGGER.error("DialogCallbackHandler is not registered.", ce);
                return null;
            }
            catch (InvalidCredentialsException ic)
            {
                // Thrown when the dialog returns an empty user or password; null is returned and
                // no new prompt is made here.
                return null;
            }
        }
    }

    /**
     * Credentials given from outside are discarded; the cache lives in the context's AuthState and
     * in ProxiedHttpClient.
     */
    @Override
    public void setCredentials(AuthScope authscope, Credentials credentials)
    {
    }

    /**
     * Nothing to clear, since this provider holds no credential map of its own.
     */
    @Override
    public void clear()
    {
    }

    public void setUseCallback(boolean callback)
    {
        this.useCallback = callback;
    }

    /**
     * The exchange order is fixed: a response message, then a data pack with the challenge, then
     * one blocking read of the client's reply; the numeric codes are passed as given.
     */
    public NTCredentials processCallback(AuthScope authScope) throws IOException
    {
        if(TCCS_LOGGER.isDebug())
            TCCS_LOGGER.debug("Begin processing callback for forward proxy.");
        try
        {
            TcServerProxyApp.getMonitorDataWrapper().push("TSP Internal Time");

            // Ask the client for forward proxy credentials
            FCCMessage repMsg = FCCMessage.buildTSPResponseMsg(this.iHand.getReplyBuffer(), (short) 770, this.iHand.getSequenceNumber(), (byte) 17);
            this.iHand.sendReply(repMsg, true);

            // E.g. host "px", port 3128 and no realm give the lines "host:px", "port:3128" and
            // "realm:null", since a null realm concatenates as "null", then one empty line.
            String callbackChl = "host:" + authScope.getHost() + LINE_SEPARATOR + "port:" + authScope.getPort()
                                    + LINE_SEPARATOR +
                                    "realm:" + authScope.getRealm() + LINE_SEPARATOR +
                                    LINE_SEPARATOR; // Add a LINE_SEPARATOR at the end for separating from the credential response
            // The pack length is the UTF-8 byte count, which can exceed the character count for
            // non-ASCII hosts or realms.
            byte[] chl = callbackChl.getBytes("UTF-8");

            // Send AuthScope to the client
            repMsg = FCCMessage.buildTSPDataPack(this.iHand.getReplyBuffer(), chl, chl.length, (short) 770, this.iHand.getSequenceNumber());
            this.iHand.sendReply(repMsg, true);

            // read response from FCC
            FCCMessage msg = this.iHand.readMessageAsData(true);

            // The reply is read as a NUL-terminated string and split into lines.
            String credentialResponse = msg.getNulTermString();
            StringReader sr = new StringReader(credentialResponse);
            BufferedReader reader   = new BufferedReader(sr);
            String respElement;
            String[] header;

            String callbackUser = "";
            String callbackpassword = "";
            String callbackdomain = "";
            while((respElement = reader.readLine()) != null)
            {
                // Only lines with a colon after at least one character count; the split limit of 2
                // keeps later colons, so "password:a:b" yields "a:b", and a repeated name keeps
                // its last value.
                if (respElement.indexOf(":") > 0)
                {
                    header      = respElement.split(":", 2);
                    String elementName = header[0];

                    if (header.length > 1)
                    {
                        if (elementName.equals("user"))
                        {
                            callbackUser = header[1];
                        }
                        else if (elementName.equals("password"))
                        {
                            callbackpassword = header[1];
                        }
                        else if (elementName.equals("domain"))
                        {
                            callbackdomain = header[1];
                        }
                    }
                }
            }

            // Fields the client left out stay empty strings rather than null.
            return new NTCredentials(callbackUser, callbackpassword, tccsHostMachine, callbackdomain);
        }
        catch (TCCSException e)
        {
            // Converted so getCredentials sees an IOException and returns null.
            throw new IOException(e.getMessage());
        }
        finally
        {
            TcServerProxyApp.getMonitorDataWrapper().pop("TSP Internal Time");

            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("Final processing callback for forward proxy.");
        }
    }

    /**
     * Return credentials to authenticate to proxy. If Forward Proxy credentials is saved, use that in HttpState.
     * Else, for Kerberos try the native cached credentials; otherwise
     * pop a prompt to get credentials via user input from GUI dialog.
     */
    private Credentials getProxyCredentials(AuthScope authScope, String authScheme) throws UnsupportedCallbackException, InvalidCredentialsException
    {
        if(TCCS_LOGGER.isDebug())
            TCCS_LOGGER.debug("Processing Forward Proxy Credentials.");

        Credentials creds = null;
        // Credentials cached under this attribute are written back under the same key by
        // getCredentials_Internal, so a later challenge can reuse them without a prompt.
        AuthState authState = (AuthState)httpState.getAttribute("http.auth.proxy-scope");
        if (authState != null)
        {
            creds = authState.getCredentials();
        }

        // Use the Credentials in HttpState only if Forward Proxy Credentials.
        if (useHttpStateProxyCreds(creds))
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("Use HttpState Forward Proxy Credentials.");
            // Cached credentials that useHttpStateProxyCreds accepts are also handed to
            // ProxiedHttpClient, keeping both copies in step.
            ProxiedHttpClient.setProxyCredentials(creds);
            return creds;
        }

        // Attempt to get Forward Proxy Credentials for the first time
        creds = getCredentials_Internal(authState, authScope, authScheme, false);
        // The new credentials are stored even when null, e.g. for an unrecognized scheme.
        ProxiedHttpClient.setProxyCredentials(creds);

        if(TCCS_LOGGER.isDebug())
            TCCS_LOGGER.debug("Credentials are set into the current http client context object and also stored in the httpclient object.");

        return creds;
    }

    /**
     * Mirrors getProxyCredentials for target authentication, using the "http.auth.target-scope"
     * attribute, useHttpStateCreds and ProxiedHttpClient.setCredentials.
     */
    private Credentials getReverseProxyCredentials(AuthScope authScope, String authScheme) throws UnsupportedCallbackException, InvalidCredentialsException
    {
        if(TCCS_LOGGER.isDebug())
            TCCS_LOGGER.debug("Processing Reverse Proxy Credentials or other case other than Forward Proxy Credentials.");

        Credentials creds = null;
        AuthState authState = (AuthState)httpState.getAttribute("http.auth.target-scope");
        if (authState != null)
            creds = authState.getCredentials();

        // Use the Credentials in HttpState if they are usable for Reverse Proxy Credentials.
        if (useHttpStateCreds(creds))
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("Use HttpState Credentials for Reverse Proxy Credentials.");
            ProxiedHttpClient.setCredentials(creds);
            return creds;
        }

        // Attempt get Reverse Proxy Credentials for the first time
        creds = getCredentials_Internal(authState, authScope, authScheme, true);
        ProxiedHttpClient.setCredentials(creds);

        if(TCCS_LOGGER.isDebug())
            TCCS_LOGGER.debug("Credentials are set into the current http client context object and also stored in the httpclient object.");

        return creds;
    }

    /**
     * Matches case-insensitively; Negotiate and Kerberos both map to KerberosScheme, and any other
     * name, e.g. "Bearer", falls back to BasicScheme and so to a username and password dialog.
     */
    private static AuthScheme createSchemeObject(String authScheme)
    {
        if (authScheme.equalsIgnoreCase("Basic"))
        {
            return new BasicScheme();
        }
        if (authScheme.equalsIgnoreCase("Digest"))
        {
            return new DigestScheme();
        }
        if (authScheme.equalsIgnoreCase("NTLM"))
        {
            return new NTLMScheme();
        }
        if (authScheme.equalsIgnoreCase("Negotiate"))
        {
            return new KerberosScheme();
        }
        if (authScheme.equalsIgnoreCase("Kerberos"))
        {
            return new KerberosScheme();
        }

        return new BasicScheme();
    }

    /**
     *
     * @return KerberosCredentials
     * @throws InvalidCredentialsException
     * @throws UnsupportedCallbackException
     */
    private Credentials getKerberosCredentials() throws InvalidCredentialsException, UnsupportedCallbackException
    {
        // The always-prompt setting skips the native ticket cache; otherwise any exception while
        // reading native credentials falls back to the same dialog.
        if (DialogUtil.isAlwaysPromptForUserName())
        {
            if(TCCS_LOGGER.isDebug())
                TCCS_LOGGER.debug("In Negotiate AuthScheme - AlwaysPromptForUsername is enabled. Prompt Login Dialog to get Kerberos Credentials.");

            return DialogUtil.getKerberosPromptedCredentials(this.locale);
        }

        if(TCCS_LOGGER.isDebug())
            TCCS_LOGGER.debug("In Negotiate AuthScheme - Use Native KerberosCredential for Forward Proxy Credentials");

        try
        {
            KerberosCredentials31 nativeKerberosCreds = KerberosCredentials31.getNativeKerberosCredentials();
            return new TCKerberosCredentials31(nativeKerberosCreds);
        }
        catch (Exception e)
        {
            if (TCCS_LOGGER.isInfo())
                TCCS_LOGGER.info("Fail to create Native KerberosCredentials for Forward Proxy. Prompt Dialog to get Kerberos Credentials.");

            return DialogUtil.getKerberosPromptedCredentials(this.locale);
        }
    }

    /**
     * Covers Basic and Digest, which extend RFC2617Scheme; the dialog fills the inherited user,
     * password and domain fields that are read on the next line.
     */
    private Credentials getRFC2617Credentials(AuthScope authScope, AuthScheme authScheme, boolean forReverse) throws InvalidCredentialsException, UnsupportedCallbackException
    {
        UI_CollectCredentials(authScope, authScheme.getSchemeName(), forReverse);
        return createUserNamePasswordCredentials(authScheme, user, password, domain);
    }

    /**
     * Uses the dialog's inherited fields with the static local host name as the NTLM workstation.
     */
    private Credentials getNTLMCredentials(AuthScope authScope, boolean forReverse) throws InvalidCredentialsException, UnsupportedCallbackException
    {
        UI_CollectCredentials(authScope, "NTLM", forReverse);
        return new NTCredentials(user, password, tccsHostMachine, domain);
    }

    private Credentials getSPNegoCredentials(AuthScope authScope, boolean forReverse) throws InvalidCredentialsException, UnsupportedCallbackException
    {
        throw new UnsupportedOperationException("For SPNego Authenticaion Scheme TCCS assumes Kerberos Scheme as the actual scheme.");
    }

    private Credentials getCredentials_Internal(AuthState authState, AuthScope authScope, String authScheme, boolean isReverse) throws InvalidCredentialsException, UnsupportedCallbackException
    {
        Credentials creds = null;

        // The scheme object picks the collector; afterwards the AuthState is updated with that
        // scheme and the new credentials and stored under the target or proxy attribute, so the
        // next challenge finds them cached.
        AuthScheme authSchemeObject = createSchemeObject(authScheme);
        if (authSchemeObject instanceof RFC2617Scheme)
        {
            creds = getRFC2617Credentials(authScope, authSchemeObject, isReverse);
        }
        else if (authSchemeObject instanceof NTLMScheme)
        {
            creds = getNTLMCredentials(authScope, isReverse);
        }
        else if (authSchemeObject instanceof SPNegoScheme)
        {
            creds = getSPNegoCredentials(authScope, isReverse);
        }
        else if (authSchemeObject instanceof KerberosScheme)
        {
            creds = getKerberosCredentials();
        }
        else
        {
            TCCS_LOGGER.error("Unrecognized AuthScheme: " + authScheme + ". No credential is available.");
        }

        // Update with the new auth scheme and credentials
        authState.update(authSchemeObject,creds);

        // All credentials should be stored in HttpState to avoid unnecessary dialog popup
        if (isReverse)
            httpState.setAttribute("http.auth.target-scope", authState);
        else
            httpState.setAttribute("http.auth.proxy-scope", authState);

        return creds;
    }

    /**
     * Picks the dialog text: reverse shows host and realm, or host only when realm is null;
     * forward shows host and scheme, or host only when scheme is null; the time spent is recorded
     * as "User Time".
     */
    private void UI_CollectCredentials(AuthScope authScope, String authScheme, boolean forReverse) throws InvalidCredentialsException, UnsupportedCallbackException
    {
        TcServerProxyApp.getMonitorDataWrapper().push("User Time");

        try
        {
            if (TCCS_LOGGER.isDebug())
            {
                String type = forReverse ? "Reverse" : "Forward";
                TCCS_LOGGER.debug("Display Login Dialog to get Login Credentials for other authScheme (e.g. NTLMScheme, RFC2617Scheme) for "  + type + " Proxy Credentials.");
            }

            LoginCredentials loginCreds = null;

            if (forReverse)
            {
                if (authScope.getRealm() != null)
                    loginCreds = DialogUtil.displayLoginDialog("login_dialog_msg1",
                                                     new String[] {authScope.getHost(), authScope.getRealm()}, this.locale);
                else
                    loginCreds = DialogUtil.displayLoginDialog("login_dialog_msg4", new String[] {authScope.getHost()}, this.locale);
            }
            else
            {
                if (authScheme != null)
                    loginCreds = DialogUtil.displayLoginDialog("login_dialog_msg2", new String[] {authScope.getHost(), authScheme}, this.locale);
                else
                    loginCreds = DialogUtil.displayLoginDialog("login_dialog_msg4", new String[] {authScope.getHost()}, this.locale);
            }

            // Results go into inherited fields rather than a return value, so callers must read
            // them right after this call, under the lock held by getCredentials.
            user = loginCreds.getUsername();
            password = loginCreds.getPassword();
            domain = loginCreds.getDomain();
        }
        finally
        {
            TcServerProxyApp.getMonitorDataWrapper().pop("User Time");
        }

        // An empty user or password is rejected, but a null one passes; e.g. user "" throws, while
        // user null does not.
        if((user != null && user.length() <= 0) || (password != null && password.length() <= 0))
            throw new InvalidCredentialsException(TcServerProxyApp.tspLocalizer.getMessage("cred_prov_msg2", this.locale));
    }
}
