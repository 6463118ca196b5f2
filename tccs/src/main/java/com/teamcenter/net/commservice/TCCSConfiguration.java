/*
 * Holds one shared configuration for the communication service, filled by parseTCCSConfig from the
 * tccs.xml file in a given directory and from the environment folders beside it. parseTCCSConfig
 * checks the root element, then stores application configs by name, HTTP and Kerberos settings and
 * the idle timeout, and fails if no tccsapps element was met. It then calls setEnv4Tier and
 * setEnv2Tier. These scan the "envs" and "envs_2Tier" subfolders and merge in same-named folders
 * under the shared directory. The setEnv methods resolve folders against the path stored by
 * parseTCCSConfig, so they need that call first.
 */
package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.util.TCCSConfigurationException;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;
import com.teamcenter.net.commservice.util.XmlParser;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Singleton class that holds the configuration for TC Communication Service.
 */
public final class TCCSConfiguration
{
    /**
     * Created lazily by createInstance. Callers reach it only through getInstance.
     */
    private static volatile TCCSConfiguration instance;
    
    protected static final TCCSMLDLog TCCS_LOGGER = 
        TCCSLogFactory.getLog(TCCSConfiguration.class);

    /**
     * Keyed by each app config's name, so a later tccsappconfig with the same name replaces an
     * earlier one.
     */
    private Map<String,TCCSAppConfig> tccsAppConfigMap =
        new HashMap<String, TCCSAppConfig>();
    
    /**
     * Both environment maps are keyed by environment name. setEnv4Tier and setEnv2Tier replace a
     * whole map, not single entries, whenever their folder exists.
     */
    private Map<String,Environment> environmentMap4Tier = new HashMap<String, Environment>();
    private Map<String,Environment> environmentMap2Tier = new HashMap<String, Environment>();    
    /**
     * Names of top-level elements not yet met during parsing. parseTCCSConfig removes each name as
     * it finds that element. Afterwards only a leftover "tccsapps" raises an error.
     */
    private List<String> tccsConfigElementNames = new ArrayList<String>(
                Arrays.asList(
                    "tccsapps",
                    "maxidletime",
                    "httpconfig"
                )
            );
    
    private HttpConfig httpConfiguration = new HttpConfig();
    private KerberosConfig kerberosConfiguration = new KerberosConfig();

    private String tccsConfigPath = null;
    
    /**
     * Kept unchanged when tccs.xml has no maxidletime element.
     */
    private long maxIdleTimeMinutes = 240;   
    
    /**
     * Whether the smart card certificate may be loaded; set from the
     * smart card cert load flag of the http configuration.
     */
    private boolean allowSmartCardCertLoad = false;
    
    private TCCSConfiguration() {}
    
    /**
     * Rechecks for null under the class lock, so at most one instance is built even if several
     * threads arrive together.
     */
    private static synchronized TCCSConfiguration createInstance()
    {
        if (instance == null)
        {
            instance = new TCCSConfiguration();
        }

        return instance;
    }
    
    public static synchronized TCCSConfiguration getInstance()
    {
    	// Reads the volatile field once into a local and builds the instance only when it is still
    	// null.
    	TCCSConfiguration tccsObj =  instance;
        
        if (tccsObj == null)
        {
        	tccsObj = createInstance();
        }

        return tccsObj;
    }
    
    TCCSAppConfig getTCCSAppConfig(String tccsAppConfigName)
    {
        return tccsAppConfigMap.get(tccsAppConfigName);
    }
    
    List<TCCSAppConfig> getTCCSAppConfigs()
    {
        // Returns a new list of the map's current values, so changes to the list do not touch the
        // map.
        return new ArrayList<TCCSAppConfig>(tccsAppConfigMap.values());
    }
    
    public synchronized Environment getEnvironment4Tier(String envName)
    {
        return environmentMap4Tier.get(envName);
    }
    
    public synchronized void setEnvironment4Tier(Environment env)
    {
        // An environment whose name is already present replaces the old entry.
        environmentMap4Tier.put(env.getName(), env);
    }
    
    public synchronized Environment getEnvironment2Tier(String envName)
    {
        return environmentMap2Tier.get(envName);
    }
    
    public synchronized void setEnvironment2Tier(Environment env)
    {
        environmentMap2Tier.put(env.getName(), env);
    }
    
    /**
     * Get all the environments, 2-tier ones first, then 4-tier ones.
     * @return the combined list of environments
     */
    public synchronized List<Environment> getEnvironments()
    {
        // Each part is sorted on its own, so the result is the sorted 2-tier list followed by the
        // sorted 4-tier list, not one merged ordering.
        List<Environment> list2Tier = getEnvironments2Tier(), list4Tier = getEnvironments4Tier();
        
        List<Environment> combinedList = new ArrayList<Environment>(list2Tier);
        combinedList.addAll(list4Tier);
        
        return combinedList;
    }
    
    public synchronized List<Environment> getEnvironments4Tier()
    {
        List<Environment> envList = new ArrayList<Environment>();
        
        Iterator<String> itr = environmentMap4Tier.keySet().iterator();
        
        while (itr.hasNext())
        {
            envList.add(environmentMap4Tier.get(itr.next()));
        }
        
        // HashMap keys come in no fixed order, so sorting by Environment's natural ordering gives
        // callers a stable order.
        Collections.sort(envList);
        
        return envList;
    }
    
    public synchronized List<Environment> getEnvironments2Tier()
    {
        List<Environment> envList = new ArrayList<Environment>();
        
        Iterator<String> itr = environmentMap2Tier.keySet().iterator();
        
        while (itr.hasNext())
        {
            envList.add(environmentMap2Tier.get(itr.next()));
        }
        
        Collections.sort(envList);
        
        return envList;
    }
    
    public synchronized HttpConfig getHttpConfig()
    {
    	return httpConfiguration;
    }
    
    public synchronized KerberosConfig getKerberosConfig()
    {
    	return kerberosConfiguration;
    }

    public synchronized String getTccsConfigPath()
    {
        return tccsConfigPath;
    }
    
    public long getMaxIdleTimeMins()
    {
        return maxIdleTimeMinutes;
    }
    
    public synchronized void parseTCCSConfig(String tccsFilePath) throws TCCSConfigurationException
    {
        XmlParser parser = new XmlParser();

        // Stored before the file is read, so it is set even if parsing throws. setEnv4Tier and
        // setEnv2Tier build their folder paths from it.
        this.tccsConfigPath = tccsFilePath;
        
        // For example, a directory of "/conf" gives "/conf" + separator + "tccs.xml".
        String tccsxmlFile =  tccsFilePath + File.separator + "tccs.xml";
		Document xmlDocument = parser.parseXmlFile( tccsxmlFile );

		Element xmlElement = xmlDocument.getDocumentElement();
		 

		String rootNodeName = xmlElement.getNodeName();

		// Any root name other than "tccsconfig" stops parsing before any settings are changed.
		if( !rootNodeName.equals( "tccsconfig" ) )
		{
    		String message = "Invalid root element detected in TCCS configuration. The valid root element is : tccsconfig";
	            TCCS_LOGGER.error(message);
	
	            throw new TCCSConfigurationException(message);
	        
		}

		Vector<Node> childElements = XmlParser.getValidChildNodes(xmlElement);

		// Each child is matched against the known element names. A child with any other name
		// matches none of the checks and is ignored.
		for (Node child : childElements)
		{

		    if (child.getNodeName().equals("tccsapps"))
		    {
		        Vector<Node> appConfElems = XmlParser.getValidChildNodes(child);
		        
		        boolean tccsAppConfigFound = false;
		        
                for (Node appConfNode : appConfElems)
		        {
		            // A wrong child name inside tccsapps is only logged at info level and skipped.
		            // Only the absence of every tccsappconfig is fatal.
		            if (appConfNode.getNodeName().equals("tccsappconfig"))
		            {
		                //Create the valid objects
		                TCCSAppConfig appConf = new TCCSAppConfig(appConfNode);
                        tccsAppConfigMap.put(appConf.getName(), appConf);
                        tccsAppConfigFound = true;
		            }
		            else
		            {
		                String message =
                            "Invalid element detected in TCCS configuration: " +
                            appConfNode.getNodeName() +
                            " The valid element is : tccsappconfig";
                        
		                TCCS_LOGGER.info(message);
		            }
		        }

                // At least one tccsappconfig element required
                if (! tccsAppConfigFound)
                {
                    String message = "Required element tccsappconfig not found in TCCS configuration.";
                    TCCS_LOGGER.error(message);

                    throw new TCCSConfigurationException(message);

                }

            	// Marks tccsapps as seen, so the final check after the loop passes.
            	tccsConfigElementNames.remove("tccsapps");
                
            	
		    }
                if (child.getNodeName().equals("httpconfig"))
                {
                	httpConfiguration.populatefromConfig(child);
                	tccsConfigElementNames.remove("httpconfig");
                }

                if (child.getNodeName().equals("kerberosconfig"))
                {
                	kerberosConfiguration.populatefromConfig(child);
                	// "kerberosconfig" is not in the initial name list, so this remove finds
                	// nothing to take out.
                	tccsConfigElementNames.remove("kerberosconfig");
                }

                
                if (child.getNodeName().equals("maxidletime"))
                {
                    // Without attributes, or without a "value" attribute, the current timeout
                    // stays. For example, value="30" sets 30 minutes, while "abc" throws a
                    // configuration exception.
                    if (child.hasAttributes())
                    {
                        NamedNodeMap attrs = child.getAttributes();
                 
                        Node valueAttr = attrs.getNamedItem("value");
                        String value = valueAttr == null ? null : valueAttr.getNodeValue();
                    
                        // A missing or empty value keeps the 240-minute default, which is 4 hours.
                        if (value != null && ! value.equals(""))
                        {
                        	try
                        	{
                        		maxIdleTimeMinutes = Long.valueOf(value);
                        	}
                        	catch (NumberFormatException e)
                        	{
                        		String message = "Invalid maxidletime value in TCCS configuration: " + value;
                        		TCCS_LOGGER.error(message);

                        		throw new TCCSConfigurationException(message);
                        	}
                        }
                    }
                    // Marked as seen even when no usable value was given.
                    tccsConfigElementNames.remove("maxidletime");


                }                
		}

        // At least the tccsapps element is required        
        for (String pendingElem : tccsConfigElementNames)
        {
        	// Only tccsapps is required. A missing maxidletime or httpconfig leaves the defaults
        	// in place.
        	if (pendingElem.equals("tccsapps"))
        	{
				String message = "Element tccsapps not found in TCCS configuration.";
            	TCCS_LOGGER.error(message);

            	throw new TCCSConfigurationException(message);  	
        	}
		}

		// Environment folders are read only after tccs.xml has parsed with no error. Either call
		// may throw.
		setEnv4Tier();
		setEnv2Tier();
		
    }

	public synchronized void setEnv4Tier() throws TCCSConfigurationException
    {
	    String envPath = this.tccsConfigPath + File.separator + "envs";
	    
        File configDir = new File(envPath);

        // A missing folder leaves the 4-tier map as it was, including entries added through
        // setEnvironment4Tier.
        if ( !configDir.exists() )
        {
            return;
        }
        
        // Replaces the map as a whole, so entries added earlier through setEnvironment4Tier are
        // dropped.
        environmentMap4Tier = setEnv(configDir);
        
        
    }
    
    public synchronized void setEnv2Tier() throws TCCSConfigurationException
    {
        String envPath = this.tccsConfigPath + File.separator + "envs_2Tier";
        
        File configDir = new File(envPath);

        if ( !configDir.exists() )
        {
            // A missing folder leaves the 2-tier map untouched.
            return;
        }
        
        environmentMap2Tier = setEnv(configDir);
        
    }

    private Map<String,Environment> setEnv(File configDir) throws TCCSConfigurationException
    {
        // Only subdirectories are kept, and each one becomes one Environment. Plain files in the
        // folder are ignored.
        FileFilter fileFilter = new  FileFilter () 
        {
             public boolean accept(File file)
             {
                  return file.isDirectory();
             }
        };

        File[] envs = configDir.listFiles(fileFilter);
        
        Map<String,Environment> localEnvironmentMap = new HashMap<String, Environment>();
        
        for ( File envDir : envs )
        {
            Environment env = new Environment ( envDir );
            // Keyed by the name the Environment reports. A second folder with the same name
            // overwrites the first.
            localEnvironmentMap.put( env.getName(), env);
        }
        
        // Merge in environments from the same-named folder in the shared directory, if any;
        // local environments take precedence over shared ones with the same name.
        File mergeConfigDir = TCCSMain.getSharedDir();
        
        if  ( mergeConfigDir != null && mergeConfigDir.exists() )
        {
            // Looks for a folder with the same name as the local one inside the shared directory.
            // For example, a local "envs" folder is paired with "<shared>/envs".
            String mergeEnvPath = mergeConfigDir.getAbsolutePath() + File.separator + configDir.getName();

            File mergeEnvDir = new File(mergeEnvPath);
            
            envs = mergeEnvDir.listFiles(fileFilter);
            
            // A null result, such as when the shared subfolder does not exist, skips the merge.
            if ( envs != null )
            {
                for ( File envDir : envs )
                {
                    Environment env = new Environment ( envDir );
                    
                    Environment checkForExistingName = localEnvironmentMap.get( env.getName()); 
                    
                    // A shared environment is added only when no local one has its name. Local
                    // entries always win, and each clash is logged as a warning.
                    if ( checkForExistingName == null )
                    {
                        localEnvironmentMap.put( env.getName(), env);
                    }
                    else
                    {
                        if ( TCCS_LOGGER.isWarn())
                        {
                            TCCS_LOGGER.warn( "The shared environment already exists in private location with same displayname:- " + env.getName());
                        }
                    }
                }
            }
            
        }
        
        if (TCCS_LOGGER.isInfo())
        {
            TCCS_LOGGER.info("Environments loaded from " + configDir.getName() + ": " + localEnvironmentMap.keySet());
        }
        // Returns a new map that the caller assigns in place of its 4-tier or 2-tier map.
        return localEnvironmentMap;
    }
    
    
    public boolean getAllowSmartCardCertLoad()
    {
		// Reads the smart card cert load setting from the HTTP configuration as text.
		String value = httpConfiguration.getSmartCardCertLoad().getValue().toString();
		if ( value != null && value.trim().length() > 0 )
		{
			// Boolean.parseBoolean accepts "true" in any letter case and reads any other text as
			// false.
			if ( Boolean.parseBoolean(value))
			{
				// The field is only ever set to true here, never reset. Once a call has seen
				// "true", later calls return true even if the setting changes.
				allowSmartCardCertLoad = true;
			}
		}
    	
    	return allowSmartCardCertLoad;
    }

}
