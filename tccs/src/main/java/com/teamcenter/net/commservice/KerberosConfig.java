/*
 * Holds the two Kerberos settings of tccs.xml. Each is filled from its child element of
 * kerberosconfig, other children are skipped, and a setting whose element is absent keeps its
 * default, "false" or empty.
 */
package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.util.XmlParser;

import org.w3c.dom.Node;

/**
 * The kerberosconfig element of tccs.xml, read like httpconfig:
 * &lt;kerberosconfig&gt;&lt;enabled value="true"/&gt;&lt;krb5path value="/etc/krb5.conf"/&gt;&lt;/kerberosconfig&gt;
 */
public class KerberosConfig
{
    private HttpProperty enabled = new HttpProperty("false");
    private HttpProperty krb5Path = new HttpProperty("");

    public void populatefromConfig(Node node)
    {
        for (Node nd : XmlParser.getValidChildNodes(node))
        {
            if (nd.getNodeName().equals("enabled"))
            {
                enabled.populateFromConfig(nd);
            }
            else if (nd.getNodeName().equals("krb5path"))
            {
                krb5Path.populateFromConfig(nd);
            }
        }
    }

    public boolean getIsEnabled()
    {
        // After trimming, only "true" in any case enables Kerberos; empty, "yes" or "1" all mean
        // disabled.
        return Boolean.parseBoolean(enabled.getValue().toString().trim());
    }

    public HttpProperty getKrb5Path()
    {
        return krb5Path;
    }
}
