package com.teamcenter.net.tcserverproxy.client;

/**
 * TSPException is the parent class for all TcServerProxy related exceptions
 */
public class TSPException extends Exception {
	static final long serialVersionUID = 1L;

	/**
	 * Code for exceptions created without a specific error number.
	 */
	public static final int GENERIC_ERROR_CODE = -1;

	/**
	 * Only the two-argument constructor sets a value other than GENERIC_ERROR_CODE.
	 */
	private int errorCode = GENERIC_ERROR_CODE;

	/*
	 * The default error message is generic. Users of this class should have
	 * their own error message.
	 */
	public TSPException() {
		super("TSPException: Exception occured.");
		errorCode = GENERIC_ERROR_CODE;
	}

	/**
	 * The normal constructor takes as arguments, a human readable description
	 * of the error that occurred.
	 * 
	 * @param message
	 *            A human readable description of the error that occurred.
	 */
	public TSPException(String message) {
		super(message);
		errorCode = GENERIC_ERROR_CODE;
	}

	public TSPException(int errorNum, String message) {
		super(message);
		errorCode = errorNum;
	}

	/**
	 * get the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
