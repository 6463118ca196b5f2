package com.teamcenter.net.auth;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * A Kerberos ticket of the user as a GSS credential to initiate SPNEGO with: taken from the
 * native ticket cache, or got from the KDC with a user name and password.
 */
public class KerberosCredentials31
{
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private final GSSCredential gssCredential;

    public KerberosCredentials31(GSSCredential gssCredential)
    {
        this.gssCredential = gssCredential;
    }

    public GSSCredential getGSSCredential()
    {
        return gssCredential;
    }

    /** The ticket of the native ticket cache; an exception when there is none. */
    public static KerberosCredentials31 getNativeKerberosCredentials() throws Exception
    {
        return login(null);
    }

    /** A ticket for the user that the handler names, with the password it gives. */
    public static KerberosCredentials31 getPromptedKerberosCredentials(CallbackHandler handler) throws Exception
    {
        return login(handler);
    }

    private static KerberosCredentials31 login(CallbackHandler handler) throws Exception
    {
        final Map<String, String> options = new HashMap<String, String>();
        options.put(handler == null ? "useTicketCache" : "storeKey", "true");
        options.put("doNotPrompt", Boolean.toString(handler == null));
        Configuration config = new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        LoginContext login = new LoginContext("TCCS", new Subject(), handler, config);
        login.login();
        GSSCredential credential = Subject.doAs(login.getSubject(), new PrivilegedExceptionAction<GSSCredential>()
        {
            public GSSCredential run() throws Exception
            {
                return GSSManager.getInstance().createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid(SPNEGO_OID), GSSCredential.INITIATE_ONLY);
            }
        });
        return new KerberosCredentials31(credential);
    }
}
