/*
 * Holds the HTTP and SSL settings for the communication service, each as a mutable HttpProperty
 * that starts with a string default. A caller fills a config by passing an XML element to
 * populatefromConfig, which sends each child element to the matching property's own
 * populateFromConfig. Properties whose element is absent, or whose element lacks a value
 * attribute, keep their defaults. The copy constructor and the setters store references rather
 * than new objects, so two configs can end up sharing property instances, and populating one then
 * changes what the other reports.
 */
package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.util.XmlParser;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Every field is replaced only through a setter, the copy constructor or populatefromConfig, and
 * each getter returns the live object, so callers read the current value through getValue and
 * isOverridable.
 */
public class HttpConfig
{
	/**
	 * Defaults are held as strings, not numbers or booleans, so code reading getValue must parse
	 * them itself; for example the per-host limit starts as the text "8".
	 */
	private HttpProperty maxConnectionsPerHost = new HttpProperty("8");
	private HttpProperty totalMaxConnections = new HttpProperty("10");
	private HttpProperty connectiontimeout = new HttpProperty("90000");
	
	private HttpProperty sockettimeout = new HttpProperty("90000");
	private HttpProperty retryonsocketexception = new HttpProperty("true");
	private HttpProperty stalechecking = new HttpProperty("false");
	
	private HttpProperty maxRetriesReverseProxy = new HttpProperty("5");
	private HttpProperty allowChunking = new HttpProperty("false");

	/**
	 * The trailing comments give the unit, so the default idle timeout is 3000 ms and the default
	 * interval is 1000 ms, both still as strings.
	 */
	private HttpProperty idleConnTimeoutMs = new HttpProperty("3000"); // in milliseconds
	private HttpProperty idleConnIntervalMs = new HttpProperty("1000"); // in milliseconds
	private HttpProperty httpVersion = new HttpProperty("1.1");
	private HttpProperty useSingleCookieHeader = new HttpProperty("true");

	//SSl properties
	private HttpProperty sslEnabled = new HttpProperty("true");
	private HttpProperty allowUntrustedCertificates = new HttpProperty("false");
	
	private HttpProperty allowSmartCardCertLoad = new HttpProperty("false");
	private HttpProperty keystore = new HttpProperty("");
	private HttpProperty keystorePassword = new HttpProperty("");
	private HttpProperty keystoreType = new HttpProperty("JKS");
	private HttpProperty truststore = new HttpProperty("");
	private HttpProperty truststoreType = new HttpProperty("JKS");
	private HttpProperty truststorePassword = new HttpProperty("");
	/**
	 * Leaves every property at its field default; populatefromConfig or the setters must be called
	 * afterwards to apply any configuration.
	 */
	public HttpConfig()
	{
	    
	}
	
	/**
	 * Each assignment copies the reference returned by the input's getter, so this config and the
	 * input point at the same HttpProperty objects; a later populatefromConfig on either one
	 * mutates values that both of them report.
	 */
	public HttpConfig(HttpConfig input)
	{
        maxConnectionsPerHost = input.getMaxConnectionsPerHost();
        totalMaxConnections = input.getTotalMaxConnections();
        connectiontimeout = input.getConnectionTimeout();

        sockettimeout = input.getSocketTimeout();
        retryonsocketexception = input.getRetryOnSocketException();
        stalechecking = input.getStaleChecking();
        
        maxRetriesReverseProxy = input.getMaxRetriesReverseProxy();
        allowChunking = input.getAllowChunking();

        idleConnTimeoutMs = input.getIdleConnTimeoutMs(); // in milliseconds
        idleConnIntervalMs = input.getIdleConnIntervalMs(); // in milliseconds
        httpVersion = input.getHttpVersion();
        useSingleCookieHeader = input.getSingleCookieHeader();

        //SSl properties
        sslEnabled = input.getSSLEnabled();
        // The untrusted-certificates flag is read through getCertificateType, so a rename of that
        // getter has to be mirrored here.
        allowUntrustedCertificates = input.getCertificateType();
        
        allowSmartCardCertLoad = input.getSmartCardCertLoad();
        keystore = input.getKeystore();
        keystorePassword = input.getKeystorePassword();
        keystoreType = input.getKeystoreType();
        truststore = input.getTruststore();
        truststoreType = input.getTruststoreType();
        truststorePassword = input.getTruststorePassword();        
	}
	
	/**
	 * populate the properties of the HTTP configuration from the XML document
	 * 
	 * @param node
	 *            XML node representing the configuration
	 */
	public void populatefromConfig(Node node)
	{
		// Only the children that XmlParser returns are examined; the chain below does nothing for
		// any whose name matches none of the branches.
		Vector <Node> httpConfElems = XmlParser.getValidChildNodes(node);
		for (Node nd: httpConfElems)
		{
			// Names are compared with equals, so matching is exact and case-sensitive; if the same
			// element appears twice, both are applied in order and the later value attribute wins.
			if (nd.getNodeName().equals("maxconnectionsperhost")) 
			{
				maxConnectionsPerHost.populateFromConfig(nd);
			}
			else if (nd.getNodeName().equals("totalmaxconnections"))
			{
				totalMaxConnections.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("connectiontimeout"))
			{
				connectiontimeout.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("sockettimeout")) 
			{
				sockettimeout.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("retryonsocketexception"))
			{
				retryonsocketexception.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("stalechecking")) 
			{
				stalechecking.populateFromConfig(nd);
			} 			
			else if (nd.getNodeName().equals("maxretriesreverseproxy")) 
			{
				maxRetriesReverseProxy.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("allowchunking"))
			{
				allowChunking.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("idleconntimeoutms"))
			{
				idleConnTimeoutMs.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("idleconnintervalms"))
			{
				idleConnIntervalMs.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("httpversion"))
			{
				httpVersion.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("usesinglecookieheader"))
			{
				useSingleCookieHeader.populateFromConfig(nd);
			} 			
			else if (nd.getNodeName().equals("sslEnabled"))
			{
				// The element for this property is matched as "sslEnabled" in mixed case, unlike
				// its lowercase siblings, so an element written as "sslenabled" falls through and
				// the default "true" stays.
				sslEnabled.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("allowuntrustedcertificates"))
			{
				allowUntrustedCertificates.populateFromConfig(nd);
			} 
			else if (nd.getNodeName().equals("allowsmartcardcertload"))
			{
				allowSmartCardCertLoad.populateFromConfig(nd);
			}
			else if (nd.getNodeName().equals("keystore"))
			{
				// The keystore and truststore entries below update the same objects that the copy
				// constructor may have shared, so the values change for every config holding them.
				keystore.populateFromConfig(nd);
			}
			else if (nd.getNodeName().equals("keystorepassword"))
			{
				keystorePassword.populateFromConfig(nd);
			}
			else if (nd.getNodeName().equals("keystoretype"))
			{
				keystoreType.populateFromConfig(nd);
			}
			else if (nd.getNodeName().equals("truststore"))
			{
				truststore.populateFromConfig(nd);
			}
			else if (nd.getNodeName().equals("truststoretype"))
			{
				truststoreType.populateFromConfig(nd);
			}
			else if (nd.getNodeName().equals("truststorepassword"))
			{
				truststorePassword.populateFromConfig(nd);
			}						
		}
	}

	/**
	 * @return the maxConnectionsPerHost
	 */
	public HttpProperty getMaxConnectionsPerHost()
	{
		// Returns the stored object itself, so calling populateFromConfig on the result changes
		// this config as well.
		return maxConnectionsPerHost;
	}

	/**
	 * @param value
	 *            the maxConnectionsPerHost to set
	 */
	public void setMaxConnectionsPerHost(HttpProperty value)
	{
		// Replaces the reference outright; a later populatefromConfig writes into the new object,
		// and the old one is left untouched.
		this.maxConnectionsPerHost = value;
	}

	/**
	 * @return the totalMaxConnections
	 */
	public HttpProperty getTotalMaxConnections()
	{
		return totalMaxConnections;
	}

	/**
	 * @param value
	 *            the totalMaxConnections to set
	 */
	public void setTotalMaxConnections(HttpProperty value)
	{
		this.totalMaxConnections = value;
	}

	/**
	 * @return the connectionTimeout
	 */
	public HttpProperty getConnectionTimeout()
	{
		return connectiontimeout;
	}

	/**
	 * @param value
	 *            the connectionTimeout to set
	 */
	public void setConnectionTimeout(HttpProperty value)
	{
		this.connectiontimeout = value;
	}

	/**
	 * @return the socketTimeout
	 */
	public HttpProperty getSocketTimeout()
	{
		return sockettimeout;
	}

	/**
	 * @param value
	 *            the socketTimeout to set
	 */
	public void setSocketTimeout(HttpProperty value)
	{
		this.sockettimeout = value;
	}

	/**
	 * @return the retryOnSocketException
	 */
	public HttpProperty getRetryOnSocketException()
	{
		return retryonsocketexception;
	}

	/**
	 * @param value
	 *            the retryOnSocketException to set
	 */
	public void setRetryOnSocketException(HttpProperty value)
	{
		this.retryonsocketexception = value;
	}

	/**
	 * @return the staleChecking
	 */
	public HttpProperty getStaleChecking()
	{
		return stalechecking;
	}

	/**
	 * @param value
	 *            the staleChecking to set
	 */
	public void setStaleChecking(HttpProperty value)
	{
		this.stalechecking = value;
	}
	
	/**
	 * @return the maxRetriesReverseProxy
	 */
	public HttpProperty getMaxRetriesReverseProxy()
	{
		return maxRetriesReverseProxy;
	}
	
	/**
	 * @param value
	 *            the maxRetriesReverseProxy to set
	 */
	public void setMaxRetriesReverseProxy(HttpProperty value)
	{
		this.maxRetriesReverseProxy = value;
	}
	
	/**
	 * @return the allowChunking
	 */
	public HttpProperty getAllowChunking()
	{
		return allowChunking;
	}
	
	/**
	 * @param value
	 *            the allowChunking to set
	 */
	public void setAllowChunking(HttpProperty value)
	{
		this.allowChunking = value;
	}

	/**
	 * The value is stored as text, for example "3000", and the unit from the field comment is
	 * milliseconds; callers convert it.
	 */
	public HttpProperty getIdleConnTimeoutMs()
	{
		return idleConnTimeoutMs;
	}

	public void setIdleConnTimeoutMs(HttpProperty value)
	{
		this.idleConnTimeoutMs = value;
	}

	public HttpProperty getIdleConnIntervalMs()
	{
		return idleConnIntervalMs;
	}

	public void setIdleConnIntervalMs(HttpProperty value)
	{
		this.idleConnIntervalMs = value;
	}

	public HttpProperty getHttpVersion()
	{
		return httpVersion;
	}

	public void setHttpVersion(HttpProperty value)
	{
		this.httpVersion = value;
	}

    public HttpProperty getSingleCookieHeader()
    {
        return useSingleCookieHeader;
    }
    /**
     * This getter and setter pair backs the usesinglecookieheader element, whose default is the
     * string "true".
     */
    public void setSingleCookieHeader(HttpProperty value)
    {
        this.useSingleCookieHeader = value;
    }

    public HttpProperty getSSLEnabled()
	{
		return this.sslEnabled;
	}

	public void setSSLEnabled(HttpProperty value)
	{
		this.sslEnabled = value;
	}	
	/**
	 * Despite its name, this returns the allowUntrustedCertificates property, whose default is
	 * "false".
	 */
	public HttpProperty getCertificateType()
	{
		return allowUntrustedCertificates;
	}	
	public void setCertificateType(HttpProperty value)
	{
		this.allowUntrustedCertificates = value;
	}
	/**
	 * No setter exists in this class, so this flag changes only through populatefromConfig or by
	 * sharing it via the copy constructor.
	 */
	public HttpProperty getSmartCardCertLoad()
	{
		return allowSmartCardCertLoad;
	}	
	public HttpProperty getKeystore()
	{
		return keystore;
	}
	public void setKeystore(HttpProperty value)
	{
		this.keystore = value;
	}	
	public HttpProperty getKeystorePassword()
	{
		return keystorePassword;
	}
	public void setKeystorePassword(HttpProperty value)
	{
		this.keystorePassword = value;
	}	
	public HttpProperty getKeystoreType()
	{
		return keystoreType;
	}
	public void setKeystoreType(HttpProperty value)
	{
		this.keystoreType = value;
	}
	public HttpProperty getTruststore()
	{
		return truststore;
	}
	public void setTruststore(HttpProperty value)
	{
		this.truststore = value;
	}	
	public HttpProperty getTruststoreType()
	{
		return truststoreType;
	}

	public void setTruststoreType(HttpProperty value)
	{
		this.truststoreType = value;
	}	
	public HttpProperty getTruststorePassword()
	{
		return truststorePassword;
	}

	/**
	 * Like every setter here, it stores the given reference as is, with no copy and no check.
	 */
	public void setTruststorePassword(HttpProperty value)
	{
		this.truststorePassword = value;
	}	
}
