/*
 * Supplies HttpClient with Negotiate authentication schemes. Both the older newInstance entry
 * point and the newer create entry point build a fresh NegotiateScheme31 from the two flags fixed
 * at construction, and both ignore the params or context passed in. Because the fields are final,
 * every scheme made by one factory gets the same settings.
 */
package com.teamcenter.net.auth;

import org.apache.http.annotation.Immutable;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * KerberosSchemeFactory
 *
 */
@Immutable
public class TcKerberosSchemeFactory implements AuthSchemeFactory, AuthSchemeProvider {

    private final boolean stripPort;
    private final boolean useCanonicalHostname;

    public TcKerberosSchemeFactory(final boolean stripPort, final boolean useCanonicalHostname) {
        super();
        this.stripPort = stripPort;
        this.useCanonicalHostname = useCanonicalHostname;
    }

    /**
     * Canonical host name use defaults to true here, matching the no-argument constructor.
     */
    public TcKerberosSchemeFactory(final boolean stripPort) {
        super();
        this.stripPort = stripPort;
        this.useCanonicalHostname = true;
    }

    public TcKerberosSchemeFactory() {
        this(true, true);
    }

    public boolean isStripPort() {
        return this.stripPort;
    }

    public boolean isUseCanonicalHostname() {
        return this.useCanonicalHostname;
    }

    @Override
    public AuthScheme newInstance(final HttpParams params) {
        // A new scheme per call keeps per-exchange Negotiate state separate.
        return new NegotiateScheme31(this.stripPort, this.useCanonicalHostname);
    }

    @Override
    public AuthScheme create(final HttpContext context) {
        return new NegotiateScheme31(this.stripPort, this.useCanonicalHostname);
    }

}
