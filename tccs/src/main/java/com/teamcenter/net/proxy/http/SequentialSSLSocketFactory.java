package com.teamcenter.net.proxy.http;

import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

/**
 * Layered socket factory for TLS/SSL connections, based on JSSE, that opens
 * connections one at a time.
 */
public class SequentialSSLSocketFactory extends SSLConnectionSocketFactory {

    protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory
            .getLog(SequentialSSLSocketFactory.class);

    /**
     * Creates an instance of the sequential SSL connection socket factory.
     * 
     * @param sslContext
     * @param supportedProtocols
     * @param supportedCipherSuites
     * @param hostnameVerifier     
     */
    public SequentialSSLSocketFactory(final SSLContext sslContext,
            final String[] supportedProtocols, final String[] supportedCipherSuites,
            final javax.net.ssl.HostnameVerifier hostnameVerifier) {
        // A null context fails here with IllegalArgumentException before getSocketFactory is
        // called.
        super(Args.notNull(sslContext, "SSL context").getSocketFactory(), supportedProtocols,
                supportedCipherSuites, hostnameVerifier);
    }

    /**
     * Creates an instance of the sequential SSL connection socket factory.
     * 
     * @param socketfactory
     * @param hostnameVerifier     
     */
    public SequentialSSLSocketFactory(final SSLSocketFactory socketfactory,
            final javax.net.ssl.HostnameVerifier hostnameVerifier) {
        // Null protocol and cipher suite arrays leave the socket's own defaults in effect.
        super(socketfactory, null, null, hostnameVerifier);
    }

    /**
     * Creates an instance of the sequential SSL connection socket factory.
     * 
     * @param socketfactory    
     * @param supportedProtocols
     * @param supportedCipherSuites
     * @param hostnameVerifier     
     */
    public SequentialSSLSocketFactory(final SSLSocketFactory socketfactory,
            final String[] supportedProtocols, final String[] supportedCipherSuites,
            final javax.net.ssl.HostnameVerifier hostnameVerifier) {
        // A null factory is rejected here rather than at the first connection.
        super(Args.notNull(socketfactory, "SSL socket factory"), supportedProtocols,
                supportedCipherSuites, hostnameVerifier);
    }

    /**
     * The lock is on the class, not the instance. Connection setup through every instance in the
     * JVM, for any host, runs one at a time, so one slow connect or handshake delays all the
     * others.
     */
    @Override
    public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host,
            final InetSocketAddress remoteAddress, final InetSocketAddress localAddress,
            final HttpContext context) throws IOException {
        // Synchronized on the class so that only one SSL handshake is made at a time.
        synchronized (SequentialSSLSocketFactory.class) {
            // The debug check avoids the logging call when debug output is off.
            if (TCCS_LOGGER.isDebug()) {
                TCCS_LOGGER.debug("connectSocket is invoked in a synchronized manner.");
            }
            return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress,
                    context);
        }
    }
}
