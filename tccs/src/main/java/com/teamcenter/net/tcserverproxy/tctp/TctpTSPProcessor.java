/*
 * Forwards one client request to a tcserver process over TCTP and streams the reply back through a
 * reply handler. processRequest reads the body, finds a user discriminator, starts or reuses the
 * server mapped to it, and posts the request through execute or executeWithRestart. For login
 * operations the discriminator is parsed from the body; otherwise it is taken from the session
 * map. setRequestBody must be called before processRequest, and processResponse after it, because
 * processResponse reads the response kept in resp. Server and session state is shared through
 * ServerManager's static maps and the static firstRequest flag.
 */
package com.teamcenter.net.tcserverproxy.tctp;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.io.ConnectException;
import com.teamcenter.io.TcPipeException;
import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.commservice.Environment;
import com.teamcenter.net.commservice.util.ExceptionCauseFinder;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;
import com.teamcenter.net.tcserverproxy.TSPProcessor;
import com.teamcenter.net.tcserverproxy.TSPProcessorCommon;
import com.teamcenter.net.tcserverproxy.TSPReplyHandler;
import com.teamcenter.net.tcserverproxy.TSPRequestProcessor;
import com.teamcenter.net.tcserverproxy.http.TSPRequestEntity;
import com.teamcenter.tctp.TctpParseException;
import com.teamcenter.tctp.client.PostRequest;
import com.teamcenter.tctp.client.TctpClient;
import com.teamcenter.tctp.client.TctpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.dgc.VMID;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

public class TctpTSPProcessor implements TSPProcessor
{
    /**
     * Holds the tcserver response from the last processRequest call; it stays null until a post
     * succeeds, and processResponse reads its body and headers.
     */
    TctpResponse resp = null;
    
    protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(TctpTSPProcessor.class);
    
    protected InputStream requestStream;
    private String requestBody;
    /**
     * Set by getSessionIDHeader, used as the key into ServerManager.sessionMap, and returned to
     * the client as a response header.
     */
    private String sessionID = null;
    
    /**
     * Set just before the post; both retry loops measure elapsed time from it, so a fall-through
     * from executeWithRestart into execute keeps spending the same wait budget.
     */
    private long startTime = 0;

    private static final String SESSION_0603_SERVICE = "Core-2006-03-Session";
    private static final String SESSION_0806_SERVICE = "Core-2008-06-Session";
    private static final String SESSION_1106_SERVICE = "Core-2011-06-Session";    
    private static final String LOGIN_METHOD_NAME = "login";
    private static final String SSOLOGIN_METHOD_NAME = "loginSSO";
    
    private static final String TCCS_2TIER_RESOURCE_ID = "Gateway";
       
    private TSPProcessorCommon processor;
    
    public TctpTSPProcessor( TSPProcessorCommon tspComProcessor ) throws IOException, InterruptedException
    {
        processor = tspComProcessor;
    }
    
    /**
     * Static, so it is shared by every instance: only the first request processed waits for the
     * prelaunched server, and it is cleared once that request has passed the server lookup.
     */
    static boolean firstRequest = true;

    /**
     * Returns the HTTP status code of the tcserver response, or throws TcPipeException when the
     * body cannot be read or the post keeps failing.
     */
    public int processRequest( TSPReplyHandler iHand, Environment env ) throws TcPipeException
    {                
    	
    	// Build request from the raw request body using a TSPRequestEntity instance
        String contentType = processor.getRequestHeaders().get("Content-Type");
        TSPRequestEntity reqEntity = new TSPRequestEntity( requestStream, iHand, new BasicHeader( "Content-Type", contentType), false);
        
        // In single-server mode login bodies are not parsed, so the discriminator comes only from
        // the session map.
        boolean singleServer =
            env.getService( "tcserver" ).getTcServerSingleServerFlag();
        // A body that came with the headers is not asked for.
        long contentLen = requestBody != null ? requestBody.length() : reqEntity.getContentLength();
        
        InputStream bodyStream = null;
        byte[] reqBody = null;
        try
        {
            // A string body is encoded as UTF-8 and wrapped in a stream; otherwise the entity
            // writes the request and its stream is used.
            bodyStream = requestBody != null ? new ByteArrayInputStream(requestBody.getBytes("UTF-8")) : reqEntity.writeRequest();
        }
        catch( IOException e2 )
        {
            if( TCCS_LOGGER.isError() )
            {
                TCCS_LOGGER.error( "Error processing body stream." );
            }
            throw new TcPipeException( ExceptionCauseFinder.describeThrowable( e2 ) );
        }
     
        // Retrieve session id
        getSessionIDHeader();
        
        String service = processor.getRequestHeaders().get("Service-Name");
        String operation = processor.getRequestHeaders().get("Operation-Name");
        	
        // Qualifies, for example, when Service-Name is "Core-2008-06-Session" and Operation-Name
        // is "loginSSO". The body is read here in full because the parser below consumes the
        // stream, and the copy is what gets posted.
        if( isLoginOperation(service, operation) && (!singleServer) )
        {
        	try
            {
        		// Copies the stream in 8 KB chunks and then rewinds it for the parser; if reading
        		// fails, reqBody stays null and the stream itself is posted later.
        		byte [] buffer = new byte [8192];
        		ByteArrayOutputStream output = new ByteArrayOutputStream();
        		int bytesRead;
        		while( (bytesRead = bodyStream.read(buffer)) != -1)
        		{
        		output.write(buffer, 0, bytesRead);
        		}
                reqBody = output.toByteArray();
                bodyStream.reset();
            }
            catch( IOException e1 )
            {
                if( TCCS_LOGGER.isError() )
                {
                    TCCS_LOGGER.error( "Error processing body stream." );
                }
            }
            
                //Create a new Document handler object
                XMLParser handler = new XMLParser(bodyStream);
                
               // SAXParser Factory object
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware( true );
                
                try
                {
                    // Reject DTDs so external entities in the request body are never resolved
                    factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );

                    // Create the parser
                    SAXParser parser = factory.newSAXParser();
                    // The handler picks the discriminator out of element attributes during this
                    // pass; getUserDiscriminator falls back to a DOM reparse when no attribute
                    // matched.
                    parser.parse( bodyStream, handler );
                    
                    String uDiscr = handler.getUserDiscriminator();
                    // The internalized value is stored under the session ID, so later non-login
                    // requests on the same session reach the same server.
                    uDiscr = ServerManager.InternalizeDiscriminator(uDiscr, env);
                    
                    ServerManager.sessionMap.put( sessionID, uDiscr );
                }
                catch( ParserConfigurationException e )
                {
                    // Parse failures are only logged; the request still goes on with whatever the
                    // session map holds.
                    if( TCCS_LOGGER.isError() )
                    {
                        TCCS_LOGGER.error( "Error parsing request body for user discriminator." );
                    }
                }
                catch( SAXException e )
                {
                    if( TCCS_LOGGER.isError() )
                    {
                        TCCS_LOGGER.error( "Error parsing request body for user discriminator." );
                    }
                }
                catch( IOException e )
                {
                    if( TCCS_LOGGER.isError() )
                    {
                        TCCS_LOGGER.error( "Error parsing request body for user discriminator." );
                    }
                }    
        }
        
        // A missing or empty entry is replaced by what InternalizeDiscriminator returns for it and
        // stored, so the session keeps that value.
        String userDiscr = ServerManager.sessionMap.get( sessionID );
        
        if( userDiscr == null || userDiscr.isEmpty() )
        {
            userDiscr = ServerManager.InternalizeDiscriminator(userDiscr, env);
            ServerManager.sessionMap.put( sessionID, userDiscr );
        }
        
        if ( firstRequest ){
        	ServerManager.waitForPrelaunch(userDiscr);
        }
        
        boolean serverJustStarted = false;
        // No entry means no server for this discriminator yet. One is started here, and the post
        // later uses plain execute, which only waits for it.
        if( !ServerManager.serverMap.containsKey( userDiscr ) )
        {
            ServerManager.startTcServer( env, userDiscr, false );
            serverJustStarted = true;
        }
        
        firstRequest = false; /* for the subsequent calls the server should have stopped the launch request and started
                                 a real server. */
        Map<String,String> sIdKey = ServerManager.serverMap.get( userDiscr );
        String serverID = null;
  		for (String key : sIdKey.keySet())
        {
      		serverID = key;
        }
        // get TCTP client
        TctpClient tctpclient = TcServerProxyApp.getTcTpClient(); 
        String pipeAccess = "rw";


        // Build post request 
        PostRequest postReq = new PostRequest( tctpclient, serverID, pipeAccess, TCCS_2TIER_RESOURCE_ID );
        // A buffered login body is sent as bytes because the parser has already consumed the
        // stream; every other body is streamed.
        if (reqBody != null)
        {
            postReq.setBodyBytes(reqBody);
        }
        else
        {
        	postReq.setBodyStream(bodyStream);
        }
        setRequestHeaders( postReq, contentLen );
        
        startTime = System.currentTimeMillis();

        try
        {
            // A server that has just started only needs waiting for, while an existing one may
            // have died and need a restart.
            if( serverJustStarted )
            {
                resp = execute( postReq, userDiscr );
            }
            else
            {
                resp = executeWithRestart( postReq, userDiscr, env );
            }
        }
        catch( TcPipeException e )
        {
            // The server's liveness for this discriminator is checked before the error is passed
            // on to the caller.
            ServerManager.isServerAlive( userDiscr );

            throw e;
        }
                    
        return resp.getStatusCode(); 
    }
    
    /**
     * Retries every TcPipeException about once a second until the time since startTime reaches
     * getMaxWaitTime, then throws the last error; with a 30000 ms limit that is roughly 30
     * attempts. Parse errors are wrapped without a retry, and UnsatisfiedLinkError shuts the
     * server down first.
     */
    private TctpResponse execute( PostRequest request, String discr ) throws TcPipeException
    {
        TcPipeException tcpe = null;
        long time = 0;
        
        while( time < ServerManager.getMaxWaitTime() )
        {
            try
            {
                return request.execute();
            }
            catch( TcPipeException pe )
            {
                try
                {
                    Thread.sleep( 1000 );
                }
                catch( InterruptedException e )
                {
                    // The wait was cancelled: the interrupt is kept and the last error given up
                    Thread.currentThread().interrupt();
                    throw pe;
                }

                tcpe = pe;
                time = System.currentTimeMillis() - startTime;
            }
            catch( TctpParseException pae )
            {
                throw new TcPipeException( ExceptionCauseFinder.describeThrowable( pae ) );
            }
            catch( UnsatisfiedLinkError ule )
            {
                ServerManager.shutDownTcServer( discr );
                
                throw new TcPipeException( ExceptionCauseFinder.describeThrowable( ule ) );
            }
        }
        
        throw tcpe;
    }
    
    /**
     * Retries only on ConnectException, and without sleeping. If the server is dead, its mapping
     * is dropped, a new server is started, and execute waits for it. If the server is alive, the
     * loop keeps trying until the wait budget is spent and then fails with the server's PID. Other
     * exceptions propagate at once.
     */
    private TctpResponse executeWithRestart( PostRequest request, String discr, Environment env )
            throws TcPipeException
    {
        long time = 0;
        
        while( time < ServerManager.getMaxWaitTime() )
        {
            try
            {
                return request.execute();
            }
            catch( ConnectException e )
            {                                    
                if( !ServerManager.isServerAlive( discr ) )
                {
                    ServerManager.serverMap.remove( discr );
                    
                    ServerManager.startTcServer( env, discr, false );

                    return execute( request, discr );
                }
                
                time = System.currentTimeMillis() - startTime;
            }
            catch( TctpParseException pae )
            {
                throw new TcPipeException( ExceptionCauseFinder.describeThrowable( pae ) );
            }
            catch( UnsatisfiedLinkError ule )
            {
                ServerManager.shutDownTcServer( discr );
                
                throw new TcPipeException( ExceptionCauseFinder.describeThrowable( ule ) );
            }
        }
                
        // Reached only when a live server refused connections for the whole wait budget; the PID
        // names it in the message.
        String pID = ServerManager.getPID( discr, env );
        String errMsg = "The server (PID: " + pID + ") is alive but is not connectable. Please bring down" +
                " this server and restart your client application.";
        
        if( TCCS_LOGGER.isError() )
        {
            TCCS_LOGGER.error( errMsg );
        }
       
        throw new TcPipeException( errMsg );
    }
    
    /**
     * Maps the client's Service-Name, Operation-Name and Log-Correlation-ID headers onto the TCTP
     * header names; a missing header is passed along as null.
     */
    private void setRequestHeaders( PostRequest postReq, long contentLen )
    {
        HashMap<String,String> requestHeaders = processor.getRequestHeaders();
        postReq.setHeader( "Service", requestHeaders.get("Service-Name") );
        postReq.setHeader( "Operation" , requestHeaders.get("Operation-Name") );
        postReq.setHeader( "Log-Correlation-ID", requestHeaders.get( "Log-Correlation-ID" ) ); 
    }
    
    /**
     * Used when no string body is set; a string set through the other overload takes precedence in
     * processRequest.
     */
    public void setRequestBody( InputStream stream )
    {
    	requestStream = stream;
    }

    public void setRequestBody( String body )
    {
    	requestBody = body;
    }

    /**
     * Sends, in this order, a TSP response message, then one data pack of formatted headers, then
     * the body in packs of up to 4 KB, then EOF. The headers are the status code, the session ID
     * and, when tcserver sent one, Content-Length.
     */
    public void processResponse( TSPReplyHandler iHand, int returnCode ) throws TCCSPipeIOException,IOException
    {
        InputStream responseStream = resp.getBodyStream();               
                
        iHand.sendReply(
                FCCMessage.buildTSPResponseMsg( iHand.getReplyBuffer(), ( short )770, iHand.getSequenceNumber(), ( byte )18 ), true);
        
        // Build MIME response body by reading original response stream.  Insert HTTP
        // status code and get response headers built by TSP processor.
        processor.setResponseHeader( TSPRequestProcessor.RESPONSE_HEADER_RESPONSE_CODE,Integer.toString( returnCode ));
        processor.setResponseHeader( TSPRequestProcessor.RESPONSE_HEADER_SESSIONID, sessionID );
        
        if (resp.getHeader( "Content-Length") != null){
        	processor.setResponseHeader( "Content-Length", resp.getHeader( "Content-Length" ).getValue() );
        }
        
        String responseHeaderstr = processor.formatResponseHeaders();
        byte[] responseHeaderBytes = responseHeaderstr.getBytes( "UTF-8");
        
        iHand.sendReply(
            FCCMessage.buildTSPDataPack( 
                iHand.getReplyBuffer(), 
                responseHeaderBytes,
                responseHeaderBytes.length,
                ( short )770,
                iHand.getSequenceNumber() ), true);       
  
        int actualRead = 0 ;
    	// Each read that returns data is forwarded with its exact count, so a short read of 1000
    	// bytes sends a 1000-byte pack; the loop ends when read returns -1.
    	do 
    	{       		
    		byte []bytes= new byte[4096];
    		actualRead  = responseStream.read(bytes);  
    		
    	    if (TCCS_LOGGER.isDebug())
            {
                TCCS_LOGGER.debug("Reading a portion of tctp response: " + actualRead +" bytes.");
            }

    		if (actualRead != -1)    	
    			iHand.sendReply(
    					FCCMessage.buildTSPDataPack( 
    							iHand.getReplyBuffer(), 
    							bytes,
    							actualRead,
    							( short )770,
    							iHand.getSequenceNumber() ), true);
    		
    	} while (actualRead != -1);        
        iHand.sendEOF(true);
    }
 
    /**
     * A missing or empty SessionID header gets a fresh VMID string, so a request without a session
     * gets its own sessionMap entry and receives that ID back in processResponse.
     */
    private void getSessionIDHeader()
    {
        sessionID = processor.getRequestHeaders().get("SessionID");
        if( sessionID == null || sessionID.isEmpty() )
        {
            sessionID = new VMID().toString();
        }
    }

    /**
     * True only for one of the three session services combined with login or loginSSO; null
     * arguments give false because equals is called on the constants.
     */
    public static boolean isLoginOperation( String service, String operation )
    {
        if( ( SESSION_0603_SERVICE.equals( service ) || SESSION_0806_SERVICE.equals( service ) || SESSION_1106_SERVICE.equals( service ) ) &&
                ( LOGIN_METHOD_NAME.equals( operation ) || SSOLOGIN_METHOD_NAME.equals( operation ) ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
