package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * TcMEMRuntimeException is an exception that indicates that a runtime problem has occurred during a TcMEM
 * invocation.
 */
public class TcMEMRuntimeException extends TcMEMException
{

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of TcMEMRuntimeException that takes a message string as the only argument.
	 *
	 * @param msg The detail message for the exception
	 */
	public TcMEMRuntimeException(String msg)
	{
		super(msg);
	}

	/**
	 * Constructor of TcMEMRuntimeException that takes a major Error code and a message string as the arguments for the
	 * exception.
	 *
	 * @param majorCode exception code
	 * @param msg The detail message for the exception
	 */
	public TcMEMRuntimeException(int majorCode, String msg)
	{
		// generateLocalTcMemException uses this constructor to carry Java-side codes such as
		// -7000. The native code mapping uses the message-only constructor.
		super(majorCode, msg);
	}
}
