package com.teamcenter.net.auth.http;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The comm service's default JAAS callback handler: asks the user in a dialog for each name and
 * password, e.g. a key store password or a Kerberos login. Cancel leaves the callback unanswered
 * and throws an IOException.
 */
public class DialogCallbackHandler implements CallbackHandler
{
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                NameCallback nc = (NameCallback) callback;
                JTextField field = new JTextField(nc.getDefaultName(), 20);
                ask(nc.getPrompt(), field);
                nc.setName(field.getText());
            }
            else if (callback instanceof PasswordCallback)
            {
                PasswordCallback pc = (PasswordCallback) callback;
                JPasswordField field = new JPasswordField(20);
                ask(pc.getPrompt(), field);
                pc.setPassword(field.getPassword());
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private static void ask(String prompt, JTextField field) throws IOException
    {
        Object[] message = { prompt, field };
        if (JOptionPane.showConfirmDialog(null, message, prompt, JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
        {
            throw new IOException("Login cancelled");
        }
    }
}
