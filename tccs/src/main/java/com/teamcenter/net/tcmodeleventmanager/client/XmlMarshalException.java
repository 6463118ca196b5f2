package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * The exception that is thrown when there is an error in marshalling data to XML or unmarshalling data from XML.
 */
public class XmlMarshalException extends Exception
{
	/**
	 * Constructor
	 *
	 * @param s
	 *            - additional information that describes the reason why the exception is thrown.
	 *
	 */
	public XmlMarshalException(String s)
	{
		// This is a checked exception carrying only a message. No cause is attached.
		super(s);
	}
}
