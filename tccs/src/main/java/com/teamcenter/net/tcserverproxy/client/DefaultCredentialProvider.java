package com.teamcenter.net.tcserverproxy.client;

import java.util.Locale;

/**
 * Default implementation for providing credentials.
 *
 * Presents the user with UI for getting credentials.
 *
 */
public class DefaultCredentialProvider implements CredentialProvider {

    private Locale locale = Locale.getDefault();

    /**
     * Creates an instance for the given locale.
     *
     *
     */
    public DefaultCredentialProvider(Locale loc) {
        // Always replaces the default set above, and a null loc is stored as null.
        locale = loc;
    }

    /**
     * Presents user with UI for getting credentials.
     *
     * @param scope the scope (i.e., proxy server name, port, and auth service).
     * @return the credentials given by the user, or null if no scope is given.
     * @throws CredentialsUnavailableException if user name or password are empty.
     *
     */
    public Credential getCredential(AuthScope scope)
        throws CredentialsUnavailableException {
        if (scope == null) {
            return null;
        }

        LoginDialog dlg = new LoginDialog(scope.getHost() + ":" + scope.getPort(), scope.getRealm(), locale, true);
        // Blocks the calling thread until the dialog is confirmed, cancelled or closed.
        dlg.display();
        String user = dlg.getUserName();
        String password = dlg.getPassword();

        // Cancel and window close both leave an empty user name, so they end here as an exception
        // rather than a null result.
        if ((user.isEmpty()) || (password.isEmpty())) {
            throw new CredentialsUnavailableException(TcServerRequest.tspbindingLocalizer.getMessage(
													"tspexception_credential_unavailable",	locale));
        }

        return new Credential(user, password, dlg.getDomain());
    }
}
