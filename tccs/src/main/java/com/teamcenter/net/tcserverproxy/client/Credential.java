package com.teamcenter.net.tcserverproxy.client;

/**
 * Wrapper class for holding user credentials.
 *
 */
public class Credential
{
    /**
     * Plain strings held for the life of the object. No field changes after construction.
     */
    private String user     = null;
    private String password = null;
    private String domain   = null;

    /**
     * Constructs a Credential from the given inputs.
     *
     * @param user     user's name for user to authenticate against
     * @param password user's password for given user
     * @param domain   user's domain for authentication (may not be specified)
     */
    public Credential(String user, String password, String domain)
    {
        this.user = user;
        this.password = password;
        this.domain = domain;
    }

	/**
	 * Constructs a Credential from the given inputs, using an empty domain.
	 * 
	 * @param user
	 *                 user's name for user to authenticate against
	 * @param password
	 *                 user's password for the given user.
	 * 
	 */
	public Credential(String user, String password)
	{
		this.user = user;
		this.password = password;
		// Empty rather than null, so getDomain never returns null for a credential built this way.
		this.domain = "";
	}

	/**
	 * @return The user name for the current credential.
	 */
	public String
	getUser()
	{
		return user;
	}

	/**
	 * @return The password for the current credential.
	 */
	public String
	getPassword()
	{
		return password;
	}

	/**
	 * @return The domain for the current credential.
	 */
	public String
	getDomain()
	{
		return domain;
	}
}
