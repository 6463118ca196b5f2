/*
 * Supplies an X509KeyManager that lets the user pick one client certificate per remote host and
 * remembers the pick. Key lookups go to a delegate that is either passed to the constructor or
 * built by init on first use: below Java 11 it is created reflectively from a class name,
 * otherwise by the NewSunX509 factory over the keystore named in javax.net.ssl system properties.
 * chooseClientAlias gathers aliases for every requested key type and keeps those whose leaf
 * certificate passes X509Utils.checkTLSClient. When more than one remains, it shows a dialog. The
 * chosen alias goes into a static host-to-alias map shared by all instances, which addCertAlias
 * and removeCertificate also edit.
 */
package com.teamcenter.net.commservice.ssl;

import com.teamcenter.mld.logging.Log;
import com.teamcenter.net.commservice.util.ReflectionUtils;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.X509Utils;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 *  This class presents certificates in key store for user to select one.
 *
 */
public class SelectingX509KeyManager implements X509KeyManager {
    //Logger instance
    private static final Log LOG = TCCSLogFactory.getLog(SelectingX509KeyManager.class);

    //internal instance of X509KeyManager.
    private X509KeyManager delegate = null;

    //state flag to check whether KeyManager is initialized or not
    private boolean isInitialized = false;

    // map of host names and certificates (aliases)
    private static HashMap<String, String> certMap = new HashMap<String, String>();

    /**
     * Used to remove a certificate if the user or admin has removed the certificate from the
     * runtime key store.
     *
     * @param remoteHost
     */
    public static synchronized void removeCertificate(String remoteHost) {
        // Dropping the entry makes the next chooseClientAlias for that host run selection again
        // instead of returning the cached alias.
        certMap.remove(remoteHost);
    }

    /**
     * Add a certificate alias for the remoteHost to the certMap
     *
     * @param remoteHost
     * @param alias
     */
    public static synchronized void addCertAlias(String remoteHost, String alias) {
        // A later put for the same host replaces the earlier alias; the lock here is the class
        // monitor, the same one chooseClientAlias takes through this.getClass() when the instance
        // is of exactly this class.
        certMap.put(remoteHost, alias);
    }

    public SelectingX509KeyManager() {
    }

    /**
     * A null delegate leaves the instance uninitialized, so init builds one on first use, just as
     * with the no-argument constructor.
     */
    public SelectingX509KeyManager(X509KeyManager delegate) {
        if (delegate != null) {
            this.delegate = delegate;
            isInitialized = true;
        }
    }

    /**
     * Any exception thrown here propagates and leaves isInitialized false, so the next interface
     * call tries the whole build again.
     */
    private void init() {
        if (this.isInitialized)
            return;

        KeyManager[] keyManagers = {null};
        // The branch depends on the major version that BrowserSSLStore.getJREMajorVer reports.
        if (BrowserSSLStore.getJREMajorVer() < 11) {
            // use their deployment environment keystore
            keyManagers[0] = (KeyManager) ReflectionUtils.getClassInstance("com.sun.deploy.security.X509DeployKeyManager");
        } else {
            // no deployment environment for Java 11 and later
            // use latest runtime keystore
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("NewSunX509");
                // The same property supplies both the keystore password and the key password; when
                // no keystore path is set, runtimeKeyStore returns null and the factory receives
                // null.
                kmf.init(runtimeKeyStore(), password("javax.net.ssl.keyStorePassword"));
                // Only the first manager from the factory is used; if it is not an X509KeyManager,
                // the KeyStoreException is caught below and rethrown as a SecurityException.
                KeyManager km = kmf.getKeyManagers()[0];
                if (km instanceof X509KeyManager)
                    keyManagers[0] = km;
                else
                    throw new KeyStoreException("KeyManager is not an instance of X509KeyManager");
            } catch (GeneralSecurityException | java.io.IOException ex) {
                // Only the message is carried into the SecurityException; the original exception
                // is not attached as its cause.
                throw new SecurityException(ex.getMessage());
            }
        }

        if (keyManagers == null || keyManagers.length == 0) {
            throw new SecurityException("Error getting runtime keystore.");
        }
        this.delegate = (X509KeyManager) keyManagers[0];
        this.isInitialized = true;
        LOG.debug("CustomX509KeyManager is initialized...");
    }

    /** The runtime key store: javax.net.ssl.keyStore of type javax.net.ssl.keyStoreType; null when none is set. */
    private static KeyStore runtimeKeyStore() throws GeneralSecurityException, java.io.IOException {
        // An unset or empty path yields null; the type falls back to KeyStore.getDefaultType(),
        // and try-with-resources closes the stream even when load throws.
        String path = System.getProperty("javax.net.ssl.keyStore");
        if (path == null || path.isEmpty())
            return null;
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            ks.load(in, password("javax.net.ssl.keyStorePassword"));
        }
        return ks;
    }

    private static char[] password(String property) {
        String value = System.getProperty(property);
        // An unset property gives null rather than an empty array.
        return value == null ? null : value.toCharArray();
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        init();
        return this.delegate.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        init();

        LOG.debug("chooseClientAlias...");
        // The cache is keyed by this host name string.
        String remoteHost = socket.getInetAddress().getHostName();
        String selectedAlias = null;

        // only allow one certificate alias to be selected at a time
        synchronized (this.getClass()) {
            // has the alias been selected already for this host
            if (remoteHost == null || remoteHost.isEmpty() || !certMap.containsKey(remoteHost) ) {
                // Reached when the host is blank or has no cached alias; a blank host is never
                // served from the cache, so it goes through selection on every call.
                ArrayList<CertDisplay> authAliases = new ArrayList<CertDisplay>();
                ArrayList<String> allAliases = new ArrayList<String>();
                // Aliases of all key types are merged in order, so an alias listed under two types
                // appears twice in the list.
                for (String currentkeyType : keyType) {
                    String[] strArray = getClientAliases(currentkeyType, issuers);
                    if (strArray != null && strArray.length > 0)
                        allAliases.addAll(Arrays.asList(strArray));
                }

                LOG.debug("allAliases.size(): " + allAliases.size());
                if (allAliases.size() > 0) {
                    for (String alias : allAliases) {
                        LOG.debug("alias: " + alias);
                        // Only the leaf, the first certificate of the chain, is checked and
                        // described.
                        X509Certificate cert = getCertificateChain(alias)[0];
                        try {
                            // A CertificateException from the check prints its stack trace and
                            // skips just that alias.
                            if (X509Utils.checkTLSClient(cert)) {
                                LOG.debug("    is an auth cert.");
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd-yyyy");
                                String issuerName = cert.getIssuerX500Principal().getName();
                                // For an issuer "CN=Example CA,O=Org", indexOf gives 0,
                                // substring(3) is "Example CA,O=Org", the comma sits at 10, so cn
                                // is "Example CA"; with no comma cn is the whole rest, and with no
                                // "CN" it stays empty.
                                int start = issuerName.indexOf("CN");
                                String cn = "";
                                if (start >= 0) {
                                    String tmpName = issuerName.substring(start + 3);
                                    int end = tmpName.indexOf(",");
                                    if (end > 0)
                                        cn = tmpName.substring(0, end);
                                    else
                                        cn = tmpName;
                                }
                                StringBuilder entry = new StringBuilder();
                                entry.append(", Issued by: " + cn);
                                entry.append(", Valid from: " + dateFormat.format(cert.getNotBefore()) + ", Valid to: " + dateFormat.format(cert.getNotAfter()));
                                authAliases.add(new CertDisplay(alias, entry.toString()));
                            }
                        } catch (CertificateException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Each entry is shown through CertDisplay.toString as "Issued to: alias,
                    // Issued by: cn, Valid from: date, Valid to: date".
                    CertDisplay []array = authAliases.toArray(new CertDisplay[0]);
                    if (authAliases.size() > 1) {
                        // display dialog for user to select from a list of certs
                        JFrame jf = new JFrame();
                        // A visible, always-on-top frame owns the dialog so the dialog appears in
                        // front; it is disposed on both the cancel and the select path.
                        jf.pack();
                        jf.setLocationRelativeTo(null);
                        jf.setAlwaysOnTop(true);
                        jf.setVisible(true);

                        String title = "Select certificate";
                        String message = "Please select one of the following certificates:";

                        Object object = JOptionPane.showInputDialog(jf, message, title, JOptionPane.PLAIN_MESSAGE, null, array, array[0]);
                        // Cancel returns null and caches nothing, so the next handshake with that
                        // host prompts again.
                        if (object == null || ! (object instanceof CertDisplay )) {
                            // cancelled: return null without caching, so we can be as non-obtrusive as possible
                            jf.dispose();
                            return null;
                        } else {
                            selectedAlias = ((CertDisplay)object).getAlias();
                            addCertAlias(remoteHost, selectedAlias);
                            jf.dispose();
                        }
                    } else if (array.length > 0) {
                        // A single candidate is taken without a prompt and cached; with none,
                        // selectedAlias stays null, nothing is cached and the next call searches
                        // again.
                        selectedAlias = array[0].getAlias();
                        addCertAlias(remoteHost, selectedAlias);
                    }
                }
            } else {
                // The cached alias is returned as is, whatever key types or issuers this call asks
                // for.
                return certMap.get(remoteHost);
            }
        }
        return selectedAlias;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        init();
        return this.delegate.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        init();
        return this.delegate.getPrivateKey(alias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        init();
        return this.delegate.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        init();
        return this.delegate.chooseServerAlias(keyType, issuers, socket);
    }

    /**
     * Pairs an alias with its descriptive label: toString gives the dialog text, and getAlias maps
     * the user's pick back to the alias.
     */
    protected class CertDisplay {
        private String alias;
        private String label;

        public CertDisplay(String alias, String label) {
            this.alias = alias;
            this.label = label;
        }

        public String toString() {
            return "Issued to: " + alias + label;
        }

        public String getAlias() {
            return alias;
        }
    }
}
