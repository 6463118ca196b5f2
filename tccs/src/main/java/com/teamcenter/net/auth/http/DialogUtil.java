/*
 * displayLoginDialog puts a text, name, password and domain callback in one array and hands it to
 * the handler class named by the security property. getKerberosPromptedCredentials takes that
 * dialog's answers and gives them again, without a dialog, to a Kerberos login, so the user is
 * asked only once. Any failure of that login becomes an InvalidCredentialsException.
 */
package com.teamcenter.net.auth.http;

import com.teamcenter.net.TcServerProxyApp;
import com.teamcenter.net.auth.KerberosCredentials31;
import com.teamcenter.net.auth.TCKerberosCredentials31;

import java.io.IOException;
import java.security.Security;
import java.util.Locale;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.InvalidCredentialsException;

/**
 * The login dialogs of the comm service, shown through the JVM's default callback handler
 * (auth.login.defaultCallbackHandler, which TCCSMain sets to DialogCallbackHandler).
 */
public final class DialogUtil
{
    /** The system property that makes Negotiate always prompt instead of using the ticket cache. */
    public static final String ALWAYS_PROMPT_PROPERTY = "com.teamcenter.net.auth.alwaysPromptForUserName";

    private DialogUtil()
    {
    }

    public static boolean isAlwaysPromptForUserName()
    {
        // Boolean.getBoolean is true only when the system property is "true", ignoring case; unset
        // or any other value gives false.
        return Boolean.getBoolean(ALWAYS_PROMPT_PROPERTY);
    }

    /**
     * Asks for a user name, password and domain under the message of the key. Cancel gives empty
     * values.
     */
    public static LoginCredentials displayLoginDialog(String msgKey, String[] substitutions, Locale locale)
        throws UnsupportedCallbackException
    {
        NameCallback name = new NameCallback(TcServerProxyApp.tspLocalizer.getMessage("username", locale));
        PasswordCallback password = new PasswordCallback(TcServerProxyApp.tspLocalizer.getMessage("password", locale), false);
        TextInputCallback domain = new TextInputCallback(TcServerProxyApp.tspLocalizer.getMessage("domain", locale));
        // Put first in the array, so DialogCallbackHandler takes this message as the dialog title.
        TextOutputCallback text = new TextOutputCallback(TextOutputCallback.INFORMATION,
                TcServerProxyApp.tspLocalizer.getMessage(msgKey, substitutions, locale));
        try
        {
            // Cancel shows up here as the IOException that DialogCallbackHandler throws.
            defaultCallbackHandler().handle(new Callback[] { text, name, password, domain });
        }
        catch (IOException cancelled)
        {
            // Empty strings rather than null, so callers can test isEmpty; an empty user name then
            // stops a login.
            return new LoginCredentials("", "", "");
        }
        // An unanswered callback gives null, mapped to "" so no getter of the result is null.
        return new LoginCredentials(name.getName() == null ? "" : name.getName(),
                password.getPassword() == null ? "" : new String(password.getPassword()),
                domain.getText() == null ? "" : domain.getText());
    }

    /** A Kerberos ticket for the user and password asked for; the domain, when given, is the realm. */
    public static Credentials getKerberosPromptedCredentials(Locale locale)
        throws InvalidCredentialsException, UnsupportedCallbackException
    {
        final LoginCredentials login = displayLoginDialog("login_dialog_msg3", null, locale);
        // An empty user name, from Cancel or a blank field, ends the call before any Kerberos
        // login is tried.
        if (login.getUsername().isEmpty())
        {
            throw new InvalidCredentialsException(TcServerProxyApp.tspLocalizer.getMessage("cred_prov_msg2", locale));
        }
        CallbackHandler handler = new CallbackHandler()
        {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException
            {
                for (Callback callback : callbacks)
                {
                    if (callback instanceof NameCallback)
                    {
                        ((NameCallback) callback).setName(login.getDomain().isEmpty() ? login.getUsername()
                                : login.getUsername() + "@" + login.getDomain());
                    }
                    else if (callback instanceof PasswordCallback)
                    {
                        ((PasswordCallback) callback).setPassword(login.getPassword().toCharArray());
                    }
                    else
                    {
                        // Any other callback from the login module fails the login, which the
                        // catch below turns into InvalidCredentialsException.
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };
        try
        {
            return new TCKerberosCredentials31(KerberosCredentials31.getPromptedKerberosCredentials(handler));
        }
        catch (Exception e)
        {
            // A failed login or GSS credential creation is reported as invalid credentials,
            // keeping the cause.
            throw new InvalidCredentialsException(e.getMessage(), e);
        }
    }

    private static CallbackHandler defaultCallbackHandler() throws UnsupportedCallbackException
    {
        // An unset property, an unknown class, a class with no public no-arg constructor or one
        // that is not a CallbackHandler all end in the catch.
        String name = Security.getProperty("auth.login.defaultCallbackHandler");
        try
        {
            return (CallbackHandler) Class.forName(name).getDeclaredConstructor().newInstance();
        }
        catch (Exception | LinkageError e)
        {
            // Thrown as UnsupportedCallbackException with no callback, so callers see the same
            // exception type as for an unsupported prompt.
            throw new UnsupportedCallbackException(null, "No default callback handler: " + name);
        }
    }
}
