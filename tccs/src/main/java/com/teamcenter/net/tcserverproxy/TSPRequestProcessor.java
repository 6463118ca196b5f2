package com.teamcenter.net.tcserverproxy;

import com.teamcenter.crypto.PKCS7SignatureProcessor;
import com.teamcenter.fms.clientcache.FCCMessage;
import com.teamcenter.fms.util.FMSUtilInfo;
import com.teamcenter.net.TcProxyClientInfo;
import com.teamcenter.net.TcProxyClientInit;
import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.TcServerProxyInfo;
import com.teamcenter.net.commservice.Environment;
import com.teamcenter.net.commservice.Service;
import com.teamcenter.net.commservice.ShutdownLogger;
import com.teamcenter.net.commservice.TCCSConfiguration;
import com.teamcenter.net.commservice.TcCommServiceInfo;
import com.teamcenter.net.commservice.util.TCCSConfigurationException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSPipeIOException;
import com.teamcenter.net.commservice.util.TCCSRequestException;
import com.teamcenter.net.tcserverproxy.http.HttpTSPProcessor;
import com.teamcenter.net.tcserverproxy.http.TSPConnectionException;
import com.teamcenter.net.tcserverproxy.tctp.ServerManager;
import com.teamcenter.net.tcserverproxy.tctp.TctpTSPProcessor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * This class handles request from TcServerBinding. It establishes HTTP connection and send HTTP
 * packets to TcServer. It receives HTTP packet from TcServer and feed it back to TcServerBinding
 * using TCCS protocol.
 */

public class TSPRequestProcessor {
    /**
     * A version check passes only if all four bytes sent by the binding equal these values.
     */
    static final byte VER_MAJOR = (byte) 10;
    static final byte VER_MINOR = (byte) 0;
    static final byte VER_PATCH = (byte) 0;
    static final byte VER_RELEASE = (byte) 10;

    static final int DEFAULT_BYTE_BUF_SIZE = 4 * 1024;
    private TcServerProxyApp tspApp;
    final static int ERROR_ID_TSP_GENERAL = 900;

    protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory
            .getLog(TSPRequestProcessor.class);
    private static final TCCSMLDLog SHUTDOWN_LOGGER = ShutdownLogger.getInstance();

    private static final String HEADER_GEN_PKCS7_SIGS = "generatePKCS7Signatures";
    // The getEnv request simply queries the TCCS environments.
    private static final String QUERY_ENV = "getEnv";
    private static final String MAP_URL_TO_ENV = "mapURLtoEnv";
    private static final String SHUTDOWN_SERVER = "ShutdownServer";
    private static final String INSTALL_UID = "installUID:";

    // Response header names sent back to the client.
    public static final String RESPONSE_HEADER_SESSIONID = "ResponseSessionID";
    public static final String RESPONSE_HEADER_COMPRESSION = "ResponseHeaderCompression";
    // Http response header for response codes and text status.
    public static final String RESPONSE_HEADER_RESPONSE_CODE = "ResponseHeaderResponseCode";
    public static final String RESPONSE_HEADER_RESPONSE_TEXT = "ResponseHeaderResponseText";
    public static final String RESPONSE_HEADER_CONTENT_TYPE = "ResponseHeaderContentType";

    static final long MILLIS_PER_SECOND = 1000L; // 1000
    /**
     * This is half of MILLIS_PER_SECOND, so the integer division rounds to the nearest second; the
     * other *_ROUND constants play the same role for their factors.
     */
    static final long MILLIS_PER_SECOND_ROUND = 500L; // 500

    static final long TIME_FACTOR = 60L; // 60
    static final long TIME_FACTOR_ROUND = 30L; // 30

    static final long DAYS_FACTOR = 24L; // 24
    static final long DAYS_FACTOR_ROUND = 12L; // 12

    private long startTime = 0L;

    /**
     * Once an uptime reaches these limits it is shown in the next larger unit. Days have no upper
     * limit.
     */
    static final long MAX_DISPLAY_SECONDS = 100L;
    static final long MAX_DISPLAY_MINUTES = 100L;
    static final long MAX_DISPLAY_HOURS = 48L;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * The default locale is captured once, at class load, so a later change of the JVM default is
     * not seen.
     */
    private static Locale DEFAULT_LOCALE = Locale.getDefault();

    public TSPRequestProcessor(final TcServerProxyApp tspApp) {
        this.tspApp = tspApp;
        startTime = System.currentTimeMillis();
    }

    /**
     * Processes requests forwarded by TcServerBinding.
     * 
     * @param req <code>Message</code> contains the request
     * @param iHand holds reply message that to be send back to TcServerBinding
     * @throws TCCSRequestException
     * @throws TCCSPipeIOException
     */
    public void processRequest(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSRequestException, TCCSPipeIOException {
        // A null request is ignored, and no reply is sent.
        if (req == null) {
            return;
        }
        switch (req.getMsgType()) {
        case 770:
            processTSPRequest(req, iHand);
            break;
        case 772:
            processHello(req, iHand);
            break;
        case 773:
            processSummary(req, iHand);
            break;
        case 774:
            processStatus(req, iHand);
            break;
        case 777:
            processSoftStop(req, iHand);
            break;
        case 778:
            processStop(req, iHand);
            break;
        case 771:
            processEchoText(req, iHand);
            break;
        case 775:
            processGetConfig(req, iHand);
            break;
        case 776:
            processReconfig(req, iHand);
            break;
        case 15:
            processVersionCheck(req, iHand);
            break;
        // An unknown message type gets no reply here. It is rejected with request error 100.
        default:
            if (TCCS_LOGGER.isError()) {
                TCCS_LOGGER.error("Message type " + req.getMsgType() + " not recognized.");
            }
            String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
                    TCCSRequestException.getMsgId(100),
                    DEFAULT_LOCALE);
            throw new TCCSRequestException(100, localmsg);
        }
    }

    /**
     * Creates a request to HTTP server base on incoming request from TcServerBinding server proxy
     * service.
     * 
     * @param req <code>Message</code> contains the request
     * @param iHand holds reply message that to be send back to TcServerBinding
     * @throws TCCSRequestException
     * @throws TCCSPipeIOException
     */
    private void processTSPRequest(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSRequestException, TCCSPipeIOException {
        try {
            TcServerProxyApp.getMonitorDataWrapper().start("Begin processTSPRequest");
            TcServerProxyApp.getMonitorDataWrapper().push("TSP Internal Time");

            /*
             * Start processing tccs protocol to fetch all the headers build the http header
             * processor for http communication
             */

            iHand.setPipeMode(TSPReplyHandler.MODE_DURING_STREAMING); // setup interaction for processing data streams

            TSPProcessorCommon processor = new TSPProcessorCommon(iHand);

            FCCMessage msg = req;
            StringBuilder headerStringbuff = new StringBuilder();
            // The first message is the request itself, so its string is the first header fragment.
            // Fragments are appended until a message with type ID 2 arrives; that terminating
            // message adds nothing to the header text.
            while (msg.getTypeID() != 2) {
                headerStringbuff.append(msg.getNulTermString());
                msg = iHand.readMessageAsData(true);
            }

            // The header lines end at the first empty line; text after it is a body sent with them.
            String[] headerAndBody = headerStringbuff.toString().split("\\r?\\n\\r?\\n", 2);
            String headerString = headerAndBody[0];
            String requestBody = headerAndBody.length > 1 && !headerAndBody[1].isEmpty() ? headerAndBody[1] : null;
            iHand.setPipeMode(TSPReplyHandler.MODE_CLIENT_WAITING); // setup interaction for reading of meta-data

            // simple environment query
            if (headerString.startsWith(QUERY_ENV) && headerString.contains(MAP_URL_TO_ENV)) {
                this.processURLtoEnvRequest(iHand, headerString);
                return;
            } else if (headerString.startsWith(QUERY_ENV)) {
                this.processEnvironmentRequest(iHand, headerString);
                return;
            }

            StringReader sr = new StringReader(headerString.trim());
            BufferedReader reader = new BufferedReader(sr);
            String headerElement;

            while ((headerElement = reader.readLine()) != null) {
                // Ignore lines that have no value associated with them
                if (headerElement.indexOf("=") > 0) {
                    processor.parseHeader(headerElement);
                }
            }

            // use the processed header information to setup the locale
            processor.processLocale();

            // The client writes its headers in no fixed order.
            if (processor.getRequestHeaders().containsKey(HEADER_GEN_PKCS7_SIGS)) {
                // signatures are requested instead of an HTTP request
                processSignatureRequest(iHand, processor.getLocale());
                return;
            }

            iHand.setRequestLocale(processor.getLocale());
            if (headerString.startsWith(SHUTDOWN_SERVER)) {
                // stop the 2-tier server of the session; the client waits for no reply
                ServerManager.shutDownTcServer(processor.getRequestHeaders().get("SessionID"));
                return;
            }
            processor.validateRequest();

            // An Env-Name of a 2-tier environment goes to its local tcserver over TCTP.
            String envName = processor.getRequestHeaders().get("Env-Name");
            Environment env2Tier = TSPProcessorCommon.notEmpty(envName)
                    ? TCCSConfiguration.getInstance().getEnvironment2Tier(envName.trim()) : null;
            if (env2Tier != null) {
                TctpTSPProcessor tctpProcessor = new TctpTSPProcessor(processor);
                if (requestBody != null) {
                    tctpProcessor.setRequestBody(requestBody);
                } else {
                    tctpProcessor.setRequestBody(new TSPInputStream(iHand));
                }
                tctpProcessor.processResponse(iHand, tctpProcessor.processRequest(iHand, env2Tier));
                return;
            }

            HttpTSPProcessor httpProcessor = new HttpTSPProcessor(processor);
            // ---------------------------------------------------------------
            // Stream the request body from the TCCS pipe into the HTTP request, unless it came
            // with the headers.
            if (requestBody != null) {
                httpProcessor.setRequestBody(requestBody);
            } else {
                httpProcessor.setRequestBody(new TSPInputStream(iHand));
            }
            // ---------------------------------------------------------------

            // Send the HTTP response back to TcServerBinding.
            httpProcessor.processResponse(iHand, httpProcessor.processRequest(iHand));
        } catch (IOException | InterruptedException ioe) {
            String[] substitutions = { ioe.getMessage() };
            String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
                    TCCSRequestException.getMsgId(702),
                    substitutions, iHand.getRequestLocale());
            throw new TSPConnectionException(702,
                    localmsg);
        } finally {
            // wrap up the TCCS protocol that is pause in this state
            iHand.wipeOutStreamingData();
            iHand.setPipeMode(TSPReplyHandler.MODE_NEUTRAL);

            TcServerProxyApp.getMonitorDataWrapper().pop("TSP Internal Time");
            TcServerProxyApp.getMonitorDataWrapper().stop("End processTSPRequest");
        }
    }

    private void processURLtoEnvRequest(final TSPReplyHandler iHand, final String query)
            throws UnsupportedEncodingException, TCCSPipeIOException, TCCSRequestException {
        TCCSConfiguration tccsconf = TCCSConfiguration.getInstance();
        List<Environment> envList = tccsconf.getEnvironments();

        StringBuilder envResponse = new StringBuilder();

        String header[] = query.split("::"); // The query to be of the format getEnv:mapURLtoEnv::urlstring
        String url = header.length > 1 && header[1] != null ? header[1].trim() : "";

        URL clientURL = getIpURL(url);
        if (clientURL != null) {
            // iterate through available environment and identity the matching TcServer endpoints.
            for (Environment env : envList) {
                Service serv = env.getService("tcserver");
                URL tccsURL = getIpURL(serv.getEndpoint());
                if (tccsURL != null && clientURL.toString().startsWith(tccsURL.toString())) {
                    envResponse.append(getEnvResponse(env));
                }
            }
        }

        byte[] envBytes = envResponse.toString().getBytes("UTF-8");
        iHand.sendReply(FCCMessage.buildTSPDataPack(iHand.getReplyBuffer(), envBytes,
                envBytes.length, (short) 770, iHand.getSequenceNumber()), true);
        iHand.sendEOF(true);
        iHand.setPipeMode(TSPReplyHandler.MODE_NEUTRAL);
    }

    private void processEnvironmentRequest(final TSPReplyHandler iHand, final String query)
            throws UnsupportedEncodingException, TCCSPipeIOException {
        TCCSConfiguration tccsconf = TCCSConfiguration.getInstance();
        List<Environment> envList = tccsconf.getEnvironments();
        // For example, "getEnv:All" selects every environment. "getEnv:10.*|11.2" gives the
        // patterns "10.*" and "11.2"; "getEnv:|installUID:<uid>" the pattern "installUID:<uid>".
        String header[] = query.split(":", 2); // The query to be of the format
                                            // getEnv:All
                                            // OR
                                            // getEnv:pattern1|pattern2*|installUID:uid

        String expression = header.length > 1 && header[1] != null ? header[1].trim() : "";
        boolean includeAll = false;
        Vector<String> patternList = null;
        if (!expression.equals("All")) {
            int index = expression.indexOf('|');
            patternList = new Vector<String>();
            // A leading '|' gives the pattern "", which matches only a version equal to "", as
            // does an empty expression.
            while (index >= 0) {
                String versionPattern = expression.substring(0, index);
                expression = expression.substring(index + 1);
                patternList.add(versionPattern);
                index = expression.indexOf('|');
            }
            patternList.add(expression);
        } else {
            includeAll = true;
        }

        StringBuilder envResponse = new StringBuilder();
        for (Environment env : envList) {
            // patternList is null only when includeAll is true. The short-circuit keeps
            // matchEnvForPattern from seeing null.
            if (includeAll || matchEnvForPattern(patternList, env)) {
                envResponse.append(getEnvResponse(env));
            }
        }

        byte[] envBytes = envResponse.toString().getBytes("UTF-8");
        iHand.sendReply(FCCMessage.buildTSPDataPack(iHand.getReplyBuffer(), envBytes,
                envBytes.length, (short) 770, iHand.getSequenceNumber()), true);
        iHand.sendEOF(true);
        iHand.setPipeMode(TSPReplyHandler.MODE_NEUTRAL);
    }

    private void processSignatureRequest(final TSPReplyHandler iHand, final Locale locale)
            throws TCCSPipeIOException, TCCSRequestException {
        // The response message carrying the byte 16 goes out before the pipe switches to mode 1.
        // The body to be signed is then streamed in, and only after that are the final response
        // message (byte 18), the headers and the data sent.
        iHand.sendReply(FCCMessage.buildTSPResponseMsg(iHand.getReplyBuffer(), (short) 770,
                iHand.getSequenceNumber(), (byte) 16), true);

        iHand.setPipeMode(TSPReplyHandler.MODE_DURING_STREAMING);

        byte[] response;
        try {
            response = PKCS7SignatureProcessor.processRequest(new TSPInputStream(iHand), locale);
        } catch (IOException e) {
            // Any I/O failure while signing or chunking becomes error 608 with an empty message;
            // the cause is kept.
            throw new TCCSRequestException(608, "", e);
        }

        iHand.sendReply(FCCMessage.buildTSPResponseMsg(iHand.getReplyBuffer(), (short) 770,
                iHand.getSequenceNumber(), (byte) 18), true);

        // The signature bytes are sent as they are, so the compression flag is always false here.
        iHand.setResponseHeader(RESPONSE_HEADER_COMPRESSION, Boolean.toString(false));

        // Send formatted response headers back to TcServerBinding
        String responseHeaderstr = iHand.formatResponseHeaders();
        byte[] responseHeaderBytes;
        try {
            responseHeaderBytes = responseHeaderstr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // can't occur
            throw new RuntimeException(e);
        }
        iHand.sendReply(FCCMessage.buildTSPDataPack(iHand.getReplyBuffer(), responseHeaderBytes,
                responseHeaderBytes.length, (short) 770, iHand.getSequenceNumber()), true);

        ByteArrayInputStream bais = new ByteArrayInputStream(response);
        byte[] chunk = new byte[1024 * 10]; // 10k buffer
        int chunkLen = 0;

        try {
            while ((chunkLen = bais.read(chunk)) != -1) {
                iHand.sendReply(FCCMessage.buildTSPDataPack(iHand.getReplyBuffer(), chunk, chunkLen,
                        (short) 770, iHand.getSequenceNumber()), true);
            }
        } catch (IOException e) {
            throw new TCCSRequestException(608, "", e);
        }

        iHand.sendEOF(true);
        iHand.setPipeMode(TSPReplyHandler.MODE_NEUTRAL);
    }

    /**
     * This function checks the given environment 'env' with all the patterns against which the
     * environment has to be matched. If the version string in the tcserver service of the
     * environment matches any one of the pattern, the pattern evaluates to true.
     * 
     * @param patternList List of String objects. A pattern can be an exact version or you can
     *            use a wildcard '*' to have a prefix match of the version.
     * @param env Environment whose tcserver version has to be matched.
     * @return <code>true</code> if any pattern matches the version
     */
    private boolean matchEnvForPattern(Vector<String> patternList, Environment env) {
        String version = env.getService("tcserver").getVersion();

        boolean matchFound = false;
        // An environment whose tcserver service has no version never matches any pattern.
        if (version != null) {
            Iterator<String> itr = patternList.iterator();
            while (itr.hasNext() && !matchFound) {
                String pattern = itr.next();
                if (pattern.startsWith(INSTALL_UID)) {
                    // installUID:<uid> selects the environments of that installation.
                    matchFound = pattern.substring(INSTALL_UID.length()).equals(
                            env.getService("tcserver").getTcInstallUid());
                } else if (pattern.contains("*")) {
                    int firstIndex = pattern.indexOf('*');
                    if (TCCS_LOGGER.isWarn() && (pattern.indexOf('*', firstIndex + 1) >= 0)) {
                        TCCS_LOGGER
                                .warn("Multiple wild card provided in input expression to query version.");
                    }
                    pattern = pattern.trim();
                    // Only the text before the first '*' is kept, so "10.1*x" acts as the prefix
                    // "10.1". A lone "*" gives the prefix "", which matches any non-null version.
                    // Exact patterns are not trimmed; wildcard patterns are.
                    pattern = pattern.substring(0, pattern.indexOf('*'));
                    if (version.startsWith(pattern)) {
                        matchFound = true;
                    }
                } else {
                    if (version.equals(pattern)) {
                        matchFound = true;
                    }
                }
            }
        }

        return matchFound;
    }

    private void processVersionCheck(final FCCMessage req, final TSPReplyHandler hand)
            throws TCCSRequestException, TCCSPipeIOException {
        // parse TcServerBinding version from messages
        byte bMajor = req.get();
        byte bMinor = req.get();
        byte bPatch = req.get();
        byte bRelease = req.get();

        String strClientTccsCfgHome = req.getNulTermString();
        String strTccsConfigHome = System.getenv("TCCS_CONFIG_HOME");

        if (strClientTccsCfgHome == null) {
            strClientTccsCfgHome = "";
        }
        if (strTccsConfigHome == null) {
            strTccsConfigHome = "";
        }

        // compare with current TCCS version
        if (TCCS_LOGGER.isDebug()) {
            TCCS_LOGGER.debug("VERSION CHECK: \n" + "\tTcServerBinding " + bMajor + '.' + bMinor
                    + '.' + bPatch + '.' + bRelease + '\n' + "\tTcServerProxy "
                    + TSPRequestProcessor.VER_MAJOR + '.' + TSPRequestProcessor.VER_MINOR + '.'
                    + TSPRequestProcessor.VER_PATCH + '.' + TSPRequestProcessor.VER_RELEASE + '\n');

            TCCS_LOGGER.debug("TCCS_CONFIG_HOME CHECK: \n" + "\tClient: " + strClientTccsCfgHome
                    + '\n' + "\tTCCS TCCS_CONFIG_HOME: " + strTccsConfigHome + '\n');
        }

        // All four parts must match exactly; there is no compatibility range. On a match,
        // TCCS_CONFIG_HOME is compared ignoring case, with an unset value on either side treated
        // as "". So "C:\Tc" and "c:\tc" match.
        if (bMajor == TSPRequestProcessor.VER_MAJOR && bMinor == TSPRequestProcessor.VER_MINOR
                && bPatch == TSPRequestProcessor.VER_PATCH
                && bRelease == TSPRequestProcessor.VER_RELEASE) {
            if (strClientTccsCfgHome.compareToIgnoreCase(strTccsConfigHome) != 0) {
                // mismatch TCCS TCCS_CONFIG_HOME
                if (TCCS_LOGGER.isError()) {
                    TCCS_LOGGER.error("Mismatched TCCS_CONFIG_HOME:\n" + "\tClient: "
                            + strClientTccsCfgHome + '\n' + "\tTCCS: " + strTccsConfigHome + '\n');
                }
                // Backslashes are doubled before substitution, so the localizer receives each
                // Windows path separator twice. For example, "C:\Tc" becomes "C:\\Tc".
                strClientTccsCfgHome = strClientTccsCfgHome.replace("\\", "\\\\");
                strTccsConfigHome = strTccsConfigHome.replace("\\", "\\\\");
                String[] substitutions = { strClientTccsCfgHome, strTccsConfigHome };
                String msg = TcServerProxyApp.tspLocalizer.getMessage(
                        TCCSRequestException.getMsgId(112),
                        substitutions, TSPRequestProcessor.DEFAULT_LOCALE);
                throw new TSPConnectionException(112, msg);
            }
            // matched both version and TCCS_CONFIG_HOME
            hand.sendReply(FCCMessage.buildSuccessResultMsg(hand.getReplyBuffer(),
                    (short) 15, hand.getSequenceNumber()), true);
        } else {
            // error
            String msg = TcServerProxyApp.tspLocalizer.getMessage(
                    TCCSRequestException.getMsgId(111),
                    DEFAULT_LOCALE);
            if (TCCS_LOGGER.isError()) {
                TCCS_LOGGER.error("Mismatched version: \n" + "\tTcServerBinding " + bMajor + '.'
                        + bMinor + '.' + bPatch + '.' + bRelease + '\n' + "\tTSP "
                        + TSPRequestProcessor.VER_MAJOR + '.' + TSPRequestProcessor.VER_MINOR + '.'
                        + TSPRequestProcessor.VER_PATCH + '.' + TSPRequestProcessor.VER_RELEASE
                        + '\n');
            }
            throw new TSPConnectionException(111, msg);
        }
    }

    private static void processEchoText(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        final String policy = req.getPolicyString();
        final String text = req.getNulTermStringUTF();

        if (TCCS_LOGGER.isDebug()) {
            TCCS_LOGGER.debug("Echo request (" + "Policy: " + policy + "Text: " + text
                    + ") is processby by TSP");
        }
        // Only the policy "TSP" is echoed. Any other policy gets error -1 with the warning text.
        if ("TSP".equals(policy)) {
            iHand.sendStringResult(text);
        } else {
            String warning = "TSP echo text expected policy '" + "TSP"
                    + "', received policy '" + policy + "'.";
            if (TCCS_LOGGER.isWarn()) {
                TCCS_LOGGER.warn(warning);
            }
            iHand.sendError(-1, warning, false);
        }
    }

    private void processHello(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        String strReply;
        long timeRunning = 0L;

        // While startTime is 0 the reply is the "not initialised" message, and the substituted
        // value stays 0.
        if (startTime == 0) {
            strReply = "tsp_stat_not_init";
        } else {
            // Adding half the divisor rounds to the nearest unit. 59,600 ms gives (59600 + 500) /
            // 1000 = 60 seconds, which is reported in seconds because 60 < 100.
            timeRunning = (System.currentTimeMillis() - startTime + MILLIS_PER_SECOND_ROUND)
                    / MILLIS_PER_SECOND;
            if (timeRunning < MAX_DISPLAY_SECONDS) {
                // print seconds
                strReply = "tspstat_online_seconds";
            } else {
                // From 100 s on, the value is minutes: 100 s gives (100 + 30) / 60 = 2.
                timeRunning = (timeRunning + TIME_FACTOR_ROUND) / TIME_FACTOR;
                if (timeRunning < MAX_DISPLAY_MINUTES) {
                    // print out in minutes
                    strReply = "tspstat_online_minutes";
                } else {
                    // From 100 minutes on, the value is hours. TIME_FACTOR is used again here, so
                    // 100 min gives (100 + 30) / 60 = 2 hours.
                    timeRunning = (timeRunning + TIME_FACTOR_ROUND) / TIME_FACTOR;
                    if (timeRunning < MAX_DISPLAY_HOURS) {
                        // print out in hours
                        strReply = "tspstat_online_hours";
                    } else {
                        // From 48 hours on, the value is days: 48 h gives (48 + 12) / 24 = 2.
                        timeRunning = (timeRunning + DAYS_FACTOR_ROUND) / DAYS_FACTOR;
                        strReply = "tspstat_online_days";
                    }
                }
            }
        }

        String[] param = new String[1];
        param[0] = Long.toString(timeRunning);

        String localmsg = TcServerProxyApp.tspLocalizer.getMessage(strReply, param, DEFAULT_LOCALE);

        // The component version lines come before the uptime text in the hello reply.
        localmsg = jarVersions() + localmsg;
        iHand.sendStringResult(localmsg);

    }

    private synchronized void processSummary(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        processStatus(req, iHand);
    }

    private synchronized void processStatus(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        iHand.sendStringResult(tspApp.getManagedThreadStatus());
    }

    private void processGetConfig(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        TCCSConfiguration tccsconf = TCCSConfiguration.getInstance();
        iHand.sendStringResult("TCCS configuration path:\n" + tccsconf.getTccsConfigPath());
    }

    private void processReconfig(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        // reload environment and proxy configuration
        boolean envSuccess = true;
        // Both reloads are always attempted, even when the environment reload fails. The reply
        // names each part that failed. If both fail, it reads "Proxy configuration is not
        // successful. Environment configuration is not successful. Please check the log for
        // details."
        try {
            TCCSConfiguration.getInstance().setEnv4Tier();
            TCCSConfiguration.getInstance().setEnv2Tier();
        } catch (TCCSConfigurationException e) {
            envSuccess = false;
        }

        boolean proxyCfgSuccess = TcProxyClientInit.reConfig();
        String str;
        if (proxyCfgSuccess && envSuccess) {
            str = "Reconfiguration is successful.";
            iHand.sendStringResult(str);
        } else {
            str = "";
            if (!proxyCfgSuccess) {
                str += "Proxy configuration is not successful. ";
            }
            if (!envSuccess) {
                str += "Environment configuration is not successful. ";
            }
            str += "Please check the log for details.";
            iHand.sendStringResult(str);
        }
    }

    private void processSoftStop(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        // A soft stop is refused with error 801 while any application is active. A hard stop goes
        // straight to the shutdown.
        if (!tspApp.isTCCSIdle()) {
            if (SHUTDOWN_LOGGER.isWarn()) {
                SHUTDOWN_LOGGER.warn("TSP Soft Shutdown refused because there are active applications.");
            }
            String localmsg = TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException
                    .getMsgId(801));
            iHand.sendError(801, localmsg, false);
        } else {
            internalProcessStop(req, iHand, "tspstat_tsp_stopped");
        }
    }

    private void processStop(final FCCMessage req, final TSPReplyHandler iHand)
            throws TCCSPipeIOException {
        internalProcessStop(req, iHand, "tspstat_tsp_killed");
    }

    private void internalProcessStop(final FCCMessage req, final TSPReplyHandler iHand,
            final String msg) throws TCCSPipeIOException {
        boolean succeeded = false;

        try {
            // Unregister iHand from managed threads.
            tspApp.unRegisterManagedThread(iHand);
            succeeded = tspApp.terminateCleanly();
            if (!succeeded) {
                String localmsg = TcServerProxyApp.tspLocalizer.getMessage(
                        "tspstat_tsp_shutdown_error", DEFAULT_LOCALE);
                SHUTDOWN_LOGGER.info(localmsg);
                iHand.sendStringResult(localmsg);
            } else {
                String localmsg = TcServerProxyApp.tspLocalizer.getMessage(msg, DEFAULT_LOCALE);
                SHUTDOWN_LOGGER.info(localmsg);
                iHand.sendStringResult(localmsg);
            }
        } finally {
            // Shut down the reply handler before exiting.
            iHand.shutdown();
            SHUTDOWN_LOGGER.info(Thread.currentThread().getName()
                    + ": TSP TerminateHandler calling forceExit()...");
            tspApp.forceExit();
        }
    }

    /**
     * Query the version and build date of the TcServerProxy, TcProxyClient, TcCommService and
     * FMSUtil components.
     * 
     * @return one "name/version(date)" line per component
     */
    private String jarVersions() {
        // For each component the output has one line, "Name/version(date)", ended by the platform
        // line separator. If the info class cannot be loaded, both fields are "?unknown?".
        final StringBuilder sb = new StringBuilder("TcServerProxy/");

        String tspVersion;
        String tspDate;
        try {
            // make sure the class is available before reading its version
            Class.forName("com.teamcenter.net.TcServerProxyInfo");
            tspVersion = TcServerProxyInfo.getVersion();
            tspDate = TcServerProxyInfo.getBuildDate();
        } catch (ClassNotFoundException cnfe) {
            tspVersion = "?unknown?";
            tspDate = "?unknown?";
        }
        sb.append(tspVersion);
        sb.append("(");
        sb.append(tspDate);
        sb.append(")");
        sb.append(TSPRequestProcessor.LINE_SEPARATOR);

        sb.append("TcProxyClient/");
        String tpcVersion;
        String tpcDate;
        try {
            // make sure the class is available before reading its version
            Class.forName("com.teamcenter.net.TcProxyClientInfo");
            tpcVersion = TcProxyClientInfo.getVersion();
            tpcDate = TcProxyClientInfo.getBuildDate();
        } catch (ClassNotFoundException cnfe) {
            tpcVersion = "?unknown?";
            tpcDate = "?unknown?";
        }
        sb.append(tpcVersion);
        sb.append("(");
        sb.append(tpcDate);
        sb.append(")");
        sb.append(TSPRequestProcessor.LINE_SEPARATOR);

        sb.append("TcCommService/");
        String tccsVersion;
        String tccsDate;
        try {
            // make sure the class is available before reading its version
            Class.forName("com.teamcenter.net.commservice.TcCommServiceInfo");
            tccsVersion = TcCommServiceInfo.getVersion();
            tccsDate = TcCommServiceInfo.getBuildDate();
        } catch (ClassNotFoundException cnfe) {
            tccsVersion = "?unknown?";
            tccsDate = "?unknown?";
        }
        sb.append(tccsVersion);
        sb.append("(");
        sb.append(tccsDate);
        sb.append(")");
        sb.append(TSPRequestProcessor.LINE_SEPARATOR);

        sb.append("FMSUtil/");
        String utilVersion;
        String utilDate;
        try {
            // make sure the class is available before reading its version
            Class.forName("com.teamcenter.fms.util.FMSUtilInfo");
            utilVersion = FMSUtilInfo.getVersion();
            utilDate = FMSUtilInfo.getBuildDate();
        } catch (ClassNotFoundException cnfe) {
            utilVersion = "?unknown?";
            utilDate = "?unknown?";
        }
        sb.append(utilVersion);
        sb.append("(");
        sb.append(utilDate);
        sb.append(")");
        sb.append(TSPRequestProcessor.LINE_SEPARATOR);

        return sb.toString();
    }

    private String getEnvResponse(Environment env) {
        StringBuilder resp = new StringBuilder();

        // The environment block is laid out as: name, index, then for each service its property
        // count followed by that many key=value lines, and finally an empty line. A service with
        // no properties writes just "0".
        resp.append(env.getName()).append(LINE_SEPARATOR);// value to identify the environment
        resp.append(env.getIndex()).append(LINE_SEPARATOR);// env index

        for (Service service : env.getServices()) {
            Map<String, String> properties = service.getServiceProperties();
            resp.append(properties.size()).append(LINE_SEPARATOR);// number of service properties
            for (Map.Entry<String, String> property : properties.entrySet()) {
                resp.append(property.getKey()).append('=').append(property.getValue()).append(
                        LINE_SEPARATOR);
            }
        }

        resp.append(LINE_SEPARATOR);
        return resp.toString();
    }

    /**
     * This method converts a given URL containing the host name to IP based URL
     * 
     * @param inURL -input URL to convert to IP based URL
     * @return the IP based URL, the parsed URL if the host cannot be resolved, or
     *         <code>null</code> if the URL is malformed
     */
    private URL getIpURL(final String inURL) throws TCCSRequestException {
        URL url = null;
        URL ipUrl = null;
        String hostIP = null;
        try {
            url = new URL(inURL);
            InetAddress inetHost = InetAddress.getByName(url.getHost());
            hostIP = inetHost.getHostAddress();
            ipUrl = new URL(url.getProtocol(), hostIP, url.getPort(), url.getPath());
        } catch (MalformedURLException mEx) {
            // bad input url (e.g. null or without protocol)
            return null;
        } catch (UnknownHostException ex) {
            // host could not be resolved
            return url;
        }
        return ipUrl;
    }

    /**
     * <p>
     * Checks if a CharSequence is whitespace or empty ("").
     * </p>
     * 
     * <pre>
     * TSPRequestProcessor.isWhitespace(null)   = false
     * TSPRequestProcessor.isWhitespace("")     = true
     * TSPRequestProcessor.isWhitespace(" ")    = true
     * TSPRequestProcessor.isWhitespace("bob")  = false
     * TSPRequestProcessor.isWhitespace("  bob  ") = false
     * </pre>
     * 
     * @param cs the CharSequence to check, may be null
     * @return <code>true</code> if the CharSequence is empty or only whitespace,
     *         <code>false</code> if it is null or has other characters
     */
    public static boolean isWhitespace(final CharSequence cs) {
        if (cs == null) {
            return false;
        }
        int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
