package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * TcMEMProtocolException is an exception that indicates that a problem has
 * occurred while transmitting or receiving TcMEM data.
 */
public class TcMEMProtocolException extends TcMEMException {

    private static final long serialVersionUID = 1L;

	/**
	 * Constructor of TcMEMProtocolException that takes a message string
	 * As the only argument.
	 * 
	 * @param msg The detail message for the exception
	 */
	public TcMEMProtocolException(String msg)
	{
		super(msg);
	}
	
	/**
	 * Constructor of TcMEMProtocolException that takes a major
	 * Error code and a message string as the arguments for 
	 * The exception.
	 * 
	 * @param majorCode exception code
	 * @param msg The detail message for the exception
	 */
	public TcMEMProtocolException(int majorCode, String msg)
	{
		// Codes mapped by throwTcMemJavaBindingException use only the message constructor, so a
		// protocol exception built there carries no major code.
		super(majorCode, msg);
	}
}
