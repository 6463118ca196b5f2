package com.teamcenter.net.tcmodeleventmanager.client;

import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.fms.util.FMSLibTag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The TcMEMRequest class contains the bindings needed to interface with tcmem.
 */
public class TcMEMRequest {

    /**
     * Static state is shared by all instances. It is guarded by retainCountSync.
     */
    private static int retainCount = 0;
    private static Object retainCountSync = new Object();
    private static boolean initSuccess = false;

    private static boolean libraryLoaded = false;

    private static final int RESPONSE_BUF_MAX_SIZE = 16384;

    private static final int TCMEMJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY = -7000;
    private static final int TCMEMERR_TCMEMBINDING_BAD_ARG = -3002;

    private static final int TCMEM_SEND_BODY = 19;
    private static final int TCMEM_PROCESS_RESPONSE = 20;

    private static final int BUFFER_SIZE = 4098;

    static {
        String libName = "TcMemJavaBinding" + FMSLibTag.getLibSuffix();
        String exceptionString;

        try {
            // A load failure leaves libraryLoaded false but still lets the class load. init()
            // checks the flag.
            System.loadLibrary(libName);
            libraryLoaded = true;
        } catch(UnsatisfiedLinkError ule) {
            exceptionString = "";
            System.out.println(exceptionString);
            if(ule.getStackTrace() != null) {
                ule.printStackTrace();
            }
            System.out.println(ExceptionCauseFinder.describeThrowable(ule));
        }
    }

    /**
     * Initializes access to tcmem.
     *
     * @return Zero (0) if successful, a non-zero error code otherwise.
     */
    private native static int TcMemInit();

    /**
     * Terminates access to tcmem.
     */
    private native int TcMemTerm();

    /**
     * Signals to tcmem that the command as specified by the response payload is complete.
     *
     */
    private native int TcMemComplete();

    /**
     * Sends a message to tcmem.
     *
     */
    private native int TcMemSend(byte[] message);

    /**
     * Sends a message to tcmem without waiting for an acknowledgement.
     *
     */
    public native int TcMemSendNoAck(byte[] message);

    /**
     * Signals to tcmem that the data provided by the requester is complete.
     *
     */
    public native int TcMemSendEOF();

    /**
     * This function returns an error handler from tcmem
     */
    private native static int TcMemGetLastError(byte[][] lastError);

    public static LocaleMessageHandler getLocalizer() {
        return tcmembindingLocalizer;
    }

    public native int TcMemReceive(byte[] buffer);

    private Map<String, String> tcmemExceptions = new HashMap<String, String>();

    /**
     * Static fields are initialized in textual order, after the static block above.
     */
    private static LocaleMessageHandler tcmembindingLocalizer = new LocaleMessageHandler("com.teamcenter.net.tcmodeleventmanager.i18n.TextBundle");

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /*
     * TcMEM Exception Codes
     */

    public static final int TCMEM_UNRECOGNIZEDEXCEPTION_CODE            = 1000;
    public static final int TCMEM_CONNECTIONEXCEPTION_CODE              = 1001;
    public static final int TCMEM_PROTOCOLEXCEPTION_CODE                = 1002;
    public static final int TCMEM_RUNTIMEEXCEPTION_CODE                 = 1003;



    /*
     * Error codes we can receive from tcmem or errors internal
     */
    public static final int ERR_TCMEMCP_STARTTCMEM_FAILED   = -2996;
    public static final int ERR_TCMEMCP_NO_STARTTCMEM       = -2997;
    public static final int ERR_TCMEMCP_NO_FMS_HOME         = -2998;
    public static final int ERR_TCMEMCP_UNINITIALIZED       = -2999;
    public static final int ERR_TCMEMCP_INIT_NO_CONFIG      = -3000;
    public static final int ERR_TCMEMCP_INIT_NO_TCMEM       = -3001;
    public static final int ERR_TCMEMCP_THREAD_COUNT        = -3008;
    public static final int ERR_TCMEMCP_OUT_OF_MEMORY       = -3009;
    public static final int ERR_TCMEMCP_NOT_EXECUTED        = -3010;
    public static final int ERR_TCMEMCP_SEQUENCE            = -3011;
    public static final int ERR_TCMEMCP_MSG_TYPE            = -3012;
    public static final int ERR_TCMEMCP_MSG_DATA            = -3013;
    public static final int ERR_TCMEMCP_TYPE_ID             = -3014;
    public static final int ERR_TCMEMCP_CANCELLED           = -3016;
    public static final int ERR_TCMEMCP_VERSION             = -3017;
    public static final int ERR_TCMEMCP_NOT_SUPPORTED       = -3099;
    public static final int ERR_TCMEMCP_BAD_PROTOCAL        = -751;

    private final byte[] responseBuf;

    private final ResponseStream responseStream;

    private InputStream requestStream;

    private HashMap<String,String> requestHeaders = new HashMap<String,String>();

    private String requestBody;

    /**
     * Default Constructor
     *
     * @throws IOException
     */
    public TcMEMRequest() throws IOException {
        // Each instance has its own receive buffer, shared by the instruction and response reads.
        responseBuf = new byte[RESPONSE_BUF_MAX_SIZE];
        responseStream = new ResponseStream(this);

        // TcMEM Runtime Exceptions
        tcmemExceptions.put (Integer.toString(TCMEM_CONNECTIONEXCEPTION_CODE),       "com.teamcenter.net.tcmodeleventmanager.client.TcMEMConnectionException");
        tcmemExceptions.put (Integer.toString(TCMEM_PROTOCOLEXCEPTION_CODE),         "com.teamcenter.net.tcmodeleventmanager.client.TcMEMProtocolException");
        tcmemExceptions.put (Integer.toString(TCMEM_RUNTIMEEXCEPTION_CODE),          "com.teamcenter.net.tcmodeleventmanager.client.TcMEMRuntimeException");
    }

    /**
     * Generates a TcMEM specific runtime exception based on the error text and error code passed to it
     *
     * @param errorCode     (int)       - error code
     * @param errorMsg      (String)    - error Message
     * @return the generated exception
     */
    private static TcMEMException generateLocalTcMemException(int errorCode, String errorMsg) {
        return new TcMEMRuntimeException(errorCode, errorMsg);
    }

    /**
     * Throws an appropriate TcMemJavaBinding TCMEMException based on major
     * error code passed to it
     *
     * @param majorCode     (int)       - major error code
     * @throws TcMEMConnectionException
     * @throws TcMEMProtocolException
     * @throws TcMEMRuntimeException
     * @throws TcMEMUnrecognizedException
     */
    public static void throwTcMemJavaBindingException(int majorCode) throws TcMEMConnectionException, TcMEMProtocolException, TcMEMRuntimeException, TcMEMUnrecognizedException {

        //get error from tcmem and if it comes back empty, use a code
        String errorMsg = TcMEMRequest.getLastError();
        // When tcmem gives no text, the major code is appended to a localized message so the
        // failure can still be told apart.
        if (errorMsg == null || errorMsg.length() == 0){
            errorMsg = tcmembindingLocalizer.getMessage("tcmemexception_nomessage")
                + majorCode;

        }

        // Every path throws, so this method never returns normally. Codes not listed here, such as
        // ERR_TCMEMCP_SEQUENCE or ERR_TCMEMCP_INIT_NO_CONFIG, end up as
        // TcMEMUnrecognizedException.
        switch(majorCode) {
        case ERR_TCMEMCP_STARTTCMEM_FAILED:
            throw new TcMEMConnectionException(errorMsg);
        case ERR_TCMEMCP_NO_STARTTCMEM:
            throw new TcMEMConnectionException(errorMsg);
        case ERR_TCMEMCP_NO_FMS_HOME:
            throw new TcMEMConnectionException(errorMsg);
        case ERR_TCMEMCP_UNINITIALIZED:
            throw new TcMEMConnectionException(errorMsg);
        case ERR_TCMEMCP_INIT_NO_TCMEM:
            throw new TcMEMConnectionException(errorMsg);
        case ERR_TCMEMCP_OUT_OF_MEMORY:
            throw new TcMEMRuntimeException(errorMsg);
        case ERR_TCMEMCP_NOT_EXECUTED:
            throw new TcMEMRuntimeException(errorMsg);
        case ERR_TCMEMCP_CANCELLED:
            throw new TcMEMRuntimeException(errorMsg);
        case ERR_TCMEMCP_VERSION:
            throw new TcMEMProtocolException(errorMsg);
        case ERR_TCMEMCP_NOT_SUPPORTED:
            throw new TcMEMProtocolException(errorMsg);
        case ERR_TCMEMCP_BAD_PROTOCAL:
            throw new TcMEMProtocolException(errorMsg);
        case TCMEM_PROTOCOLEXCEPTION_CODE:
            throw new TcMEMProtocolException(errorMsg);
        case TCMEM_RUNTIMEEXCEPTION_CODE:
            throw new TcMEMRuntimeException(errorMsg);
        case TCMEM_CONNECTIONEXCEPTION_CODE:
            throw new TcMEMConnectionException(errorMsg);
        default:
            throw new TcMEMUnrecognizedException(errorMsg);
        }
    }

    /**
     * Add a header field.
     *
     * @param headername
     * @param value
     */
    public void setHeader(String headername, String value) {
        // Setting the same header name again replaces its earlier value.
        requestHeaders.put(headername, value);
    }

    /**
     * Build the headers.
     *
     * @return the headers as name=value lines followed by an empty line
     */
    public String formatHeaders() {
        StringBuffer headers = new StringBuffer("");

        // HashMap iteration order is unspecified, so the header lines come out in no fixed order.
        for (Map.Entry<String, String> headerEntry : requestHeaders.entrySet()) {
            String headerValue = "";
            // Both a null value and the literal string "null" are written as an empty value,
            // giving "name=".
            if (headerEntry.getValue() != null && !headerEntry.getValue().equals("null")) {
                headerValue = headerEntry.getValue();
            }
            headers.append(headerEntry.getKey() + "=" + headerValue);
            headers.append(LINE_SEPARATOR);
        }
        // The blank line ends the header block. For example, {a=1} becomes "a=1" followed by two
        // line separators. The separator depends on the platform.
        headers.append(LINE_SEPARATOR);
        return headers.toString();
    }

    /**
     * Set Body
     *
     * @param stream
     */
    public void setBody(java.io.InputStream stream) {
        this.requestStream = stream;
    }

    public void setBody(String body) {
        this.requestBody = body;
    }

    /**
     * Read the data from the stream, and pass it to TcMem
     *
     * @return the next instruction from tcmem
     */
    public int sendBody() throws TcMEMConnectionException, TcMEMProtocolException, TcMEMRuntimeException, TcMEMUnrecognizedException {
        int result = 0;
        int actualRead = 0;

        // All native traffic, in every instance, is serialized on this one static lock. execute()
        // already holds it when it calls this method, and Java monitors are reentrant.
        synchronized (retainCountSync) {
            do {
                byte[] bytes = new byte[BUFFER_SIZE];
                try {
                    actualRead = requestStream.read(bytes);
                } catch ( IOException e ) {
                    throw new TcMEMProtocolException(tcmembindingLocalizer.getMessage("tcmemexception_send") + e.getMessage());
                }

                if (actualRead != -1) {
                    // Pass exactly the bytes read, not the whole BUFFER_SIZE array. A read of 0
                    // bytes sends an empty array.
                    byte[] newbuf = new byte[actualRead];
                    System.arraycopy(bytes, 0, newbuf, 0, actualRead);
                    result = TcMemSendNoAck(newbuf);
                }

            } while (actualRead != -1 && result > 0);
            if (result <= -1) {
                TcMEMRequest.throwTcMemJavaBindingException(result);
            }

            // Once the body is sent, EOF follows, then the next instruction is read from tcmem.
            result = TcMemSendEOF();
            if (result <= -1) {
                TcMEMRequest.throwTcMemJavaBindingException(result);
            }

            result = waitForTcMemInstruction();
            return result;
        }
    }

    /**
     * Returns an InputStream for the response body
     *
     * @return the response stream
     */
    public ResponseStream getResponseStream() {
        return responseStream;
    }

    /**
     * Prepare a stream that contains the request body
     *
     * @throws UnsupportedEncodingException
     */
    public void prepareForRequestBodyStream() throws UnsupportedEncodingException {
        // Encodes requestBody as UTF-8. A null requestBody throws NullPointerException here.
        this.requestStream = new ByteArrayInputStream(requestBody.getBytes("UTF-8"));
    }

    /**
     * Executes the operation and returns the response body
     *
     * @return The String that has the response body
     */
    public String execute() throws TcMEMConnectionException, TcMEMProtocolException, TcMEMRuntimeException, TcMEMUnrecognizedException {
        int result;
        int len;
        byte[] bodyBytes = new byte[RESPONSE_BUF_MAX_SIZE];
        int total = 0;
        String resultStr = null;

        synchronized (retainCountSync) {
            try {
                result = -1;

                // A String body takes precedence over a stream body. Then the headers and body go
                // out as a single message.
                if (requestBody != null) {
                    /*
                     *  This is the case where the entire message is just one String
                     */
                    String headers = formatHeaders();
                    String request = headers + requestBody;
                    result = sendCompleteRequest(request.getBytes("UTF-8"));
                } else {
                    /*
                     *  This is the case where the message body is to be read from a stream
                     */
                    if (requestStream != null) {
                        submitRequestHeader();
                        result = waitForTcMemInstruction();
                        // Loop until tcmem asks for the response or returns a negative error. Only
                        // TCMEM_SEND_BODY triggers another body transfer. sendBody() itself waits
                        // for the next instruction; any other instruction is passed over by waiting
                        // for the next one, so result is refreshed on each pass.
                        while (result != TCMEM_PROCESS_RESPONSE && result >= 0) {
                            if (result == TCMEM_SEND_BODY) {
                                result = sendBody();
                            } else {
                                result = waitForTcMemInstruction();
                            }
                        }
                    } else {
                        throw new TcMEMRuntimeException(tcmembindingLocalizer.getMessage("tcmemexception_stream"));
                    }
                }

                // A negative result from the send phase is an error code. It is passed on as the
                // major code below.
                if (result > -1) {

                    boolean completed = false;
                    do {
                        len = readTcMemResponse();

                        // -1 marks the end of the response. Any value below -1 is an error code,
                        // and throwTcMemJavaBindingException always throws on it.
                        if (len == -1) {
                            completed = true;
                        } else if (len < -1) {
                            // Error occurred
                            TcMEMRequest.throwTcMemJavaBindingException(len);
                        } else {
                            // Double the capacity until the new chunk fits. For example, capacity
                            // 16384, total 16000 and len 1000 give 32768.
                            int capacity = bodyBytes.length;
                            while (total + len > capacity) {
                                capacity = capacity + capacity;
                            }

                            if (capacity > bodyBytes.length) {
                                byte[] newbuf = new byte[capacity];
                                // Only the first total bytes hold data, so only those are carried
                                // into the larger buffer.
                                System.arraycopy(bodyBytes, 0, newbuf, 0, total);
                                bodyBytes = newbuf;
                            }

                            // responseBuf is overwritten by every read, so each chunk must be
                            // copied out before the next readTcMemResponse().
                            System.arraycopy(responseBuf, 0, bodyBytes, total, len);
                            total = total + len;
                        }
                    } while (!completed);

                    // Decode only after all chunks are joined, so a multi-byte UTF-8 character
                    // split across two chunks is still decoded intact.
                    resultStr = new String(bodyBytes, 0, total, "UTF-8");
                } else {
                    TcMEMRequest.throwTcMemJavaBindingException(result);
                }
            } catch (UnsupportedEncodingException e) {
                throw new TcMEMProtocolException(tcmembindingLocalizer.getMessage("tcmemexception_utf8") + e.getMessage());
            } finally {
                // Runs on success and on every exception, so tcmem is always told the command is
                // finished.
                TcMemComplete();
            }
        }
        return resultStr;
    }

    /**
     * Submit the header and prepare for the body
     *
     * @throws UnsupportedEncodingException
     */
    public void submitRequestHeader() throws TcMEMConnectionException, TcMEMProtocolException, TcMEMRuntimeException, TcMEMUnrecognizedException, UnsupportedEncodingException {
        int result = 0;

        synchronized (retainCountSync) {
            String headerStr = formatHeaders();
            byte[] msg = headerStr.getBytes("UTF-8");
            if (msg == null) {
                TcMEMRequest.throwTcMemJavaBindingException(TCMEMERR_TCMEMBINDING_BAD_ARG);
            }
            result = TcMemSendNoAck(msg);

            if (result <= -1) {
                TcMEMRequest.throwTcMemJavaBindingException(result);
            }

            result = TcMemSendEOF();
            if (result <= -1) {
                TcMEMRequest.throwTcMemJavaBindingException(result);
            }

        }

    }

    /**
     * Waits until a TcMemInstruction is received from TcMEM. Returns just
     * the message type and ignores the rest of the data
     *
     * @return the Instruction command type
     * @throws TcMEMProtocolException
     */
    public int waitForTcMemInstruction() throws TcMEMProtocolException {
        try {
            // Returns the read result as the instruction type. The payload bytes left in
            // responseBuf are ignored.
            return responseStream.read(responseBuf);
        } catch ( IOException e ) {
            throw new TcMEMProtocolException (tcmembindingLocalizer.getMessage("tcmemexception_response")+" "+e.getMessage());
        }
    }

    /**
     * Reads raw sequential bytes from the response stream.
     *
     * @return the number of bytes read
     * @throws TcMEMProtocolException
     */

    public int readTcMemResponse() throws TcMEMProtocolException {
        try {
            // Same read as waitForTcMemInstruction(), but here the return value is a byte count,
            // with -1 for end.
            return responseStream.read(responseBuf);
        } catch ( IOException e ) {
            throw new TcMEMProtocolException(tcmembindingLocalizer.getMessage("tcmemexception_response")+" "+e.getMessage());
        }
    }

    /**
     * Sends a complete request to the TcMEM server.
     *
     * @param msg
     * @throws TcMEMConnectionException
     * @throws TcMEMRuntimeException
     * @throws TcMEMUnrecognizedException
     * @throws TcMEMProtocolException
     */
    public int sendCompleteRequest(byte[] msg) throws TcMEMConnectionException, TcMEMProtocolException, TcMEMRuntimeException, TcMEMUnrecognizedException {
        int result = 0;

        if (msg != null) {
            synchronized (retainCountSync) {
                result = TcMemSendNoAck(msg);
                if (result < 0) {
                    TcMEMRequest.throwTcMemJavaBindingException(result);
                }

                result = TcMemSendEOF();
                if (result < 0) {
                    TcMEMRequest.throwTcMemJavaBindingException(result);
                }
            }
        } else {
            TcMEMRequest.throwTcMemJavaBindingException(TCMEMERR_TCMEMBINDING_BAD_ARG);
        }
        return result;
    }

    /**
     * Receives a complete response from tcmem.
     *
     * @param msg
     */
    public int receiveCompleteResponse(byte[] msg) {
        // The native result is returned as is, with no mapping to exceptions.
        return TcMemReceive(msg);
    }

    /**
     * Initializes the underlying libraries. This call is reference counted so it can be called multiple times but
     * TcMEMRequest.term() must be called the corresponding number of times to TcMEMRequest.init().
     *
     * @throws TcMEMConnectionException
     * @throws TcMEMRuntimeException
     * @throws TcMEMUnrecognizedException
     * @throws TcMEMProtocolException
     */
    public static void init() throws TcMEMConnectionException, TcMEMProtocolException, TcMEMRuntimeException, TcMEMUnrecognizedException {
        String exceptionString;

        if(!libraryLoaded) {
            String libName = "TcMemJavaBinding" + FMSLibTag.getLibSuffix();
            String[] substitutions = new String[1];
            substitutions[0] = libName;
            exceptionString = tcmembindingLocalizer.getMessage("tcmemexception_cannotload_jnl", substitutions);
            throw (TcMEMRuntimeException) generateLocalTcMemException(TCMEMJAVABINDING_COULD_NOT_LOAD_JNI_LIBRARY, exceptionString);
        }

        synchronized (retainCountSync) {
            // TcMemInit runs on every init() call, not only the first. retainCount counts the
            // successful calls.
            int result = TcMemInit();
            if (result != 0) {
                TcMEMRequest.throwTcMemJavaBindingException(result);
            }
            // Reached only when TcMemInit returned 0, because a non-zero result always throws
            // above.
            retainCount++;
            initSuccess = true;
        }
    }

    /**
     * Terminates the underlying libraries.
     *
     * @throws TcMEMConnectionException
     * @throws TcMEMRuntimeException
     * @throws TcMEMUnrecognizedException
     * @throws TcMEMProtocolException
     */
    public void term() throws TcMEMConnectionException, TcMEMProtocolException, TcMEMRuntimeException, TcMEMUnrecognizedException {
        synchronized (retainCountSync) {
            // Calls without a matching successful init() do nothing.
            if ((initSuccess) && (retainCount > 0)) {
                // Only the last matching term() calls TcMemTerm. If it fails, the exception skips
                // the decrement, so the count stays at 1.
                if (retainCount == 1) {
                    int result = TcMemTerm();
                    if (result != 0) {
                        TcMEMRequest.throwTcMemJavaBindingException(result);
                    }
                    initSuccess = false;
                }
                retainCount--;
            }
        }
    }

    /**
     * This function returns an error handler from tcmem
     * @return lastError if everything went well.
     */
    public static String getLastError() {
        // A one-element array acts as an out-parameter that the native side fills in.
        byte[][] lastErrorArray = new byte[1][];
        String lastError;
        lastErrorArray[0] = null;
        int result = TcMemGetLastError(lastErrorArray);
        // If no text is available and the call failed, a localized message is used. If the array
        // is null and the result is 0, null is returned. If it is empty and the result is 0, an
        // empty string is returned.
        if ((lastErrorArray[0] == null || lastErrorArray[0].length == 0) && result != 0 ){
            return tcmembindingLocalizer.getMessage("tcmemexception_notretrieved");
        } else if (lastErrorArray[0] == null){
            return null;
        } else {
            // Bytes are decoded with the platform default charset.
            lastError = new String (lastErrorArray[0]);
        }
        return lastError;
    }
}
