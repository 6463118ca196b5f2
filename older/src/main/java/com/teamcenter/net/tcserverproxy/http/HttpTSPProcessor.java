/*
 * Forwards one client request, described by "name=value" header lines, to a Teamcenter server as
 * an HTTP POST and exposes the reply. Callers feed headers through parseHeader, set a body as a
 * string or a stream, may call processLocale, and then call processRequest. processRequest
 * validates the headers, resolves the target URL from a named environment's tcserver service or
 * from the URL headers, builds the POST into the instance field method, and runs it on an
 * HttpClient held in a static field that every instance uses. getResponseStream, getContentType
 * and getBannerURI read method, so they need a prior processRequest, and releaseConnection frees
 * it afterwards.
 */
package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.commservice.Environment;
import com.teamcenter.net.commservice.HttpConfig;
import com.teamcenter.net.commservice.Service;
import com.teamcenter.net.commservice.TCCSConfiguration;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSRequestException;
import com.teamcenter.net.proxy.http.ProxiedHttpClient;
import com.teamcenter.net.proxy.http.ProxyClientFactory;
import com.teamcenter.net.tcserverproxy.TCServerProxyAppConfig;
import com.teamcenter.net.tcserverproxy.TSPProcessor;
import com.teamcenter.net.tcserverproxy.TSPReplyHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * 
 * The implementation of {@link TSPProcessor} over HTTP transportation
 * protocol
 * 
 */
public class HttpTSPProcessor implements TSPProcessor {
	public static final String REST_SERVICES = "RestServices";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	private static final String HEADER_CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded;charset=UTF-8";
	/**
	 * Name of an incoming header; when it is present, its value becomes the outgoing Content-Type,
	 * otherwise HEADER_CONTENT_TYPE_URL_ENCODED is sent.
	 */
	private static final String HEADER_CONTENT_TYPE_APP_XML = "App-Xml";
	private static final String HEADER_ENCODING_NONE = "none";
	/**
	 * Used both to ask for a compressed reply and, by substring match on Content-Encoding, to
	 * detect one.
	 */
	private static final String HEADER_ENCODING_GZIP = "gzip";
	private static final String HEADER_LOG_CORRELATION = "Log-Correlation-ID";
	public static final String HEADER_SERVICENAME = "Service-Name";
	public static final String HEADER_OPERATIONNAME = "Operation-Name";

	//
	// Request header names or Servlet parameter names
	//
	public static final String REQUEST_VALIDATION_EMPTY_STR = "request_validation_empty_str";
	public static final String REQUEST_VALIDATION_WRONG_VALUE = "request_validation_wrong_value";
	public static final String SERVICENAME_TCSERVER = "tcserver";
	public static final String SERVICENAME_SSOLOGIN = "sso";
	public static final String PARM_SSOLOGIN_URL = "ssourl";
	/**
	 * When this incoming header is non-empty, it is copied verbatim onto the outgoing request
	 * under the same name.
	 */
	public static final String HEADER_CONTENT_TYPE_XML_RPC = "XmlRpc";
	public static final String HEADER_USE_COMPRESSION = "Use-Compression";
	public static final String HEADER_USE_STREAM = "Use-Stream";
	public static final String HEADER_ENVIRONMENTNAME = "Env-Name";
	public static final String HEADER_GET_HTTP_RESPONSE = "HttpGetResponse";
	public static final String HEADER_SERVICES_STYLE = "Service-Style";
	public static final String HEADER_USECALLBACK = "Use-Callback";
	/**
	 * The three URL headers may not be combined with Env-Name; createURL prefers Base-Server-Url,
	 * then Base-Full-Url, then Server-Url.
	 */
	public static final String HEADER_SERVER_URL = "Server-Url";
	public static final String HEADER_BASE_SERVER_URL = "Base-Server-Url";
	public static final String HEADER_FULL_SERVER_URL = "Base-Full-Url";	
	public static final String HEADER_SSO_LOGIN_URL = "Sso-Url";
	public static final String HEADER_LOCALE = "Locale";
	public static final String HEADER_SESSIONID = "SessionID";

	/**
	 * Filled by parseHeader with trimmed names; a repeated name keeps its last value.
	 */
	private HashMap<String, String> requestHeaders = new HashMap<String, String>();
	/**
	 * When set, the body is streamed and requestBody is ignored; when both are null, createMethod
	 * fails and processRequest reports error 609.
	 */
	private InputStream requestStream;
	/**
	 * Created by createMethod on each processRequest call and read by the response accessors, so
	 * one instance carries one request at a time.
	 */
	private PostMethod method = null;

	private String requestBody;

	/**
	 * Shared by all instances and created lazily by createHttpClient on the first request.
	 */
	private static volatile HttpClient httpClient = null;

	/**
	 * Starts as the JVM default; it localizes error messages, is passed to the POST as the
	 * "Locale" parameter and becomes Accept-Language for the banner request.
	 */
	protected Locale requestLocale = Locale.getDefault();

	protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory
			.getLog(HttpTSPProcessor.class);

	// Valid values are: HttpVersion.HTTP_1_1 and HttpVersion.HTTP_1_0
	private final static HttpVersion httpVersion = getHttpVersion();
	// allow sending chunked request entity encoding
	private final static boolean allowChunking = getAllowChunking();

	/**
	 * Recomputed by each getResponseStream call; the stream is returned as received, so callers
	 * consult this flag to know whether it is gzip data.
	 */
	public boolean compressedResponse = false;

	/*
	 * Validate URL Details set by the client in the header like
	 * serverURL,baseUrl,fullUrl
	 */
	private void validateRequest(String envName, String serverURL,
			String baseServerURL, String fullServerURL, String service,
			String operation, String useCallback)
			throws TSPRuntimeException {
		// Collects every failed rule for the error log; the thrown exception carries only the
		// localized message for code 705.
		String errmsg = "";
		boolean bValid = true;

		// notEmpty counts a whitespace-only value as present, so Env-Name " " together with any
		// URL header fails here.
		if (notEmpty(envName)
				&& (notEmpty(serverURL) || notEmpty(baseServerURL) || notEmpty(fullServerURL))) {
			// Only one or none of the three should be specified
			bValid = false;
			errmsg += "Both the environment and arbitrary URLs are specified.";
		}
		// Example: no Env-Name and all three URL headers null or empty fails here.
		if ((!notEmpty(envName))
				&& (!notEmpty(serverURL)) && (!notEmpty(baseServerURL)) && (!notEmpty(fullServerURL))) {
			// At least one should be specified
			bValid = false;
			errmsg += "Both the environment and arbitrary URLs are empty.";
		}
		// An absent or empty Use-Callback is accepted; otherwise only "true" or "false" in any
		// case, so "yes" fails.
		if (notEmpty(useCallback)
				&& (!useCallback.equalsIgnoreCase("TRUE") && !useCallback
						.equalsIgnoreCase("FALSE"))) {
			// Separates this reason from an earlier one in the log text.
			if (!bValid)
				errmsg += "\n";
			bValid = false;
			errmsg += "Use-Callback in the request header is incorrect.";
		}
		// Service and operation are passed in but not checked.
		if (!bValid) {
			if ( TCCS_LOGGER.isError() ) {
				TCCS_LOGGER.error(errmsg);
			}
			String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
					TCCSRequestException.getMsgId(705),
					null, requestLocale);

			throw new TSPRuntimeException(
					705,
					localmsg);
		}

	}

	/**
	 * 
	 * Entry point of the TSP/HTTP transport
	 * 
	 */
	public int processRequest(TSPCredentialsProvider credentialsProvider,
			TSPReplyHandler handler, HttpState httpState)
			throws TSPRuntimeException, TSPProtocolException,
			TSPConnectionException {
		String envHostPath = null;
		URL invokeURL = null;
		// Stays 500 only if execution fails, and then an exception is thrown instead of returning
		// it.
		int returnCode = 500;

		try {

			// getting the headers from the client request
			String envName = requestHeaders.get(HEADER_ENVIRONMENTNAME);
			String service = requestHeaders.get(HEADER_SERVICENAME);
			String operation = requestHeaders.get(HEADER_OPERATIONNAME);
			String useCallBack = requestHeaders.get(HEADER_USECALLBACK);
			String compressHeaderVal = requestHeaders
					.get(HEADER_USE_COMPRESSION);
			String logCorrelation = requestHeaders.get(HEADER_LOG_CORRELATION);
			String xmlRpcContTypeVal = requestHeaders
					.get(HEADER_CONTENT_TYPE_XML_RPC);
			String appXmlConTypeVal = requestHeaders
					.get(HEADER_CONTENT_TYPE_APP_XML);
			String serverURL = requestHeaders.get(HEADER_SERVER_URL);
			String baseServerURL = requestHeaders.get(HEADER_BASE_SERVER_URL);
			String fullServerURL = requestHeaders.get(HEADER_FULL_SERVER_URL);
			String ssoHostPath = requestHeaders.get(HEADER_SSO_LOGIN_URL);

			/*
			 * Header parameters validation
			 */
			validateRequest(envName, serverURL, baseServerURL, fullServerURL,
					service, operation, useCallBack);

			if (TCCS_LOGGER.isDebug()) {
				TCCS_LOGGER
						.debug("\nHttpTSPProcessor will process the request"
								+ " that at least includes these Headers(name[value]):"
								+ "\n\t"
				                + HEADER_ENVIRONMENTNAME + "[" + envName + "]"
				                + "\n\t"
				                + HEADER_SERVICENAME + "[" 	+ service + "]"
				                + "\n\t"
				                + HEADER_OPERATIONNAME + "[" + operation + "]"
				                + "\n\t"
			                    + HEADER_USECALLBACK + "[" + useCallBack + "]"
			                    + "\n\t"
			                    +  HEADER_USE_COMPRESSION + "[" + compressHeaderVal + "]"
			                    + "\n\t"
			                    + HEADER_LOG_CORRELATION + "[" + logCorrelation + "]"
			                    + "\n\t"
			                    + HEADER_CONTENT_TYPE_XML_RPC + "[" + xmlRpcContTypeVal + "]"
			                    + "\n\t"
			                    + HEADER_CONTENT_TYPE_APP_XML + "[" + appXmlConTypeVal + "]"
			                    + "\n\t"
			                    + HEADER_SERVER_URL + "[" + serverURL + "]"
			                    + "\n\t"
			                    + HEADER_BASE_SERVER_URL + "[" + baseServerURL + "]"
			                    + "\n\t"
			                    + HEADER_FULL_SERVER_URL + "[" + fullServerURL + "]"
				                + "\n");

			}

			// Set on every call: true only for a Use-Callback of "true" in any case, false
			// otherwise.
			if ((notEmpty(useCallBack))
					&& (useCallBack.equalsIgnoreCase("TRUE"))) {
				credentialsProvider.setUseCallback(true);
			} else {
				credentialsProvider.setUseCallback(false);
			}
			
			// Only ever switches applet-free mode on; nothing in this method switches it off.
			if ((notEmpty(fullServerURL)) && fullServerURL.contains("/tccs"))
				credentialsProvider.setAppletFree(true);
			
			TCCSConfiguration tccsconf = null ;

			// Retrieve Teamcenter server and signon hosts from environment.
			Environment env = null;
			// Environment path: an unknown name throws 708, a missing tcserver service throws 709
			// as a protocol error, and an empty endpoint throws 709 as a connection error with the
			// service and environment names as substitutions.
			if (notEmpty(envName)) {
				
				tccsconf =  TCCSConfiguration.getInstance();
				// The name is trimmed for the lookup, while the untrimmed name is used in error
				// messages.
				env = tccsconf.getEnvironment(envName.trim());
				if (env == null) {
					// We were given an invalid environment name.
					String[] substitutions = { envName };
					String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
							TCCSRequestException.getMsgId(708),
							substitutions, requestLocale);
					throw new TSPConnectionException(
							708,
							localmsg);
				}
				Service tcservice = env.getService(SERVICENAME_TCSERVER);
				if (tcservice == null) {
					// There was no tcserver host defined for this environment.
					String[] substitutions = { envName };
					String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
							TCCSRequestException.getMsgId(709),
							substitutions, requestLocale);
					throw new TSPProtocolException(
							709,
							localmsg);
				}

				envHostPath = tcservice.getEndpoint();
				if (!notEmpty(envHostPath)) {
					// We were given an empty address for tcserver service
					String[] substitutions = { SERVICENAME_TCSERVER, envName };
					String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
							TCCSRequestException.getMsgId(709),
							substitutions, requestLocale);

					throw new TSPConnectionException(
							709,
							localmsg);
				}

				// Use this tcserver address as HTTP destination
				serverURL = envHostPath;
				
				// A Sso-Url header wins over the environment; without either, ssoHostPath stays
				// null.
				if ( !notEmpty(ssoHostPath)) {
					Service ssoLoginService = env.getService(SERVICENAME_SSOLOGIN);
					ssoHostPath = ssoLoginService == null ? null : ssoLoginService.getEndpoint();
				}

			}

			// Checked after the environment lookup so that an SSO endpoint taken from the
			// environment also counts.
			if ( ProxiedHttpClient.isAppletFreeMode(ssoHostPath) ) {
				credentialsProvider.setAppletFree(true);
			}	
			
			
			invokeURL = createURL(baseServerURL, fullServerURL, serverURL,
					service, operation);

			createMethod(invokeURL, ssoHostPath, compressHeaderVal,
					xmlRpcContTypeVal, appXmlConTypeVal, logCorrelation,
					handler, credentialsProvider);
			try {
				// Checked here without a lock; createHttpClient checks again before building.
				if (httpClient == null)
					createHttpClient();
				returnCode = this.executeMethod(httpState);
				if (TCCS_LOGGER.isDebug()) {
					TCCS_LOGGER
							.debug("HttpTSPProcessor completes the execution with this return code: "	+ returnCode);
				}
			} catch (ConnectException e) {

				String[] substitutions = { e.getMessage() };
				String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
						TCCSRequestException.getMsgId(702),
						substitutions, requestLocale);
				throw new TSPConnectionException(
						702,
						localmsg, e);

			} catch (IOException e) {

				String[] substitutions = { e.getMessage() };
				String localmsg = TcServerProxyApp.tspLocalizer
								.getMessage(
										TCCSRequestException.getMsgId(701),
										substitutions, requestLocale);
				throw new TSPConnectionException(
						701,
						localmsg, e);

			}

			return returnCode;
		} catch (TSPProtocolException e) {
			// The typed exceptions are rethrown unchanged so the catch-all below does not rewrap
			// them as 609.
			throw e;
		} catch (TSPConnectionException e) {
			throw e;
		} catch (TSPRuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Anything else, such as a NullPointerException from a missing body or a
			// NumberFormatException from an HTTP config value, is reported as 609 with the cause
			// attached.
			String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
					TCCSRequestException.getMsgId(609),
					requestLocale);
			throw new TSPRuntimeException(
					609, localmsg, e);
		}
	}

	private URL createURL(String baseServerURL, String fullServerURL,
			String serverURL, String service, String operation)
			throws TSPProtocolException {

		String invokePath = "";

		if(notEmpty(baseServerURL)) {
			invokePath = baseServerURL; 
		}
		else if(notEmpty(fullServerURL)) {
			invokePath = fullServerURL;
		}
		else {
			// Not null here: validation guarantees an environment or a URL header, and the
			// environment path has replaced serverURL with its endpoint.
			invokePath = serverURL; 
			if (!invokePath.endsWith("/"))
					invokePath += "/";
			invokePath += REST_SERVICES;
		}

		if (!notEmpty(fullServerURL)){
			// A null part is skipped, but an empty one still adds "/", so an empty operation
			// leaves a trailing slash.
			if (service != null)
				invokePath += "/" + service;

			if (operation != null)
				invokePath += "/" + operation;
		}
		
		URL invokeURL;

		try {
			// A missing or unknown protocol makes this throw, which is reported as protocol error
			// 704.
			invokeURL = new URL(invokePath);
			return invokeURL;

		} catch (MalformedURLException e) {
			String[] substitutions = { e.getMessage() };
			String localmsg = TcServerProxyApp.tspLocalizer
					.getMessage(
							TCCSRequestException.getMsgId(704),
							substitutions, requestLocale);
			// throw the exception out
			throw new TSPProtocolException(
					704, localmsg, e);
		}
	}

	/**
	 * Builds the POST in the field method without sending it; processRequest runs it afterwards
	 * through executeMethod.
	 */
	private void createMethod(URL invokeURL, String ssoHostPath, String compressHeaderVal,
			String xmlRpcContTypeVal, String appXmlConTypeVal, String logCorrelation, 
			TSPReplyHandler handler, TSPCredentialsProvider credentialsProvider)
			throws TSPProtocolException {

		try {
			// Set the destination for this transport method.
			// will use POST for this process
			method = new PostMethod(invokeURL.toString());

			// Use TCCS configured HTTP version.
			method.getParams().setVersion(httpVersion);

			// Provide the SSO login URL for the session
			method.getParams().setParameter(PARM_SSOLOGIN_URL, ssoHostPath);

			// A string body is encoded as UTF-8 in memory; a stream body goes through
			// TSPRequestEntity with the reply handler and the configured chunking flag. Both
			// branches turn off Expect: 100-continue.
			if (requestStream == null) {
				InputStreamRequestEntity inpReqEnt = new InputStreamRequestEntity(
						new BufferedInputStream(new ByteArrayInputStream(
								requestBody.getBytes("UTF-8"))));
				method.setRequestEntity(inpReqEnt);
				method.getParams().setBooleanParameter(
						HttpMethodParams.USE_EXPECT_CONTINUE, false);
			} else {
				// Set the expect-continue setting to false.
				
				method.getParams().setBooleanParameter(
						HttpMethodParams.USE_EXPECT_CONTINUE, false);

				TSPRequestEntity requestEntity = new TSPRequestEntity(requestStream, handler, null, allowChunking);		
				method.setRequestEntity(requestEntity);
			}

			// Request a compressed reply if the client wants one
			if (compressHeaderVal != null
					&& compressHeaderVal.equalsIgnoreCase("TRUE")) {
				method.setRequestHeader(new Header(HEADER_ACCEPT_ENCODING,
						HEADER_ENCODING_GZIP));
			}

			if (notEmpty(xmlRpcContTypeVal)) {
				method.setRequestHeader(HEADER_CONTENT_TYPE_XML_RPC,
						xmlRpcContTypeVal);
			}

			// Content-Type is always set: the App-Xml value if given, else form-urlencoded UTF-8.
			if (notEmpty(appXmlConTypeVal)) {
				method.setRequestHeader(HEADER_CONTENT_TYPE, appXmlConTypeVal);
			} else {
				method.setRequestHeader(HEADER_CONTENT_TYPE,
						HEADER_CONTENT_TYPE_URL_ENCODED);
			}

			if (notEmpty(logCorrelation)) {
				method.setRequestHeader(HEADER_LOG_CORRELATION,
						logCorrelation);
			}

			// commons-httpclient looks up the credentials provider under this parameter name when
			// the server asks for authentication.
			method.getParams().setParameter(
					"http.authentication.credential-provider",
					credentialsProvider);
			// Makes the request locale available to code that reads the method parameters.
			method.getParams().setParameter("Locale", requestLocale);

		} catch (UnsupportedEncodingException e) {
			String[] substitutions = { e.getMessage() };
			String localmsg = TcServerProxyApp.tspLocalizer
					.getMessage(
							TCCSRequestException.getMsgId(704),
							substitutions, requestLocale);
			throw new TSPProtocolException(
					704, localmsg, e);
		}
	}

	/**
	 * Returns the POST's connection to the client's pool; does nothing before processRequest has
	 * created a method.
	 */
	public void releaseConnection() {
		if (method != null) {
			method.releaseConnection();
		}
	}

	/**
	 * Needs an executed method. Example: Content-Encoding "x-gzip" contains "gzip" and sets
	 * compressedResponse to true; a missing header counts as "none".
	 */
	public final InputStream getResponseStream() throws TSPProtocolException,
			IOException {
		InputStream bodyStream = null;
		String encoding = HEADER_ENCODING_NONE;

		Header encodeHeader = method.getResponseHeader(HEADER_CONTENT_ENCODING);
		if (encodeHeader != null) {
			encoding = encodeHeader.getValue();
		}

		if (encoding.indexOf(HEADER_ENCODING_GZIP) != -1) {
			compressedResponse = true;
		} else {
			compressedResponse = false;
		}

		// Get the response back from the HTTP POST.
		bodyStream = method.getResponseBodyAsStream();
		return bodyStream;
	}

	/**
	 * Splits at the first "=" only, so " Env-Name = a=b " stores "Env-Name" to "a=b"; a line
	 * without "=" stores an empty value.
	 */
	public void parseHeader(String headerString) {
		String[] header = headerString.split("=", 2);
		String headerName = "";
		String headervalue = "";

		if (header[0] != null) {
			headerName = header[0].trim();
		}

		if (header.length > 1 && header[1] != null) {
			headervalue = header[1].trim();
		}

		requestHeaders.put(headerName, headervalue);
	}

	/**
	 * True only when the HttpGetResponse header is "true" in any case; false when the header is
	 * absent.
	 */
	public final boolean isGetHttpResp() {
		return "TRUE".equalsIgnoreCase(requestHeaders
				.get(HEADER_GET_HTTP_RESPONSE));
	}

	/**
	 * A stream body takes precedence over a string body in createMethod.
	 */
	public void setRequestBody(InputStream stream) {
		this.requestStream = stream;
	}

	public void setRequestBody(String body) {
		// Will use this body in the POST method
		requestBody = body;
	}

	/**
	 * Must run before processRequest for error messages to use it. new Locale treats the whole
	 * string as the language, so "en_US" becomes the language "en_us" with no country.
	 */
	public void processLocale() {
		String localestring = requestHeaders.get(HEADER_LOCALE);
		if (localestring != null && localestring.length() > 0)
		{
			requestLocale = new Locale(localestring);
		}
	}

	public Locale getLocale() {
		return requestLocale;
	}

	public String getSessionIDHeader() {
		return requestHeaders.get(HEADER_SESSIONID);
	}

	/**
	 * Builds the client once: it rechecks the field, takes a client from the factory for the
	 * current thread's monitor, applies the HTTP config when there is one, and publishes it.
	 */
	private synchronized void createHttpClient() throws TSPProtocolException {
		
			if (httpClient != null)
				return;
	
			ProxiedHttpClient client = ProxyClientFactory.getHttpClient(TcServerProxyApp.getMonitorForThread());
	
			HttpConfig hConfig = TCServerProxyAppConfig.getInstance().getHttpConfig();
			if (hConfig != null) {
				// Each value is parsed from its string form; a non-numeric value throws
				// NumberFormatException, which processRequest reports as 609.
				int cTimeOut = Integer.parseInt((hConfig.getConnectionTimeout()).getValue().toString());
				int sTimeOut = Integer.parseInt((hConfig.getSocketTimeout()).getValue().toString());
				boolean staleChecking = Boolean.parseBoolean((hConfig.getStaleChecking()).getValue().toString());
				int maxReverseProxyRetries = Integer.parseInt(hConfig.getMaxRetriesReverseProxy().getValue().toString());
				long idleConnTimeoutMs = Long.parseLong(hConfig.getIdleConnTimeoutMs().getValue().toString());
				long idleConnIntervalMs = Long.parseLong(hConfig.getIdleConnIntervalMs().getValue().toString());

				// Timeouts and stale checking go to the connection manager's parameters, while
				// retries and idle-connection sweeping are set on the client itself.
				HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
	
				params.setConnectionTimeout(cTimeOut);
				params.setSoTimeout(sTimeOut);
				params.setStaleCheckingEnabled(staleChecking);
				client.setMaxReverseProxyRetries(maxReverseProxyRetries);
				client.setIdleConnectionTimeout(idleConnTimeoutMs);
				client.setIdleConnectionInterval(idleConnIntervalMs);
				if (TCCS_LOGGER.isDebug()) {
					TCCS_LOGGER
							.debug("\nHttpTSPProcessor has imposed these Settings (name[value])"
									+ "on the ProxiedHttpClient:"
									+ "\n\t"
					                + "ConnectionTimeout" + "[" + cTimeOut + "]"
					                + "\n\t"
					                + "SocketTimeout" + "[" + sTimeOut + "]"
					                + "\n\t"
					                + "IdleConnectionTimeout" + "[" + idleConnTimeoutMs + "]"
					                + "\n\t"
					                + "IdleConnectionInterval" + "[" + idleConnIntervalMs + "]"
					                + "\n\t"
					                + "StaleCheckingEnabled" + "[" + staleChecking + "]"
					                + "\n\t"
					                + "MaxReverseProxyRetries" + "[" + maxReverseProxyRetries + "]"
					                + "\n"								
									);
				}
			} else {
				if (TCCS_LOGGER.isDebug()) {
					TCCS_LOGGER
							.debug("HttpTSPProcessor has NOT imposed "
									+ "any setting on the ProxiedHttpClient");
				}
			}
	
			// Assigned only after configuration, so a caller that sees a non-null client sees it
			// configured.
			httpClient = client;
		}
	

	private int executeMethod(HttpState httpState) throws IOException {
		int returnCode = 500; // Assume error

		// A null host configuration makes the client take the host and port from the method's URL.
		returnCode = httpClient.executeMethod(null, method, httpState);

		return returnCode;
	}

	// Get user specified HttpVersion from the TcserverProxyAppConfig.
	// Default to version 1.1 if user has not specified the config value
	// or it cannot be obtained.
	private static HttpVersion getHttpVersion() {
		// Runs once at class initialization and reads the config singleton; without an HTTP config
		// it returns 1.1.
		HttpVersion version = null;

		HttpConfig hConfig = TCServerProxyAppConfig.getInstance()
				.getHttpConfig();

		if (hConfig == null) {
			return new HttpVersion(1, 1);
		}

		String versionString = hConfig.getHttpVersion().getValue().toString();

		// "1.0" selects HTTP/1.0; any value other than "1.0" and "1.1" logs a warning and selects
		// 1.1.
		if (versionString != null && versionString.equals("1.0")) {
			version = new HttpVersion(1, 0);
		} else if (versionString != null && !versionString.equals("1.1")) {
			if (TCCS_LOGGER.isWarn()) {
				TCCS_LOGGER
						.warn("Invalid HTTP version was sepcified in"
								+ " the config file. Will use default version 1.1\n");
			}
			version = new HttpVersion(1, 1);
		}

		return version;
	}

	// Determine if we should allow use of chunking for the request entity
	private static boolean getAllowChunking() {
		// Runs once at class initialization; chunking stays allowed unless the config value is
		// "false" in any case.
		HttpConfig hConfig = TCServerProxyAppConfig.getInstance()
				.getHttpConfig();

		if (hConfig == null) {
			return true;
		}

		String chunking = hConfig.getAllowChunking().getValue().toString();

		if (chunking != null && chunking.equalsIgnoreCase("FALSE")) {
			return false;
		}

		return true;
	}

	/**
	 * Needs an executed method; a reply without Content-Type yields "text".
	 */
	public String getContentType() {
		String contentType = "text";
		Header typeHeader = method.getResponseHeader(HEADER_CONTENT_TYPE);

		if (typeHeader != null) {
			contentType = typeHeader.getValue();
		}

		return contentType;
	}

	/**
	 * Only null and "" count as empty; a value made of spaces counts as present.
	 */
	private boolean notEmpty(String value) {
            if ( value == null ) return false ;
            if ( value.isEmpty() ) return false ;
            return true;
	}

	/**
	 * Returns the uri for the login banner
	 */
	public URI getBannerURI() throws IOException
	{
		// Takes the URI of the last POST, so processRequest must have run first.
		org.apache.commons.httpclient.URI uri = method.getURI();

		String bannerUrl = uri.getScheme() + "://" +
						   uri.getHost() +
						   (uri.getPort() == -1 ? "" : (":" + uri.getPort()) ) +
						    uri.getPath() +
							"/../../../sso/loginservice/LoginBannerBody.jsp";

		try
		{
			return ( new URI( bannerUrl ) ).normalize();
		}
		catch ( URISyntaxException e )
		{
			throw new IOException( e );
		}
	}

	/**
	 * Uses the shared client, so it relies on an earlier processRequest having created it; returns
	 * the body only on status 200, null on any other status, and always releases the connection.
	 */
	public String getLoginBanner( HttpState httpState, URI uri ) throws IOException
	{
		int returnCode = 500;
		GetMethod getMethod = new GetMethod(uri.toString());
		getMethod.setRequestHeader( "Accept-Language", requestLocale.toString() );
		try
		{
			returnCode = httpClient.executeMethod(null, getMethod, httpState);
			if ( returnCode == HttpStatus.SC_OK )
				return getMethod.getResponseBodyAsString();
			return null;
		}
		finally
		{
			// release the connection to the shared pool
			getMethod.releaseConnection();
		}
	}

}
