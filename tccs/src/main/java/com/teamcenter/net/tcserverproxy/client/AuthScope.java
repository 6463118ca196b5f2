package com.teamcenter.net.tcserverproxy.client;

/**
 * Class that wraps details of a Proxy server authentication.
 *
 */
public class AuthScope
{
    /**
     * The port is kept as text and is shown as "host:port" in the login dialog.
     */
    private String host = null;
    private String port = null;
    private String realm = null;

	/**
	 * @param host name of the proxy server.
	 * @param port port used by the Proxy server.
	 * @param realm name of the authentication realm (needs to match server
	 *        configuration, if specified).
	 */
	public AuthScope(String host, String port, String realm)
    {
        // Any value may be null. A null realm becomes an empty string in the login dialog.
        this.host = host;
        this.port = port;
        this.realm = realm;
    }

	/**
	 * @return The name of the Proxy server.
	 */
	public String
	getHost()
	{
		return host;
	}

	/**
	 * @return The port used by the Proxy server.
	 */
	public String
	getPort()
	{
		return port;
	}
	
	/**
	 * @return The realm name.
	 */
	public String
	getRealm()
	{
		return realm;
	}

}
