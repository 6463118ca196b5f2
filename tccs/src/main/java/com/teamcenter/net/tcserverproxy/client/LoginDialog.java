/*
 * Shows a Swing login window asking for user name, password and domain, and hands the entries back
 * to a blocked caller. display() queues createDialog on the event thread and waits on the static
 * inputWaiter. The OK and Cancel buttons (through windowAction) and closing the window (through
 * the listener set in setDialogDim) store results with setCredentials, notify the waiter and
 * dispose the window. The caller then reads the results through getUserName, getPassword and
 * getDomain; every path but OK leaves the user name and domain empty.
 */
package com.teamcenter.net.tcserverproxy.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class LoginDialog extends JFrame {

    /**
     * Shared by every instance: display waits on it and each closing path notifies it, so it
     * carries no per-dialog state.
     */
    private static final Object inputWaiter = new Object(); // synchronize the username, domain and password received.
    /**
     * Empty until setCredentials runs; it stays empty if the dialog is cancelled or closed, which
     * callers use to detect a missing login.
     */
    private String name = "";
    private String passw = "";
    private String domain = "";
    private JSeparator bottomSeparator;
    private JButton cancelButton;
    /**
     * Divides the screen size to place the window's top-left corner; on a 1920x1080 screen it
     * lands at 240,135.
     */
    private static final int xyLocDiv = 8;   // denominator used to determine location of dialog
    private static final int FIELD_LENGTH = 25;
    private static final int INSETS_SPACE = 3;

    private JButton okButton;
    private JTextField userName = null;
    private JPasswordField passwordField = null;
    private JTextField domainName = null;
	private static final String SERVER_USERNAME = "username";
    private static final String SERVER_PASSWORD = "password";
    private static final String SERVER_DOMAIN = "domain";
    private static final String SERVER_FRAME = "frame";

	private static final String TEXT_OK = "OK";
    private static final String TEXT_CANCEL = "Cancel";

    private String server = "";
    private String realm = "";
    private boolean proxyServer = true;
    private Locale tspLocale = Locale.getDefault();

    public LoginDialog(String serverName, String realmName, Locale loc, boolean proxy) {
        super();
        server = serverName;
        tspLocale = loc;
        proxyServer = proxy;
        if ( realmName != null ) realm = realmName;
    }

    /**
     * Builds and shows the window on the Swing event thread, where display queues it, and ends
     * with setVisible so the dialog appears only once it is fully laid out.
     */
    private void createDialog() {
        setDialogDim();

        JPanel mpanel = new JPanel();
        mpanel.setLayout(new BoxLayout(mpanel, BoxLayout.Y_AXIS));

        JPanel gpanel = new JPanel();         // top panel that contains text about the authentication service
        gpanel.setLayout(new GridLayout(1, 1));

        // The proxy flag picks which message key frames the prompt; server fills %1 and realm
        // fills %2 in that message.
        String text = "";
        if ( proxyServer) {
            text = "login_dialog_msg1";
        }
        else {
            text = "login_dialog_msg2";
        }
        String[] substitutions = { server, realm };
        JLabel label1 = new JLabel(TcServerRequest.tspbindingLocalizer.getMessage(text, substitutions,tspLocale));
        label1.setVerticalTextPosition(JLabel.TOP);
        label1.setHorizontalTextPosition(JLabel.LEFT);
        gpanel.add( label1);

        mpanel.add ( gpanel);

        JLabel label2 = new JLabel(" ");
        label2.setVerticalTextPosition(JLabel.TOP);
        label2.setHorizontalTextPosition(JLabel.LEFT);
        // Adding label2 to mpanel two lines below moves it out of gpanel, since a Swing component
        // has a single parent.
        gpanel.add(label2);

        mpanel.add(label2);         // add an empty line

        // Create a separator
        bottomSeparator = new JSeparator();
        mpanel.add(bottomSeparator);


        //////////////////////////////////////////////////////////////////
        // Create the panel to get the username, password and domain name
        //////////////////////////////////////////////////////////////////
        GridBagLayout gridbag = new GridBagLayout();         // create gridbag layout to support the 3 fields
        GridBagConstraints c = new GridBagConstraints();

        JPanel uPanel = new JPanel();         // panel to contain username and password fields
        uPanel.setLayout(gridbag);

        // Set layout common to all objects;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(INSETS_SPACE, INSETS_SPACE, INSETS_SPACE, INSETS_SPACE);

        // One constraints object is reused for every cell, so gridx and gridy are reset before
        // each add; labels sit in column 1 and fields in column 2, one row per field.
        c.gridx = 1;
        c.gridy = 0;

        JLabel userLabel = new JLabel(TcServerRequest.tspbindingLocalizer.getMessage(SERVER_USERNAME,tspLocale),JLabel.LEFT);
        gridbag.setConstraints(userLabel, c);
        uPanel.add(userLabel);

        c.gridx = 2;
        c.gridy = 0;
        userName = new JTextField(FIELD_LENGTH);
        gridbag.setConstraints(userName, c);
        uPanel.add(userName);

        Font font = userName.getFont();

        //////////////////////
        //add password field
        /////////////////////
        c.gridx = 1;
        c.gridy = 1;

        JLabel passwordLabel = new JLabel(TcServerRequest.tspbindingLocalizer.getMessage(SERVER_PASSWORD,tspLocale),JLabel.LEFT);
        gridbag.setConstraints(passwordLabel, c);
        uPanel.add(passwordLabel);

        c.gridx = 2;
        c.gridy = 1;
        passwordField = new JPasswordField(FIELD_LENGTH);
        // Gives the password field the user field's font so both rows render alike.
        passwordField.setFont(font);
        gridbag.setConstraints(passwordField, c);
        uPanel.add(passwordField);

        passwordField.setEchoChar('*');

        ///////////////////////////////////
        // text field for entering domain
        ///////////////////////////////////

        c.gridx = 1;
        c.gridy = 2;

        JLabel domainLabel = new JLabel(TcServerRequest.tspbindingLocalizer.getMessage(SERVER_DOMAIN,tspLocale),JLabel.LEFT);
        gridbag.setConstraints(domainLabel, c);
        uPanel.add(domainLabel);

        c.gridx = 2;
        c.gridy = 2;
        domainName = new JTextField(FIELD_LENGTH);
        gridbag.setConstraints(domainName, c);
        uPanel.add(domainName);

        // Add the field panel to dialog
        mpanel.add(uPanel);

        bottomSeparator = new JSeparator();
        mpanel.add(bottomSeparator);


        ///////////////////////////////////////
        //Create and add Buttons
        ///////////////////////////////////////

        okButton = new JButton(TcServerRequest.tspbindingLocalizer.getMessage(TEXT_OK,tspLocale));
        // The OK command is the fixed, unlocalized TEXT_OK because windowAction compares against
        // it; any other command, including the localized Cancel text, is handled as a cancel.
        okButton.setActionCommand(TEXT_OK);

        //set as default button
        getRootPane().setDefaultButton(okButton);
        // With okButton as the root pane's default button, pressing Enter also goes through
        // windowAction as OK.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                windowAction(e);
            }
        });

        cancelButton = new JButton(TcServerRequest.tspbindingLocalizer.getMessage(TEXT_CANCEL,tspLocale));

        cancelButton.setActionCommand(TcServerRequest.tspbindingLocalizer.getMessage(TEXT_CANCEL,tspLocale));

        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                windowAction(e);
            }
        });

        JPanel panel = new JPanel();
        panel.add(okButton);
        panel.add(cancelButton);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(mpanel, BorderLayout.NORTH);
        contentPane.add(panel, BorderLayout.CENTER);

        bottomSeparator = new JSeparator();
        contentPane.add(bottomSeparator, BorderLayout.SOUTH);

        pack();
        setVisible(true);
    }

    private void setDialogDim() {
        setTitle(TcServerRequest.tspbindingLocalizer.getMessage(SERVER_FRAME,tspLocale));
        setAlwaysOnTop(true);
        setResizable(false);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                // Closing the window counts as a cancel: the user name and domain become empty
                // while the typed password is still copied, then the waiting caller is woken and
                // the window disposed.
                setCredentials("", passwordField.getPassword(),"");
                synchronized (inputWaiter) {
                    inputWaiter.notify();
                }
                dispose();
            }
        });


        //set the frame layout
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Twice the screen size is only a starting size; pack() at the end of createDialog
        // replaces it with the preferred size, while the location set here is kept.
        int width = (int) (screenSize.width*2.0);
        int height = (int) (screenSize.height*2.0);
        int x = screenSize.width/xyLocDiv;
        int y = screenSize.height/xyLocDiv;
        setSize(width, height);
        setLocation(x,y);
    }

    /**
     * Handles both buttons: for OK it reads all three fields and stores them; for anything else,
     * Cancel or a null event, it stores an empty user and domain. Either way it then wakes the
     * thread waiting in display and disposes the window.
     */
    private void windowAction(ActionEvent event) {
        String cmd = null;
        if (event != null) {
            cmd = event.getActionCommand();
        }

        if (TEXT_OK.equals(cmd)) {
            char[] password = passwordField.getPassword();
            String user = userName.getText();
            String dom = domainName.getText();
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            setCredentials(user, password,dom);
            dispose();
            this.setCursor(Cursor.getDefaultCursor());
            this.okButton.setEnabled(true);

        } else {
            setCredentials("", passwordField.getPassword(),"");
        }
        synchronized (inputWaiter) {
            inputWaiter.notify();
        }
        dispose();
    }

    /**
     * Copies the password characters into a String one by one, sizing the buffer to the array
     * length; an empty array gives an empty password. Each call overwrites all three fields.
     */
    private void setCredentials(String userInput, char[] passwordChars, String domainInput) {
    	int lenPassw = passwordChars.length;
        name = userInput; //  user name
        
        StringBuffer destPassw = new StringBuffer( lenPassw );
        for (int i = 0; i < lenPassw; i++) {
            destPassw.append(passwordChars[i]);
        }
        
        passw = destPassw.toString(); // password
    
        domain = domainInput; // domain name
    }

    public String getUserName() {
        return name;
    }

    public String getPassword() {
        return passw;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Blocks the calling thread until the user acts. The class-level lock lets only one dialog
     * wait at a time, so concurrent callers queue. createDialog is queued on the Swing event
     * thread, so display must not be called from that thread or the wait would never be released.
     */
    public void display() throws CredentialsUnavailableException {
        synchronized (LoginDialog.class) {
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        createDialog();
                    }
                });
                synchronized (inputWaiter) {
                    inputWaiter.wait();
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before turning the interruption into a
                // CredentialsUnavailableException whose text is the localized message followed by
                // the cause's message.
                Thread.currentThread().interrupt();
                throw new CredentialsUnavailableException(TcServerRequest.tspbindingLocalizer.getMessage("tspexception_login_interrupted",tspLocale) + ie.getMessage());
            }
        }
    }

    /**
     * Runs the dialog from the command line and prints the entered user name, a mask for a
     * non-empty password, and the domain.
     */
    public static void main( String[] args ) {

        LoginDialog lDialog = new LoginDialog("<server name>", "<auth type>",Locale.getDefault(),true);
        try {
            lDialog.display();
        }
        catch (CredentialsUnavailableException ie) {
            System.out.println("Error getting proxy credentials: " + ie.getMessage());
        }
        System.out.println("User name = " + lDialog.getUserName() );
        // The password itself is not printed.
        System.out.println("Password = " + (lDialog.getPassword().isEmpty() ? "" : "********"));
        System.out.println("Domain name = " + lDialog.getDomain());
    }
}
