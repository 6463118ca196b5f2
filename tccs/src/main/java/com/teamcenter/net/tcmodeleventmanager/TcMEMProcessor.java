/*
 * One instance serves one request. Headers arrive through parseHeader and the body through
 * setRequestBody, then processLocale and processRequest run, and the reply is read with
 * getResponseStream. The event registry is static, shared by every instance and guarded by its own
 * lock, while the headers, locale and response belong to the request.
 */
package com.teamcenter.net.tcmodeleventmanager;

import com.teamcenter.net.TcModelEventManagerApp;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.TCCSRequestException;
import com.teamcenter.net.tcmodeleventmanager.client.JaxBUtilities;
import com.teamcenter.net.tcmodeleventmanager.client.XmlMarshalException;
import com.teamcenter.schemas.tcmodeleventmanager._2009_06.base.SharedClientIDs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one model event manager request: the registry of clients under their server IDs and the
 * events they share. Clients registered under the same server ID see each other; the events one
 * puts are queued for each of the others until that client gets them.
 */
public class TcMEMProcessor
{
    private static final String SCHEMA_PACKAGE = "com.teamcenter.schemas.tcmodeleventmanager._2009_06.base";

    /** server ID -> client ID -> events queued for that client, in registration order. */
    private static final Map<String, Map<String, StringBuilder>> REGISTRY = new HashMap<String, Map<String, StringBuilder>>();

    private static TCCSMLDLog tcmemLogger = TCCSLogFactory.getLog(TcMEMProcessor.class);

    private final Map<String, String> headers = new HashMap<String, String>();
    private InputStream requestBody;
    private Locale locale = Locale.getDefault();
    private byte[] response = new byte[0];

    /** Whether any client is registered under any server ID. */
    public static boolean hasRegisteredClients()
    {
        // Every access to REGISTRY locks it, since HashMap and LinkedHashMap do no locking of
        // their own.
        synchronized (REGISTRY)
        {
            return !REGISTRY.isEmpty();
        }
    }

    /** Takes one "name=value" header line. */
    public void parseHeader(String headerLine)
    {
        // Splits at the first '=' and trims both sides: ' Server-ID = s1 ' gives Server-ID -> s1,
        // and 'a=b=c' gives a -> b=c. A repeated name overwrites the earlier value, and a line
        // without '=' throws StringIndexOutOfBoundsException.
        int index = headerLine.indexOf('=');
        headers.put(headerLine.substring(0, index).trim(), headerLine.substring(index + 1).trim());
    }

    public void setRequestBody(String body)
    {
        requestBody = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    public void setRequestBody(InputStream body)
    {
        requestBody = body;
    }

    /** The locale of the Locale header (e.g. de_DE), else the default. */
    public void processLocale()
    {
        String value = headers.get("Locale");
        if (value != null && value.length() > 0)
        {
            // Underscores become hyphens so the tag parses: de_DE becomes de-DE, language de and
            // country DE.
            locale = Locale.forLanguageTag(value.replace('_', '-'));
        }
    }

    public Locale getLocale()
    {
        return locale;
    }

    public InputStream getResponseStream()
    {
        return new ByteArrayInputStream(response);
    }

    public void processRequest(TcMEMReplyHandler iHand) throws TCCSRequestException, IOException
    {
        String operation = headers.get("Operation-Name");
        String serverID = headers.get("Server-ID");
        String clientID = headers.get("Client-ID");
        // The body is read to its end before the operation is chosen, even for operations that
        // ignore it; with a TcMEMInputStream this first read is when the client is asked to send
        // the body.
        String body = readBody();
        TCCSMLDLog.setCorrelationID(headers.get("Log-Correlation-ID"));
        if (tcmemLogger.isDebug())
        {
            tcmemLogger.debug(operation + " for client " + clientID + " of server " + serverID);
        }

        // getStatus only echoes the body back and needs neither registration nor the lock.
        if ("getStatus".equals(operation))
        {
            response = body.getBytes(StandardCharsets.UTF_8);
            return;
        }
        synchronized (REGISTRY)
        {
            if ("registerClient".equals(operation))
            {
                if (serverID == null || serverID.isEmpty() || clientID == null || clientID.isEmpty())
                {
                    throw error("tcmem_missing_ids", null);
                }
                Map<String, StringBuilder> clients = REGISTRY.get(serverID);
                if (clients == null)
                {
                    clients = new LinkedHashMap<String, StringBuilder>();
                    REGISTRY.put(serverID, clients);
                }
                // Registering again keeps the client's queued events and its place in the order.
                if (!clients.containsKey(clientID))
                {
                    clients.put(clientID, new StringBuilder());
                }
                answerSharedClients(serverID);
                return;
            }
            // Every other operation needs the caller to be registered; a missing Server-ID or
            // Client-ID looks up null and fails here, with null shown in the message.
            Map<String, StringBuilder> clients = REGISTRY.get(serverID);
            if (clients == null || !clients.containsKey(clientID))
            {
                throw error("tcmem_not_registered", new String[] { String.valueOf(clientID), String.valueOf(serverID) });
            }
            if ("unregisterClient".equals(operation))
            {
                clients.remove(clientID);
                // Dropping the last client removes the server entry, so hasRegisteredClients turns
                // false once no server has clients; the reply is then an empty list.
                if (clients.isEmpty())
                {
                    REGISTRY.remove(serverID);
                }
                answerSharedClients(serverID);
            }
            else if ("putEvents".equals(operation))
            {
                // Queues the body for every client of the server except the sender: with A, B and
                // C registered and A putting x, B and C each gain x. Bodies are appended with no
                // separator.
                for (Map.Entry<String, StringBuilder> client : clients.entrySet())
                {
                    if (!client.getKey().equals(clientID))
                    {
                        client.getValue().append(body);
                    }
                }
                answerSharedClients(serverID);
            }
            else if ("getEvents".equals(operation))
            {
                // Hands over and empties the caller's queue, so a second getEvents with no put in
                // between answers zero bytes.
                StringBuilder events = clients.get(clientID);
                response = events.toString().getBytes(StandardCharsets.UTF_8);
                events.setLength(0);
            }
            else if ("getSharedClients".equals(operation))
            {
                answerSharedClients(serverID);
            }
            else
            {
                // Only a registered caller gets here; an unregistered one gets the not-registered
                // error first.
                throw error("tcmem_unknown_operation", new String[] { String.valueOf(operation) });
            }
        }
    }

    private String readBody() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (requestBody != null)
        {
            byte[] buffer = new byte[TcMEMRequestProcessor.DEFAULT_BYTE_BUF_SIZE];
            int count;
            while ((count = requestBody.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The IDs registered under the server ID, as a SharedClientIDs document. */
    private void answerSharedClients(String serverID) throws TCCSRequestException
    {
        // Runs only inside the REGISTRY lock, which every caller holds; the IDs come in
        // registration order from the LinkedHashMap, the caller's own included.
        Map<String, StringBuilder> clients = REGISTRY.get(serverID);
        SharedClientIDs ids = new SharedClientIDs();
        ids.setSharedClients(clients == null ? new ArrayList<String>() : new ArrayList<String>(clients.keySet()));
        try
        {
            response = JaxBUtilities.serialize(ids, SCHEMA_PACKAGE).getBytes(StandardCharsets.UTF_8);
        }
        catch (XmlMarshalException e)
        {
            // A serializing failure becomes the general model event manager error code.
            throw new TCCSRequestException(TcMEMRequestProcessor.ERROR_ID_TCMEM_GENERAL, e.getMessage(), e);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...). The
     * message uses the Locale header only if processLocale ran first.
     */
    private TCCSRequestException error(String key, String[] substitutions)
    {
        String msg = TcModelEventManagerApp.getLocaliser().getMessage(key, substitutions, locale);
        return new TCCSRequestException(TcMEMRequestProcessor.ERROR_ID_TCMEM_GENERAL, msg);
    }
}
