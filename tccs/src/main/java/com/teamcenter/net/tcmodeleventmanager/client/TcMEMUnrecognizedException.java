package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * TcMEMUnrecognizedException is an exception that indicates that a problem has occurred while transmitting or receiving
 * TcMEM data, but the error code has no matching java exception.
 */
public class TcMEMUnrecognizedException extends TcMEMException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of TcMEMUnrecognizedException that takes a message string as the only argument.
	 *
	 * @param msg The detail message for the exception
	 */
	public TcMEMUnrecognizedException(String msg)
	{
		// throwTcMemJavaBindingException reaches this for every code it does not list. The code
		// appears only in the fallback message, used when no native error text exists.
		super(msg);
	}

	/**
	 * Constructor of TcMEMUnrecognizedException that takes a major error code and a message string as the arguments for
	 * The exception.
	 *
	 * @param majorCode exception number
	 * @param msg The detail message for the exception
	 */
	public TcMEMUnrecognizedException(int majorCode, String msg)
	{
		super(majorCode, msg);
	}
}
