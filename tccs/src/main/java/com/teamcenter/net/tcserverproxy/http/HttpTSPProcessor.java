/*
 * Relays one proxied client request to a server over HTTP and streams the server's reply back
 * through a reply handler. A caller first supplies the body with one of the setRequestBody
 * overloads and then calls processRequest. processRequest reads routing headers from the common
 * processor, picks a per-session HTTP context and credentials provider, resolves the target URL
 * (optionally from a configured environment), builds a POST and runs it on one static client that
 * is created lazily from the HTTP configuration. processResponse then checks the status and
 * content type and either throws a protocol error or sends a header pack, the body in data packs
 * and an EOF. The sessionID field set in processRequest is read in processResponse, so both calls
 * must go to the same instance in that order.
 */
package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.commservice.Environment;
import com.teamcenter.net.commservice.HttpConfig;
import com.teamcenter.net.commservice.Service;
import com.teamcenter.net.commservice.TCCSConfiguration;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;
import com.teamcenter.net.commservice.util.TCCSRequestException;
import com.teamcenter.net.proxy.http.ProxiedHttpClient;
import com.teamcenter.net.proxy.http.ProxiedRetryHandler;
import com.teamcenter.net.tcserverproxy.TCServerProxyAppConfig;
import com.teamcenter.net.tcserverproxy.TSPProcessor;
import com.teamcenter.net.tcserverproxy.TSPProcessorCommon;
import com.teamcenter.net.tcserverproxy.TSPReplyHandler;
import com.teamcenter.net.tcserverproxy.TSPRequestProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * This class implements the methods declared in the TSPProcessor interface. It
 * will process the request by first creating a request header from the one
 * passed in, and then posting it to the server. A CloseableHttpResponse is
 * returned.
 * <p>
 * 
 * 
 */
public class HttpTSPProcessor implements TSPProcessor {
    /**
     * Content-Type sent on the POST when the request has neither a Content-Type nor an App-Xml
     * header value.
     */
    private static final String HEADER_CONTENT_TYPE_DEFAULT = "application/xml";
    /**
     * Names of headers read from the incoming request map; some of these values are copied onto
     * the outgoing POST by createMethod.
     */
    private static final String HEADER_CONTENT_TYPE_APP_XML = "App-Xml";
    private static final String HEADER_TSP_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_ENCODING_NONE = "none";
    private static final String HEADER_ENCODING_GZIP = "gzip";
    private static final String HEADER_LOG_CORRELATION = "Log-Correlation-ID";

    private static final String HEADER_CONTENT_TYPE_XML_RPC = "XmlRpc";
    /**
     * Response header sent to the client with the value of compressedResponse, so the client knows
     * whether the relayed body is still gzip-encoded.
     */
    private static final String RESPONSE_HEADER_COMPRESSION = "ResponseHeaderCompression";
    /**
     * Request header that, when TRUE ignoring case, adds status code, reason and content type to
     * the response headers and widens which status codes count as errors.
     */
    private static final String HEADER_GET_HTTP_RESPONSE = "HttpGetResponse";
    private static final String HEADER_USECALLBACK = "Use-Callback";

    /**
     * Service names looked up in a configured environment: the tcserver endpoint becomes the
     * server URL, and the sso endpoint is used only when the request has no Sso-Url.
     */
    private static final String SERVICENAME_TCSERVER = "tcserver";
    private static final String SERVICENAME_SSOLOGIN = "sso";
    /**
     * Name of the request parameter that carries the SSO endpoint on every POST built by
     * createMethod.
     */
    private static final String PARM_SSOLOGIN_URL = "ssourl";

    /**
     * Shared by every processor instance. It is built on first use; each request's own credentials
     * provider goes with it in its session's HTTP state.
     */
    private static volatile CloseableHttpClient httpClient = null;
    /**
     * Set by getResponseStream to true when the response's Content-Encoding contains gzip; the
     * body is passed on undecoded and this flag is reported to the client instead.
     */
    private boolean compressedResponse = false;
    /**
     * Set by setRequestBody(InputStream); when non-null it is used instead of requestBody as the
     * POST entity.
     */
    private InputStream requestStream;
    private TSPProcessorCommon processor;
    /**
     * Per-session context from the state manager; the banner GET reuses it so that it runs with
     * the same cookies and credentials as the main request.
     */
    private HttpClientContext httpState;

    private static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(HttpTSPProcessor.class);
    /**
     * Taken from the SessionID request header, or newly created when that header is missing or
     * empty; it selects the HTTP context and is echoed back in the response headers.
     */
    private String sessionID = null;
    /**
     * Static, so it is shared by all instances: banner URIs recorded here are not fetched again by
     * later requests in this process.
     */
    private static Vector<URI> acceptedBannerURIs = new Vector<URI>(1);
    /**
     * Both values are read once when the class loads, so later changes to the HTTP configuration
     * do not affect them.
     */
    private final static HttpVersion httpVersion = getHttpVersion();
    private final static boolean allowChunking = getAllowChunking();

    /**
     * Body used when requestStream is null; createMethod encodes it as UTF-8.
     */
    private String requestBody;

    /**
     * Constructor
     * 
     * @param tspComProcessor
     */
    public HttpTSPProcessor(TSPProcessorCommon tspComProcessor) {
        processor = tspComProcessor;
    }

    /**
     * This method posts the request header to the server, and if the request
     * already has content, then it posts it along with the header.
     * <p>
     * 
     * @return CloseableHttpResponse, a response from the server.
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPConnectionException
     */
    public CloseableHttpResponse processRequest(TSPReplyHandler handler) throws TSPRuntimeException,
                                                                        TSPProtocolException,
                                                                        TSPConnectionException {
        // Endpoint of the environment's tcserver service, filled only when an Env-Name header is
        // given.
        String envHostPath = null;
        URL invokeURL = null;
        // Holds 500 until a response arrives; it is only read after execute has succeeded.
        int returnCode = 500;
        try {
            // Every routing and formatting input arrives as a header of the incoming request;
            // absent ones are null, and each later step treats null or empty as not given.
            HashMap<String, String> requestHeaders = processor.getRequestHeaders();
            String envName = requestHeaders.get("Env-Name");
            String service = requestHeaders.get("Service-Name");
            String operation = requestHeaders.get("Operation-Name");
            String tspContentTypeVal = requestHeaders.get(HEADER_TSP_CONTENT_TYPE);
            String useCallBack = requestHeaders.get(HEADER_USECALLBACK);
            String compressHeaderVal = requestHeaders.get("Use-Compression");
            String logCorrelation = requestHeaders.get(HEADER_LOG_CORRELATION);
            String xmlRpcContTypeVal = requestHeaders.get(HEADER_CONTENT_TYPE_XML_RPC);
            String appXmlConTypeVal = requestHeaders.get(HEADER_CONTENT_TYPE_APP_XML);
            String serverURL = requestHeaders.get("Server-Url");
            String baseServerURL = requestHeaders.get("Base-Server-Url");
            String fullServerURL = requestHeaders.get("Base-Full-Url");
            String ssoHostPath = requestHeaders.get("Sso-Url");

            if (TCCS_LOGGER.isDebug()) {
                TCCS_LOGGER.debug("\nHttpTSPProcessor will process the request that at least includes these Headers(name[value]):" + "\n\t"
                                  + "Env-Name" + "[" + envName + "]" + "\n\t" + "Service-Name" + "[" + service + "]" + "\n\t" + "Operation-Name"
                                  + "[" + operation + "]" + "\n\t" + "Content-Type" + "[" + tspContentTypeVal + "]" + "\n\t" + "Use-Callback"+ "["
                                  + useCallBack + "]" + "\n\t" + "Use-Compression" + "[" + compressHeaderVal + "]" + "\n\t" + "Log-Correlation-ID"
                                  + "[" + logCorrelation + "]" + "\n\t" + "XmlRpc" + "[" + xmlRpcContTypeVal + "]" + "\n\t" + "App-Xml" + "["
                                  + appXmlConTypeVal + "]" + "\n\t" + "Server-Url" + "[" + serverURL + "]" + "\n\t" + "Base-Server-Url" + "["
                                  + baseServerURL + "]" + "\n\t" + "Base-Full-Url" + "[" + fullServerURL + "]" + "\n");
            }
            /*
             * Check configuration and get host address if called gives us just
             * the service name
             */
            getSessionIDHeader();
            // The session ID must be known before this lookup, because it selects which HTTP
            // context (cookies, credentials) this request uses.
            TSPHttpStateManager stateManager = TSPHttpStateManager.getManager();
            httpState = stateManager.getHttpState(sessionID);
            // Each request installs a new credentials provider on the shared session context,
            // binding the current reply handler and locale and replacing any earlier provider.
            TSPCredentialsProvider credentialsProvider = new TSPCredentialsProvider(handler,httpState, processor.getLocale());
            httpState.setCredentialsProvider(credentialsProvider);
            // Only a case-insensitive TRUE enables callbacks; any other value or a missing header
            // disables them for this request.
            if (TSPProcessorCommon.notEmpty(useCallBack) && useCallBack.equalsIgnoreCase("TRUE")) {
                credentialsProvider.setUseCallback(true);
            } else {
                credentialsProvider.setUseCallback(false);
            }
            if (TSPProcessorCommon.notEmpty(fullServerURL) && fullServerURL.contains("/tccs")) {
               credentialsProvider.setAppletFree(true);
            }
            Environment env = null;
            // When an environment is named, its tcserver endpoint replaces any Server-Url header.
            // An unknown name fails with 708, a missing tcserver service with protocol error 709,
            // and an empty endpoint with connection error 709.
            if (TSPProcessorCommon.notEmpty(envName)) {
                TCCSConfiguration tccsconf = TCCSConfiguration.getInstance();
                env = tccsconf.getEnvironment4Tier(envName.trim());
                if (env == null) {
                    String[] substitutions = {envName};
                    String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(708), substitutions,
                                                                               processor.getLocale());
                    throw new TSPConnectionException(708, localmsg);
                }
               
                // Look up the tcserver service of the environment.
                Service tcservice = env.getService(SERVICENAME_TCSERVER);
                if (tcservice == null) {
                    String[] substitutions = {SERVICENAME_TCSERVER, envName};
                    String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(709), substitutions,
                                                                               processor.getLocale());
                    throw new TSPProtocolException(709, localmsg);
                }
                envHostPath = tcservice.getEndpoint();
                if (!TSPProcessorCommon.notEmpty(envHostPath)) {
                    String[] substitutions = {SERVICENAME_TCSERVER, envName};
                    String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(709), substitutions,
                                                                               processor.getLocale());
                    throw new TSPConnectionException(709, localmsg);
                }
                serverURL = envHostPath;
                // A non-empty Sso-Url header takes precedence; otherwise the environment's sso
                // endpoint is used, or null when that service is not configured.
                if (!TSPProcessorCommon.notEmpty(ssoHostPath)) {
                    Service ssoLoginService = env.getService(SERVICENAME_SSOLOGIN);
                    ssoHostPath = ssoLoginService == null ? null : ssoLoginService.getEndpoint();
                }
            }
            if (ProxiedHttpClient.isAppletFreeMode(ssoHostPath)) {
                credentialsProvider.setAppletFree(true);
            }
            /*
             * Create HttpUrl from String URL.
             */
            invokeURL = createURL(baseServerURL, fullServerURL, serverURL, service, operation);

            /*
             * Create the HttpUriRequest Method.
             */
            HttpUriRequest method = createMethod(invokeURL, ssoHostPath, compressHeaderVal, tspContentTypeVal, xmlRpcContTypeVal, appXmlConTypeVal,
                                           logCorrelation, handler);

            CloseableHttpResponse resp = null;

            try {
                // This first check avoids the lock on most calls; createHttpClient checks again
                // under its class lock, so concurrent first requests build the client only once.
                if (httpClient == null) {
                    createHttpClient(credentialsProvider);
                }
                resp = httpClient.execute(method,httpState);
                returnCode = resp.getStatusLine().getStatusCode();
                if (TCCS_LOGGER.isDebug()) {
                    TCCS_LOGGER.debug("HttpTSPProcessor completes the execution with this return code: " + returnCode);
                }
            } catch (ConnectException e) {
                String[] substitutions = {e.getMessage()};
                String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(702), substitutions,
                                                                           processor.getLocale());
                throw new TSPConnectionException(702, localmsg, e);

            } catch (IOException e) {
                String[] substitutions = {e.getMessage()};
                String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(701), substitutions,
                                                                           processor.getLocale());
                throw new TSPConnectionException(701, localmsg, e);

            }
            // A banner is considered only for the fixed session ID "TcSSUniqueSessionID", a
            // TSPHttpState context and a 200 reply, so it is shown after the main request has
            // already succeeded.
            if ( sessionID.equals("TcSSUniqueSessionID") &&
                    httpState instanceof TSPHttpState && returnCode == 200) {
                try {
                    displayBanner(method);
                } catch (TSPRuntimeException declined) {
                    // The response is closed before rethrowing so that its pooled connection is
                    // released when the user declines the banner.
                    org.apache.http.client.utils.HttpClientUtils.closeQuietly(resp);
                    throw declined;
                }
            }
            return resp;
        } catch (TSPProtocolException tpe) {
            throw tpe;
        } catch (TSPConnectionException tce) {
            throw tce;
        } catch (TSPRuntimeException tre) {
            throw tre;
        } catch (Exception e) {
            String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(609), processor.getLocale());
            throw new TSPRuntimeException(609, localmsg, e);

        }
    }

    private URL createURL(String baseServerURL, String fullServerURL, String serverURL, String service, String operation) throws TSPProtocolException {
        String invokePath = "";
        if (TSPProcessorCommon.notEmpty(baseServerURL)) {
            invokePath = baseServerURL;
        } else if (TSPProcessorCommon.notEmpty(fullServerURL)) {
            invokePath = fullServerURL;
        } else {
            invokePath = serverURL;
            if (!invokePath.endsWith("/")) {
                invokePath += "/";
            }
            invokePath += "RestServices";
        }

        if (!TSPProcessorCommon.notEmpty(fullServerURL)) {
            if (service != null) {
                invokePath += "/" + service;
            }
            if (operation != null) {
                invokePath += "/" + operation;
            }
        }

        try {
            // A URL that fails to parse becomes protocol error 704, carrying the parser's message.
            return new URL(invokePath);
        } catch (MalformedURLException e) {
            String[] substitutions = {e.getMessage()};
            String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(704), substitutions, processor.getLocale());
            throw new TSPProtocolException(704, localmsg, e);
        }
    }

    /**
     * Builds a POST using the configured HTTP version and the resolved URL, attaching the SSO
     * endpoint as a parameter and forwarding the compression, content-type and log-correlation
     * choices as headers.
     */
    private HttpUriRequest createMethod(URL invokeURL, String ssoHostPath, String compressHeaderVal, String tspContentTypeVal, String xmlRpcContTypeVal,
                                  String appXmlConTypeVal, String logCorrelation, TSPReplyHandler handler) throws TSPProtocolException {
        try {
            RequestBuilder rb = RequestBuilder.post();
            rb.setVersion(httpVersion);
            rb.setUri(invokeURL.toString());
            rb.addParameter(PARM_SSOLOGIN_URL, ssoHostPath);
            rb.addParameter("http.protocol.expect-continue", "" + false);
            // A string body is wrapped as a stream entity of its UTF-8 bytes; a caller-provided
            // stream is wrapped in TSPRequestEntity together with the reply handler and the
            // configured chunking flag.
            if(requestStream == null){
                InputStreamEntity inpReqEnt = new InputStreamEntity(new BufferedInputStream(new ByteArrayInputStream(requestBody.getBytes("UTF-8"))));                				
                rb.setEntity(inpReqEnt);
            }else{
                TSPRequestEntity requestEntity = new TSPRequestEntity(requestStream, handler, null, allowChunking);
                rb.setEntity(requestEntity);
            }

            // gzip is requested only when Use-Compression is TRUE ignoring case; the reply is not
            // decoded here, and getResponseStream only records that it is compressed.
            if (compressHeaderVal != null && compressHeaderVal.equalsIgnoreCase("TRUE")) {
                rb.setHeader(new BasicHeader("Accept-Encoding", HEADER_ENCODING_GZIP));
            }

            if (TSPProcessorCommon.notEmpty(xmlRpcContTypeVal)) {
                rb.setHeader(HEADER_CONTENT_TYPE_XML_RPC, xmlRpcContTypeVal);
            }

            // Content-Type precedence is the request's Content-Type, then its App-Xml value, then
            // application/xml.
            if (TSPProcessorCommon.notEmpty(tspContentTypeVal)) {
                rb.setHeader(HEADER_TSP_CONTENT_TYPE,tspContentTypeVal);
            } else {
                if (TSPProcessorCommon.notEmpty(appXmlConTypeVal)) {
                    rb.setHeader(HEADER_TSP_CONTENT_TYPE,appXmlConTypeVal);
                } else {
                    rb.setHeader(HEADER_TSP_CONTENT_TYPE, HEADER_CONTENT_TYPE_DEFAULT);
                }
            }

            if (TSPProcessorCommon.notEmpty(logCorrelation)) {
                rb.setHeader(HEADER_LOG_CORRELATION,logCorrelation);
            }

            return rb.build();
        } catch (UnsupportedEncodingException e) {
            String[] substitutions = {e.getMessage()};
            String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(704), substitutions, processor.getLocale());
            throw new TSPProtocolException(704, localmsg, e);
        }
    }

    /**
     * Extracts the response stream based on what type of response it is.
     * 
     * @param resp
     * @return InputStream
     * @throws TSPProtocolException
     */
    private final InputStream getResponseStream(CloseableHttpResponse resp) throws TSPProtocolException, IOException {


        // Without a Content-Encoding header the value stays "none", so compressedResponse ends
        // false.
        String encoding = HEADER_ENCODING_NONE;
        Header encodeHeader = resp.getFirstHeader("Content-Encoding");
        if (encodeHeader != null) {
            encoding = encodeHeader.getValue();
        }

        // If gzipped...
        if (encoding.indexOf(HEADER_ENCODING_GZIP) != -1) {
            compressedResponse = true;
        } else {
            compressedResponse = false;
        }

        // The raw entity stream is returned without decoding; processResponse either buffers it
        // for an error message or relays it as data packs.
        return resp.getEntity().getContent();
    }

    private final boolean isGetHttpResp() {
        // The literal is the receiver of equalsIgnoreCase, so a missing header gives false rather
        // than an exception.
        return "TRUE".equalsIgnoreCase(processor.getRequestHeaders().get(HEADER_GET_HTTP_RESPONSE));
    }

    /**
     * Builds the shared client once under the class lock; the recheck below stops a second build
     * when two threads both saw null. Without an HTTP configuration, the client is used without
     * the settings below. httpClient is assigned only at the end, so it stays null if parsing
     * throws, and the next request tries again.
     */
    private static synchronized void createHttpClient(TSPCredentialsProvider credentialsProvider) throws TSPProtocolException {
        if (httpClient != null) {
            return;
        }
        ProxiedHttpClient client = ProxiedHttpClient.getInstance(null, TcServerProxyApp.getMonitorForThread(), credentialsProvider);
        HttpConfig hConfig = TCServerProxyAppConfig.getInstance().getHttpConfig();
        // These zeros and flags are placeholders only; every one of them is overwritten when a
        // configuration exists.
        int cTimeOut = 0, sTimeOut = 0;
        long idleConnTimeoutMs = 0, idleConnIntervalMs = 0;
        boolean retryOnSocketException = true,
                staleChecking = false;
        int maxReverseProxyRetries = 0;
        if (hConfig != null) {
            try {
                // Each numeric setting is parsed from the string form of its configured value; a
                // non-numeric value is logged as a warning and rethrown, and processRequest turns
                // it into error 609.
                cTimeOut = Integer.parseInt(hConfig.getConnectionTimeout().getValue().toString());
            } catch (NumberFormatException e) {
                if ( TCCS_LOGGER.isWarn() ) {
                    TCCS_LOGGER.warn( "HTTP configuration error: Unable to parse connection timeout, please supply a numeric string.  " + e.getLocalizedMessage() ) ;
                }
                throw e;
            }
            try {
                sTimeOut = Integer.parseInt(hConfig.getSocketTimeout().getValue().toString());
            } catch (NumberFormatException e) {
                if ( TCCS_LOGGER.isWarn() ) {
                    TCCS_LOGGER.warn( "HTTP configuration error: Unable to parse socket timeout, please supply a numeric string.  " + e.getLocalizedMessage() ) ;
                } 
                throw e;
            }
            // parseBoolean returns false for anything other than "true" ignoring case, so bad
            // boolean values never throw.
            retryOnSocketException = Boolean.parseBoolean(hConfig.getRetryOnSocketException().getValue().toString());
            staleChecking = Boolean.parseBoolean(hConfig.getStaleChecking().getValue().toString());
            try {
                maxReverseProxyRetries = Integer.parseInt(hConfig.getMaxRetriesReverseProxy().getValue().toString());
            } catch (NumberFormatException e) {
                if (TCCS_LOGGER.isWarn()) {
                    TCCS_LOGGER.warn("HTTP configuration error: Unable to parse reverse proxy max retries, please supply a numeric string.  " + e.getLocalizedMessage());
                }
                throw e;
            }
            try {
                idleConnTimeoutMs = Long.parseLong(hConfig.getIdleConnTimeoutMs().getValue().toString());
            } catch (NumberFormatException e) {
                if ( TCCS_LOGGER.isWarn() ) {
                    TCCS_LOGGER.warn( "HTTP configuration error: Unable to parse idle connection timeout, please supply a numeric string.  " + e.getLocalizedMessage() ) ;
                }
                throw e;
            }
            try {
                idleConnIntervalMs = Long.parseLong(hConfig.getIdleConnIntervalMs().getValue().toString());
            } catch (NumberFormatException e) {
                if ( TCCS_LOGGER.isWarn() ) {
                    TCCS_LOGGER.warn( "HTTP configuration error: Unable to parse idle connection interval, please supply a numeric string.  " + e.getLocalizedMessage() ) ;
                }
                throw e;
            }
            // The socket timeout is applied twice: to the pool's default socket config and to the
            // default per-request config.
            SocketConfig sconfig = SocketConfig.custom().setSoTimeout(sTimeOut).build();

            PoolingHttpClientConnectionManager connManager = client.getConnManager();
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(cTimeOut)
                    .setSocketTimeout(sTimeOut)
                    .setCircularRedirectsAllowed(true)
                    .setCookieSpec("compatibility").build();
            client.getBuilder().setDefaultRequestConfig(defaultRequestConfig);

            connManager.setDefaultSocketConfig(sconfig);
            // The idle timeout also serves as the connection time-to-live, so pooled connections
            // older than that are not reused.
            client.getBuilder().setConnectionTimeToLive(idleConnTimeoutMs, TimeUnit.MILLISECONDS);
            // With stale checking on, pooled connections idle longer than idleConnIntervalMs are
            // validated before reuse, and expired ones are evicted; the long is narrowed to an int
            // here.
            if(staleChecking){
                connManager.setValidateAfterInactivity((int) idleConnIntervalMs);
                client.getBuilder().evictExpiredConnections();
            }
            client.getBuilder().evictIdleConnections(idleConnTimeoutMs, TimeUnit.MILLISECONDS);
            // The retry limit is one more than the per-route pool limit; for example, a per-route
            // limit of 2 gives a limit of 3.
            client.getBuilder().setRetryHandler(new ProxiedRetryHandler(connManager.getDefaultMaxPerRoute() + 1, staleChecking, retryOnSocketException));

            client.setMaxReverseProxyRetries(maxReverseProxyRetries);

            // Called after all the builder changes above.
            client.refreshInstance();

            if (TCCS_LOGGER.isDebug()) {
                TCCS_LOGGER.debug("\nHttpTSPProcessor has imposed these Settings (name[value])on the ProxiedHttpClient:" + "\n\t" + "ConnectionTimeout["
                                  + cTimeOut + "]\n\t" + "SocketTimeout[" + sTimeOut + "]\n\t" + "IdleConnectionTimeout" + "[" + idleConnTimeoutMs + "]\n\t"
                                  + "IdleConnectionInterval" + "[" + idleConnIntervalMs + "]\n\t" + "RetryOnSocketExceptionEnabled" + "["
                                  + retryOnSocketException + "]\n\t" + "StaleCheckingEnabled" + "[" + staleChecking + "]\n\t" + "MaxReverseProxyRetries" + "["
                                  + maxReverseProxyRetries + "]\n");
            }
        } else {
            if (TCCS_LOGGER.isDebug()) {
                TCCS_LOGGER.debug("HttpTSPProcessor has NOT imposed any setting on the ProxiedHttpClient");
            }
        }
        httpClient = client;
    }

    /**
     * Get the HTTP version, it can either be 1.0 or 1.1
     * 
     * @return The HttpVersion
     */
    private static HttpVersion getHttpVersion() {
        // A missing configuration gives 1.1; "1.0" gives 1.0; any other non-null value except
        // "1.1" logs a warning and gives 1.1.
        HttpVersion version = null;
        HttpConfig hConfig = TCServerProxyAppConfig.getInstance().getHttpConfig();
        // Default version is 1.1
        if (hConfig == null) {
            return new HttpVersion(1, 1);
        }

        String versionString = hConfig.getHttpVersion().getValue().toString();

        if (versionString != null && versionString.equals("1.0") ) {
            version = new HttpVersion(1, 0);
        } else if (versionString != null && !versionString.equals("1.1") ) {
            if ( TCCS_LOGGER.isWarn()) {
                TCCS_LOGGER.warn( "Invalid HTTP version was sepcified in the config file. Will use default version 1.1\n" ) ; // $NON-NLS-1$
            }
            version = new HttpVersion(1, 1);
        }

        return version;
    }

    /**
     * Get from the configuration file whether chunking is enabled
     * 
     * @return boolean
     */
    private static boolean getAllowChunking() {
        HttpConfig hConfig = TCServerProxyAppConfig.getInstance().getHttpConfig();
        // Default is true
        if (hConfig == null)
            return true;
        // Only "false" ignoring case disables chunking; any other value, including a misspelling,
        // leaves it on.
        String chunking = hConfig.getAllowChunking().getValue().toString();
        if (chunking != null && chunking.equalsIgnoreCase("FALSE"))
            return false;
        return true;
    }

    /**
     * Fetches and shows the banner for a banner URI not yet in acceptedBannerURIs. The URI is
     * recorded even when the banner is blank or the GET returned a non-200 status. It is not
     * recorded when an IOException interrupts the lookup, so a later request tries again.
     */
    private void displayBanner(HttpUriRequest method) throws TSPRuntimeException {
        try {
            URI uri = getBannerURI(method);
            if (!acceptedBannerURIs.contains(uri)) {
                String bannerBody = getLoginBanner(httpState, uri);
                if (bannerBody != null && !TSPProcessorCommon.isWhitespace(bannerBody)) {
                    // make sure the message is just one line.
                    bannerBody = bannerBody.replaceAll("\n", " ").replaceAll("\r", " ");
                    displayLoginBanner(bannerBody, processor.getLocale());
                }
                acceptedBannerURIs.add(uri);
            }
        } catch (TCCSRequestException tcre) {
            // The user declined the banner: the request fails.
            throw new TSPRuntimeException(tcre.getErrorCode(), tcre.getMessage(), tcre);
        } catch (IOException ioe) {
            // Report the error and go on with the request.
            ioe.printStackTrace();
        }
    }

    private static void displayLoginBanner(String bannerBody, Locale locale) throws TCCSRequestException {
        // Swing renders a string that starts with "<html>" as HTML, so markup in the banner body
        // is displayed rather than shown as raw text.
        bannerBody = "<html> " + bannerBody + " </html>";

        String login_banner_title = TcServerProxyApp.tspLocalizer.getMessage("login_banner_title", null, locale);
        String login_banner_i_agree_label = TcServerProxyApp.tspLocalizer.getMessage("login_banner_i_agree_label", null, locale);
        String login_banner_exit_label = TcServerProxyApp.tspLocalizer.getMessage("login_banner_exit_label", null, locale);
        String login_banner_exit = TcServerProxyApp.tspLocalizer.getMessage("login_banner_exit", null, locale);

        Object[] options = {login_banner_i_agree_label, login_banner_exit_label};
        // A visible, always-on-top frame, centred on screen by setLocationRelativeTo(null),
        // parents the modal dialog so that it appears in front of other windows; the calling
        // thread blocks until the user chooses.
        JFrame frame = new JFrame();
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setAlwaysOnTop(true);
        frame.setVisible(true);

        int choice = JOptionPane.showOptionDialog(frame, bannerBody, login_banner_title, JOptionPane.YES_NO_OPTION, JOptionPane.DEFAULT_OPTION, null,
                                                  options, options[0]);

        // Choosing Exit gives NO_OPTION and closing the dialog gives CLOSED_OPTION; both differ
        // from YES_OPTION and so cancel the login with 608, and the frame is disposed on every
        // path.
        if (choice != JOptionPane.YES_OPTION) {
            frame.dispose();
            throw new TCCSRequestException(608, login_banner_exit); // login
                                                                    // cancelled
        }
        frame.dispose();
    }

    private URI getBannerURI(HttpUriRequest method) throws IOException {
        URI uri = method.getURI();
        // use the same host and path as the method, relative to the sso login service.
        String uriString = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1?"":":" + uri.getPort()) +
                uri.getPath() + "/../../../sso/loginservice/LoginBannerBody.jsp";
        try {
            return new URI(uriString).normalize();
        } catch (URISyntaxException e) {
            // A syntax error is wrapped as an IOException, which displayBanner catches so that the
            // main request still proceeds.
            throw new IOException(e);
        }
    }

    private String getLoginBanner(HttpClientContext httpState, URI uri) throws IOException {
        HttpGet getMethod = new HttpGet(uri);
        // Locale.toString uses an underscore, so Locale.GERMANY sends "de_DE".
        getMethod.setHeader("Accept-Language", processor.getLocale().toString());
        
        // Runs on the shared client with the session context; it returns the body text only for a
        // 200 reply and null for any other status.
        CloseableHttpResponse response = httpClient.execute(getMethod, httpState);
        int returnCode = response.getStatusLine().getStatusCode();
        try {
            if (returnCode == 200) {
                BasicResponseHandler handler = new BasicResponseHandler();
                String responseMsg = handler.handleResponse(response);
    
                if (TCCS_LOGGER.isDebug()) {
                    TCCS_LOGGER.debug("TCCS requested for the login banner and received the following response: " + responseMsg);
                }
                return responseMsg;
            }
            if (TCCS_LOGGER.isDebug()) {
                TCCS_LOGGER.debug("TCCS requested for the login banner but got this Http response code: " + returnCode);
            }
            return null;
        } finally { 
            // The entity is consumed and the response closed on both the 200 and non-200 paths;
            // failures while doing so are ignored so they do not hide the result.
            if (response != null) {
                try {
                    // release the connection.
                    EntityUtils.consume(response.getEntity());
                } catch(IOException e) {
                }
                try {
                    response.close();
                } catch(IOException e) {
                }
            }
        }
    }

    /**
     * This method forms a reply to the client from a response that it passed in
     * through the body of the CloseableHttpResponse it was given.
     * <p>
     * 
     * @param iHand
     * @param response
     * @throws IOException
     * @throws TCCSPipeIOException
     * @throws TSPProtocolException
     * @throws TCCSRequestException
     */
    public void processResponse(TSPReplyHandler iHand, CloseableHttpResponse response) throws IOException,
                                                                                         TCCSPipeIOException,
                                                                                         TSPProtocolException,
                                                                                         TCCSRequestException {

        ByteArrayOutputStream bodyBytes;
        // The pipe is marked as client-waiting before any read, and it is set back to neutral once
        // the body has been read, on both the error and success paths.
        iHand.setPipeMode(TSPReplyHandler.MODE_CLIENT_WAITING);
        // This call also sets compressedResponse, which is reported in the response headers below.
        InputStream responseStream = getResponseStream(response);
        // "text" is the fallback when there is no Content-Type; it never starts with text/html, so
        // such a reply is never an HTML error.
        String contentType = "text";
        Header typeHeader = response.getFirstHeader("Content-Type");
        if (typeHeader != null)
            contentType = typeHeader.getValue();
        boolean sendHttpResp = isGetHttpResp();
        int returnCode = response.getStatusLine().getStatusCode();
        // For example, without HttpGetResponse a plain 401 or 500 passes through to the client,
        // while an HTML 500 or any 404 is an error; with HttpGetResponse, any status outside 200
        // to 207 is an error.
        boolean bErrorWithHtml = isErrorWithHtml(contentType, returnCode, sendHttpResp);
        boolean bErrorUnexpected = isUnexpectedError(returnCode, sendHttpResp);
        if (sendHttpResp) {
            // For example, 404 adds the code "404" and the reason "Not Found"; these must be set
            // before formatResponseHeaders runs below.
            processor.setResponseHeader(TSPRequestProcessor.RESPONSE_HEADER_RESPONSE_CODE, Integer.toString(returnCode));
            processor.setResponseHeader(TSPRequestProcessor.RESPONSE_HEADER_RESPONSE_TEXT, EnglishReasonPhraseCatalog.INSTANCE.getReason(returnCode, Locale.US));
            processor.setResponseHeader(TSPRequestProcessor.RESPONSE_HEADER_CONTENT_TYPE, contentType);
        }
        
        //Check for an UFO case with HTML.
        if ( bErrorWithHtml || bErrorUnexpected ) {
            // On an error the whole body is buffered in memory and decoded as UTF-8 only to build
            // the message; nothing is sent through the reply handler on this path.
            bodyBytes = new ByteArrayOutputStream();
            byte bytes[];
            int actualRead = 0;
            // Every push of the "HTTP Time" timer is paired with a pop in finally, so the timer is
            // closed even if a read fails.
            TcServerProxyApp.getMonitorDataWrapper().push("HTTP Time");
            try {
                do{
                    bytes = new byte[4096];
                    actualRead = responseStream.read(bytes);
                    if (actualRead != -1)
                        bodyBytes.write(bytes,0,actualRead);
                } while ( actualRead != -1 );
                iHand.setPipeMode(TSPReplyHandler.MODE_NEUTRAL);
            } finally {
                TcServerProxyApp.getMonitorDataWrapper().pop("HTTP Time");
            }
            String body = bodyBytes.toString("UTF-8").trim(); // $NON-NLS-1$
            if (bErrorWithHtml) {
                if (TCCS_LOGGER.isError()) {
                    TCCS_LOGGER.error("Unexpected HTML\n" + //$NON-NLS-1$
                                      "Return Code: " + returnCode + '\n' + //$NON-NLS-1$
                                      "Body: \n" + body); //$NON-NLS-1$
                }
                String localmsg = null;
                // A 404 becomes error 706 without the body, whether or not the reply was HTML.
                if (returnCode == 404) {
                    localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(706), null, processor.getLocale());
                    throw new TSPProtocolException(706, localmsg);
                }
                String[] substitutions = {Integer.toString(returnCode)};
                localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(707), substitutions, processor.getLocale());
                /*
                 * Include the body only if the HTTP response was requested
                 * and the server reported a server error
                 */
                if (sendHttpResp && ((returnCode >= 500) && (returnCode <= 507))) {
                    throw new TSPProtocolException(707, localmsg + '\n' + body);
                }
                throw new TSPProtocolException(707, localmsg);
            } else if(bErrorUnexpected){
                String localmsg = null;
                if (returnCode == 404) {
                    localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(706), null, processor.getLocale());
                    throw new TSPProtocolException(706, localmsg);
                } 
                String[] substitutions = {Integer.toString(returnCode)};
                localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(707), substitutions, processor.getLocale());
                throw new TSPProtocolException(707, localmsg + '\n'+body);
            } 
        }
        // On success the sequence is one TSP response message, one data pack with the formatted
        // response headers, the body as data packs, and then EOF.
        iHand.sendReply(FCCMessage.buildTSPResponseMsg(iHand.getReplyBuffer(),(short) 770,iHand.getSequenceNumber(),(byte) 18),true);
        // The session ID and compression flag must be set before the headers are formatted, or
        // they would not be included in the header pack.
        processor.setResponseHeader(TSPRequestProcessor.RESPONSE_HEADER_SESSIONID, sessionID);
        processor.setResponseHeader(RESPONSE_HEADER_COMPRESSION, Boolean.toString(compressedResponse));
        String responseHeaderstr = processor.formatResponseHeaders();
        byte[] responseHeaderBytes = responseHeaderstr.getBytes("UTF-8");//$NON-NLS-1$
        iHand.sendReply(FCCMessage.buildTSPDataPack(iHand.getReplyBuffer(),responseHeaderBytes,responseHeaderBytes.length,(short) 770,iHand.getSequenceNumber()),true);
        //Else, no UFO, so just relay the input stream to the output stream.
        int actualRead = 0;
        TcServerProxyApp.getMonitorDataWrapper().push("HTTP Time");
        try {
            // Each read of up to 4096 bytes goes out as one data pack of exactly the bytes read,
            // in a fresh array, until read returns -1.
            do{
                byte bytes[] = new byte[4096];
                actualRead = responseStream.read(bytes);
                if (TCCS_LOGGER.isDebug()) {
                    TCCS_LOGGER.debug("Reading a portion of http response: " + actualRead + " bytes.");
                }
                if (actualRead != -1)
                    iHand.sendReply(FCCMessage.buildTSPDataPack(iHand.getReplyBuffer(),bytes,actualRead,(short) 770,iHand.getSequenceNumber()),true);
            } while (actualRead != -1);
            // EOF is sent only after the last body pack; if a read or send fails, no EOF is sent,
            // but the finally block still releases the connection.
            iHand.sendEOF(true);
            iHand.setPipeMode(TSPReplyHandler.MODE_NEUTRAL);
        } finally {
            TcServerProxyApp.getMonitorDataWrapper().pop("HTTP Time");
            if (response != null) {
                try {
                    // release the connection.
                    EntityUtils.consume(response.getEntity());
                } catch(IOException e) {
                }
                // Unlike the consume failure above, an IOException from close is not caught and
                // propagates to the caller.
                response.close();
            }
        }
    }

    /**
     * The stream is used in preference to any string body when createMethod builds the entity.
     */
    public void setRequestBody(InputStream stream) {
        requestStream = stream;
    }

    public void setRequestBody(String body) {
        // Will use this body in the POST method
        requestBody = body;
    }

/*
* UFO HTML are unusual HTML errors, e.g. from a third party in front of the server.
* They are reported as errors when the response code is not a success code.
*/
    public boolean isErrorWithHtml(String contentType, int returnCode, boolean sendHttpResp) {
        // Matching by prefix, so "text/html; charset=UTF-8" also counts. Without HttpGetResponse,
        // any status other than 200 is an error here, including 401 and 500, which
        // isUnexpectedError lets through.
        if (contentType.startsWith("text/html") ) {
            if (sendHttpResp && !((returnCode >= 200) && (returnCode <= 207))) { //200 - 206 OK, 207 multi_status response is XML
                return true;
            } else if (!sendHttpResp && (returnCode != 200)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUnexpectedError(int returnCode, boolean sendHttpResp) {
        // For example, without HttpGetResponse a 204 is unexpected and a 401 is not; with
        // HttpGetResponse a 207 is accepted and a 401 is unexpected.
        if (sendHttpResp && !((returnCode >= 200) && (returnCode <= 207))) { // 200 - 206 OK, 207 multi_status response is XML
            return true;
        }else if (!sendHttpResp && (returnCode != 200 && returnCode != 401 && returnCode != 500)) { // 401 and 500 are passed through
            return true;
        }
        return false;
    }

    private void getSessionIDHeader() {
        // Retrieve the sessionID from session header.
        sessionID = processor.getRequestHeaders().get("SessionID");
        // An empty SessionID header is treated like a missing one and gets a new ID from the state
        // manager.
        if (sessionID == null || sessionID.equals("")) {
            TSPHttpStateManager stateManager = TSPHttpStateManager.getManager();
            sessionID = stateManager.createSessionID();
        }
    }
}
