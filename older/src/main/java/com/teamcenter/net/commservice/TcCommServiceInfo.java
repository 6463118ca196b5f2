package com.teamcenter.net.commservice;

/**
 * <code>TcCommServiceInfo</code> is a simple utility to print TcCommService version information.
 *
 */
public final class TcCommServiceInfo {

    /** The TcCommService version */
    private static final String VERSION = "9.1"; //$NON-NLS-1$

    /** The date of the current TcCommService official build */
    private static final String BUILD_DATE = "20120302"; //$NON-NLS-1$

    /** The TcCommService name */
    private static final String PRODUCT = "TcCommService"; //$NON-NLS-1$

    /** The current user agent string to use with HTTP requests */
    private static final String USER_AGENT = PRODUCT + "/" + VERSION + " (bd:"+ BUILD_DATE + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /** The current version string of the jar file */
    private static final String JAR_VERSION_STRING = "TcCommService version: " + VERSION + ", build date: " + BUILD_DATE; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     *  Private constructor to prevent instantiation
     */
    private TcCommServiceInfo() {
    }

    /**
     * Main method will simply print the version string.
     */ 
    public static void main(String[] notused) {
        // Ignores any arguments and prints one line with the version and build date, so running
        // the jar reports which build it is.
        System.out.println(JAR_VERSION_STRING);
    }

    /**
     * Returns the current TcCommService version
     */ 
    public static String getVersion() {
        return VERSION;
    }
    
    /**
     * Returns the current TcCommService build date
     */
    public static String getBuildDate() {
        return BUILD_DATE;
    }
    
    /**
     * Returns the current TcCommService user agent string
     */
    public static String getUserAgent() {
    	// The value has the form PRODUCT/VERSION (bd:BUILD_DATE). It is built once when the class
    	// loads and is meant for the User-Agent header of HTTP requests.
    	return USER_AGENT;
    }
}
