package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.util.TCCSConfigurationException;
import com.teamcenter.net.commservice.util.XmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One environment folder (under envs or envs_2Tier) and the services it holds, read from the
 * folder's environment.xml:
 * <pre>
 * &lt;environment name="Local" index="1"&gt;
 *     &lt;service type="tcserver" protocol="http" endpoint="http://localhost:7001/tc" version="12.2"/&gt;
 * &lt;/environment&gt;
 * </pre>
 * The name defaults to the folder's name and the display index to 0. Environments sort by
 * display index, then by name.
 */
public class Environment implements Comparable<Environment>
{
    public static final String ENVIRONMENT_FILE = "environment.xml";

    private String name;
    private int index = 0;
    private Map<String, Service> services = new LinkedHashMap<String, Service>();

    public Environment(File envDir) throws TCCSConfigurationException
    {
        name = envDir.getName();
        Element root = new XmlParser().parseXmlFile(new File(envDir, ENVIRONMENT_FILE).getPath()).getDocumentElement();
        if (root.getAttribute("name").length() > 0)
        {
            name = root.getAttribute("name");
        }
        if (root.getAttribute("index").length() > 0)
        {
            try
            {
                index = Integer.parseInt(root.getAttribute("index").trim());
            }
            catch (NumberFormatException e)
            {
                throw new TCCSConfigurationException("Invalid index in environment " + envDir.getPath());
            }
        }
        for (Node node : XmlParser.getValidChildNodes(root))
        {
            if (node.getNodeName().equals("service"))
            {
                Service service = new Service(node);
                services.put(service.getType(), service);
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public int getIndex()
    {
        return index;
    }

    /** The service of the given type, e.g. "tcserver", or null. */
    public Service getService(String type)
    {
        return services.get(type);
    }

    public List<Service> getServices()
    {
        return new ArrayList<Service>(services.values());
    }

    @Override
    public int compareTo(Environment other)
    {
        return index != other.index ? Integer.compare(index, other.index) : name.compareTo(other.name);
    }
}
