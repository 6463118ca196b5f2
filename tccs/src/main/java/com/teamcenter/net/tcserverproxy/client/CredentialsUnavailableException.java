package com.teamcenter.net.tcserverproxy.client;

/**
 * A CredentialProvider could not give credentials: the user cancelled or left them empty.
 */
public class CredentialsUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public CredentialsUnavailableException(String msg) {
        super(msg);
    }
}
