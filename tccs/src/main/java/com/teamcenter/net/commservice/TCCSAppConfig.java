package com.teamcenter.net.commservice;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One tccsappconfig element of tccs.xml: the app's name (the class started is
 * com.teamcenter.net.&lt;name&gt;App) and whether it starts with the comm service.
 * Example: &lt;tccsappconfig name="TcServerProxy" initialize="true"/&gt;
 */
public class TCCSAppConfig
{
    private String name = "";
    private String initialize = "false";

    public TCCSAppConfig(Node node)
    {
        if (node.hasAttributes())
        {
            NamedNodeMap attrs = node.getAttributes();
            Node attr = attrs.getNamedItem("name");
            if (attr != null)
            {
                name = attr.getNodeValue();
            }
            attr = attrs.getNamedItem("initialize");
            if (attr != null)
            {
                initialize = attr.getNodeValue();
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public String getInitialize()
    {
        return initialize;
    }
}
