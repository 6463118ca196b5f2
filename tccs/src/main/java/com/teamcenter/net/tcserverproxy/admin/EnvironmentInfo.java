package com.teamcenter.net.tcserverproxy.admin;

import com.teamcenter.net.tcserverproxy.client.ResponseStream;
import com.teamcenter.net.tcserverproxy.client.TSPException;
import com.teamcenter.net.tcserverproxy.client.TSPSession;
import com.teamcenter.net.tcserverproxy.client.TcServerRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Class to retrieve the Teamcenter environment information.
 * <p/>
 * This java program will retrieve the environment and service information
 * by sending a query to the tcserverproxy server.
 * <p/>
 * When listing environments, the installationUID is taken from the
 * environment variable "TC_INSTALLUID" to get to the appropriate
 * environment list.
 * <p/>
 * If the variable is not set, it will try to get all the environments
 * that are available to the server.
 * <p/>
 * Typical usage
 * <pre>
 *  EnvironmentInfo envInfo = new EnvironmentInfo();
 *
 *  ArrayList<Environment> environments = envInfo.getEnvironments();
 *  for ( int environmentIndex = 0; environmentIndex < environments.size();
 *  environmentIndex++) {
 *     Environment environment = environments.get( environmentIndex );
 *     Service service = environment.getService("TCCS");
 *     // &lt;Added some code to read the TCCS services properties.&gt;
 *
 *  }
 *  &nbsp;
 *  It can also retrieve a specific environment using the environment name
 *  Environment environment = envInfo.getEnvironment("env1");
 *  &nbsp;
 *  Or search the server for communications signatures
 *  ArrayList<Environment> environments = envInfo.getEnvsForVersion("communicationsSignature");
 * </pre>
 */
@SuppressWarnings("all")
public class EnvironmentInfo {
    //we'll be using the ArrayList class to store the environment objects
    private ArrayList<Environment> environmentList;

    ///////////////////////////
    //Constants
    ///////////////////////////
    private static final String QUERY_ENV = "getEnv";       //query keyword
    /**
     * Passed as the expression, giving "getEnv:mapURLtoEnv::<url>" on the wire.
     */
    private static final String MAP_URL_TO_ENV  = "mapURLtoEnv"; // query keyword for mapping URL to installation UID
    private static final String INSTALL_UID = "installUID"; //installationUID keyword  for a particular installation

    /**
     * Ends the request line and then marks the end of the request with an empty line.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");


    //////////////////////////
    // Constructor
    //////////////////////////
    /**
     * Constructor of the class.
     * <p/>
     * This constructor creates the appropriate
     * data structures and initializes the server request support.
     *
     * @throws TSPException failed initializing the server request support.
     */
    public EnvironmentInfo() throws TSPException {
        environmentList = new ArrayList<>();
        // Request support is set up once per instance, before any query is sent.
        TcServerRequest.init();
    }


    /**
     * Get Service Information request based on geting a all the details
     * <p/>
     * Using the given expression, retrieves the environment information from the
     * server and adds the environments read to the list of environments.
     *
     * @param expression the query string used as parameters for this service.
     * @throws TSPException there was an error while retrieving the environment
     *                      information.
     */
    public void loadEnvironment(String expression) throws TSPException {
        TcServerRequest serverRequest = null;                // instance of the TcServerRequest class
        TSPSession session = new TSPSession();

        // Initialize the TcServerRequest object.

        try {
            // A construction failure is rethrown as TSPException carrying only the message text.
            serverRequest = new TcServerRequest( session );
        } catch (IOException e) {
            String message = e.getMessage();
            throw new TSPException(message);
        }

        // The query is the keyword, a colon and the expression, followed by an empty line. For
        // example, "getEnv:All" is followed by two separators.
        StringBuffer envRequest = new StringBuffer(QUERY_ENV + ":" + expression);
        envRequest.append(LINE_SEPARATOR);
        envRequest.append(LINE_SEPARATOR);

        ResponseStream responseStream = null;                    // Stream class used to hold the data from tcserverproxy.

        // Reads 16384 bytes at a time. The output buffer starts at the same size and grows as
        // needed.
        byte[] tempbuff = new byte[8192 * 2];            // temporary byte buffer used to hold data read from the server.
        ByteArrayOutputStream responseBuf = new ByteArrayOutputStream(tempbuff.length);

        try {
            /*
            * The below code will send the query request to the server, followed by EOF.
            */
            byte[] request = envRequest.toString().getBytes("UTF-8");
            // The query goes out without waiting for an acknowledgement, and the EOF marks the end
            // of the request.
            int status = serverRequest.TcServerProxySendNoAck(request);
            if (status > -1) {
                status = serverRequest.TcServerProxySendEOF();
            }

            //If there was an error executing this method, throw an exception.
            if (status <= -1) {
                // Negative statuses are binding error codes, handed over to be raised as an
                // exception.
                TcServerRequest.throwTcServerJavaBindingException(status);
            }

            /*
            * Once the request is sent to the server, read the response and store the
            * response in the response buffer. The read of the response will happen
            * in a loop until there is no more data to read.
            */
            responseStream = new ResponseStream(serverRequest);
            while (true) {
                int len = responseStream.read(tempbuff);

                //If there was an error executing this method, throw an exception.
                if (len < -1) {
                    TcServerRequest.throwTcServerJavaBindingException(len);
                    continue;
                } else if (len == -1) {                    // There is no more data to read
                    break;
                }
                responseBuf.write(tempbuff, 0, len);
            }

            //The environment processing happens here. It is done at the end, so that if there
            //were any issues reading data the environment processing is skipped. This causes
            //the data structure in this object to stay the same. So if the object was unable
            //to get any environments, it will return the same list of environments to the
            //user of the object.
            if (responseBuf.size() > 0) {
                processEnvironment(responseBuf.toString("UTF-8"));
            }
        } catch (IOException e) {
            String message = e.getMessage();
            throw new TSPException(message);
        } finally {
            // responseStream is still null if sending failed, so close is only attempted once the
            // stream exists.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    // Failures on close are ignored.
                }
            }
            // Runs on success and on failure, so the request is always completed. serverRequest
            // cannot be null here, because a failed construction throws before this try.
            serverRequest.doComplete();
        }// try
    }

    /**
     * Gets all the environment that's available to this server.
     *
     * @throws TSPException
     */
    public void loadAllEnvironments() throws TSPException {
        // "All" asks for every environment available to the server.
        loadEnvironment("All");
    }

    /**
     * Process the environment data read from the server.
     * <p/>
     * The environment data read from the server is a large string. The string is processed into
     * different elements. The elements and the details are listed below:
     * Name of the environment.
     * Index of this environment.
     * For each service node, the number of its properties followed by the properties,
     * one per line. The service section ends with an empty line.
     * <p/>
     * The main logic is to get the name of the environment, and get the different services for
     * this environment. Populate all the environments and services in the appropriate structures,
     * which is a list of environments and associated services.
     *
     * @param envStr String that represents the environment data read from the server.
     */
    private void processEnvironment(String envStr) throws IOException {
        //Tokenize the passed in string.
        StringReader sr = new StringReader(envStr);
        // Expected text for each environment: a name line and an index line, then service blocks,
        // and an empty line ending the environment. Each service block is a property count
        // followed by that many "name=value" lines. For example, "env1", "0", "2", "type=TCCS",
        // "url=x", "" gives one environment with one TCCS service.
        BufferedReader reader = new BufferedReader(sr);
        String envElement;

        // Each iteration of the while loop will process one environment. The
        // environment has a service node for each service supported, and
        // properties for the services. The first line of each environment
        // is the environment name.
        while ( (envElement = reader.readLine()) != null ) {
            Environment envObject = new Environment();

            // The second line of the "environment" section will the index of
            // the environment.
            String displayIndex = reader.readLine();

            // Now the code will enter the next loop and start processing
            // the "service" section in the environment. The loop should
            // continue until the service section ends.
            String serviceElement;
            while ( (serviceElement = reader.readLine()) != null && !serviceElement.equals("") ) {
                String type = "";

                // Create a "service instance. This instance will store all the
                // details of this service, which will later be added a member
                // of an environment.
                Service serviceObject = new Service();
                // The count line must be an integer. Anything else throws NumberFormatException
                // out of loadEnvironment, and environments added before it stay in the list.
                int propLength = Integer.parseInt(serviceElement);

                // Start processing the "property" section of "service". The
                // loop will continue for the number of elements the property
                // section spans. The number of elements is read from the previous
                // text line.
                for ( int i = 0; i < propLength; i++) {
                    // Each property uses up one line even when it is skipped, so the count stays
                    // aligned with the lines. Lines without '=', or starting with '=', are
                    // dropped.
                    String propertyElement = reader.readLine();
                    if (propertyElement != null && propertyElement.indexOf("=") > 0) {
                        String propertyValue = null;

                        // The property will be separated with the '=' sign. Spilt the property
                        // based on this sign. This will allow you to extract the property name
                        // and the property value.
                        String[] prop = propertyElement.split("=", 2);

                        // Only the first '=' separates, so a value may hold '=' itself. "key="
                        // yields an empty second element and a null value.
                        String propertyName = prop[0];
                        if (prop[1].length() > 0) {
                            propertyValue = prop[1];
                        } else {
                            propertyValue = null;
                        }

                        // Store the value in the service element.
                        serviceObject.setProperty(propertyName, propertyValue);

                        // Store the "type" property read from the server in a variable. This value will
                        // be used as the key in the service list.
                        if (propertyName.equals("type")) {
                            // A service with no "type" property is stored under the empty-string
                            // key, and a later one without a type replaces it.
                            type = propertyValue;
                        }
                    }  // if ( propertyElement != null && propertyElement.indexOf("=") > 0 )
                }  // for ( int i = 0; i < propLength; i++).

                // Once you have all the properties for single service, set the service element
                // the environment list using the type of this service as the key. This entry
                // into the set will allow end user of this instance to access the service
                // using the "type" field.
                envObject.setService(type, serviceObject);

                // Set the "name"  and "displayIndex" of the environment onto this environment
                // object.
                envObject.setName(envElement);
                // Name and index are set once per service, so an environment gets them only if it
                // has at least one service. A missing index line reaches this call as null.
                envObject.setIndex(displayIndex);
            }  // while ( ( serviceElement = reader.readLine()) != null && !serviceElement.equals("") )

            // Add the environment to the list of environments.
            environmentList.add(envObject);
        }  // while ( ( envElement = reader.readLine()) != null )
    }

    /**
     * Gets all the environments in a ArrayList of Environment classes.
     *
     * @return ArrayList
     * @throws TSPException
     */
    public ArrayList<Environment> getEnvironments() throws TSPException {
        // Loads only while the list is empty. Once anything is loaded, later calls return the
        // cached list whatever the environment variable says.
        if (environmentList.isEmpty()) {
            String uid = System.getenv("TC_INSTALLUID");

            if ( uid != null && !uid.equals("")) {
                // Gives "getEnv:|installUID:<uid>" on the wire.
                loadEnvironment("|" + INSTALL_UID + ":" + uid );
            } else {
                loadAllEnvironments();
            }                    // if ( uid != null ).
        }                        // if ( environmentList.isEmpty() ).

        return environmentList;
    }

    /**
     * Get the specified environment that the caller is looking for (i.e. the name is dependent on
     * the caller).
     *
     * @param envName name of the environment that's being requested.
     * @return Environment instance with all the details to access Teamcenter.
     * <p/>
     * If there is no environment that matches the passed in name, null
     * is returned to the caller.
     * @throws TSPException
     */
    public Environment getEnvironment(String envName) throws TSPException {
        if (environmentList.isEmpty()) {
            // When nothing is cached, the lookup loads all environments, not the TC_INSTALLUID
            // subset.
            loadAllEnvironments();
        }

        for (Environment env : environmentList) {
            String name = env.getName();

            // The first environment with a matching name wins.
            if (name.equals(envName)) {
                return env;
            }
        }
        return null;
    }

    /**
     * Gets the environments matching the given expression. If the list of environments
     * is empty, the environments matching the expression are loaded from the server.
     *
     * @param expression the query expression used to look up the environments.
     * @return ArrayList the list of environments.
     * @throws TSPException
     */
    public ArrayList<Environment> getEnvsForVersion(String expression) throws TSPException {
        // If environments are already loaded, the expression is ignored and the cached list is
        // returned.
        if (environmentList.isEmpty()) {
            String uid = System.getenv("TC_INSTALLUID");

            if (uid != null && !uid.equals("")) {
                // For example, expression "sig" and uid "u1" give the query
                // "getEnv:sig|installUID:u1".
                loadEnvironment(expression + "|" + INSTALL_UID + ":" + uid );
            } else {
                loadEnvironment(expression);
            }                    // if ( uid != null )..
        }                        // if ( environmentList.isEmpty() ).

        return environmentList;
    }

    /**
     * Maps a URL to its environments. Loads only when the list is empty, so environments loaded
     * earlier take precedence.
     */
    public ArrayList<Environment> getEnvironmentsForURL(String inURL) throws TSPException {
        if (environmentList.isEmpty()) {
            loadEnvironment(MAP_URL_TO_ENV + "::" + inURL ) ;
        }

        return environmentList;
    }
}
