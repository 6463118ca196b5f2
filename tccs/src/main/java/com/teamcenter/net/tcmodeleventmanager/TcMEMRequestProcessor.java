/*
 * Routes each client message arriving over a pipe to a handler chosen by its message type, and
 * answers through the given TcMEMReplyHandler. The main path, processTcMEMRequest, collects header
 * frames up to an end-of-data frame and parses name=value lines and an optional body line into a
 * fresh TcMEMProcessor. It then runs that processor and streams its response back as a reply
 * header, data packs of up to 4096 bytes and an EOF. pipeMode records how far the exchange has
 * got, so that if it is cut short while the header is still arriving, wipeOutStreamingData drains
 * the remaining frames and the pipe stays at a frame boundary. Other handlers answer version
 * checks, hello with uptime and component versions, echo, status, configuration path, and soft or
 * hard stop.
 */
package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.fms.i18n.LocaleMessage;
import com.teamcenter.fms.util.FMSUtilInfo;
import com.teamcenter.net.TcModelEventManagerApp;
import com.teamcenter.net.TcModelEventManagerInfo;
import com.teamcenter.net.TcProxyClientInfo;
import com.teamcenter.net.commservice.Environment;
import com.teamcenter.net.commservice.Service;
import com.teamcenter.net.commservice.ShutdownLogger;
import com.teamcenter.net.commservice.TCCSConfiguration;
import com.teamcenter.net.commservice.TcCommServiceInfo;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;
import com.teamcenter.net.commservice.util.TCCSRequestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instance state (pipeMode, requestLocale, startTime) is shared by every message handled through
 * the same processor; among the handlers, processStatus and processSummary are the synchronized
 * ones.
 */
public class TcMEMRequestProcessor
{

    public static final int      MIN_RECYCLE_AGE                    = 120;
    private static long          statusMs                           = 0L;
    private static LocaleMessage locMsg;
    final static String          LOCALE_PACKAGE                     = "com.teamcenter.fms.clientcache";
    final static char            LOCALE_DIVIDER                     = '-';
    final static long            MILLIS_PER_SECOND         = 1000L;
    /**
     * Half a second is added before dividing so integer division rounds to the nearest second,
     * e.g. 1499 ms gives (1499+500)/1000 = 1 and 1500 ms gives 2.
     */
    final static long            MILLIS_PER_SECOND_ROUND         = (MILLIS_PER_SECOND / 2);
    final static long            TIME_FACTOR               = 60L;
    /**
     * Thirty is added before dividing by 60, so that both the seconds-to-minutes and the
     * minutes-to-hours steps in processHello round to the nearest unit.
     */
    final static long            TIME_FACTOR_ROUND         = (TIME_FACTOR / 2);
    final static long            DAYS_FACTOR               = 24L;
    /**
     * Twelve hours is added before dividing by 24, so that the day count rounds to the nearest
     * day, e.g. 50 hours gives (50+12)/24 = 2 days.
     */
    final static long            DAYS_FACTOR_ROUND         = (DAYS_FACTOR / 2);
    /**
     * processHello reports uptime in seconds while it is under 100 seconds, in minutes while under
     * 100 minutes, in hours while under 48 hours, and in days after that.
     */
    final static long            MAX_DISPLAY_SECONDS        = 100L;
    final static long            MAX_DISPLAY_MINUTES        = 100L;
    final static long            MAX_DISPLAY_HOURS          = 48L;
    /**
     * processVersionCheck accepts a client only when all four of its version bytes equal these
     * values exactly; any single difference raises error 111.
     */
    final static byte            VER_MAJOR                          = 10;
    final static byte            VER_MINOR                          = 0;
    final static byte            VER_PATCH                          = 0;
    final static byte            VER_RELEASE                        = 10;
    /**
     * Size of each chunk read from the response stream; each chunk is sent as one data pack.
     */
    final static int             DEFAULT_BYTE_BUF_SIZE              = 4096;

    final static int             ERROR_ID_TCMEM_GENERAL             = 1100;

    // Create an instance of TCCSMLDLog for the Class
    private static TCCSMLDLog    tcmemLogger                        = TCCSLogFactory.getLog(TcMEMRequestProcessor.class);
    /**
     * Stop and soft-stop outcomes are logged here rather than to the class logger.
     */
    private final static TCCSMLDLog SHUTDOWN_LOGGER = ShutdownLogger.getInstance();

    /**
     * Supplies thread status, the idle check, handler unregistration and termination to the status
     * and stop handlers.
     */
    private TcModelEventManagerApp tcMEMApp;
    /**
     * Only MODE_DURING_STREAMING causes wipeOutStreamingData to read anything; every other value
     * makes it return at once.
     */
    private int pipeMode;

    /**
     * Pipe is Neutral
     */
    public static final int      MODE_NEUTRAL                       = 0;
    /**
     * TcCommService is streaming data through pipe
     */
    public static final int      MODE_DURING_STREAMING              = 1;
    /**
     * TcCommService has received Data End Frame
     */
    public static final int      MODE_EOF_RECEIVED                  = 2;
    /**
     * TcCommService is waiting for the client to retrieve the data
     */
    public final static int      MODE_CLIENT_WAITING         = 3;

    /**
     * A request whose header text starts with this prefix gets the environment dump instead of
     * going through TcMEMProcessor.
     */
    private static final String QUERY_ENV = "getEnv";
    /**
     * Written before each service's properties together with their count, so that a reader knows
     * how many key=value lines follow.
     */
    private static final String PROPERTIES_HEADER = "NumberOfProperties";

    /**
     * processHello measures uptime from this value and treats 0 as not yet initialised.
     */
    private long startTime = 0L;

    /**
     * Replaced by the locale of each TcMEM request, and then used for localised messages of later
     * messages on this instance as well, including unknown-type errors and hello replies.
     */
    private Locale requestLocale = Locale.getDefault();

    /**
     * Platform line ending, used in the environment dump and in the version lines of the hello
     * reply.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Construct a Request Processor for the TcCommService
     * 
     */
    public TcMEMRequestProcessor(TcModelEventManagerApp tcMEMApp)
    {
        this.tcMEMApp = tcMEMApp;

        locMsg = new LocaleMessage(null);

        // Uptime reported by processHello counts from the moment this processor was built.
        startTime = System.currentTimeMillis();
        pipeMode = MODE_NEUTRAL;

    }

    /**
     * Set PipeMode
     */
    public final void setPipeMode(int mode)
    {
        // Any int is accepted; only the MODE_ constants have a meaning in this class.
        pipeMode = mode;
    }

    /**
     * If a request was interrupted while streaming, reads and discards
     * the remaining data frames up to the end-of-data frame.
     */
    public final void wipeOutStreamingData(TcMEMReplyHandler iHand) throws TCCSPipeIOException
    {
        // Unread request frames exist only while the header is still being streamed; in any other
        // mode nothing is left on the pipe to discard.
        if (pipeMode == MODE_DURING_STREAMING)
        {
            FCCMessage msg;
            // Type ID 2 marks the end-of-data frame, as in the header loop of processTcMEMRequest;
            // a TCCSPipeIOException from the read ends the loop and propagates to the caller.
            do
            {
                // the message content is not of interest here
                msg = iHand.readMessageAsData(true);
            }
            while (msg.getTypeID() != 2);
        }
    }


    /**
    * Process a request from a client.
    * 
    * @param req the request message
    * @param iHand the object to use to communicate with the client.
     * @throws TCCSPipeIOException
     * @throws TCCSRequestException
    */
    public final void processRequest(FCCMessage req, TcMEMReplyHandler iHand) throws TCCSRequestException, TCCSPipeIOException
    {
        // A null request gets no reply at all.
        if (req == null)
        {

            return;
        }
        // The numeric message type picks the handler; an unknown type is logged and raised as
        // TCCSRequestException 100.
        switch (req.getMsgType())
        {
            case 1026:
                processTcMEMRequest(req, iHand);
                break;
            case 15:
                processVersionCheck( req, iHand);
                break;
            case 1028:
                processHello(  req, iHand);
                break;
            case 6:
                processEcho( req, iHand);
                break;
            case 1030:
                processStatus( req, iHand);
                break;
            case 1033:
                processSoftStop( req, iHand);
                break;
            case 1034:
                processStop( req, iHand);
                break;
            case 1031:
                processGetConfig( req, iHand);
                break;
            case 1029:
                processSummary( req, iHand);
                break;
            default:
                if (tcmemLogger.isError())
                {
                    tcmemLogger.error("Message type " + req.getMsgType() + " not recognized.");
                }
                // The error text is localised with the locale left by the last TcMEM request on
                // this instance.
                String localmsg = TcModelEventManagerApp.getLocaliser().getMessage(
                        TCCSRequestException.getMsgId(100), this.requestLocale);
                throw new TCCSRequestException(100, localmsg);
        }

    }
    
    private void processTcMEMRequest(FCCMessage req, TcMEMReplyHandler  iHand) throws TCCSRequestException,
    TCCSPipeIOException
    {
        try
        {
            // start and push are matched by pop and stop in the finally block, so the timing
            // record is closed even when the request fails.
            TcModelEventManagerApp.getMonitorDataWrapper().start("Begin processTcMEMRequest");
            TcModelEventManagerApp.getMonitorDataWrapper().push("tcmemTime");

            // change pipe mode to DURING_STREAMING
            setPipeMode(TcMEMRequestProcessor.MODE_DURING_STREAMING);

            // A new processor per request keeps header values, body and locale from leaking into
            // the next request.
            TcMEMProcessor tcMEMProcessor = new TcMEMProcessor();

            StringBuilder headerStringBuff = new StringBuilder();

            // Read the request header up to the end-of-data frame
            FCCMessage msg = req;

            // The first message itself is appended before any further read, so the header is the
            // concatenation of the NUL-terminated strings of every frame before type ID 2; if req
            // is already type 2 the header is empty.
            while (msg.getTypeID() != 2)
            {
                headerStringBuff.append(msg.getNulTermString());
                msg = iHand.readMessageAsData(true);
            }

            // change pipe mode to CLIENT_WAITING
            setPipeMode(TcMEMRequestProcessor.MODE_CLIENT_WAITING);

            // From here the header is complete, so a failure no longer leaves request frames on
            // the pipe for the finally block to drain.
            String headerString = headerStringBuff.toString();

            // if the request is an environment query, write tccs configuration to the pipe
            if (headerString.startsWith(TcMEMRequestProcessor.QUERY_ENV))
            {
                // write output to pipe.
                processEnvironmentRequest(iHand);
                // Simply return, don't need write FCC_EOF again.
                return;
            }

            // Trimming drops leading and trailing blank lines and whitespace; BufferedReader then
            // splits on \n, \r or \r\n.
            StringReader sr = new StringReader(headerString.trim());
            BufferedReader reader = new BufferedReader(sr);

            String headerElement = null;

            String bodyElement = null;

            // A line with '=' after its first character goes to parseHeader, e.g. "a=b"; a line
            // whose only '=' is at position 0, such as "=x", is treated as a body line instead.
            while ((headerElement = reader.readLine()) != null)
            {
                // parse name value pairs
                if (headerElement.indexOf("=") > 0)
                {
                    tcMEMProcessor.parseHeader(headerElement);
                }
                // Body of request
                else
                {
                    // Blank lines are skipped; each other non-'=' line is passed to
                    // setRequestBody, and bodyElement keeps the last one.
                    if (headerElement.compareTo("") != 0)
                    {
                        // We found the body of the request
                        bodyElement = headerElement;
                        tcMEMProcessor.setRequestBody(bodyElement);
                    }
                }
            }

            // Determine the locale of the request
            tcMEMProcessor.processLocale();
            // The request's locale is stored on the instance before the request runs, so later
            // localised replies follow it.
            this.requestLocale = tcMEMProcessor.getLocale();

            // create a new TcMEM stream to be the request body
            if (bodyElement == null)
            {
                // With no body line in the header, the body is read as a stream through the reply
                // handler instead.
                TcMEMInputStream tcmemStream = new TcMEMInputStream(iHand);
                tcMEMProcessor.setRequestBody(tcmemStream);
            }

            // Runs the request; its result is read back through getResponseStream.
            tcMEMProcessor.processRequest(iHand);

            // change pipe mode to CLIENT_WAITING
            setPipeMode(TcMEMRequestProcessor.MODE_CLIENT_WAITING);
            InputStream responseStream = tcMEMProcessor.getResponseStream();

            int actualRead = 0;

            // The response header frame, message type 1026 with the current sequence number, must
            // go out before any data pack.
            iHand.sendReply(
                    FCCMessage.buildTcMEMResponseMsg(iHand.getReplyBuffer(), (short) 1026, iHand
                            .getSequenceNumber(), (byte) 20), true);

            do
            {
                // A fresh buffer is allocated for each chunk, and only the first actualRead bytes
                // of it are sent; a 10000-byte response, for example, goes out in at least three
                // packs.
                byte[] bytes = new byte[DEFAULT_BYTE_BUF_SIZE];
                actualRead = responseStream.read(bytes);
                if (tcmemLogger.isDebug())
                {
                    tcmemLogger.debug("Reading a portion of TcMem response: " + actualRead + " bytes.");
                }
                // read returns -1 at end of stream, which both suppresses the last send and ends
                // the loop.
                if (actualRead != -1)
                {
                    iHand.sendReply(FCCMessage.buildTcMEMDataPack(iHand.getReplyBuffer(), bytes, actualRead,
                            (short) 1026, iHand.getSequenceNumber()), true);
                }
            } while (actualRead != -1);

            // send empty FCC Message indicating Data end
            iHand.sendEOF(true);

            // change pipe mode to NEUTRAL
            setPipeMode(TcMEMRequestProcessor.MODE_NEUTRAL);

        }
        catch (IOException e)
        {
            // I/O failures, including those while reading the response stream, are reported as
            // TcMEMConnectionException 701 carrying the original message.
            throw new TcMEMConnectionException(701, e.getMessage());
        }
        finally
        {
            // On a failure while the header was still streaming this consumes the rest of the
            // request frames so the next request starts cleanly; after success the mode is already
            // neutral and nothing is read.
            wipeOutStreamingData(iHand);
            pipeMode = TcMEMRequestProcessor.MODE_NEUTRAL;
            TcModelEventManagerApp.getMonitorDataWrapper().pop("tcmemTime");
            TcModelEventManagerApp.getMonitorDataWrapper().stop("End processTcMEMRequest");
        }
    }
    
    /**
     * Each environment becomes an "envName=<name>" line, then per service a NumberOfProperties=N
     * line followed by N key=value lines, then an empty line; one environment with one
     * two-property service gives five lines.
     */
    private void processEnvironmentRequest(TcMEMReplyHandler iHand) throws UnsupportedEncodingException, TCCSPipeIOException
    {
        TCCSConfiguration tccsconf = TCCSConfiguration.getInstance();

        List<Environment> envList = tccsconf.getEnvironments();

        StringBuilder envResponse = new StringBuilder();

        for (Environment env : envList)
        {
            // Add environment name
            envResponse.append("envName").append('=').append(env.getName()).append(LINE_SEPARATOR);

            for (Service service : env.getServices())
            {
                Map<String, String> properties = service.getServiceProperties();
                // add number of Properties
                envResponse.append(TcMEMRequestProcessor.PROPERTIES_HEADER).append('=').append(properties.size())
                        .append(LINE_SEPARATOR);
                // add all the properties values from HashMap
                for (Map.Entry<String, String> property : properties.entrySet())
                {
                    envResponse.append(property.getKey()).append('=').append(property.getValue()).append(LINE_SEPARATOR);
                }
            }
            // separate the environments with line separator
            envResponse.append(LINE_SEPARATOR);
        }

        // The whole dump is encoded as UTF-8 and sent as a single data pack, followed by EOF.
        byte[] envBytes = envResponse.toString().getBytes("UTF-8");

        iHand.sendReply(FCCMessage.buildTcMEMDataPack(iHand.getReplyBuffer(), envBytes, envBytes.length,
                (short) 1026, iHand.getSequenceNumber()), true);

        // send End of file packet
        iHand.sendEOF(true);

        // change pipe mode to NEUTRAL
        setPipeMode(TcMEMRequestProcessor.MODE_NEUTRAL);
    }
    
    /**
     * Reads four version bytes and then a NUL-terminated configuration-home path from the client,
     * and compares them with this build's version and this process's TCCS_CONFIG_HOME environment
     * variable.
     */
    private void processVersionCheck(FCCMessage req, TcMEMReplyHandler  iHand) throws TCCSRequestException,
    TCCSPipeIOException
    {
        final byte bMajor = req.get();
        final byte bMinor = req.get();
        final byte bPatch = req.get();
        final byte bRelease = req.get();
        final boolean bMonitor = true;

        String strClientTccsCfgHome = req.getNulTermString();
        String strTccsConfigHome = System.getenv("TCCS_CONFIG_HOME");
        
        // A missing path on either side is treated as empty, so a client sending none matches a
        // process without TCCS_CONFIG_HOME.
        if (strClientTccsCfgHome == null)
        {
            strClientTccsCfgHome = "";
        }
        
        if (strTccsConfigHome == null)
        {
            strTccsConfigHome = "";
        }

        if (tcmemLogger.isDebug())
        {
            tcmemLogger.debug("VERSION CHECK: TcModelEventManager " + bMajor + "." + bMinor + "." + bPatch +
                              "." + bRelease + "\n\tTcModelEventManager"
                              + TcMEMRequestProcessor.VER_MAJOR + "." 
                              +TcMEMRequestProcessor.VER_MINOR + "." 
                              +TcMEMRequestProcessor.VER_PATCH + "." + TcMEMRequestProcessor.VER_RELEASE + "\n");

            tcmemLogger.debug("TCCS_CONFIG_HOME CHECK: \n\t"  
                             + "Client: " + strClientTccsCfgHome + "\n\t"
                             + "TCCS TCCS_CONFIG_HOME: " + strTccsConfigHome + "\n");
        }
        
        // Verify if the client and server are built from the same version of code.
        if ((bMajor == TcMEMRequestProcessor.VER_MAJOR) && (bMinor == TcMEMRequestProcessor.VER_MINOR)
                && (bPatch == TcMEMRequestProcessor.VER_PATCH) && (bRelease == TcMEMRequestProcessor.VER_RELEASE))
        {
            // The paths are compared ignoring case; a mismatch raises error 112 even when the
            // versions agree.
            if (strClientTccsCfgHome.compareToIgnoreCase(strTccsConfigHome) != 0)
            {
                if (tcmemLogger.isError())
                    tcmemLogger.error("Mismatched TCCS_CONFIG_HOME:\n\t" 
                        + "Client: " + strClientTccsCfgHome + "\n\t" 
                        + "TCCS: " + strTccsConfigHome + "\n");

                // Each backslash is doubled, e.g. C:\tccs becomes C:\\tccs, before both paths are
                // passed as substitutions for message 112.
                strClientTccsCfgHome = strClientTccsCfgHome.replace("\\", "\\\\");
                strTccsConfigHome = strTccsConfigHome.replace("\\", "\\\\");
                final String[] substitutions =
                { strClientTccsCfgHome, strTccsConfigHome };
                    
                final String msg = TcModelEventManagerApp.getLocaliser().getMessage(
                            TCCSRequestException.getMsgId(112), substitutions, this.requestLocale);
                throw new TCCSRequestException(112,msg);
            }
            else
            {            
               // A success reply of type 15 is sent only when both the version and the path match.
               iHand.sendReply(FCCMessage.buildSuccessResultMsg(iHand.getReplyBuffer(), (short) 15, iHand.getSequenceNumber()), bMonitor);
            }
        }
        else
        { // Version Mismatch
            // The version-mismatch text is always looked up in Locale.US and carries no
            // substitutions.
            final String msg = TcModelEventManagerApp.getLocaliser().getMessage(TCCSRequestException.getMsgId(111),
                    Locale.US);

            if (tcmemLogger.isError())
                tcmemLogger.error("Mismatched version: \n\tTcModelEventManager "  
                        + bMajor + "." + bMinor + "." + bPatch + "." + bRelease + "\n\t" 
                        + "TcModelEventManager " 
                        + TcMEMRequestProcessor.VER_MAJOR + "." + TcMEMRequestProcessor.VER_MINOR + "." 
                        + TcMEMRequestProcessor.VER_PATCH + "." + TcMEMRequestProcessor.VER_RELEASE + "\n");
            throw new TCCSRequestException(111, msg);
        }
    }

    /**
    * Process an error or information message from a client.
     * @throws IOException 
    */
    private void processError(FCCMessage req, TcMEMReplyHandler  iHand) throws IOException
    {
        if (tcmemLogger.isWarn())
        {
            if (tcmemLogger.isDebug())
                tcmemLogger.debug("ERROR " + req.getInt() + ": '" + req.getLengthString() + "'");
            else
                tcmemLogger.warn("Client error " + req.getInt() + ": '" + req.getLengthString() + "'");
        }
    }
    
    /**
    * Send a reply to an echo request.
    */
    private void processEcho(FCCMessage req, TcMEMReplyHandler  iHand) throws TCCSPipeIOException
    {
        // The echo reply is a success message of type 6 with the current sequence number and no
        // other content.
        final boolean bMonitor = true;

        if (tcmemLogger.isDebug())
            tcmemLogger.debug("ECHO");

        iHand.sendReply(FCCMessage.buildSuccessResultMsg(iHand.getReplyBuffer(), (short) 6, iHand
                .getSequenceNumber()), bMonitor);
    }

    /**
     * Builds four lines of the form "Name/version(date)", one per component, for the hello reply.
     */
    private String jarVersions()
    {
        StringBuilder sb = new StringBuilder();
        String tcmemVersion, tcmemDate;
        String tpcVersion,  tpcDate;
        String tccsVersion,  tccsDate;
        String utilVersion, utilDate;

        sb.append("TcModelEventManager/");
        try {
            // If the info class cannot be loaded by name, "?unknown?" is used for both the version
            // and the date of that component.
            Class.forName("com.teamcenter.net.TcModelEventManagerInfo");
            tcmemVersion = TcModelEventManagerInfo.getVersion();
            tcmemDate = TcModelEventManagerInfo.getBuildDate();
        }
        catch(ClassNotFoundException cnfe)
        {
            tcmemVersion = "?unknown?";
            tcmemDate = "?unknown?";
        }
        sb.append(tcmemVersion);
        sb.append("(");
        sb.append(tcmemDate);
        sb.append(")");
        sb.append(LINE_SEPARATOR);

        sb.append("TcProxyClient/");
        try {
            Class.forName("com.teamcenter.net.TcProxyClientInfo");
            tpcVersion = TcProxyClientInfo.getVersion();
            tpcDate = TcProxyClientInfo.getBuildDate();
        }
        catch(ClassNotFoundException cnfe)
        {
            tpcVersion = "?unknown?";
            tpcDate = "?unknown?";
        }
        sb.append(tpcVersion);
        sb.append("(");
        sb.append(tpcDate);
        sb.append(")");
        sb.append(LINE_SEPARATOR);

        sb.append("TcCommService/");
        try {
            Class.forName("com.teamcenter.net.commservice.TcCommServiceInfo");
            tccsVersion = TcCommServiceInfo.getVersion();
            tccsDate = TcCommServiceInfo.getBuildDate();
        }
        catch(ClassNotFoundException cnfe)
        {
            tccsVersion = "?unknown?";
            tccsDate = "?unknown?";
        }
        sb.append(tccsVersion);
        sb.append("(");
        sb.append(tccsDate);
        sb.append(")");
        sb.append(LINE_SEPARATOR);

        sb.append("FMSUtil/");
        try {
            Class.forName("com.teamcenter.fms.util.FMSUtilInfo");
            utilVersion = FMSUtilInfo.getVersion();
            utilDate = FMSUtilInfo.getBuildDate();
        }
        catch(ClassNotFoundException cnfe)
        {
            utilVersion = "?unknown?";
            utilDate = "?unknown?";
        }
        sb.append(utilVersion);
        sb.append("(");
        sb.append(utilDate);
        sb.append(")");
        sb.append(LINE_SEPARATOR);

        return sb.toString();
    }
    /**
    * Send a response to a hello from a client containing the running time.
    */
    private void processHello(FCCMessage req, TcMEMReplyHandler  iHand) throws TCCSPipeIOException
    {
        String strReply;

        // Uptime is converted step by step, e.g. 3,725,000 ms gives (3725000+500)/1000 = 3725 s,
        // which is at least 100, so (3725+30)/60 = 62 minutes is reported.
        long timeRunning = 0;
        if (startTime == 0)
        {
            strReply = "tcmem_stat_not_init";
        }
        else
        {
            timeRunning = System.currentTimeMillis() - startTime;

            // If we've been running for less than 100 seconds then print seconds, round to nearest sec
            timeRunning = (timeRunning + TcMEMRequestProcessor.MILLIS_PER_SECOND_ROUND)
                    / TcMEMRequestProcessor.MILLIS_PER_SECOND;
            if (timeRunning < TcMEMRequestProcessor.MAX_DISPLAY_SECONDS)
            {
                strReply = "tcmemstat_online_seconds";
            }
            else
            {
                // if we've been running for less than 100 minutes display minutes
                timeRunning = (timeRunning + TcMEMRequestProcessor.TIME_FACTOR_ROUND)
                        / TcMEMRequestProcessor.TIME_FACTOR;
                if (timeRunning < TcMEMRequestProcessor.MAX_DISPLAY_MINUTES)
                {
                    strReply = "tcmemstat_online_minutes";
                }
                else
                {
                    // if we've been running for less than 48 hours display hours
                    timeRunning = (timeRunning + TcMEMRequestProcessor.TIME_FACTOR_ROUND)
                            / TcMEMRequestProcessor.TIME_FACTOR; // hours
                    if (timeRunning < TcMEMRequestProcessor.MAX_DISPLAY_HOURS)
                    {
                        strReply = "tcmemstat_online_hours";
                    }
                    else
                    {
                        // otherwise display days
                        timeRunning = (timeRunning + TcMEMRequestProcessor.DAYS_FACTOR_ROUND)
                                / TcMEMRequestProcessor.DAYS_FACTOR;
                        strReply = "tcmemstat_online_days";
                    }
                }
            }
        }
        // The rounded count is the only substitution for the chosen message key; when
        // uninitialised it stays 0.
        final String[] param =
        { Long.toString(timeRunning) };

        String localmsg = TcModelEventManagerApp.getLocaliser().getMessage(strReply, param, this.requestLocale);
        // The four version lines come first, followed by the localised uptime text, in a single
        // string reply.
        localmsg = jarVersions() + localmsg;

        iHand.sendStringResult(localmsg);
    }

    /**
    * Send the a summary of the status to the client.
    */
    private synchronized void processSummary(FCCMessage req, TcMEMReplyHandler  iHand)
            throws TCCSPipeIOException
    {
        // A summary returns exactly the same text as a status request.
        processStatus(req, iHand);
    }

    /**
    * Send a status string to the client.
    */
    private synchronized void processStatus(FCCMessage req, TcMEMReplyHandler  iHand)
            throws TCCSPipeIOException
    {
        // The reply is the application's managed-thread status string, sent as is.
        iHand.sendStringResult(this.tcMEMApp.getManagedThreadStatus());
    }


    private void processGetConfig(FCCMessage req, TcMEMReplyHandler  iHand) throws TCCSPipeIOException
    {
        TCCSConfiguration tccsconf = TCCSConfiguration.getInstance();

        // Only the configuration path is returned, after a fixed heading line.
        iHand.sendStringResult("TCCS configuration path:\n" + tccsconf.getTccsConfigPath());
    }

    // Soft Stop means a request is trying to shutdown the TcMEM application,
    // but only if all application services are inactive (Idle state).
    private void processSoftStop(FCCMessage req, TcMEMReplyHandler  iHand) throws TCCSPipeIOException
    {
        // Refuse while there are active application threads.
        if (!tcMEMApp.isTCCSIdle())
        {
            // The refusal is sent to the client as error 801, looked up without a request locale,
            // and the application keeps running.
            if (SHUTDOWN_LOGGER.isWarn()) SHUTDOWN_LOGGER.warn("TcMEM Soft Shutdown refused becase there are active application(s).");
            String localmsg = TcModelEventManagerApp.tcmemLocalizer
                    .getMessage(TCCSRequestException.getMsgId(801));
            iHand.sendError(801, localmsg, false);
            return;
        }
        // Once the application is idle, a soft stop follows the same path as a hard stop, only
        // with a different success message.
        internalProcessStop(req, iHand, "tcmemstat_tcmem_stopped");
    }

    private void processStop(FCCMessage req, TcMEMReplyHandler  iHand) throws TCCSPipeIOException
    {
        // A hard stop does not check whether the application is idle.
        internalProcessStop(req, iHand, "tcmemstat_tcmem_killed");
    }

    private void internalProcessStop(FCCMessage req, TcMEMReplyHandler  iHand, String msg) throws TCCSPipeIOException
    {
        // Stays false if terminateCleanly fails or anything before it throws, and the finally
        // block then forces an exit.
        boolean succeeded = false; 
        try
        {
            // Unregister this thread before terminating.
            this.tcMEMApp.unRegisterManagedThread(iHand);
            succeeded = this.tcMEMApp.terminateCleanly();
            if (!succeeded)
            {
                String localmsg = TcModelEventManagerApp.tcmemLocalizer
                        .getMessage("tspstat_tcmem_shutdown_error", this.requestLocale);
                SHUTDOWN_LOGGER.info(localmsg);
                // The reply is sent before the handler is shut down in the finally block, so the
                // client can still receive it.
                iHand.sendStringResult(localmsg);
            }
            else
            {
                String localmsg = TcModelEventManagerApp.tcmemLocalizer
                        .getMessage(msg, this.requestLocale);
                SHUTDOWN_LOGGER.info(localmsg);
                iHand.sendStringResult(localmsg);
            }
        }
        finally
        {
            // The handler is shut down in every case, whether termination succeeded, failed or
            // threw.
            iHand.shutdown();
            // For error condition there is nothing more to do, so force an exit.
            if (!succeeded)
            {
                SHUTDOWN_LOGGER.info(Thread.currentThread().getName() + ": TcMEM TerminateHandler calling forceExit()...");
                // forceExit is reached after a failed termination or after any exception from the
                // try block.
                this.tcMEMApp.forceExit();
            }
        }
    }

    public void replyHandlerExit(TcMEMReplyHandler iHand)
    {
    // Called when a client session completes; does nothing by default.
    }
    
    public final long getStatusMs()
    {
        return TcMEMRequestProcessor.statusMs;
    }
}
