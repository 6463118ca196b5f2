package com.teamcenter.net.commservice.ssl;

import com.teamcenter.mld.logging.Log;
import com.teamcenter.net.commservice.HttpConfig;
import com.teamcenter.net.commservice.TCCSConfiguration;
import com.teamcenter.net.commservice.util.TCCSLogFactory;

import java.io.File;

/**
 * Factory class to get the SSLStore instance.  TCCS configuration determines the concrete class that 
 * will be instantiated and configured
 */
public class SSLStoreFactory {
  //Logger instance
  private static final Log LOG = TCCSLogFactory.getLog(SSLStoreFactory.class);
  
  //reference to the SSLStore instance
  private static SSLStore sslStore;
  
  //state flag to avoid multiple SSLStore initializations.
  private static boolean isInitialized = false;
  
  /**
   * Private constructor to avoid instantiation
   */
  private SSLStoreFactory() {
    //Default implementation
  }
  
  /**
   * Returns a new instance of SSLStore or null if creation fails or SSL is 
   * disabled in client. SSL is enabled by default
   * @return an instance of SSLStore or null if creation fails for any reason
   */
  public static SSLStore getNewInstance() {
    return getNewInstance(false);
  }
  
  /**
   * Returns a new instance of SSLStore or null if creation fails or SSL is 
   * disabled in client. SSL is enabled by default
   * @param doCertLoad if true load the Certificates into new SSLStore instance if SSLStore is a JSSE store 
   * @return an instance of SSLStore or null if creation fails for any reason
   */
  public static SSLStore getNewInstance(boolean doCertLoad) {
    synchronized (SSLStoreFactory.class) {
      try {
        SSLStoreFactory.sslStore = init(doCertLoad);
      } catch (Throwable e) {
        LOG.error("Fail to initialize SSLStore", e);
        SSLStoreFactory.sslStore = null;
      }
      isInitialized = true; //Mark as initialized, even if creation failed
      return SSLStoreFactory.sslStore;
    }
  }
  
  /**
   * Returns an instance of SSLStore or null if configuration fails or SSL is 
   * disabled in client. SSL is enabled by default
   * @return an instance of SSLStore or null if creation fails for any reason
   */
  public static SSLStore getInstance() {
    return getInstance(false);
  }
  
  /**
   * Returns an instance of SSLStore or null if configuration fails or SSL is 
   * disabled in client. SSL is enabled by default
   * @param doCertLoad if true load the Certificates into new SSLStore instance if SSLStore is a JSSE store 
   * @return an instance of SSLStore or null if creation fails for any reason
   */
  public static SSLStore getInstance(boolean doCertLoad) {
    synchronized (SSLStoreFactory.class) {
      if (!isInitialized)
        return getNewInstance(doCertLoad); //creates a new instance
      return SSLStoreFactory.sslStore; //return previous instance
    }
  }
  
  /**
   * Initialize SSLStore
   * @param doCertLoad true if a certificate should be loaded
   * @return an instance of SSLStore
   */
  private static SSLStore init(boolean doCertLoad) {
    //Get the HttpConfig
    HttpConfig httpConfig = TCCSConfiguration.getInstance().getHttpConfig();
    
    //Get the configuration parameter from the httpConfig
    String value = null;

    //### SSLEnabled (optional) ###
    value = httpConfig.getSSLEnabled().getValue().toString();
    if (value != null && value.trim().length() > 0) {
      if (!Boolean.parseBoolean(value.trim())) 
        return null;
    }

    //### keyStore (optional) ###
    File keyStoreFile = null;
    char[] keyStorePassword = null;
    FileSSLStore.FILE_SSLSTORE_TYPE keyStoreType = null;
    //key store file
    value = httpConfig.getKeystore().getValue().toString();
    if (value != null && value.trim().length() > 0) {
      keyStoreFile = new File(value.trim());
    }

    if (keyStoreFile != null && (!keyStoreFile.exists() || !keyStoreFile.isFile())) {
      throw new SecurityException("Key store file doesn't exist or not a file: " + value);
    }
    if (keyStoreFile != null) {
      //password
      value = httpConfig.getKeystorePassword().getValue().toString();
      if (value != null && value.trim().length() > 0) {
        keyStorePassword = value.toCharArray();
      }
      //type
      value = httpConfig.getKeystoreType().getValue().toString();
      if (value != null && value.trim().length() > 0) {
        try {
          keyStoreType = FileSSLStore.FILE_SSLSTORE_TYPE.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
          LOG.warn("Key store file type is in-correct", e);
          keyStoreType = FileSSLStore.FILE_SSLSTORE_TYPE.JKS;
        }
      }
    }

    //### AllowUnTrustedCerts (optional) ###
    boolean isAllowUnTrustedCerts = false;
    File trustStoreFile = null;
    FileSSLStore.FILE_SSLSTORE_TYPE trustStoreType = null;
    char[] trustStorePassword = null;
    value = httpConfig.getCertificateType().getValue().toString();
    if (value != null && value.trim().length() > 0 && Boolean.parseBoolean(value)) {
      isAllowUnTrustedCerts = true;
    }  

    //### trustStore (optional) ###
    //only when unTrusted certs are not allowed
    if (!isAllowUnTrustedCerts) {
      //trust store file
      value = httpConfig.getTruststore().getValue().toString();
      if (value != null && value.trim().length() > 0) {
        trustStoreFile = new File(value);
      }
    
      if (trustStoreFile != null && (!trustStoreFile.exists() || !trustStoreFile.isFile())) {
        throw new SecurityException("Trust store file doesn't exist or not a file: " + value);
      }
      if (trustStoreFile != null) {
        //password
        value = httpConfig.getTruststorePassword().getValue().toString();
        if (value != null && value.trim().length() > 0) {
          trustStorePassword = value.toCharArray();
        }
        //type
        value = httpConfig.getTruststoreType().getValue().toString();
        if (value != null && value.trim().length() > 0) {
          try {
            trustStoreType = FileSSLStore.FILE_SSLSTORE_TYPE.valueOf(value.trim().toUpperCase());
          } catch (IllegalArgumentException e) {
            LOG.warn("Trust store file type is in-correct", e);
            trustStoreType = FileSSLStore.FILE_SSLSTORE_TYPE.JKS;
          }
        }
      }
    }    

    ///////////////////////////////////////////////////////////////////////////////
    //A) keystore = null and allowUntrustedCerts = true --> AlwaysTrustFileSSLStore
    //B) keystore != null and allowUntrustedCerts = true --> AlwaysTrustFileSSLStore
    //C) keystore = null and trustStore = null and allowUntrustedCerts = false --> BrowserSSLStore
    //D) keystore != null and trustStore = null and allowUntrustedCerts = false --> Error
    //E) keystore = null and trustStore != null and allowUntrustedCerts = false --> FileSSLStore
    //F) keystore != null and trustStore != null and allowUntrustedCerts = false --> FileSSLStore
    ///////////////////////////////////////////////////////////////////////////////
    if  (keyStoreFile == null && isAllowUnTrustedCerts) {
      //A)
      return new AlwaysTrustFileSSLStore();
    } else if (keyStoreFile != null && isAllowUnTrustedCerts) {
      //B)
      return new AlwaysTrustFileSSLStore(keyStoreFile, keyStorePassword, keyStorePassword, keyStoreType);
    } else if (keyStoreFile == null && trustStoreFile == null) {
      //C)
      return new BrowserSSLStore(doCertLoad);
    } else if ((keyStoreFile != null && trustStoreFile == null)) {
      //D)
      LOG.error("TCCS configuration error. trust store must be set if key store is set");
      return null;
    } else if (keyStoreFile == null && trustStoreFile != null) {
      //E)
      return new FileSSLStore(trustStoreFile, trustStorePassword, trustStoreType);
    } else if (keyStoreFile != null && trustStoreFile != null) {
      //F)
      return new FileSSLStore(keyStoreFile, keyStorePassword, keyStorePassword, keyStoreType, 
                              trustStoreFile, trustStorePassword, trustStoreType);
    } else
      throw new SecurityException("Unreachable code");
  }
}
