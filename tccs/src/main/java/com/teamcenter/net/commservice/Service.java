/*
 * Builds a read-only-by-convention record of one service from an XML element's attributes. The
 * constructor looks up eleven fixed attribute names and puts each one that is present into a map
 * keyed by that attribute name. The getters read back from that map, returning null for a missing
 * string and false for a missing flag. getServiceProperties hands out the map itself, so anything
 * a caller puts into it is seen by the getters.
 */
package com.teamcenter.net.commservice;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Service
{
    private static final String PROPERTY_TYPE = "type";
    private static final String PROPERTY_TRANSPORT = "protocol";
    private static final String PROPERTY_ENDPOINT = "endpoint";
    private static final String PROPERTY_VERSION = "version";
    private static final String PROPERTY_APP_ID = "id";
    private static final String PROPERTY_TCROOT = "tcroot";
    private static final String PROPERTY_TCDATA = "tcdata";
    private static final String PROPERTY_TCENCODING = "tccharencodingset";
    private static final String PROPERTY_TCINSTALLUID = "installuid";
    private static final String PROPERTY_TCSERVER_PRE_LAUNCH = "prelaunch";
    private static final String PROPERTY_TCSERVER_SINGLE_SERVER = "singleserver";

    /**
     * Keys are the attribute names themselves, for example the transport under "protocol" and the
     * application id under "id", so lookups must use those strings.
     */
    private Map<String, String> serviceProperties = new HashMap<>();

    /**
     * Attributes other than the eleven named constants are ignored, and an element without
     * attributes leaves the map empty; an attribute that is present is stored even when its text
     * is empty.
     */
    public Service(Node node)
    {
        // Check if the node has attributes
        if (node.hasAttributes())
        {
            // Get Attributes
            NamedNodeMap attrs = node.getAttributes();
            // Each lookup below follows the same pattern: only attributes found on the element get
            // a map entry, so the map never holds a null value from this constructor.
            Node currentNode = attrs.getNamedItem( PROPERTY_TYPE );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TYPE, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_TRANSPORT );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TRANSPORT, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_ENDPOINT );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_ENDPOINT, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_VERSION );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_VERSION, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_APP_ID );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_APP_ID, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_TCROOT );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TCROOT, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_TCDATA );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TCDATA, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_TCENCODING );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TCENCODING, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_TCINSTALLUID );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TCINSTALLUID, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_TCSERVER_PRE_LAUNCH );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TCSERVER_PRE_LAUNCH, currentNode.getNodeValue());
            }
            currentNode = attrs.getNamedItem( PROPERTY_TCSERVER_SINGLE_SERVER );
            if (currentNode != null)
            {
                this.serviceProperties.put(PROPERTY_TCSERVER_SINGLE_SERVER, currentNode.getNodeValue());
            }
                        
        }
    }

    /**
     * Returns null when the element had no type attribute, since nothing was put into the map
     * under that key.
     */
    public String getType()
    {
        return this.serviceProperties.get(PROPERTY_TYPE);
    }

    /**
     * Backed by the "protocol" attribute, not an attribute named transport.
     */
    public String getTransportProtocol()
    {
        return this.serviceProperties.get(PROPERTY_TRANSPORT);
    }

    public String getEndpoint()
    {
        return this.serviceProperties.get(PROPERTY_ENDPOINT);
    }

    public String getVersion()
    {
        return this.serviceProperties.get(PROPERTY_VERSION);
    }

    public String getAppID()
    {
        return this.serviceProperties.get(PROPERTY_APP_ID);
    }

    public String getTcRoot()
    {
        return this.serviceProperties.get(PROPERTY_TCROOT);
    }
    public String getTcData()
    {
        return this.serviceProperties.get(PROPERTY_TCDATA);
    }
    public String getTcCharEncoding()
    {
        return this.serviceProperties.get(PROPERTY_TCENCODING);
    }
    public String getTcInstallUid()
    {
        return this.serviceProperties.get(PROPERTY_TCINSTALLUID);
    }
    /**
     * Compares case-insensitively against "true", so prelaunch="TRUE" gives true, while
     * prelaunch="yes" or a missing attribute gives false, because equalsIgnoreCase(null) is false.
     */
    public boolean getTcServerPreLaunchFlag()
    {
        return "true".equalsIgnoreCase(this.serviceProperties.get(PROPERTY_TCSERVER_PRE_LAUNCH));
    }
    /**
     * Follows the same rule as the pre-launch flag, applied to the singleserver attribute.
     */
    public boolean getTcServerSingleServerFlag()
    {
        return "true".equalsIgnoreCase(this.serviceProperties.get(PROPERTY_TCSERVER_SINGLE_SERVER));
    }
    /**
     * Returns the internal map and not a copy, so entries a caller adds or removes change what
     * every getter above reports.
     */
    public Map<String, String> getServiceProperties()
    {
        return this.serviceProperties;
    }

}
