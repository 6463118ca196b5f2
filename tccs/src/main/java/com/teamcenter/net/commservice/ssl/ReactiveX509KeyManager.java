package com.teamcenter.net.commservice.ssl;

import com.teamcenter.mld.logging.Log;
import com.teamcenter.net.commservice.util.LocaleMessageHandler;
import com.teamcenter.net.commservice.util.ReflectionUtils;
import com.teamcenter.net.commservice.util.TCCSLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * This class acts as a proxy for X509KeyManager.
 * It will delay the creation of the KeyManager instance until it needed by the system. It also
 * handles the use case of interactive password if user has supplied wrong key store password. All 
 * the operations will be delegated to the actual instance of X509KeyManager.
 */

class ReactiveX509KeyManager implements X509KeyManager {
  //Logger instance
  private static final Log LOG = TCCSLogFactory.getLog(ReactiveX509KeyManager.class);
  //Localization handler
  private static final LocaleMessageHandler LOCALIZER = new LocaleMessageHandler("com.teamcenter.net.commservice.ssl.i18n.TextBundle");
  //key store file to load lazily
  private File keyStoreFile;
  //store password
  private char[] keyStorePassword;
  //key password to get the private key
  private char[] keyPassword;
  //key store type of the key store
  private FileSSLStore.FILE_SSLSTORE_TYPE keyStoreType;
  //internal instance of X509KeyManager.
  private X509KeyManager delegate;
  //state flag to check whether KeyManager is initialized or not
  private boolean isInitialized;
  
  /**
   * Creates a new instance of ReactiveX509KeyManager class
   */
  public ReactiveX509KeyManager(File keyStoreFile, char[] keyStorePassword,
                                char[] keyPassword,  FileSSLStore.FILE_SSLSTORE_TYPE keyStoreType) {
    this.keyStoreFile = keyStoreFile;
    this.keyStorePassword = keyStorePassword;
    this.keyPassword = keyPassword;
    this.keyStoreType = keyStoreType;
  }
  
  /**
   * Initialise the internal instance of the KeyManager
   */
  private synchronized void init() {
    //If already initialized. then do nothing
    if (this.isInitialized) 
      return;
    
    //if no key store to load, there is no need to initialize this instance
    if (this.keyStoreFile == null)
      throw new SecurityException("key store is not installed");
    
    InputStream inputStream = null;
    KeyStore keyStore = null;
    //flag controls the interactive password input rounds
    boolean retry = false;
    do {
      retry = false;
      try {
        //create key store instance with the full qualifify path as input
        inputStream = new FileInputStream(this.keyStoreFile);
        keyStore = KeyStore.getInstance(this.keyStoreType.name());
        keyStore.load(inputStream, this.keyStorePassword);
        printKeystoreInfo(keyStore);
        
        //Initialize KeyManager
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, this.keyPassword);
        //Get the default KeyManager instance
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        if (keyManagers == null || keyManagers.length == 0) {
          throw new SecurityException("Valid key store is not installed");
        }
        this.delegate = (X509KeyManager) keyManagers[0];
      } catch (Exception e) {
        //Supplied password is wrong. Prompt user to enter correct password
        if ( (e instanceof UnrecoverableKeyException) ||
             (e.getCause() instanceof UnrecoverableKeyException) ||
             (e.getCause() instanceof BadPaddingException)) {
          LOG.warn("Supplied password is wrong.. Prompting user for correct password", e);
          //prompt for password
          char[] password = promptPassword(LOCALIZER.getMessage("password", new String[] {keyStoreFile.getName()}, Locale.getDefault()));
          this.keyPassword = password;
          this.keyStorePassword = password;
          retry = true;          
        } else 
          throw new SecurityException("Fail to load key store", e);
      } finally {
        //Close the key store
        close(inputStream);
        //reset the input to load for next round
        inputStream = null;
      }
    } while (retry);
    //Initialization done; a failed one is tried again on the next call
    this.isInitialized = true;
  }
  
  //implement the interface methods by delegating to delegate instance.
  public String[] getClientAliases(String keyType, Principal[] issuers) {  
    init(); //Ensure that KeyManager is properly initialized
    return this.delegate.getClientAliases(keyType, issuers); 
  }

  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {  
    init(); //Ensure that KeyManager is properly initialized
    return this.delegate.chooseClientAlias(keyType, issuers, socket); 
  }

  public String[]  getServerAliases(String keyType, Principal[] issuers) {  
    init(); //Ensure that KeyManager is properly initialized
    return this.delegate.getServerAliases(keyType, issuers); 
  }

  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {  
    init(); //Ensure that KeyManager is properly initialized
    return this.delegate.chooseServerAlias(keyType, issuers, socket); 
  }

  public X509Certificate[] getCertificateChain(String alias) { 
    init(); //Ensure that KeyManager is properly initialized
    return this.delegate.getCertificateChain(alias); 
  }

  public PrivateKey getPrivateKey(String alias) {  
    init(); //Ensure that KeyManager is properly initialized
    return this.delegate.getPrivateKey(alias); 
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
