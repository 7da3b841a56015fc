package calrevik.adapter.serverapi;

import java.io.File;
import java.util.Properties;

/**
 * This interface gives access to the configuration properties
 * for the WDK, for instance, URL/username/password for the database
 * (jdbc properties), default AXIS/XML output for the search servlets...
 *
 */
public interface WDKConfig {

    /**
     * Expecting in future that the wrapper repository directory organisation
     * will be impacted by conf of XBCC, considering property
     */
    public static final String DEFAULT_WRAPPER_REPOSITORY = "www/wrappers" ;

    /**
     * Expecting in future that the lib directory organisation
     * will be impacted by conf of XBCC, considering property
     */
    public static final String DEFAULT_CUSTOM_LIB_PATH = "lib/wrapper";
    
    /**
     * Expecting in the future that the filters.xml file location will be
     * dependent on the XBCC conf.
     */
    public static final String DEFAULT_FILTERS_CONF_PATH = 
        "www/docs/conf/filters.xml" ;
    
    /**
     * Checks if a boolean property is "true"
     *
     * @return          true if the property is defined and set to "true"
     * @param property  name of the queried property
     */
    public boolean isTrue(String property);

    /**
     * Returns the value of a property
     * @param property name of the queried property
     * @return the value of the queried property or null if it doesn't exist
     */
    public String getProperty(String property);

    /**
     * Returns the value of a property
     * @param property     name of the queried property
     * @param defaultVal   default returned value if the property doesn't exist
     * @return             returns the default value if the property doesn't exist
     */
    public String getProperty(String property, String defaultVal);

    /** 
     * Get all properties (for XBCC transcoding module ONLY)
     * @return a copy of the properties
     */
    public Properties getProperties();

    /** 
     * Get root path 
     */
    public String getRoot();

    /** 
     * Get wrappers path 
     */
    public String getWrappersPath();

    /** 
     * Get custom lib path 
     */
    public String getCustomLibPath();

    /**
     * Returns the WDKLog instance used by wrappers to log informations
     * in the webserver specific way.
     */
    public WDKLog getWDKLog();
    
    /**
     * Returns the file containing the configuration of the filters
     * for the metasearch engine
     */
    public File getFilterConfig();
    
    /**
     * This method tells if wrapper loading process must consider enterprise license
     */
    public boolean shouldCheckLicense();

}
