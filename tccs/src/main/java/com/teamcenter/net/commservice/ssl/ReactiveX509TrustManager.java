package com.teamcenter.net.commservice.ssl;

import com.teamcenter.mld.logging.Log;
import com.teamcenter.net.commservice.util.LocaleMessageHandler;
import com.teamcenter.net.commservice.util.ReflectionUtils;
import com.teamcenter.net.commservice.util.TCCSLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * This class acts as a proxy for X509TrustManager.
 * It will delay the creation of the TrustManager instance until it needed by the system. It also
 * handles the use case of interactive password if user has supplied wrong trust store password. 
 * All the operations will be delegated to the actual instance of X509TrustManager.
 */
class ReactiveX509TrustManager implements X509TrustManager {
  //Logger instance
  private static final Log LOG = TCCSLogFactory.getLog(ReactiveX509TrustManager.class);
  //Localization handler
  private static final LocaleMessageHandler LOCALIZER = new LocaleMessageHandler("com.teamcenter.net.commservice.ssl.i18n.TextBundle");
  //trust store file to load lazily
  private File trustStoreFile;
  //store password
  private char[] trustStorePassword;
  //key store type of the trust store
  private FileSSLStore.FILE_SSLSTORE_TYPE trustStoreType;
  //internal instance of X509TrustManager.
  private X509TrustManager delegate;
  //state flag to check whether TrustManager is initialized or not
  private volatile boolean isInitialized;
  
  /**
   * Creates a new instance of ReactiveX509TrustManager class
   */
  public ReactiveX509TrustManager(File trustStoreFile, char[] trustStorePassword, FileSSLStore.FILE_SSLSTORE_TYPE trustStoreType) {
    this.trustStoreFile = trustStoreFile;
    this.trustStorePassword = trustStorePassword;
    this.trustStoreType = trustStoreType;
  }
  
  /**
   * Initialize the internal instance of the TrustManager
   */
  private synchronized void init() {
    //If already initialized. then do nothing
    if (this.isInitialized) 
      return;

    if (this.trustStoreFile == null) 
      throw new SecurityException("no trust manager installed");
    
    InputStream inputStream = null;
    KeyStore trustStore = null;
    //flag controls the interactive password input rounds
    boolean retry = false;
    do {
      retry = false;
      try {
        //create key store instance with the full qualifify path as input
        inputStream = new FileInputStream(this.trustStoreFile);
        trustStore = KeyStore.getInstance(this.trustStoreType.name());
        trustStore.load(inputStream, this.trustStorePassword);
        printKeystoreInfo(trustStore);
        
        //Initialize TrustManager
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        //Get the default TrustManager instance
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers == null || trustManagers.length == 0)
          throw new SecurityException("Valid trust manager is not installed");
        this.delegate = (X509TrustManager) trustManagers[0];
      } catch (Exception e) {
        //Supplied password is wrong. Prompt user to enter correct password
         if ( (e.getCause() instanceof UnrecoverableKeyException)) {
           LOG.warn("Supplied password is wrong.. Prompting user for correct password", e);
           //prompt for password
           this.trustStorePassword = promptPassword(LOCALIZER.getMessage("password", new String[] {trustStoreFile.getName()}, Locale.getDefault()));          
           retry = true;          
         } else 
           throw new SecurityException("Fail to load trust store", e);
      } finally {
        //Close the trust store
        close(inputStream);
        //reset the input to load for next round
        inputStream = null;
      }
    } while (retry);
    //Initialization done; a failed one is tried again on the next call
    this.isInitialized = true;
  }
  
  //implement the interface methods
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (!this.isInitialized)
      init(); //do the lazy initialization
    this.delegate.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (!this.isInitialized)
      init(); //do the lazy initialization
    this.delegate.checkServerTrusted(chain, authType);
  }

  public X509Certificate[] getAcceptedIssuers() {
    if (!this.isInitialized)
      init(); //do the lazy initialization
    return this.delegate.getAcceptedIssuers();
  }
  
  //Other helper methods
  protected static char[] promptPassword(String msg) {
    //Get the default login callback handler configured in the security properties
    PasswordCallback callback = new PasswordCallback(msg, false);
    CallbackHandler handler = (CallbackHandler) ReflectionUtils.getClassInstance(Security.getProperty("auth.login.defaultCallbackHandler"));
    try {
      handler.handle(new Callback[] {callback});
      return callback.getPassword();
    } catch (Throwable e) {
      throw new SecurityException("Fail to receive credential", e);
    } 
  }

  private static void close(InputStream is) {
    if (is != null) {
      try {
        is.close();   
      } catch (IOException e) {
        //ignore 
      } 
    }
  }

  private static void printKeystoreInfo(KeyStore keystore) throws KeyStoreException {
    if (LOG.isDebug()) {
      LOG.debug("Provider : " + keystore.getProvider().getName());
      LOG.debug("Type : " + keystore.getType());
      LOG.debug("Size : " + keystore.size());
      for (Enumeration<String> al = keystore.aliases(); al.hasMoreElements();) {
        LOG.debug("Alias: " + al.nextElement());
      }
    }
  }
}
