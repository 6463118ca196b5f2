package com.teamcenter.net.tcserverproxy.client.utest;

import com.teamcenter.net.tcserverproxy.client.AuthScope;
import com.teamcenter.net.tcserverproxy.client.Credential;
import com.teamcenter.net.tcserverproxy.client.CredentialProvider;
import com.teamcenter.net.tcserverproxy.client.CredentialsUnavailableException;

/**
 * Supplies a test credential when a request runs in Use-Callback mode.
 */
public class UTestCredentialProvider implements CredentialProvider
{
    private static final String DEFAULT_USER = "dummyuser";
    private static final String DEFAULT_PASSWORD = "111";

    /**
     * This is the test class to provide sample credential information to TSPClient
     */
    public Credential getCredential(AuthScope scope)
    throws CredentialsUnavailableException
    {
        // A null scope returns null instead of a credential.
        if ( scope == null )
        {
            return null;
        }

        /*
         * Get user name if it is specified in JVM argument or use default
         */
        String user = System.getProperty("user");
        if (user == null || user.length() == 0)
            user = DEFAULT_USER;
        
        /*
         * Get password if it is specified in JVM argument or use default
         */
        String password = System.getProperty("password");
        if (password == null || password.length() == 0)
            password = DEFAULT_PASSWORD;
          
        Credential proxyCredential = new Credential(user,password);

        // The password is masked in this log line.
        System.out.println("UTestCredentialProvider is called ... " +
        		"User Name / Password: "+user+" / ********");
        
        return proxyCredential;
    }
}
