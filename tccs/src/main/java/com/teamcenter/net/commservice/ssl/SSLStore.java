package com.teamcenter.net.commservice.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Base of the SSL stores: a subclass picks its key and trust managers and hands them to init,
 * which makes a TLS context of them the process default for HTTPS connections.
 */
public abstract class SSLStore
{
    protected SSLStore()
    {
    }

    protected void init(final KeyManager[] keyManagers, final TrustManager[] trustManagers) throws GeneralSecurityException
    {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, null);
        SSLContext.setDefault(sslContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
