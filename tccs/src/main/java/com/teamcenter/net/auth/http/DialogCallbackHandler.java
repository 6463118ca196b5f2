/*
 * Turns a JAAS callback array into one OK/Cancel dialog, then copies what was typed back into the
 * callbacks. The first pass builds the dialog's message items and a field for each input callback.
 * The second pass runs only after OK and answers each input callback from its own field.
 */
package com.teamcenter.net.auth.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The comm service's default JAAS callback handler: one dialog shows the callbacks' texts and asks
 * for each name, password and text input, e.g. a key store password or a login. Cancel leaves the
 * callbacks unanswered and throws an IOException.
 */
public class DialogCallbackHandler implements CallbackHandler
{
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        List<Object> message = new ArrayList<Object>();
        String title = "";
        // Sized and indexed like callbacks, so the second loop finds each callback's field at the
        // same i; a TextOutputCallback leaves its slot null.
        JTextField[] fields = new JTextField[callbacks.length];
        for (int i = 0; i < callbacks.length; i++)
        {
            Callback callback = callbacks[i];
            if (callback instanceof TextOutputCallback)
            {
                // The message becomes the dialog title as well as a line of the dialog, and a
                // later TextOutputCallback replaces the title.
                title = ((TextOutputCallback) callback).getMessage();
                message.add(title);
            }
            else if (callback instanceof NameCallback)
            {
                fields[i] = new JTextField(((NameCallback) callback).getDefaultName(), 20);
                message.add(((NameCallback) callback).getPrompt());
            }
            else if (callback instanceof PasswordCallback)
            {
                // A JPasswordField masks the typed characters, and the second loop casts to it to
                // read the password as chars.
                fields[i] = new JPasswordField(20);
                message.add(((PasswordCallback) callback).getPrompt());
            }
            else if (callback instanceof TextInputCallback)
            {
                fields[i] = new JTextField(((TextInputCallback) callback).getDefaultText(), 20);
                message.add(((TextInputCallback) callback).getPrompt());
            }
            else
            {
                // An unknown callback type ends the call before any dialog is shown, so no
                // callback is answered.
                throw new UnsupportedCallbackException(callback);
            }
            if (fields[i] != null)
            {
                message.add(fields[i]);
                // Without an earlier TextOutputCallback, the title falls back to the first input's
                // prompt, which was added just before its field. For [Name, Password], message is
                // ["User:", field] when i is 0, so size - 2 picks "User:"; the title is then
                // non-empty and stays.
                title = title.isEmpty() ? (String) message.get(message.size() - 2) : title;
            }
        }
        // Closing the dialog without pressing OK counts as Cancel too.
        if (JOptionPane.showConfirmDialog(null, message.toArray(), title, JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
        {
            throw new IOException("Login cancelled");
        }
        // fields[i] is non-null for exactly the name, password and text input callbacks, so each
        // cast below matches a field set in the first loop.
        for (int i = 0; i < callbacks.length; i++)
        {
            if (callbacks[i] instanceof NameCallback)
            {
                ((NameCallback) callbacks[i]).setName(fields[i].getText());
            }
            else if (callbacks[i] instanceof PasswordCallback)
            {
                ((PasswordCallback) callbacks[i]).setPassword(((JPasswordField) fields[i]).getPassword());
            }
            else if (callbacks[i] instanceof TextInputCallback)
            {
                ((TextInputCallback) callbacks[i]).setText(fields[i].getText());
            }
        }
    }
}
