package com.teamcenter.net.tcserverproxy.client;

/**
 * This class is designed to hold the session information.
 */
public class TSPSession {
	/**
	 * This is null until setSessionId is called.
	 */
	private String sessionId = null;
	
	/**
	 * Package-private, so only this package can set the id.
	 */
	void setSessionId( String value ) {
		this.sessionId = value;
	}
	
	String getSessionId( ) {
		return sessionId;
	}
}
