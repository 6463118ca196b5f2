package com.teamcenter.net.commservice.ssl;

import com.teamcenter.mld.logging.Log;
import com.teamcenter.net.commservice.util.ReflectionUtils;
import com.teamcenter.net.commservice.util.TCCSLogFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

public class BrowserSSLStore extends SSLStore
{
    private final static Log LOG = TCCSLogFactory.getLog(BrowserSSLStore.class);

    /**
     * Construct SSL store having both an Authentication (keystore) and Trust (truststore) file derived from the
     * default browser SSL store.
     *
     * @param loadAuthStore  - a flag to load the browser's authentication store
     */
    public BrowserSSLStore(final boolean loadAuthStore)
    {
        super();
        try
        {
            init(loadAuthStore);
        }
        catch (final GeneralSecurityException e)
        {
            LOG.error("BrowserSSLStore initialization failed and SSL enabled URL such as HTTPS will not work.\n"
                + "Corrective Action: Internet Explorer certificate store is supported only with Sun JRE.\n", e);
            throw new SecurityException(e);
        }
    }


    /**
     * A low level initializer for <code>BrowserSSLStore</code>.  Read certificates and trust store
     * information from the default hosting browser.
     *
     * @param loadAuthStore  - a flag to load the browser's authentication store
     * @throws GeneralSecurityException
     */
    private void init(final boolean loadAuthStore) throws GeneralSecurityException
    {

        Provider provider = null;               // This is a "temp" variable

        // Read the current JRE version and osName
        final String version = System.getProperty("java.version");
        final String osName = System.getProperty("os.name");
        if (LOG.isInfo())
        {
            LOG.info("JRE version: " + version);
        }

        // Determine if the Java major version is 11 or higher, need initialize KeyStore differently
        boolean isVer11OrHigher = false;
        final int ver = getJREMajorVer();
        if (ver >= 11)
           isVer11OrHigher = true;

        try
        {
            // Initialize the trust manager factory
            KeyStore trustStore = null;

            if (osName.indexOf("Windows") != -1)
            {
                // On the Windows platform, using the "Windows NT Crypto Service Provider" that reads
                //      from the Windows-ROOT store
                trustStore = KeyStore.getInstance("Windows-ROOT");
                trustStore.load(null, null);
            }

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
            tmf.init(trustStore);
            final TrustManager[] tms = tmf.getTrustManagers();
            SelectingX509KeyManager skm = new SelectingX509KeyManager();
            final KeyManager[] kms = { skm };

            KeyStore keyStore = null;

            if (osName.indexOf("Windows") != -1)
            {
                // On the Windows platform, using "PlatformType.STANDALONE_TIGER_WIN32"
                if (!isVer11OrHigher)
                {
                    // Install MSCrypto provider only before Java 11
                    // Use reflection to get integer value of
                    //     com.sun.deploy.services.PlatformType.STANDALONE_TIGER_WIN32
                    final int platformType = ((Integer) ReflectionUtils.readField("com.sun.deploy.services.PlatformType",
                            "STANDALONE_TIGER_WIN32", null)).intValue();

                    // Install MS CryptoAPI provider
                    provider = (Provider) ReflectionUtils
                            .getClassInstance("com.sun.deploy.security.MSCryptoProvider");

                    // Set the platform type, such that ServiceManager can configure JRE properly
                    ReflectionUtils.invokeMethod(ReflectionUtils.getMethodInstance(
                            "com.sun.deploy.services.ServiceManager", "setService", int.class), null,
                            new Object[] { platformType });

                    // Insert our provider
                    Security.insertProviderAt(provider, Security.getProviders().length + 1);
                }
                else
                {
                    // In Java 11 and higher, SunMSCAPI is used.  This action will introduce
                    //      Windows-MY and Windows-ROOT to the system
                    provider = (Provider) ReflectionUtils.getClassInstance("sun.security.mscapi.SunMSCAPI");
                    Security.insertProviderAt(provider, Security.getProviders().length + 1);
                }

                // Now, retrieve a keyStore, from the new resource Windows-MY added for the
                //      Miscrosoft Crypto service provider
                keyStore = KeyStore.getInstance("Windows-MY");
                
                // If auth store is to be loaded, add it to key manager
                if (loadAuthStore)
                {

                    try
                    {
                        // The password is null, while the provider is also null.  The actual CSP was loaded.
                        //      If a smartcard CSP is involved, the PIN prompt will show up here
                        keyStore.load(null, null);
                    }
                    catch (final IOException e)
                    {
                        LOG.error("Failed loading keys from the Browser key store: " + e.getMessage());
                        throw new GeneralSecurityException(e);
                    }


                    fixAliases(keyStore);

                    // Create a key manager
                    final KeyManagerFactory SmartCardFac = KeyManagerFactory.getInstance("NewSunX509");

                    // Introduce the keystore object to the KeyManagerFactory
                    SmartCardFac.init(keyStore, null);

                    // Now extract the Key Manager objects
                    final KeyManager[] keyManagers = SmartCardFac.getKeyManagers();
                    for (final KeyManager keyManager : keyManagers)
                    {
                        if (keyManager instanceof X509KeyManager)
                        {
                            final X509KeyManager km = (X509KeyManager) keyManager;
                            skm = new SelectingX509KeyManager(km);
                            kms[0] = skm;
                        }
                    }
                }
            }
            else if (!isVer11OrHigher)
            {
                // If a JRE before Java 11 is being deployed on a non-windows platform, then
                //      register the default Mozilla engine to the JRE
                if (osName.startsWith("Mac"))
                {
                    // Instantiate an integer for PlatformType.STANDALONE_TIGER_MACOSX
                    final int platformType = ((Integer) ReflectionUtils.readField("com.sun.deploy.services.PlatformType",
                            "STANDALONE_TIGER_MACOSX", null)).intValue();

                    provider = (Provider) ReflectionUtils.getClassInstance("com.sun.deploy.security.MozillaJSSProvider");

                    // Set the platform type, such that ServiceManager can configure JRE properly
                    ReflectionUtils.invokeMethod(ReflectionUtils.getMethodInstance(
                            "com.sun.deploy.services.ServiceManager", "setService", int.class), null,
                            new Object[] { platformType });

                    // Insert our provider
                    Security.insertProviderAt(provider, Security.getProviders().length + 1);
                }
                else
                {
                    // Instantiate an integer for PlatformType.STANDALONE_TIGER_UNIX
                    final int platformType = ((Integer) ReflectionUtils.readField("com.sun.deploy.services.PlatformType",
                            "STANDALONE_TIGER_UNIX", null)).intValue();

                    // Default to the Mozilla instead, if it's not a Mac OS
                    provider = (Provider) ReflectionUtils.getClassInstance("com.sun.deploy.security.MozillaJSSProvider");

                    // Set the platform type, such that ServiceManager can configure JRE properly
                    ReflectionUtils.invokeMethod(ReflectionUtils.getMethodInstance(
                            "com.sun.deploy.services.ServiceManager", "setService", int.class), null,
                            new Object[] { platformType });

                    // Insert our provider
                    Security.insertProviderAt(provider, Security.getProviders().length + 1);
                }
            }

            super.init(kms, tms);

            debug(keyStore, trustStore, isVer11OrHigher);
        }
        catch (final Exception e)
        {
            throw new GeneralSecurityException("Failed to initialize BrowserSSLStore: " + e.getMessage());
        }
    }


    /**
     * Prints SSL store keys and trust manager information
     */
    private void debug(final KeyStore ks, final KeyStore ts, final boolean isVer11OrHigher)
    {
        try
        {
            if (LOG.isDebug() && isVer11OrHigher)
            {
//              Debug of the client certficates that can be passed to the server
                final StringBuffer buffer = new StringBuffer();
                buffer
                        .append("\n------------------------------BEGIN CLIENT CERTIFICATES (getBrowserClientAuthKeyStore) -------------------------------\n");
                if (ks != null)
                {
                    final Enumeration<String> aliases = ks.aliases();
                    while (aliases.hasMoreElements())
                    {
                        final String alias = aliases.nextElement();
                        buffer.append("\t" + ((X509Certificate) ks.getCertificate(alias)).getSubjectDN());
                        buffer.append("\n");
                    }
                }
                buffer
                        .append("------------------------------END CLIENT CERTIFICATES (getBrowserClientAuthKeyStore) --------------------------------\n");

//              Debug of the trusted root certificates
                buffer
                        .append("\n------------------------------BEGIN TRUSTED CERTIFICATES (getBrowserSSLRootCertStore) ------------------------------\n");
                if (ts != null)
                {
                    final Enumeration<String> aliases = ts.aliases();
                    while (aliases.hasMoreElements())
                    {
                        final String alias = aliases.nextElement();
                        buffer.append("\t" + ((X509Certificate) ts.getCertificate(alias)).getSubjectDN());
                        buffer.append("\n");
                    }
                }
                buffer
                        .append("------------------------------END TRUSTED CERTIFICATES (getBrowserSSLRootCertStore) --------------------------------\n");

                LOG.debug(buffer.toString());
            }
        }
        catch (final Exception e)
        {
           LOG.warn("Fail to debug broswer SSL store", e);
        }
    }


    /**
     * Method to fix up the entries found in the current KeyStore
     * object to disambiguate aliases in the list.
     *
     * The MSCAPI provider may return duplicate aliases for different
     * certificates. The alias of each entry that does not already equal
     * the hash code of its leaf certificate is extended by that hash
     * code, separated by a space, dash, space (" - ").
     *
     * The fix accesses the internal provider object through reflection
     * and manipulates the list for the User store (My) directly.
     *
     * If the keyStore passed in is not MSCAPI, this method returns
     * without change; if any error occurs, a warning is logged.
     *
     * @param   keyStore    key store to apply above description to
     */
    static private void fixAliases(final KeyStore keyStore)
    {
        try
        {
            // access internal store provider object through Reflection
            Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
            field.setAccessible(true);
            final KeyStoreSpi keyStoreProvider = (KeyStoreSpi) field.get(keyStore);

            // no fix for non-MSCAPI keystores
            if (!"sun.security.mscapi.KeyStore$MY".equals(keyStoreProvider.getClass().getName()))
                return;

            // get internal list of (user) certificate entries of this keystore
            field = keyStoreProvider.getClass().getEnclosingClass().getDeclaredField("entries");
            field.setAccessible(true);
            final Object keyStoreObject = field.get(keyStoreProvider);

            if (keyStoreObject instanceof Map<?, ?>)
            {
                // map-based entry lists are left unchanged
            }
            else if (keyStoreObject instanceof Collection<?>)
            {
                @SuppressWarnings("unchecked") // avoid warning for casting
                final Collection<Object> entries = (Collection<Object>) keyStoreObject;
                for (Object entry : entries)
                {
                    // get certificate chain
                    field = entry.getClass().getDeclaredField("certChain");
                    field.setAccessible(true);
                    final X509Certificate[] certs = (X509Certificate[]) field.get(entry);

                    // get hash code of leaf certificate
                    final String hashCode = Integer.toString(certs[0].hashCode());

                    // get alias associated with entry
                    field = entry.getClass().getDeclaredField("alias");
                    field.setAccessible(true);
                    final String alias = (String) field.get(entry);

                    // alias already equals hash value, no need to modify
                    if (alias.equals(hashCode))
                        continue;

                    // set alias to unique name
                    field.set(entry, alias.concat(" - ").concat(hashCode));
                }
            }
        }
        catch (Exception e)
        {
            // log warning, as operation did not work
            LOG.warn("Failed to fix up the alias list: " + e.getMessage());
        }
    }


    /**
    * get the java major version.
    * @return   major version number
    */
    static public int getJREMajorVer()
    {
       String version = System.getProperty("java.version");
       // separator can be '.', '-' or ' '
       // 1.7.0_60-b10, 1.7.0_60 b10
       if (version.startsWith("1."))
           version = version.substring(2);
       int dotPos = version.indexOf('.');
       int dashPos = version.indexOf('-');
       int spacePos = version.indexOf(' ');

       int endIndex = dotPos > -1 ? dotPos : (dashPos > -1 ? dashPos : (spacePos > -1 ? spacePos : version.length()));
       int majorVer = Integer.parseInt(version.substring(0, endIndex));

       return majorVer;
    }

}
