/*
 * Drives a TSP round trip for tests. The constructor loads a request property file and
 * header.properties from the classpath, turns the request properties into a key=value text body
 * and opens one TSPSession. executeRequest then sends that body numExecution times, each time on a
 * fresh TcServerRequest over the same session, with the Env-Name header plus every header
 * property, and checks that the response starts with responseSize copies of responseChar. A
 * mismatch ends the sequence with false, while transport exceptions propagate to the caller. The
 * first and second requests are timed and printed, and executionInterval milliseconds are slept
 * after each request.
 */
package com.teamcenter.net.tcserverproxy.client.utest;

import com.teamcenter.net.tcserverproxy.client.TSPConnectionException;
import com.teamcenter.net.tcserverproxy.client.TSPProtocolException;
import com.teamcenter.net.tcserverproxy.client.TSPRuntimeException;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TSPUnrecognizedException;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * A class to execute TSP request and check response correctness.
 *
 */
public class TSPClient
{
	/**
	 * Recreated by renewTcRequest before every execution; executeOneRequest expects it to be
	 * non-null.
	 */
	private TcServerRequest tcRequest = null;
	private String testEnv            = null;
	/**
	 * Request parameters from the test property file, read once by setRequestBody.
	 */
	private Properties properties     = null;
	/**
	 * Every entry is sent as a request header on each execution.
	 */
	private Properties headerProperties = null;
	/**
	 * Built once in setRequestBody and encoded again as UTF-8 for each request.
	 */
	private String requestBody        = null;
	
	/*
	 *  These are constants to store request parameters from
	 *  configuration file
	 */
	private static final String NAME_HEADER_ENV             = "Env-Name";
	/**
	 * Header whose value, compared with true regardless of letter case, makes executeOneRequest
	 * attach a UTestCredentialProvider.
	 */
	private static final String NAME_HEADER_USE_CALLBACK    = "Use-Callback";
	private static final String NAME_HEADER_PROPERTY_FILE   = "header.properties";
	/**
	 * num_execution and execution_interval only steer the local request loop and are not written
	 * into the body; the keys from response_size through additional_data are.
	 */
	private static final String NAME_NUM_EXECUTION          = "num_execution";
	private static final String NAME_EXECUTION_INTERVAL     = "execution_interval";
	private static final String NAME_RESPONSE_SIZE          = "response_size";
	private static final String NAME_RESPONSE_CHAR          = "response_char";
	private static final String NAME_ERROR_CODE             = "error_code";
	private static final String NAME_ERROR_MESSAGE          = "error_message";
	private static final String NAME_RAW_RESPONSE_ONLY      = "raw_response_only";
	private static final String NAME_INCLUDE_REQUEST_HEADER = "include_request_header";
	private static final String NAME_INCLUDE_REQUEST_BODY   = "include_request_body";
	private static final String NAME_XML_STREAMING          = "xml_streaming";
    private static final String NAME_ADDITIONAL_DATA        = "additional_data";
	private static final String NAME_PROPERTY_FILE          = "default.properties";
    private static final String NAME_DEFAULT_ENVIRONMENT    = "default";

    /*
     *  These are variables to store request parameters
     */
    private int  numExecution;
    /**
     * Milliseconds slept after each request; zero skips the sleep.
     */
    private int  executionInterval;
    /**
     * Number of leading response characters that isResponseCorrect compares.
     */
    private int  responseSize;
    private char responseChar;

    /**
     * Shared by every TcServerRequest this client creates, so all executions go through one
     * session.
     */
    TSPSession session;

    /**
     * Loads the test request properties and the header properties from the classpath.
     *  
     * @param env TSP environment name; "default" when null or empty.
     * @param utestCfg name of the request property file; "default.properties" when null or empty.
     * @throws IOException if TCCS_CONFIG is not set or a property file cannot be loaded.
     */
    public TSPClient(String env, String utestCfg) throws IOException {
    	
    	/* 
    	 * TCCS_CONFIG must be set in the environment
    	 */
    	String tccsCfg = System.getenv("TCCS_CONFIG");
    	// Only the presence of TCCS_CONFIG is checked, before any property file is read.
    	if (tccsCfg == null)
    		throw new IOException("you must need TCCS_CONFIG set to utest and all tsp configurations available inside utest.");
    	
        if(env==null || env.length()==0)
            this.testEnv = NAME_DEFAULT_ENVIRONMENT;
        else
            this.testEnv = env;

        String testCfgFile;
        if (utestCfg==null || utestCfg.length()==0)
            testCfgFile = NAME_PROPERTY_FILE;
        else
            testCfgFile = utestCfg;

        String headerCfgFile = NAME_HEADER_PROPERTY_FILE;

        // Looked up through the class loader, so the name is resolved against classpath roots
        // rather than the working directory.
        InputStream insTestCfg = getClass().getClassLoader().getResourceAsStream(testCfgFile);

        if (null == insTestCfg)
            throw new FileNotFoundException("property file '"+testCfgFile+"' not found in the classpath");

        try
        {
            this.properties = new Properties();
            this.properties.load(insTestCfg);
        }
        finally
        {
            // Closed in finally so the stream is released even when load fails on malformed input.
            insTestCfg.close();
        }
        
        InputStream insHeader = getClass().getClassLoader().getResourceAsStream(headerCfgFile);

        if (null == insHeader)
            throw new FileNotFoundException("header property file '"+headerCfgFile+"' not found in the classpath");

        try
        {
            this.headerProperties = new Properties();
            this.headerProperties.load(insHeader);
        }
        finally
        {
            insHeader.close();
        }

        // The body must exist before any request; an IllegalArgumentException from a missing
        // response_size or response_char aborts construction, and no session is opened.
        setRequestBody();

        session = new TSPSession();
    }
    
    /**
     * Set request parameters into body that will be passed to TSP server
     * @throws IllegalArgumentException
     */
    private void setRequestBody() throws IllegalArgumentException {
        // Missing optional values get defaults and are still written into the body, so every body
        // carries the same eight keys.
        String str_num_execution      = properties.getProperty(NAME_NUM_EXECUTION);
        String str_execute_interval   = properties.getProperty(NAME_EXECUTION_INTERVAL);
        String str_response_size      = properties.getProperty(NAME_RESPONSE_SIZE);
        String str_response_char      = properties.getProperty(NAME_RESPONSE_CHAR);
        String str_error_code         = properties.getProperty(NAME_ERROR_CODE);
        String str_error_message      = properties.getProperty(NAME_ERROR_MESSAGE);
        String str_raw_response_only  = properties.getProperty(NAME_RAW_RESPONSE_ONLY);
        String str_include_Request_Header  = properties.getProperty(NAME_INCLUDE_REQUEST_HEADER);
        String str_include_Request_Body    = properties.getProperty(NAME_INCLUDE_REQUEST_BODY);
        String str_xml_Streaming      = properties.getProperty(NAME_XML_STREAMING);
        String str_additional_data    = properties.getProperty(NAME_ADDITIONAL_DATA);
        
        
        /* Initialize the sample request parameters */
        if( str_num_execution		 == null)	str_num_execution       = "1";
        if( str_execute_interval	 == null)	str_execute_interval    = "0";
        // response_size and response_char have no default because the local response check depends
        // on both.
        if( str_response_size		 == null)	throw new IllegalArgumentException("response size is not set!");
        if( str_response_char		 == null)	throw new IllegalArgumentException("response size is not set!");
        if( str_error_code			 == null)	str_error_code          = "0";
        if( str_error_message		 == null)	str_error_message       = "I am fine!";
        if( str_raw_response_only	 == null)	str_raw_response_only   = "true";
        if( str_include_Request_Header == null)	str_include_Request_Header = "false";
        if( str_include_Request_Body  == null)	str_include_Request_Body   = "false";
        if( str_xml_Streaming		 == null)	str_xml_Streaming       = "false";
        
        /* Change parameter from String to original type. */
        numExecution      = Integer.parseInt(str_num_execution);
        executionInterval = Integer.parseInt(str_execute_interval);
        responseSize      = Integer.parseInt(str_response_size);
        // Only the first character is used; an empty value makes charAt throw
        // StringIndexOutOfBoundsException.
        responseChar      = str_response_char.charAt(0);

        /* Set request parameter into request body of the TSP Request */
        StringBuilder builder = new StringBuilder();
        
        builder.append(NAME_RESPONSE_SIZE);        builder.append("=");  builder.append(str_response_size);         builder.append("\n");
        builder.append(NAME_RESPONSE_CHAR);        builder.append("=");  builder.append(str_response_char);         builder.append("\n");
        builder.append(NAME_ERROR_CODE);           builder.append("=");  builder.append(str_error_code);            builder.append("\n");
        builder.append(NAME_ERROR_MESSAGE);        builder.append("=");  builder.append(str_error_message);         builder.append("\n");
        builder.append(NAME_RAW_RESPONSE_ONLY);    builder.append("=");  builder.append(str_raw_response_only);     builder.append("\n");
        builder.append(NAME_INCLUDE_REQUEST_HEADER); builder.append("="); builder.append(str_include_Request_Header);builder.append("\n");
        builder.append(NAME_INCLUDE_REQUEST_BODY);   builder.append("="); builder.append(str_include_Request_Body);  builder.append("\n");
        // No newline follows the last entry; an additional_data block supplies its own leading
        // one.
        builder.append(NAME_XML_STREAMING);	       builder.append("=");  builder.append(str_xml_Streaming);         
        
        requestBody = builder.toString();
        
        // Example: additional_data=3 appends a newline, "additional_data=3", another newline and
        // "***", so the body ends with three stars. A negative count makes the array allocation
        // throw NegativeArraySizeException.
        if (str_additional_data != null && str_additional_data.length() != 0) {
        	/* Attach additional data: the given number of '*' characters */
        	int len = Integer.valueOf(str_additional_data).intValue();
        	char[] ch = new char[len];
        	for(int i=1; i <= len;i++) {
        		ch[i-1] = '*';
        	}
        	
        	StringBuilder inter = new StringBuilder();
        	
        	inter.append(NAME_ADDITIONAL_DATA); inter.append("="); inter.append(str_additional_data);
        	String str = inter.toString();
        	
        	builder.append("\n");
        	builder.append(str);
            /* line breaker */
            builder.append("\n");
            builder.append(new String(ch));
            requestBody = builder.toString();
        } 
    }
    
    /**
     * Get request body in InputStream
     * @throws IOException
     */
    private InputStream getRequestBody() throws IOException {        
        // A new stream on each call, so every execution reads the body from its start.
        return new ByteArrayInputStream(requestBody.getBytes("UTF-8"));
    }

    /**
     * If previous TcServerRequest is used, we have to create new request for new execution.
     * @throws IOException
     */
    private void renewTcRequest() throws IOException {
        // Each execution needs its own request object; all of them share the session created in
        // the constructor.
        tcRequest = new TcServerRequest(session);
    }

    /**
     * Check if the returned response matches the original intention of the request.
     * 
     * @param result
     */
    private Boolean isResponseCorrect(String result) {
        
        // Only the first responseSize characters are compared and anything after them is ignored.
        // A shorter result makes charAt throw StringIndexOutOfBoundsException, and with
        // responseSize 0 every result passes.
        for (int i = 0; i < responseSize; i++) {
        	if ( result.charAt(i) != responseChar) {
        		System.out.println("responseSize: " + responseSize);
        		System.out.println("responseChar: " + responseChar);
        		System.out.println("actual char: " + result.charAt(i));
        		System.out.println("Unmatch found at this index of the response body: " + i);
        		// The first mismatch is printed with its index and ends the check.
        		return false;
        	}
        }
        return true;
    }

    /**
     * Return number of executions.
     */
    private int getNumExecution() {
        return numExecution;
    }

    /**
     * Return number of interval between two requests.
     */
    private int getExecutionInterval() {
        return executionInterval;
    }

    /**
     * Execute a TSP request and check returned response 
     * 
     * @throws IOException
     * @throws TSPConnectionException
     * @throws TSPProtocolException
     * @throws TSPRuntimeException
     * @throws TSPUnrecognizedException
     */
    private boolean executeOneRequest() throws IOException, TSPConnectionException, TSPProtocolException,
    	TSPRuntimeException, TSPUnrecognizedException {
    
        /* Set TSP properties from header parameters  */
        tcRequest.setHeader(NAME_HEADER_ENV, testEnv);

        Enumeration e = headerProperties.propertyNames();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            // These headers are applied after Env-Name, in whatever order Properties enumerates
            // its keys, and the Use-Callback entry is sent as a header too.
            tcRequest.setHeader(key, headerProperties.getProperty(key));
        }

        /* Check if callback mode is used  */
        String useCallBack = headerProperties.getProperty(NAME_HEADER_USE_CALLBACK);
        // Lower-casing first means True or TRUE also enable the credential provider.
        if (useCallBack != null && useCallBack.toLowerCase(Locale.getDefault()).equals("true")) {
        	UTestCredentialProvider ucp = new UTestCredentialProvider();
        	tcRequest.setProxyCredentialProvider(ucp);
        }
        
        /* Set body from parameter file TSPClient loaded earlier */
        tcRequest.setBody(getRequestBody());
        
        /* Execute request */
        String resultStr = tcRequest.execute();
        
		// The raw result string is judged only by the response_size and response_char rule.
		return isResponseCorrect(resultStr);	
	}
	
    /**
     * Execute this request via executeOneRequest, timing the first and second requests.
     * @param env
     * @param pFileName
     * @throws IOException
     * @throws TSPConnectionException
     * @throws TSPProtocolException
     * @throws TSPRuntimeException
     * @throws TSPUnrecognizedException
     * @throws InterruptedException
     */
	public static boolean executeRequest(String env, String pFileName) throws IOException, TSPConnectionException, TSPProtocolException,
    TSPRuntimeException, TSPUnrecognizedException, InterruptedException {    


		boolean result = false;

	    // A new client on each call, so each caller, such as each WorkerThread, gets its own
	    // properties, body and session.
	    TSPClient c = new TSPClient(env, pFileName);
	    
	    // The first request object is created outside the loop; the loop renews it before every
	    // later execution.
	    c.renewTcRequest();
	    
	    int numExecution      = c.getNumExecution();
	    int executeInterval = c.getExecutionInterval();
        long time           = System.currentTimeMillis();
	    result              = c.executeOneRequest();
	    // A failed check returns at once and skips the remaining executions.
	    if (!result)
	    	return false;
	    long timeTook = System.currentTimeMillis() - time;
        System.out.println("It took  " + timeTook + "ms to complete the first request.");
        if(executeInterval!=0)
            Thread.sleep(executeInterval);

	    // The post-increment runs the loop numExecution-1 times with i from 2 upward. For example,
	    // numExecution 3 passes 1<3 and 2<3, then stops at 3<3, giving three requests in all; 0 or
	    // 1 means only the first request.
	    int i = 1;
	    while(i++ < numExecution) {
	    	c.renewTcRequest();
            // Timing restarts only for the second request, so the printed value leaves out the
            // sleep that followed the first.
            if(i==2)
                time = System.currentTimeMillis();

	    	result = c.executeOneRequest();
	        if (!result)
	        	return false;
	        
	        if(i==2) {
	            timeTook = System.currentTimeMillis() - time;
	            System.out.println("It took  " + timeTook + "ms to complete the second request.");
	        }

	        if(executeInterval!=0)
	            Thread.sleep(executeInterval);
	    }
	    
	    // Reached only when every execution passed its check.
	    return true;
    }
}
