package com.teamcenter.net.auth.http;

/**
 *
 * Simple Class to store the information received by the
 * Authentication handler.
 *
 */
public class LoginCredentials {

	/**
	 * LoginCredentials Constructor
	 *
	 * @param username the username
	 * @param password the password
	 * @param domain the domain
	 */
	public LoginCredentials(final String username, final String password, final String domain) {
		// Values are stored as given, with no null or empty check. No setters exist, so they never
		// change after construction.
		super();
		user = username;
		this.password = password;
		this.domain = domain;
	}

    /**
     * @return the username
     */
    public String getUsername() {
        return user;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }
    /**
     * User ID.
     *
     */
    private String user;

    /**
     * Password.
     *
     */
    private String password;
	/**
	 * Domain
	 *
	 */
	private String domain;
}
