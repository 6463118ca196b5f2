/*
 * Prompts the user for proxy login details through a login dialog and returns them as a
 * Credential. The dialog is labelled with the host and port as "host:port" and with the realm of
 * the requested scope. The locale given to the constructor drives both the dialog and the failure
 * message.
 */
package com.teamcenter.net.tcserverproxy.client;

import java.util.Locale;

public class DefaultCredentialProvider implements CredentialProvider {
    private Locale locale = Locale.getDefault();

    public DefaultCredentialProvider(Locale loc) {
        this.locale = loc;
    }

    public Credential getCredential(AuthScope scope) throws CredentialsUnavailableException {
        if (scope == null) {
            // A null scope returns null without opening any dialog.
            return null;
        }
        LoginDialog log = new LoginDialog(scope.getHost() + ":"
                + scope.getPort(), scope.getRealm(), locale, true);
        log.display();
        String user = log.getUserName();
        String password = log.getPassword();
        // If either field is empty, no credential is built and the method throws the localized
        // exception instead.
        if (!"".equals(user) && !"".equals(password)) {
            Credential proxyCredential = new Credential(user, password);
            return proxyCredential;
        }
        throw new CredentialsUnavailableException(TcServerRequest.tspbindingLocalizer.getMessage("tspexception_credential_unavailable",locale));
    }
}
