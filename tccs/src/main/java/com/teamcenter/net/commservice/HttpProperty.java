/*
 * Wraps one configuration setting as a value plus an overridable flag. The constructor sets a
 * string default with overridable true, and populateFromConfig overwrites either part only when
 * the XML element carries the matching attribute. Any missing attribute leaves the old state in
 * place and, if warn logging is enabled, a warning is logged.
 */
package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HttpProperty
{
	/**
	 * Starts as true and stays true unless an overridable attribute is parsed.
	 */
	private boolean overridable = true;
	/**
	 * Declared as Object, but this class only ever assigns String values to it, from the
	 * constructor argument or an attribute's text.
	 */
	private Object value;

	protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(HttpProperty.class);

	public HttpProperty(String input)
	{
		value = input;
	}
	
	/**
	 * populate the value and overridable flag of this property from its XML node
	 * 
	 * @param node
	 *            XML node representing the property
	 */
	public void populateFromConfig(Node node)
	{
	    Node valueAttr = null;
	    String isOverride = null;	    
	    // An element with no attributes at all changes nothing and only logs the combined warning
	    // at the end.
	    if( node.hasAttributes() )
	    {
	        NamedNodeMap attrs = node.getAttributes();
	        valueAttr = attrs.getNamedItem( "value" );
	        if ( valueAttr != null )
	        {
	            // A later call with a value attribute overwrites the earlier one, so repeated
	            // elements leave the last value.
	            this.value = valueAttr.getNodeValue();
	        }
	        else if ( TCCS_LOGGER.isWarn() )
	        {
	            TCCS_LOGGER.warn( "Missing value for attribute 'value' in node " + node.getNodeName() + ". TCCS will use the default value for this attribute.\n"+
	                    "If a specific value is needed, please add the missing value for this node in your configuration file, and restart TCCS.");
	        }
	        
	        valueAttr = attrs.getNamedItem( "overridable" );
	        if ( valueAttr != null )
	        {
	            isOverride = valueAttr.getNodeValue();
	            if ( isOverride != null )
	            {
	                // Boolean.parseBoolean is true only for "true" in any case, so "TRUE" gives
	                // true while "yes", "1" or "" give false.
	                overridable = Boolean.parseBoolean( isOverride );
	            }
	        }
	        else if ( TCCS_LOGGER.isWarn() )
	        {
	            TCCS_LOGGER.warn( "Missing value for attribute 'overridable' in node " + node.getNodeName() + ". TCCS will use the default value for this attribute.\n"+
	                    "If a specific value is needed, please add the missing value for this node in your configuration file, and restart TCCS.");
	        }
	    }
	    else if( TCCS_LOGGER.isWarn() )
	    {
	        TCCS_LOGGER.warn("Missing atrributes for node: "+ node.getNodeName() + ". TCCS will use the default values for the attributes.\n" +
	                "If specificed values are needed, please add the missing attributes to the "+ node.getNodeName() +" node in your configuration file, and restart TCCS.");
	    }
	}

	public boolean isOverridable()
	{
		return this.overridable;
	}
	
	public Object getValue()
	{
		return this.value;
	}
}
