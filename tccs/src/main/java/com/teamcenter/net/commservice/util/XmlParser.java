/*
 * Parses a configuration file into a DOM Document with a default DocumentBuilderFactory, and picks
 * out the element children of a node so callers can walk the tree element by element.
 */
package com.teamcenter.net.commservice.util;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the configuration XML files.
 */
public class XmlParser
{
    public Document parseXmlFile(String fileName) throws TCCSConfigurationException
    {
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return builder.parse(new File(fileName));
        }
        catch (Exception e)
        {
            // The message names the file and the innermost cause, and the parser's own exception
            // stays attached as the cause.
            throw new TCCSConfigurationException("Could not read " + fileName + ": " + ExceptionCauseFinder.describeCause(e), e);
        }
    }

    /**
     * The element children of a node, in document order; text and comments are left out.
     */
    public static Vector<Node> getValidChildNodes(Node node)
    {
        Vector<Node> children = new Vector<Node>();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            // For example, <a> <b/><!--x--><c/></a> yields [b, c].
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                children.add(list.item(i));
            }
        }
        return children;
    }
}
