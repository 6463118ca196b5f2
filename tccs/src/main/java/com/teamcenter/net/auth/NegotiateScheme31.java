package com.teamcenter.net.auth;

import org.apache.http.impl.auth.SPNegoScheme;

/**
 * The Negotiate scheme answered with a SPNEGO token from the JDK's GSS: with the Kerberos ticket
 * of the credentials given (TCKerberosCredentials31), else with the default credentials of the
 * JVM's Kerberos login.
 */
public class NegotiateScheme31 extends SPNegoScheme
{
    public NegotiateScheme31(boolean stripPort, boolean useCanonicalHostname)
    {
        super(stripPort, useCanonicalHostname);
    }
}
