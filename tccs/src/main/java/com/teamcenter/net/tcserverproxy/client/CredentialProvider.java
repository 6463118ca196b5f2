package com.teamcenter.net.tcserverproxy.client;

/**
 * Interface that defines a means for getting credentials to be used for Proxy
 * Server authentication.
 */
public interface CredentialProvider {

	/**
	 * Returns the credentials needed for the given authentication scope. If
	 * credentials expire, consumers (e.g., TSPSession, LoginDialog) of the
	 * implementation of this interface should establish a means to purge the
	 * credential. A new credential (e.g., from UI prompt) will be requested on
	 * subsequent calls.
	 * 
	 * @param scope
	 *                the scope (i.e., proxy server name, port, and auth
	 *                service). Must not be null.
	 * @return The proxy credentials or null if none are available. NOTE: Errors
	 *         with proxy authentication are not reported to the caller of this
	 *         method. This is for simplifying credential cache management.
	 */
	public Credential getCredential(AuthScope scope) throws CredentialsUnavailableException;

}
