package com.teamcenter.net.auth;

import org.apache.http.annotation.Immutable;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Integrated Windows Authentication/Kerberos schema factory implementation based on SPNEGO.
 * <p>
 * Creates {@link NegotiateScheme31} instances configured with the port stripping and
 * canonical host name settings of this factory.
 */
@Immutable
public class TcSPNegoSchemeFactory implements AuthSchemeFactory, AuthSchemeProvider {

    /**
     * Both flags are final and set only in a constructor, so the values passed to each new scheme
     * never change.
     */
    private final boolean stripPort;
    private final boolean useCanonicalHostname;

    /**
     * Constructor for the Kerberos authentication scheme.
     *
     * @param stripPort whether the port is stripped from the service principal host
     * @param useCanonicalHostname whether the canonical host name is used
     * 
     */
    public TcSPNegoSchemeFactory(final boolean stripPort, final boolean useCanonicalHostname) {
        super();
        this.stripPort = stripPort;
        this.useCanonicalHostname = useCanonicalHostname;
    }

    /**
     * Constructor for the Kerberos authentication scheme, using the canonical host name.
     * 
     * @param stripPort whether the port is stripped from the service principal host
     * 
     */
    public TcSPNegoSchemeFactory(final boolean stripPort) {
        // Same as the two-argument form with useCanonicalHostname set to true.
        super();
        this.stripPort = stripPort;
        this.useCanonicalHostname = true;
    }
    
    /**
     * Default constructor for the Kerberos authentication scheme.
     * 
     */
    public TcSPNegoSchemeFactory() {
        // With no arguments, both the port stripping and the canonical host name settings are on.
        this(true, true);
    }

    public boolean isStripPort() {
        return this.stripPort;
    }

    public boolean isUseCanonicalHostname() {
        return this.useCanonicalHostname;
    }
    
    /**
     * This is the HttpParams-based entry point. The params are not read, and each call returns a
     * fresh scheme with this factory's settings.
     */
    @Override
    public AuthScheme newInstance(final HttpParams params) {
        return new NegotiateScheme31(this.stripPort, this.useCanonicalHostname);
    }

    @Override
    public AuthScheme create(final HttpContext context) {
        // The context is not read, so this gives the same result as newInstance.
        return new NegotiateScheme31(this.stripPort, this.useCanonicalHostname);
    }
    
}
