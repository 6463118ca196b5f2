package com.teamcenter.net.proxy.http;

import java.util.Locale;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

/**
 * Base of the comm service's credentials providers: the user, password and domain last collected,
 * the locale of the dialogs, the applet-free flag, and the rules for reusing credentials kept in a
 * session's HTTP state.
 */
public abstract class AbstractCredentialsProvider implements CredentialsProvider
{
    protected Locale locale = Locale.getDefault();
    protected String user;
    protected String password;
    protected String domain;

    private boolean appletFree = false;

    public boolean isAppletFree()
    {
        return appletFree;
    }

    public void setAppletFree(boolean appletFree)
    {
        this.appletFree = appletFree;
    }

    /** Kept credentials are reused when they are a Kerberos ticket or name a user. */
    protected boolean useHttpStateCreds(Credentials creds)
    {
        return creds instanceof KerberosCredentials
                || (creds != null && creds.getUserPrincipal() != null && !creds.getUserPrincipal().getName().isEmpty());
    }

    /** Kept forward proxy credentials are reused by the same rule. */
    protected boolean useHttpStateProxyCreds(Credentials creds)
    {
        return useHttpStateCreds(creds);
    }

    /** User name and password credentials; a domain, when given, prefixes the user as domain\\user. */
    protected Credentials createUserNamePasswordCredentials(AuthScheme authScheme, String user, String password, String domain)
    {
        String name = domain == null || domain.isEmpty() ? user : domain + "\\" + user;
        return new UsernamePasswordCredentials(name, password);
    }
}
