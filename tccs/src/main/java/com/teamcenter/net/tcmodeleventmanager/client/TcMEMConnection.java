package com.teamcenter.net.tcmodeleventmanager.client;

import com.teamcenter.schemas.tcmodeleventmanager._2009_06.base.SharedClientIDs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * TcMEMConnection provides the functionality to send requests to the 
 * Model Event Manager server.
 * 
 *
 */
public class TcMEMConnection 
{

    /**
     * An empty string means not registered. Both IDs must be non-empty before getEvents, putEvents
     * or getSharedClients will send a request.
     */
    private String serverID="";
    private String clientID="";

    private static final String TCMEM_OPERATION_REGISTER="registerClient";
    private static final String TCMEM_OPERATION_UNREGISTER="unregisterClient";
    private static final String TCMEM_OPERATION_GETEVENTS="getEvents";
    private static final String TCMEM_OPERATION_PUTEVENTS="putEvents";
    private static final String TCMEM_OPERATION_GETSTATUS="getStatus";
    private static final String TCMEM_OPERATION_GETCLIENTS="getSharedClients";




    /*******   TCMEM Clientside return/error codes   **********/
    public static final int TCMEM_CONNECTION_STATUS_CHECK_OK = 0; ///< OK
    /**
     * getStatus returns only CHECK_OK or CHECK_BAD_RESPONSE; connection failures are thrown rather
     * than returned as CHECK_FAILED. -2 is also the code carried by the "not registered" protocol
     * exceptions.
     */
    public static final int TCMEM_CONNECTION_STATUS_CHECK_FAILED = -1; ///< connect failed
    public static final int TCMEM_CONNECTION_STATUS_CHECK_BAD_RESPONSE = -2; ///< bad response from connection


    /*******   TCMEM defined HTTP protocol header strings   **********/
    /** Server ID header */
        public static final String HEADER_SERVER_ID       =  "Server-ID";
        
    /** Client ID header */
        public static final String HEADER_CLIENT_ID       =  "Client-ID";

    /** Log Correlation ID header */
        public static final String HEADER_LOG_CORRELATION =  "Log-Correlation-ID";

    /** Operation name  header */
        public static final String HEADER_OPERATIONNAME   =  "Operation-Name";

    /** Service name  header */
        public static final String HEADER_SERVICENAME     =  "Service-Name";
    /** Locale  header */
        public static final String HEADER_LOCALE          =  "Locale";
    
    /**
     * Empty means no Locale header is sent.
     */
    private String clientlocale="";
    
    public TcMEMConnection( ) throws TcMEMConnectionException
    {
       //Initialize the request layer before any request is made.
        try
        {
            // init must succeed before any TcMEMRequest is built. A failure makes this connection
            // unusable and is rethrown with the localized connection-failed text.
            TcMEMRequest.init();
        }
        catch (TcMEMException e) 
        {
            throw new TcMEMConnectionException(TcMEMRequest.getLocalizer().getMessage("tcmemexception_connectionfailed")+e.getMessage());
        }
    }
    
    /**
     * Set the needed headers.
     * @param oprName
     * @throws TcMEMConnectionException
     */
    private void setRequestHeader(TcMEMRequest tcmemRequest,String oprName ,String logCorrelationID, boolean setIDs)  throws TcMEMConnectionException, TcMEMRuntimeException, TcMEMProtocolException, TcMEMUnrecognizedException 
    {
    
        // setIDs is false only for getStatus, which works without registration.
        tcmemRequest.setHeader(HEADER_SERVICENAME, "TcMEMRequest"); 
        tcmemRequest.setHeader(HEADER_OPERATIONNAME, oprName);
        // For the simpler operations, callers pass the operation name as the correlation ID.
        tcmemRequest.setHeader(HEADER_LOG_CORRELATION,logCorrelationID);
        if(clientlocale.length()>0)  
        {
            tcmemRequest.setHeader(HEADER_LOCALE, clientlocale);  
        }
        if( setIDs )
        {
            tcmemRequest.setHeader(HEADER_SERVER_ID, serverID);
            tcmemRequest.setHeader(HEADER_CLIENT_ID, clientID);
        }
    }
    
    /**
     * Is client registered
     * @return true if both the server ID and the client ID are set
     */
    private boolean isClientRegistered()    
    {
        // Registration is judged only from the local fields; the server is not asked.
        if(serverID.length()== 0 || clientID.length() == 0 )
            return false;
        else
            return true;
    }
    
    
    /**
     * Get status of the MEM server, lightweight, non-model specific operation
     * @return integer corresponding to status.
     */
    public int getStatus() throws TcMEMConnectionException, TcMEMRuntimeException, TcMEMProtocolException, TcMEMUnrecognizedException    
    {
        int status = TCMEM_CONNECTION_STATUS_CHECK_OK; 
        String resultStr = "";
        String requestStr = "TcMEM Status check"; 
        try 
        {
          TcMEMRequest tcmemRequest = new TcMEMRequest();
          setRequestHeader(tcmemRequest,TCMEM_OPERATION_GETSTATUS,TCMEM_OPERATION_GETSTATUS,false);
          InputStream requestStream = new ByteArrayInputStream(requestStr.getBytes("UTF-8"));   
          tcmemRequest.setBody(requestStream);
          // The server is expected to echo the body. Any difference from requestStr, an empty
          // reply included, gives CHECK_BAD_RESPONSE rather than an exception.
          resultStr=tcmemRequest.execute();   
          
          //echo back and forth.

          if( resultStr.compareTo( requestStr ) != 0 )
          {
              status = TCMEM_CONNECTION_STATUS_CHECK_BAD_RESPONSE;
          }    
        }
        catch (UnsupportedEncodingException e) 
        {
            throw new TcMEMProtocolException(e.getMessage());
        }
        catch (IOException e) 
        {
            throw new TcMEMConnectionException(TcMEMRequest.getLocalizer().getMessage("tcmemexception_connectionfailed")+e.getMessage());
        }
    	return status;
    }
    

    /**
     * Set the server ID, client ID and locale, and register the client with the server
     * @param serverIDin serverIDin
     * @param clientIDin clientIDin
     * @param localestring localestring
     * @return the list of shared clients reported by the server.
     */
    
    public List<String> registerClient(String serverIDin, String clientIDin, String localestring) throws TcMEMConnectionException, TcMEMRuntimeException, TcMEMProtocolException, TcMEMUnrecognizedException    
    {
        List<String> clients = null;
        // The IDs are stored before the request is sent. They stay set even if registration fails,
        // and later calls will send them.
        serverID =  serverIDin;
        clientID  =  clientIDin;
        String resultStr = "";
        String requestStr = "TcMEM register client";
        // A null locale keeps the previously set one.
        if(localestring!=null)  
        {
            clientlocale = localestring;  
        }
        try{
            TcMEMRequest tcmemRequest = new TcMEMRequest();
            setRequestHeader(tcmemRequest,TCMEM_OPERATION_REGISTER,TCMEM_OPERATION_REGISTER,true);
            InputStream requestStream = new ByteArrayInputStream(requestStr.getBytes("UTF-8"));
            tcmemRequest.setBody(requestStream);
            resultStr=tcmemRequest.execute(); 
            // The reply must be a SharedClientIDs document from the base schema package. Parse
            // failures become TcMEMProtocolException, while a different root type fails the cast
            // with ClassCastException.
            SharedClientIDs response = (SharedClientIDs) JaxBUtilities.deserialize("com.teamcenter.schemas.tcmodeleventmanager._2009_06.base",resultStr);
            clients = response.getSharedClients(); 
        }
        catch(XmlMarshalException e)
        {
            throw new TcMEMProtocolException(e.getMessage());
        }

        catch (UnsupportedEncodingException e) 
        {
            throw new TcMEMProtocolException(e.getMessage());
        } 
        catch (IOException e) 
        {
            throw new TcMEMConnectionException(TcMEMRequest.getLocalizer().getMessage("tcmemexception_connectionfailed")+e.getMessage());
        } 

        return clients;
    }

    
    /**
     * Unregister client using the server
     * @return the list of shared clients reported by the server.
     * @throws TcMEMConnectionException
     * @throws TcMEMRuntimeException
     * @throws TcMEMProtocolException
     * @throws TcMEMUnrecognizedException
     */
    public List<String> unregisterClient() throws TcMEMConnectionException, TcMEMRuntimeException, TcMEMProtocolException, TcMEMUnrecognizedException    
    {
                List<String> clients=null;
                String resultStr = "";
                String requestStr = "TcMEM unregister client";
                try 
                {
                    TcMEMRequest tcmemRequest = new TcMEMRequest();
                    setRequestHeader(tcmemRequest,TCMEM_OPERATION_UNREGISTER,TCMEM_OPERATION_UNREGISTER,true);
                    InputStream requestStream = new ByteArrayInputStream(requestStr.getBytes("UTF-8"));
                    tcmemRequest.setBody(requestStream);
                    resultStr=tcmemRequest.execute();
                    SharedClientIDs response = (SharedClientIDs) JaxBUtilities.deserialize("com.teamcenter.schemas.tcmodeleventmanager._2009_06.base",resultStr);
                    clients = response.getSharedClients(); 
                }
                catch(XmlMarshalException e)
                {
                    throw new TcMEMProtocolException(e.getMessage());
                }
                catch (UnsupportedEncodingException e) 
                {
                    throw new TcMEMProtocolException(e.getMessage());
                }
                catch (IOException e) 
                {
                    throw new TcMEMConnectionException(TcMEMRequest.getLocalizer().getMessage("tcmemexception_connectionfailed")+e.getMessage());
                }
                finally
                {//clear these fields no matter what
                    // The IDs are cleared even when the request failed, so afterwards the client
                    // counts as unregistered locally.
                    serverID = "";
                    clientID = ""; 
                }
            
                return clients;
    }    
    
     

    
    /**
     * Pull incremental events from the Model Event registries of the known contexts.
     * @param currentsharedClients list of current clients
     * @param logCorrelationID String containing the correlation ID used for logging
     * @return result of the getEvents operation in string xml format
     * @throws TcMEMConnectionException when there is an error connecting to the server.
     * @throws TcMEMRuntimeException
     * @throws TcMEMProtocolException
     * @throws TcMEMUnrecognizedException
     */
    public String getEvents(List<String> currentsharedClients, String logCorrelationID) throws TcMEMConnectionException, TcMEMRuntimeException, TcMEMProtocolException, TcMEMUnrecognizedException   
    {
      String resultStr = "";
      if( !isClientRegistered())
      {
          // Checked before any request is built, so nothing is sent while unregistered.
          throw new TcMEMProtocolException(TCMEM_CONNECTION_STATUS_CHECK_BAD_RESPONSE,TcMEMRequest.getLocalizer().getMessage("tcmemexception_notregistered"));
      }
      try 
      {
          TcMEMRequest tcmemRequest = new TcMEMRequest();
          String requestBody = "Get Events Request";
          InputStream requestStream = new ByteArrayInputStream(requestBody.getBytes("UTF-8"));
          setRequestHeader(tcmemRequest,TCMEM_OPERATION_GETEVENTS,logCorrelationID, true);
          tcmemRequest.setBody(requestStream);
          resultStr=tcmemRequest.execute();
          
      } 
      catch (UnsupportedEncodingException e) 
      {
          throw new TcMEMProtocolException(e.getMessage());
      }
      catch (IOException e) 
      {
          throw new TcMEMConnectionException(TcMEMRequest.getLocalizer().getMessage("tcmemexception_connectionfailed")+e.getMessage());
      }
      
      // The caller's list is cleared first and then refilled by a second request. If that request
      // throws, the list stays empty. A null list skips the second request.
      if(currentsharedClients!=null)
      {
          currentsharedClients.clear();
          List<String> clients = getSharedClients();
          if(clients!=null)
          {
              currentsharedClients.addAll(clients);
          } 
      }
      return resultStr;
    }
        
       
    /**
     * Push incremental events to the Model Event registry of the calling context.
     *@param serviceDataXML XML data for input
     *@param logCorrelationID String containing the correlation ID used for logging
     * @return a list of the current Shared_Client list.    
     * @throws TcMEMConnectionException when there is an error connecting to the server.
     * @throws TcMEMRuntimeException
     * @throws TcMEMProtocolException
     * @throws TcMEMUnrecognizedException
     */
    public List<String> putEvents(String serviceDataXML, String logCorrelationID) throws TcMEMConnectionException, TcMEMRuntimeException, TcMEMProtocolException, TcMEMUnrecognizedException 
    {
        String resultStr = "";
        List<String> clients=null;
        SharedClientIDs response = null;
        if( !isClientRegistered())
        {
            throw new TcMEMProtocolException(TCMEM_CONNECTION_STATUS_CHECK_BAD_RESPONSE,TcMEMRequest.getLocalizer().getMessage("tcmemexception_notregistered"));
        }
        try 
        {
            TcMEMRequest tcmemRequest = new TcMEMRequest();
           
            // serviceDataXML is sent as the body in UTF-8. A null value throws
            // NullPointerException before any header is set.
            InputStream requestStream = new ByteArrayInputStream(serviceDataXML.getBytes("UTF-8"));
            setRequestHeader(tcmemRequest,TCMEM_OPERATION_PUTEVENTS,logCorrelationID, true);   
            tcmemRequest.setBody(requestStream);
            //Receving XML response with a list of clients.
            resultStr=tcmemRequest.execute();
            response=(SharedClientIDs) JaxBUtilities.deserialize("com.teamcenter.schemas.tcmodeleventmanager._2009_06.base",resultStr);
            clients = response.getSharedClients(); 
        }
        catch(XmlMarshalException e)
        {
            throw new TcMEMProtocolException(e.getMessage());
        }
        catch (UnsupportedEncodingException e) 
        {
            throw new TcMEMProtocolException(e.getMessage());
        }
        catch (IOException e) 
        {
            throw new TcMEMConnectionException(TcMEMRequest.getLocalizer().getMessage("tcmemexception_connectionfailed")+e.getMessage());
        } 
        
        return clients;
    }
       
          
    
    /**
     * Get a list of the current Shared_Client list.
     * @return clientslist
     * @throws TcMEMConnectionException when there is an error connecting to the server.
     * @throws TcMEMRuntimeException
     * @throws TcMEMProtocolException
     * @throws TcMEMUnrecognizedException
     */
    public List<String> getSharedClients() throws TcMEMConnectionException, TcMEMRuntimeException, TcMEMProtocolException, TcMEMUnrecognizedException 
    {
    	String resultStr = "";
    	List<String> clients=null;
    	SharedClientIDs response = null;
        String requestStr = "TcMEM getClients Operation"; 
    	if( !isClientRegistered())
    	{
    		throw new TcMEMProtocolException(TCMEM_CONNECTION_STATUS_CHECK_BAD_RESPONSE,TcMEMRequest.getLocalizer().getMessage("tcmemexception_notregistered"));
    	}
    	try
    	{
    		TcMEMRequest tcmemRequest = new TcMEMRequest();
    		setRequestHeader(tcmemRequest,TCMEM_OPERATION_GETCLIENTS, TCMEM_OPERATION_GETCLIENTS,true);
            InputStream requestStream = new ByteArrayInputStream(requestStr.getBytes("UTF-8"));
            tcmemRequest.setBody(requestStream);
    		resultStr=tcmemRequest.execute();
            response = (SharedClientIDs) JaxBUtilities.deserialize("com.teamcenter.schemas.tcmodeleventmanager._2009_06.base",resultStr);
            clients = response.getSharedClients(); 
            
    	}
        catch(XmlMarshalException e)
        {
            throw new TcMEMProtocolException(e.getMessage());
        }
    	catch (UnsupportedEncodingException e) 
    	{
    		throw new TcMEMProtocolException(e.getMessage());
        }
        catch (IOException e) 
        {
        	throw new TcMEMConnectionException(TcMEMRequest.getLocalizer().getMessage("tcmemexception_connectionfailed")+e.getMessage());
        } 
    	return clients;
    }
   
}
