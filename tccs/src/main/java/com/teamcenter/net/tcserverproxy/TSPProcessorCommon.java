package com.teamcenter.net.tcserverproxy;

import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSRequestException;
import com.teamcenter.net.tcserverproxy.http.TSPRuntimeException;

import java.util.HashMap;
import java.util.Locale;

/**
 * What the HTTP and TCTP processors share for one client request: its headers and locale, their
 * validation, and the response headers, which the reply handler keeps and sends.
 */
public class TSPProcessorCommon
{
    private static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(TSPProcessorCommon.class);

    private final TSPReplyHandler iHand;
    private final HashMap<String, String> requestHeaders = new HashMap<String, String>();
    private Locale requestLocale = Locale.getDefault();

    public TSPProcessorCommon(TSPReplyHandler iHand)
    {
        this.iHand = iHand;
    }

    /** Stores one "name=value" header line; both sides are trimmed. */
    public void parseHeader(String headerString)
    {
        String[] header = headerString.split("=", 2);
        requestHeaders.put(header[0].trim(), header.length > 1 ? header[1].trim() : "");
    }

    public HashMap<String, String> getRequestHeaders()
    {
        return requestHeaders;
    }

    /** The request's locale from its Locale header, else the default one. */
    public void processLocale()
    {
        String localestring = requestHeaders.get("Locale");
        if (notEmpty(localestring))
        {
            requestLocale = new Locale(localestring);
        }
    }

    public Locale getLocale()
    {
        return requestLocale;
    }

    /**
     * A request names its server either by Env-Name or by one of the URL headers, not both and not
     * neither; Use-Callback, when given, is true or false. Anything else is error 705.
     */
    public void validateRequest() throws TSPRuntimeException
    {
        boolean hasEnv = notEmpty(requestHeaders.get("Env-Name"));
        boolean hasUrl = notEmpty(requestHeaders.get("Server-Url")) || notEmpty(requestHeaders.get("Base-Server-Url"))
                || notEmpty(requestHeaders.get("Base-Full-Url"));
        String useCallback = requestHeaders.get("Use-Callback");
        String errmsg = "";
        if (hasEnv && hasUrl)
        {
            errmsg += "Both the environment and arbitrary URLs are specified.";
        }
        if (!hasEnv && !hasUrl)
        {
            errmsg += "Both the environment and arbitrary URLs are empty.";
        }
        if (notEmpty(useCallback) && !useCallback.equalsIgnoreCase("TRUE") && !useCallback.equalsIgnoreCase("FALSE"))
        {
            errmsg += (errmsg.isEmpty() ? "" : "\n") + "Use-Callback in the request header is incorrect.";
        }
        if (!errmsg.isEmpty())
        {
            if (TCCS_LOGGER.isError())
            {
                TCCS_LOGGER.error(errmsg);
            }
            throw new TSPRuntimeException(705,
                    TcServerProxyApp.tspLocalizer.getMessage(TCCSRequestException.getMsgId(705), null, requestLocale));
        }
    }

    public void setResponseHeader(String name, String value)
    {
        iHand.setResponseHeader(name, value);
    }

    public String formatResponseHeaders()
    {
        return iHand.formatResponseHeaders();
    }

    public static boolean notEmpty(String value)
    {
        return value != null && !value.isEmpty();
    }

    public static boolean isWhitespace(CharSequence cs)
    {
        return TSPRequestProcessor.isWhitespace(cs);
    }
}
