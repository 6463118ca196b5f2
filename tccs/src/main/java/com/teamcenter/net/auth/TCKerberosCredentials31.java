package com.teamcenter.net.auth;

import org.apache.http.auth.KerberosCredentials;

/**
 * A user's Kerberos ticket as HTTP client credentials, which NegotiateScheme31 answers a Negotiate
 * challenge with.
 */
public class TCKerberosCredentials31 extends KerberosCredentials
{
    private static final long serialVersionUID = 1L;

    public TCKerberosCredentials31(KerberosCredentials31 credentials)
    {
        super(credentials.getGSSCredential());
    }
}
