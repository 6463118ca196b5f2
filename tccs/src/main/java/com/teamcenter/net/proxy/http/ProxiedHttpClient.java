package com.teamcenter.net.proxy.http;

import com.teamcenter.net.auth.TcKerberosSchemeFactory;
import com.teamcenter.net.auth.TcSPNegoSchemeFactory;
import com.teamcenter.net.commservice.util.MonitorDataWrapper;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client of the server proxy: the given forward proxy, else the JVM's proxy selection
 * (http.proxyHost, https.proxyHost), set into each request's settings;
 * TLS through SequentialSSLSocketFactory with the process's SSL context (set by the SSL store);
 * Basic, Digest, NTLM, Negotiate and Kerberos answered through the given credentials provider;
 * replies passed on as the server sent them (a gzip reply stays zipped for the client). The
 * builder and connection manager are open for settings until refreshInstance builds the client. A
 * reply of a reverse proxy that could not reach its server (502, 503, 504) is retried up to
 * maxReverseProxyRetries times when the request can be repeated.
 */
public class ProxiedHttpClient extends CloseableHttpClient
{
    private static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(ProxiedHttpClient.class);

    /** Held while credentials are looked up or asked for, so that one dialog shows at a time. */
    public static final Object PROXY_LOGIN_LOCK = new Object();

    private static volatile Credentials credentials;
    private static volatile Credentials proxyCredentials;

    private final PoolingHttpClientConnectionManager connManager;
    private final HttpClientBuilder builder;
    private final MonitorDataWrapper monitor;
    private volatile CloseableHttpClient client;
    private int maxReverseProxyRetries = 0;
    private final HttpHost proxy;

    private ProxiedHttpClient(HttpHost proxy, MonitorDataWrapper monitor, CredentialsProvider credentialsProvider)
        throws NoSuchAlgorithmException
    {
        this.monitor = monitor;
        Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SequentialSSLSocketFactory(SSLContext.getDefault(), null, null,
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                .build();
        connManager = new PoolingHttpClientConnectionManager(sockets);
        Registry<AuthSchemeProvider> schemes = RegistryBuilder.<AuthSchemeProvider>create()
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
                .register(AuthSchemes.SPNEGO, new TcSPNegoSchemeFactory())
                .register(AuthSchemes.KERBEROS, new TcKerberosSchemeFactory())
                .build();
        builder = HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .disableContentCompression()
                .setDefaultAuthSchemeRegistry(schemes)
                .setDefaultCredentialsProvider(credentialsProvider);
        this.proxy = proxy;
        client = builder.build();
    }

    public static ProxiedHttpClient getInstance(HttpHost proxy, MonitorDataWrapper monitor, CredentialsProvider credentialsProvider)
    {
        try
        {
            return new ProxiedHttpClient(proxy, monitor, credentialsProvider);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("No SSL context", e);
        }
    }

    /** An SSO login URL of the comm service's own login (a /tccs path) runs the login without the applet. */
    public static boolean isAppletFreeMode(String ssoHostPath)
    {
        return ssoHostPath != null && ssoHostPath.contains("/tccs");
    }

    /** The server credentials last given. */
    public static void setCredentials(Credentials creds)
    {
        credentials = creds;
    }

    /** The forward proxy credentials last given. */
    public static void setProxyCredentials(Credentials creds)
    {
        proxyCredentials = creds;
    }

    public PoolingHttpClientConnectionManager getConnManager()
    {
        return connManager;
    }

    public HttpClientBuilder getBuilder()
    {
        return builder;
    }

    public void setMaxReverseProxyRetries(int retries)
    {
        maxReverseProxyRetries = retries;
    }

    /** Builds the client again from the builder's present settings. */
    public void refreshInstance()
    {
        client = builder.build();
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
        throws IOException, ClientProtocolException
    {
        HttpHost forwardProxy = proxy != null ? proxy : selectProxy(target);
        if (forwardProxy != null && request instanceof HttpRequestBase && ((HttpRequestBase) request).getConfig() == null)
        {
            // the forward proxy goes into the request's settings, where the credentials provider sees it
            RequestConfig base = client instanceof Configurable ? ((Configurable) client).getConfig() : null;
            ((HttpRequestBase) request).setConfig(RequestConfig.copy(base == null ? RequestConfig.DEFAULT : base).setProxy(forwardProxy).build());
        }
        monitor.push("Server Time");
        try
        {
            CloseableHttpResponse response = client.execute(target, request, context);
            for (int retry = 0; retry < maxReverseProxyRetries && isGatewayFailure(response) && isRepeatable(request); retry++)
            {
                if (TCCS_LOGGER.isInfo())
                {
                    TCCS_LOGGER.info("Reverse proxy answered " + response.getStatusLine() + ", retrying " + request.getRequestLine());
                }
                response.close();
                response = client.execute(target, request, context);
            }
            return response;
        }
        finally
        {
            monitor.pop("Server Time");
        }
    }

    /** The HTTP proxy the JVM's proxy selection gives for the target, or null for a direct connection. */
    private static HttpHost selectProxy(HttpHost target)
    {
        for (java.net.Proxy candidate : ProxySelector.getDefault().select(URI.create(target.toURI())))
        {
            if (candidate.type() == java.net.Proxy.Type.HTTP && candidate.address() instanceof InetSocketAddress)
            {
                InetSocketAddress address = (InetSocketAddress) candidate.address();
                return new HttpHost(address.getHostString(), address.getPort());
            }
        }
        return null;
    }

    private static boolean isGatewayFailure(CloseableHttpResponse response)
    {
        int code = response.getStatusLine().getStatusCode();
        return code == 502 || code == 503 || code == 504;
    }

    private static boolean isRepeatable(HttpRequest request)
    {
        return !(request instanceof org.apache.http.HttpEntityEnclosingRequest)
                || ((org.apache.http.HttpEntityEnclosingRequest) request).getEntity() == null
                || ((org.apache.http.HttpEntityEnclosingRequest) request).getEntity().isRepeatable();
    }

    public void close() throws IOException
    {
        client.close();
    }

    @Deprecated
    public HttpParams getParams()
    {
        return client.getParams();
    }

    @Deprecated
    public ClientConnectionManager getConnectionManager()
    {
        return client.getConnectionManager();
    }
}
