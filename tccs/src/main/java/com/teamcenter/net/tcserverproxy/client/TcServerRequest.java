package com.teamcenter.net.tcserverproxy.client;

import com.teamcenter.fms.util.FMSLibTag;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

/**
 * This class represents a TCServerProxy request.  A TCServerProxy request may consist
 * of a series of interactions with the server.  Often the server may issue instructions
 * to the client and expect custom response data.
 *
 */
public class TcServerRequest
{
    /**
     * Static, so one successful init serves every instance. A term() on any instance clears it for
     * all of them.
     */
    private static boolean initSuccess = false;
    /**
     * Set only by the static initializer. init() checks it and throws instead of calling into a
     * library that did not load.
     */
    private static boolean libraryLoaded = false;
    /**
     * Size of the chunk buffer, and the starting size of the response and decompression buffers.
     * Those two grow past it as needed.
     */
    static final int RESPONSE_BUF_MAX_SIZE = 1024*16;


    // Error codes used by the native binding.
    private static final int TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY = -7000;
    private static final int TCSERVERPROXYERR_TCSERVERBINDING_NO_TSP = -5005;
    private static final int TCSERVERPROXYERR_TCSERVERBINDING_NO_TSP2 = -3001;
    private static final int TCSERVERPROXYERR_TCSERVERBINDING_BAD_ARG = -5006;

    /**
     * Instruction codes returned by the server while a stream body request is in progress.
     */
    private static final int TSP_SEND_BODY          = 16;
    private static final int TSP_SEND_CREDENTIAL    = 17;
    private static final int TSP_PROCESS_RESPONSE   = 18;

    /** Buffer size for reading in/out inputstreams*/
    private static final int BUFFER_SIZE        = 4096+2;

    private static final String TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY_TEXT =
        "Could not open TcServerBinding library.  Make sure FMS_HOME is set properly.";

    private static final String TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY_TEXT1 =
   "Could not open TcServerJavaBinding library (";
    private static final String TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY_TEXT2 =
   ").  Make sure FMS_HOME is set properly.";


    /**
     * A failed load is only printed, so the class still initializes. The failure surfaces later,
     * when init() throws a TSPRuntimeException with code -7000.
     */
    static
    {
        String libName = "TcServerJavaBinding" + FMSLibTag.getLibSuffix();
        try
        {
            System.loadLibrary(libName);
            libraryLoaded = true;
        }
        catch(UnsatisfiedLinkError ule)
        {
            String exceptionString = TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY_TEXT1 + libName +
                                      TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY_TEXT2;
            System.out.println(exceptionString);
            if (ule.getStackTrace() != null)
            {
                ule.printStackTrace();
            }
            System.out.println(com.teamcenter.fms.util.ExceptionCauseFinder.describeThrowable(ule));
        }
    }

    //--------------------------------------
    // Native Bindings
    //--------------------------------------

    private static native int    TcServerProxyInit   ();

    private native int TcServerProxyTerm();

    private native int TcServerProxyComplete();

    private native int TcServerProxySend(byte[] msg);

    public native int TcServerProxySendNoAck(byte[] msg);

    public native int TcServerProxySendEOF();

    public native int TcServerProxyReceive(byte[] buffer);

    private static native int TcServerProxyGetLastError(byte[][] lastError);




    //--------------------------------------------------------------------
    // Instance Variables and Constants
    //--------------------------------------------------------------------

    // Request Headers
    public static final String HEADER_SERVICENAME    = "Service-Name";
    public static final String HEADER_OPERATIONNAME  = "Operation-Name";
    public static final String HEADER_XML_RPC        = "XmlRpc";
    public static final String HEADER_USE_COMPRESSION = "Use-Compression";
    public static final String HEADER_LOG_CORRELATION = "Log-Correlation-ID";
    public static final String HEADER_ENV_NAME       = "Env-Name";
    public static final String HEADER_USE_CALLBACK    = "Use-Callback";
    public static final String HEADER_LOCALE          = "Locale";
    public static final String HEADER_SERVER_URL      = "Server-Url";
    public static final String HEADER_BASE_SERVER_URL = "Base-Server-Url";
    public static final String HEADER_FULL_SERVER_URL = "Base-Full-Url";
    public static final String HEADER_SSO_LOGIN_URL  = "Sso-Url";
    public static final String HEADER_SESSIONID      = "SessionID";
    public static final String HEADER_CONTENT_TYPE_APP_XML = "App-Xml";
    public static final String HEADER_CONTENT_TYPE_XML_RPC   = "XmlRpc";
    public static final String HEADER_GET_HTTP_RESPONSE = "HttpGetResponse";
    public static final String HEADER_SHUTDOWN_SERVER = "ShutdownServer";
    public static final String HEADER_GEN_PKCS7_SIGS   = "generatePKCS7Signatures";

    // Response Headers
    public static final String RESPONSE_HEADER_SESSIONID       = "ResponseSessionID";
    public static final String RESPONSE_HEADER_COMPRESSION   = "ResponseHeaderCompression";
    public static final String RESPONSE_HEADER_RESPONSE_CODE = "ResponseHeaderResponseCode";
    public static final String RESPONSE_HEADER_RESPONSE_TEXT = "ResponseHeaderResponseText";
    public static final String RESPONSE_HEADER_CONTENT_TYPE  = "ResponseHeaderContentType";

    // Exception Codes
    public static final int  TSP_UNRECOGNIZEDEXCEPTION_CODE = -1000;
    public static final int  TSP_CONNECTIONEXCEPTION_CODE   = -1001;
    public static final int  TSP_PROTOCOLEXCEPTION_CODE     = -1002;
    public static final int  TSP_RUNTIMEEXCEPTION_CODE      = -1003;

    /**
     * Set only after a response has been fully handled. Both execute and send refuse to run again
     * once it is set, so each instance carries a single request.
     */
    private boolean executionCompleted = false;

    private TSPSession tspSession = null;
    private Map<String, String>        tspExceptions = new HashMap<String ,String>();

    // Localizable string messages
    public static LocaleMessageHandler tspbindingLocalizer = new LocaleMessageHandler(
                                                     "com.teamcenter.net.tcserverproxy.i18n.TextBundle");

    /**
     * Used for outgoing messages. Response headers are split on '\n' alone.
     */
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Shared by the instruction reads and the response chunk reads. Each read overwrites the
     * previous contents.
     */
    private final byte[] responseBuf = new byte[RESPONSE_BUF_MAX_SIZE];
    private final ResponseStream responseStream = new ResponseStream(this);

    //---------------------------------------------------------------------
    // Request Data
    //---------------------------------------------------------------------
    private InputStream requestStream;
    private HashMap<String, String> requestHeaders = new HashMap<String, String>();
    private HashMap<String, String> responseHeaders = new HashMap<String, String>();
    private String requestBody;
    private CredentialProvider proxyCredentialProvider;

    //='============================================================================
    //' Constructor(s).
    //='============================================================================

    /**
     * constructor
     *
     * @param session The Tsp Session.  Used to pass around common values (such as session id)
     *        that are needed by more than one Tsp Request.
     */
    public TcServerRequest(TSPSession session) throws IOException
    {
        tspSession = session;

        // Transport Exceptions
        tspExceptions.put(Integer.toString(TSP_CONNECTIONEXCEPTION_CODE),
                         "com.teamcenter.net.tcserverproxy.http.TSPConnectionException");
        tspExceptions.put(Integer.toString(TSP_PROTOCOLEXCEPTION_CODE),
                         "com.teamcenter.net.tcserverproxy.http.TSPProtocolException");
        tspExceptions.put(Integer.toString(TSP_RUNTIMEEXCEPTION_CODE),
                         "com.teamcenter.net.tcserverproxy.http.TSPRuntimeException");
    }

    /**
     * Performs any required initialization of the native binding. This function should be called
     * before any other binding method.
     * @see TcServerRequest#term()
     * @throws TSPConnectionException
     * @throws TSPProtocolException
     * @throws TSPRuntimeException
     * @throws TSPUnrecognizedException
     */
    public static void init() throws TSPConnectionException, TSPProtocolException,
                                     TSPRuntimeException, TSPUnrecognizedException
    {
        if(!libraryLoaded)
        {
            // The cast holds because generateLocalTSPException always builds a
            // TSPRuntimeException.
            throw (TSPRuntimeException) generateLocalTSPException(
                TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY,
                TCSERVERJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY_TEXT);
        }

        /**
         * Enter the static, class-wide lock.
         */
        synchronized (TcServerRequest.class)
        {
            // The class lock keeps concurrent native init and term calls from overlapping.
            int result = TcServerProxyInit();
            if(result != 0)
            {
                throwTcServerJavaBindingException(result);
            }
            else
            {
                initSuccess = true;
            }
        }
    }

    /**
     * The TCServer supports a Simple Request.  This is an XML request
     * enclosed in a special header.  This call attempts the simple request.
     * Errors are reported through the TSPException mechanism.
     *
     * @param url - The url of the server to contact.
     * @param body - The xml in the body of the request.
     * @param sessionID -The session id to use.  This is active to keep the
     *                   client from having to login/authenticate over and
     *                   over and over
     * @param appContentType the application content type header value.
     *
     * @param xmlRpcContentType the xmlrpc content type header value.
     * @return the response from the server.
     * @throws TSPRuntimeException
     */
    public static String TcServerSimpleRequest(
                                                  String url,
                                                  String body,
                                                  String sessionID,
                                                  String appContentType,
                                                  String xmlRpcContentType ) throws TSPRuntimeException
    {
        ByteArrayInputStream stream = null;
        try
        {
            // The body is sent as UTF-8 bytes through the stream path, so the server's instruction
            // exchange is used.
            stream = new ByteArrayInputStream(body.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new TSPRuntimeException(e.getMessage());
        }

        String resultStr = null;

        TcServerRequest serverRequest = null;

        try
        {
            // The new session is fresh, so the sessionID argument is kept unless that session
            // reports an id of its own.
            serverRequest = new TcServerRequest(new TSPSession());

            // Compression is requested, so the response may be gzip encoded. execute() decodes it.
            serverRequest.setHeader(HEADER_USE_COMPRESSION, "true");
            serverRequest.setHeader(HEADER_USE_CALLBACK, "false");
            serverRequest.setHeader(HEADER_SESSIONID, sessionID);
            serverRequest.setHeader(HEADER_FULL_SERVER_URL, url);
            serverRequest.setHeader(HEADER_CONTENT_TYPE_APP_XML, appContentType);
            serverRequest.setHeader(HEADER_CONTENT_TYPE_XML_RPC, xmlRpcContentType);


            serverRequest.setBody(stream);

            resultStr = serverRequest.execute();
        }
        catch (TSPException e)
        {
            // Every TSPException is reduced to a TSPRuntimeException that carries only the
            // message.
            throw new TSPRuntimeException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new TSPRuntimeException(e.getMessage());
        }

        return resultStr;

    }

    /**
     * Finalizes any globally held resources by the native binding.
     * @throws TSPUnrecognizedException
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPConnectionException
     * @see TcServerRequest#init()
     */
    public void term() throws TSPConnectionException, TSPProtocolException,
                              TSPRuntimeException, TSPUnrecognizedException
    {
        /**
         * Enter the static, class-wide lock.
         */
        synchronized (TcServerRequest.class)
        {
        // The native term runs only after a successful init. If it fails, the exception is thrown
        // before the flag is cleared, so the flag stays set.
        if(initSuccess)
        {
            int result = TcServerProxyTerm();
            if(result != 0)
            {
                throwTcServerJavaBindingException(result);
            }
            initSuccess = false;
        }
        }
    }

    /**
     * This function retrieves the last error text
     * @see TcServerRequest#init()
     * @return The string that represents the last error
     */
    public static String getLastError()
    {
        String errorMsg = null;

        // One-slot out parameter. The native call places the message bytes in slot 0.
        byte[][] lastErrorArray = new byte[1][];
        lastErrorArray[0] = null;

        int result = TcServerProxyGetLastError(lastErrorArray);
        // The localized fallback is used only when no bytes came back and the call reported a
        // failure. With a zero result and no array the method returns null. With a zero result and
        // an empty array it returns an empty string.
        if((lastErrorArray[0] == null || lastErrorArray[0].length == 0) && (result != 0))
        {
            errorMsg = tspbindingLocalizer.getMessage("tspexception_notretrieved");
        }
        else
        {
            if(lastErrorArray[0] != null)
            {
                try
                {
                    errorMsg = new String(lastErrorArray[0], "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    // Eat the UnsupportedEncodingException
                }
            }
        }

        return errorMsg;
    }

    private static TSPException generateLocalTSPException(int errorCode, String errorMsg)
    {
        return new TSPRuntimeException(errorCode, errorMsg);
    }

    /**
     * Convert the major error code returned by the C method to it's corresponding exception.
     * @param majorCode is the C method error number.
     */
    public static void throwTcServerJavaBindingException(int majorCode)  throws TSPConnectionException,
                                                                             TSPProtocolException,
                                                                             TSPRuntimeException,
                                                                             TSPUnrecognizedException
    {
        //  Get the error message string from the C code
        String errorMsg = getLastError();
        // A null or empty native message becomes the localized text followed by the code. For
        // example, -5005 is appended as "-5005".
        if(errorMsg == null || errorMsg.length() == 0)
        {

            errorMsg = tspbindingLocalizer.getMessage("tspexception_nomessage") + majorCode;
        }


        // throw the exception.
        switch(majorCode)
        {
            case TCSERVERPROXYERR_TCSERVERBINDING_NO_TSP:
            {
                throw new TSPConnectionException(errorMsg);
            }
            case TCSERVERPROXYERR_TCSERVERBINDING_NO_TSP2:
            {
                throw new TSPConnectionException(errorMsg);
            }
            case TSP_RUNTIMEEXCEPTION_CODE:
            {
                throw new TSPRuntimeException(errorMsg);
            }
            case TSP_PROTOCOLEXCEPTION_CODE:
            {
                throw new TSPProtocolException(errorMsg);
            }
            case TSP_CONNECTIONEXCEPTION_CODE:
            {
                throw new TSPConnectionException(errorMsg);
            }
            default:
            {
                throw new TSPUnrecognizedException(errorMsg);
            }
        }
    }

    /**
     * Sets a request header. If the same header is set more than once, the last value
     * replaces the earlier ones.
     * @param headername Header name
     * @param value Header value
     */
    public void setHeader(String headername, String value)
    {
        requestHeaders.put(headername, value);
    }

    /**
     * Format the headers into a single String and add a sentinel.
     * @return the formatted headers
     */
    private String  formatHeaders()
    {
        // Produces one "name=value" line per header, using the platform line separator, and ends
        // with an empty line. A null value is written as an empty value. Line order follows
        // HashMap iteration, not the order the headers were set.
        StringBuffer headers = new StringBuffer("");
        Iterator<Entry<String, String>> headerIterator = requestHeaders.entrySet().iterator();

        while(headerIterator.hasNext())
        {
            String headerValue = "";
            Entry<String, String> header = headerIterator.next();
            if(header.getValue() != null)
                headerValue = header.getValue();
            headers.append(header.getKey() + "=" + headerValue);
            headers.append(LINE_SEPARATOR);
        }
        headers.append(LINE_SEPARATOR);

        return headers.toString();
    }


    /**
    * Set the input request body using stream.  This can only be used once (one post) during
    * the lifetime of this request.
    *
    * @param stream
    */
    public void setBody(InputStream stream)
    {
        requestStream = stream;
    }

    /**
     * Set the input request body using a String.  This can only be used once (one post) during
     * the lifetime of this request.
     *
     * @param body
     */
    public void setBody(String body)
    {
        requestBody = body;
    }

    /**
     * Send the body of the POST to the TSP server.  This is only used id the user
     * calls setBody and streams the post data in chunks.
     *
     * @return next TSP request to the client
     * @throws TSPUnrecognizedException
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPConnectionException
     */
    private int sendBody() throws TSPConnectionException, TSPProtocolException,
                                  TSPRuntimeException, TSPUnrecognizedException
    {
        int result = 0;

        int actualRead = 0;
        // start sending the the body to the TSP server
        do{
            byte[] bytes = new byte[BUFFER_SIZE];  // note this should be read/write buffer
            try
            {
                actualRead = requestStream.read(bytes);
            }
            catch (IOException e)
            {
                throw new TSPProtocolException(tspbindingLocalizer.getMessage(
                                              "tspexception_send") + e.getMessage());
            }
            if(actualRead != -1){
                byte[] newbuf = new byte[actualRead];
                System.arraycopy(bytes, 0, newbuf, 0, actualRead);
                result = TcServerProxySendNoAck(newbuf);
            }
        } while(actualRead != -1 && result > 0 );
        if(result <= -1)
        {
            throwTcServerJavaBindingException(result);
        }

        // send eof
        result = TcServerProxySendEOF();
        if(result <= -1)
        {
            throwTcServerJavaBindingException(result);
        }

        // Get the next instruction from the server
        result = waitForTspInstruction();
        return result;
    }

    /**
     * executes the request where the input is expected to be available to send with the request
     *
     * @return the response from the server
     * @throws TSPUnrecognizedException
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPConnectionException
     */
    public String execute() throws TSPConnectionException, TSPProtocolException,
                                   TSPRuntimeException, TSPUnrecognizedException
    {
        if(!initSuccess)
        {
            init();
        }

        if(executionCompleted)
        {
            throw new IllegalStateException(tspbindingLocalizer.getMessage("tspexception_illegal_state"));
        }

        byte[] bodyBytes = new byte[RESPONSE_BUF_MAX_SIZE];
        int total = 0;
        String resultStr = null;
        try
        {
            int result = -1;
            // At least one of these routing headers must be set, or the request is rejected before
            // anything is sent. Only presence is tested, not the value.
            if(requestHeaders.get(HEADER_ENV_NAME) != null ||
               requestHeaders.get(HEADER_SERVER_URL)        != null ||
               requestHeaders.get(HEADER_BASE_SERVER_URL) != null ||
               requestHeaders.get(HEADER_FULL_SERVER_URL) != null ||
               requestHeaders.get(HEADER_GEN_PKCS7_SIGS) != null)
            {
                // A non-null session id from the session replaces any session id header the caller
                // set.
                String sessionId = tspSession.getSessionId();
                if(sessionId != null){
                    setHeader(HEADER_SESSIONID, sessionId);
                }

                // A String body takes precedence over a stream body. With a String body, headers
                // and body go out as one message, and no instruction exchange takes place.
                if(requestBody != null)
                {
                   // this request has a body post it all at once.
                   String headers = formatHeaders();
                   String request = headers + requestBody;
                   result = sendCompleteRequest(request.getBytes("UTF-8"));
                }
                else if(requestStream != null)
                {
                    // the data follows in TSPResponses
                    submitRequestHeader();

                    // Get the next instruction from the server
                    result = waitForTspInstruction();

                    // send the user data
                    while(result != TSP_PROCESS_RESPONSE && result >= 0)
                    {
                        if(result == TSP_SEND_CREDENTIAL)
                        {
                            result = processCredentialRequest();

                        }
                        else if(result != TSP_SEND_BODY)
                        {
                            // any other instruction is passed over by waiting for the next one
                            result = waitForTspInstruction();
                        }

                        if(result == TSP_SEND_BODY)
                        {
                            result = sendBody();
                        }
                    }
                }
                else
                {
                    throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_stream"));
                }
            }
            else
            {
                throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_no_env_and_url"));
            }

            // On the String body path this is the result of sending EOF. On the stream path it is
            // the last instruction code. Either way, only negative values are errors.
            if(result <= -1)
            {
                throwTcServerJavaBindingException(result);
            }

            // ---------------------------------------
            // read whole response from the server
            // ---------------------------------------
            boolean completed = false;
            do
            {
                int len = readTspResponse();
                // A return of -1 marks the end of the response. Values below -1 are native error
                // codes. Any other value is the number of bytes placed in responseBuf.
                if(len == -1)
                {
                    completed = true;
                }
                else if(len < -1 )
                {
                    throwTcServerJavaBindingException(len);
                }
                else
                {
                    int capacity = bodyBytes.length;
                    // Doubles the capacity until the next chunk fits, then copies once. For
                    // example, with a capacity of 16384, total 16000 and len 1000, the need is
                    // 17000, so capacity becomes 32768. The already filled bytes are copied over
                    // before the new chunk is appended.
                    for(; total + len > capacity; capacity = capacity + capacity);
                    if(capacity > bodyBytes.length)
                    {
                        byte[] newbuf = new byte[capacity];
                        System.arraycopy(bodyBytes, 0, newbuf, 0, total);
                        bodyBytes = newbuf;
                    }
                    System.arraycopy(responseBuf, 0, bodyBytes, total, len);
                    total = total + len;
                }
            }while(!completed);

            // -----------------------------------------
            // split headers from body
            // -----------------------------------------
            int index = 0;
            boolean headersRead = false;
            // The response begins with header lines, each ended by '\n'. A '\n' at the start of a
            // line ends the header block. Every consecutive '\n' after it is skipped, so the body
            // starts at the first byte that is not a newline. This scan has no bounds check, so it
            // relies on the response holding that blank line.
            while(!headersRead)
            {

                //Split apart the headers
                if(bodyBytes[index]=='\n')
                {
                    headersRead = true;
                    while(bodyBytes[index] == '\n')
                    {
                        index++;
                    }
                }
                else
                {
                    int beginIndex = index;
                    int count = 0;
                    // find the end of the line
                    while(bodyBytes[index] != '\n')
                    {
                        index++;
                        count++;

                    }
                    String headerElement = new String(bodyBytes,
                                                      beginIndex,
                                                      count,
                                                      "UTF-8");

                    parseHeader(headerElement);

                    // Steps past the '\n' that ended this header line, so the next pass starts on
                    // the following line.
                    index++;
                }
            }

            // ------------------------------------------
            // Set the session id for the next connection
            // --------------------------------------------
            String respSessionID = responseHeaders.get(RESPONSE_HEADER_SESSIONID);
            // Replaces the session id for the next request with the one in the response, or with
            // null when the response carries none.
            tspSession.setSessionId(respSessionID);


            // ------------------------------------------
            // Read the response information:
            // See if compression was used
            // ------------------------------------------
            String compressedResponse = responseHeaders.get(RESPONSE_HEADER_COMPRESSION);
            // The body is whatever follows the header block in the accumulated bytes. For example,
            // with total 500 and index 120, the body is 380 bytes.
            int bodyCount = total-index;
            // Only the exact value "true" selects gzip decoding. Any other value, or a missing
            // header, treats the body as plain UTF-8.
            if(compressedResponse != null && compressedResponse.equals("true"))
            {
                GZIPInputStream gzipStream =
                    new GZIPInputStream(new ByteArrayInputStream(bodyBytes,
                                                                 index,
                                                                 bodyCount));
                byte[] decompressedBytes = new byte[RESPONSE_BUF_MAX_SIZE];
                int bytesRead = gzipStream.read(decompressedBytes);
                total = 0;
                while(bytesRead > 0)
                {
                    total += bytesRead;
                    // Once the buffer is full it is doubled, for example from 16384 to 32768, so
                    // the next read always has free space. The loop ends when read returns -1 at
                    // the end of the gzip data.
                    if(total == decompressedBytes.length){
                        byte[] newbuf = new byte[decompressedBytes.length<<1];
                        System.arraycopy(decompressedBytes, 0, newbuf, 0, total);
                        decompressedBytes = newbuf;
                    }
                    bytesRead = gzipStream.read(decompressedBytes, total,decompressedBytes.length - total);
                }
                gzipStream.close();
                resultStr = new String(decompressedBytes, 0, total, "UTF-8");
            }
            else // no compression
            {
                resultStr = new String(bodyBytes, index, bodyCount, "UTF-8");
            }

            executionCompleted = true;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_utf8") + e.getMessage());
        }
        catch (IOException e)
        {
            throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_ioerror") + e.getMessage());
        }
        finally
        {
            // Runs on success and on every exception thrown above, so the native side is told the
            // exchange is over either way.
            TcServerProxyComplete();
            // must call complete.
        }

        return resultStr;
    }

    /**
     * Shutdown the TcServer.
     * @throws TSPConnectionException
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPUnrecognizedException
     * @throws UnsupportedEncodingException
     */
    public void shutdownServer() throws UnsupportedEncodingException,
                                        TSPProtocolException,
                                        TSPRuntimeException,
                                        TSPUnrecognizedException,
                                        TSPConnectionException
    {
        int result = 0;
        // The shutdown message starts with a line holding only the header name, followed by the
        // formatted headers. It skips the routing header check that execute and send make. Here
        // only a non-empty session id is added.
        String   shutDownHeader = HEADER_SHUTDOWN_SERVER + LINE_SEPARATOR;
        String   sessionId = tspSession.getSessionId();
        if(sessionId != null && sessionId.length() != 0)
        {
            setHeader(HEADER_SESSIONID, sessionId);
        }

        String headers = formatHeaders();
        String request = shutDownHeader + headers;

        byte[] msg = request.getBytes("UTF-8");

        try
        {
            //Send the complete request
            result = TcServerProxySendNoAck(msg);
            if(result <= -1)
            {
                throwTcServerJavaBindingException(result);
            }

            // send eof
            result = TcServerProxySendEOF();
            if(result <= -1)
            {
                throwTcServerJavaBindingException(result);
            }
        }
        finally
        {
            // The exchange is completed whether or not the send and the EOF succeed.
            doComplete();
        }
    }

    /**
     * send the request to the server and return InputStream to the response data.
     * After reading the response the caller is expected to call doComplete.
     *
     * @return An inputStream representing an easy way to read back the result of the server request.
     * @throws TSPUnrecognizedException
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPConnectionException
     */
   public InputStream send() throws TSPConnectionException, TSPProtocolException,
                                    TSPRuntimeException, TSPUnrecognizedException
   {
       if(!initSuccess)
       {
         init();
       }

       if(executionCompleted)
       {
           throw new IllegalStateException(tspbindingLocalizer.getMessage("tspexception_illegal_state"));
       }


       try
       {
           int result = -1;


           if(requestHeaders.get(HEADER_ENV_NAME) != null ||
              requestHeaders.get(HEADER_SERVER_URL)        != null ||
              requestHeaders.get(HEADER_BASE_SERVER_URL) != null ||
              requestHeaders.get(HEADER_FULL_SERVER_URL) != null ||
              requestHeaders.get(HEADER_GEN_PKCS7_SIGS) != null)
           {

                String sessionId = tspSession.getSessionId();
                if(sessionId != null){
                    setHeader(HEADER_SESSIONID, sessionId);
                }

                if(requestBody != null)
                {
                   // this request has a body post it all at once.
                   String headers = formatHeaders();
                   String request = headers + requestBody;
                   result = sendCompleteRequest(request.getBytes("UTF-8"));
                }
                else if(requestStream != null)
                {
                    // the data follows in TSPResponses
                    submitRequestHeader();

                    // svc waiting for instructions
                    // Get the next instruction from the server
                    result = waitForTspInstruction();

                    // send the user data
                    while(result != TSP_PROCESS_RESPONSE && result >= 0)
                    {
                        if(result == TSP_SEND_CREDENTIAL)
                        {
                            result = processCredentialRequest();

                        }
                        else if(result != TSP_SEND_BODY)
                        {
                            // any other instruction is passed over by waiting for the next one
                            result = waitForTspInstruction();
                        }

                        if(result == TSP_SEND_BODY)
                        {
                            result = sendBody();
                        }
                    }
                }
                else
                {
                    throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_stream"));
                }
            }
            else
            {
                throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_no_env_and_url"));
            }

            if(result <= -1)
            {
                throwTcServerJavaBindingException(result);
            }

            // -----------------------------------------
            // split headers from body
            // -----------------------------------------
            boolean headersRead = false;
            ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
            int b = 0;
            while(!headersRead)
            {

                //Split apart the headers
                if((b = responseStream.read()) == '\n') {
                    headersRead = true;
                } else {
                    headerBytes.reset();
                    // The first byte of the line was already consumed by the test above, so it is
                    // written before the remaining bytes are read.
                    headerBytes.write((byte) b);
                    while((b=responseStream.read()) != '\n') {
                        headerBytes.write((byte) b);
                    }
                    headerBytes.flush();
                    String headerElement = headerBytes.toString("UTF-8");
                    parseHeader(headerElement);
                }
            }

            // ------------------------------------------
            // Set the session id for the next connection
            // --------------------------------------------
            String respSessionID = responseHeaders.get(RESPONSE_HEADER_SESSIONID);
            tspSession.setSessionId(respSessionID);

            // ------------------------------------------
            // Read the response information:
            // See if compression was used
            // ------------------------------------------
            String compressedResponse = responseHeaders.get(RESPONSE_HEADER_COMPRESSION);
            // The body stream wraps the same response stream, positioned just after the headers.
            ResponseBodyStream respBody = new ResponseBodyStream(responseStream);

            // Marked complete before the caller reads the body. The caller still has to call
            // doComplete after reading.
            executionCompleted = true;

            if(compressedResponse != null && compressedResponse.equals("true"))
            {

                return new GZIPInputStream(respBody);
            }
            else // no compression
            {
               return respBody;
            }

        }
        catch (UnsupportedEncodingException e)
        {
            throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_utf8") + e.getMessage());
        }
        catch (IOException e)
        {
            throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_ioerror") + e.getMessage());
        }
   }
    /**
     * Send the formatted request headers followed by EOF.
     */
    private void submitRequestHeader()
                throws TSPConnectionException,
                       TSPProtocolException,
                       TSPRuntimeException,
                       TSPUnrecognizedException,
                       UnsupportedEncodingException
    {
        int result = 0;

        String headerStr = formatHeaders();
        byte[] msg = headerStr.getBytes("UTF-8");
        if(msg == null)
        {
            throwTcServerJavaBindingException(TCSERVERPROXYERR_TCSERVERBINDING_BAD_ARG);
        }

        //Send the headers to the server via the native binding
        result = TcServerProxySendNoAck(msg);
        if(result <= -1)
        {
            throwTcServerJavaBindingException(result);
        }

        // send eof
        result = TcServerProxySendEOF();
        if(result <= -1)
        {
            throwTcServerJavaBindingException(result);
        }
    }

    /**
     * Wait for the next instructions or response from the server
     * this should be called after the headers is sent or a chunk
     * of response body is consumed.
     *
     * @return the next instructions or response from the server
     * @throws TSPProtocolException
     */
    private int waitForTspInstruction() throws  TSPProtocolException
    {
        try{
            // The value returned by the read is used directly as the next instruction code or
            // error code, not as a byte count.
            return responseStream.read(responseBuf);
        } catch (IOException e)
        {
            throw new TSPProtocolException(tspbindingLocalizer.getMessage(
                                                   "tspexception_response") + " " +
                                                   e.getMessage());
        }
    }

    /**
     * read one chunk of data from the respinsestream
     * @return bytes read from the response
     * @throws TSPProtocolException
     */
    private int readTspResponse() throws  TSPProtocolException
    {
        try{
            return responseStream.read(responseBuf);
        } catch (IOException e)
        {
            throw new TSPProtocolException(tspbindingLocalizer.getMessage(
                                                   "tspexception_response") + " " +
                                                   e.getMessage());
        }
    }

    /**
     * Send the complete request in string form.
     *
     * @param msg - message data to be sent to the server.
     * @return the result of sending EOF
     * @throws TSPUnrecognizedException
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPConnectionException
     */
    private int sendCompleteRequest(byte[] msg) throws TSPConnectionException,
                                            TSPProtocolException, TSPRuntimeException,
                                            TSPUnrecognizedException
    {
        if(msg == null)
        {
            throwTcServerJavaBindingException(TCSERVERPROXYERR_TCSERVERBINDING_BAD_ARG);
        }

        int result = TcServerProxySend(msg);
        // Any negative value is an error. The EOF result is returned as the request result.
        if(result < 0)
        {
            throwTcServerJavaBindingException(result);
        }
        // send eof
        result = TcServerProxySendEOF();
        if(result < 0)
        {
            throwTcServerJavaBindingException(result);
        }
        return result;
    }

    /**
     * Send the credential information to the server
     * @return the next instructions from the server
     * @throws TSPUnrecognizedException
     * @throws TSPRuntimeException
     * @throws TSPProtocolException
     * @throws TSPConnectionException
     */
    private int processCredentialRequest() throws TSPConnectionException,
                                            TSPProtocolException, TSPRuntimeException,
                                            TSPUnrecognizedException
    {
        if(proxyCredentialProvider == null)
        {
            // The default provider is created on first need, using the locale taken from the
            // request headers.
            proxyCredentialProvider = new DefaultCredentialProvider(getLocale());
        }

        byte[] buffer = new byte[RESPONSE_BUF_MAX_SIZE];
        int result = 0;

        try
        {
            // read the host, realm, and port data
            int len = responseStream.read(buffer);
            if(len < 0)
            {
                throw new TSPProtocolException(tspbindingLocalizer.getMessage("tspexception_credential"));
            }

            InputStreamReader is = new InputStreamReader(new ByteArrayInputStream(buffer));

            BufferedReader reader = new BufferedReader(is);


            String host = "";
            String port = "";
            String realm = "";
            String respElement;
            while ((respElement = reader.readLine()) != null)
            {

                // Only lines with a colon after the first character count. The value is the text
                // between the first and second colon, so "host:h1" gives host "h1" and "realm:" an
                // empty realm. Unknown names are ignored, and missing fields stay empty strings.
                if (respElement.indexOf(":") > 0)
                {
                     String[] header = respElement.split(":", -1);
                     String elementName = header[0];
                     String elementvalue = header[1];
                     if(elementName.equals("host"))
                     {
                         host = elementvalue;
                     }
                     else if(elementName.equals("port"))
                     {
                         port = elementvalue;
                     }
                     else if(elementName.equals("realm"))
                     {
                         realm = elementvalue;
                     }
                }
            }
            AuthScope scope = new AuthScope(host, port, realm);
            Credential credential = proxyCredentialProvider.getCredential(scope);

            // Credentials go out as "user:", "password:" and "domain:" lines, followed by an empty
            // line.
            String proxyCred = "user:" + credential.getUser() + LINE_SEPARATOR +
                               "password:" + credential.getPassword() + LINE_SEPARATOR +
                               "domain:"   + credential.getDomain() +  LINE_SEPARATOR + LINE_SEPARATOR;
            byte[] msg = proxyCred.getBytes("UTF-8");
            // send the proxy authentication info
            result = TcServerProxySendNoAck(msg);
            if(result <= -1)
            {
                throwTcServerJavaBindingException(result);
            }
            // The send result is replaced by this read, so the method returns the server's next
            // instruction code.
            result = responseStream.read(responseBuf);

        }
        catch (IOException e)
        {
            throw new TSPProtocolException(tspbindingLocalizer.getMessage(
                                        "tspexception_credential") + " " + e.getMessage());
        }
        catch (CredentialsUnavailableException e)
        {
            throw new TSPRuntimeException(tspbindingLocalizer.getMessage("tspexception_credential") + e.getMessage());
        }
        return result;
    }

    public void setProxyCredentialProvider(CredentialProvider credProvider)
    {
        proxyCredentialProvider = credProvider;
    }

    /**
     * Returns the current provider. It is null until one is set or a credential request creates
     * the default.
     */
    public CredentialProvider setProxyCredentialProvider()
    {
        return proxyCredentialProvider;
    }


    /**
     * Gets @link Locale based on {@link TcServerRequest#HEADER_LOCALE}.
     * @return default locale if not found in the request headers else return the local found
     * in the headers
     */
    private Locale getLocale(){
        String localestring = requestHeaders.get(TcServerRequest.HEADER_LOCALE);
        // A value like "en-US" gives language "en" and country "US". Everything after the first
        // '-' becomes the country. A missing value, or one with no '-' after the first character,
        // uses the JVM default locale.
        if(localestring != null && localestring.length() > 0 && localestring.indexOf("-") > 0)
        {
            int index = localestring.indexOf("-");
            String language = localestring.substring(0,index);
            String country = localestring.substring(index+1);
            return new Locale(language, country);
        }
        else
        {
            return Locale.getDefault();
        }
    }

    /**
     *  @param headerString
     */
    private void parseHeader(String headerString)
    {
        // Name and value are trimmed. The value is all the text after the first '=', so
        // "a=b=c" gives "b=c". A line without '=' stores an empty value. A repeated name keeps the
        // last value.
        String[] header = headerString.split("=", 2);
        String headerName = header[0]!= null ? header[0].trim() :"";
        String headervalue = "";
        if(header.length > 1 && header[1] != null)
        {
            headervalue = header[1].trim();
        }
        //Add the header into the hash map
        responseHeaders.put(headerName, headervalue);
    }

    /**
     * Calls the native TcServerProxyComplete().
     * This method must be called when the InputStream returned by send() is used.
     *
     */
    public void doComplete()
    {
        // Needed after reading a stream returned by send(). execute() already makes this call
        // itself.
        TcServerProxyComplete();
    }

    /**
     * Returns the response code or null if a response code is not returned.
     * @return The response code
     */
    public String getResponseCode()
    {
        // Null until a response has been parsed, or when the server sent no such header.
        return getResponseHeaders().get(RESPONSE_HEADER_RESPONSE_CODE);
    }

    /**
     * Returns the response text or null if response text is not returned.
     * @return The response test
     */
    public String getResponseText()
    {
        return getResponseHeaders().get(RESPONSE_HEADER_RESPONSE_TEXT);
    }

    /**
     * Returns the content type or null if content type is not returned.
     * @return The content type
     */
    public String getContentType()
    {
        return getResponseHeaders().get(RESPONSE_HEADER_CONTENT_TYPE);
    }

    /**
     * @return A hash map of the response headers
     */
    private HashMap<String, String> getResponseHeaders()
    {
        return responseHeaders;
    }
}
