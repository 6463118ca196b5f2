package com.teamcenter.net.tcmodeleventmanager.client;

/**
 * This class provides static information about the Java bindings to the model
 * event manager server. The main method prints out version information.
 */
final public class TcMemJavaBindingInfo
{
    /**
     * Private so no instances exist; all members are static.
     */
    private TcMemJavaBindingInfo() {
        // do nothing
    }

    /**
     * Prints out a one-line String describing the version and build date of
     * the Java bindings.
     */
    public static void main(String[] args) {
        System.out.println(JAR_VERSION_STRING);
    }

    /**
     * Get the version of the bindings.
     * 
     * @return version of the client jar file
     */
    static public String getVersion () { return VERSION; }

    /**
     * Get the build date for the bindings.
     * 
     * @return build date of the client jar file
     */
    static public String getBuildDate () {return BUILD_DATE; }

    private static final String VERSION = "10.1";
    private static final String BUILD_DATE = "20130514";
    /**
     * Built only from constants, so it is itself a compile-time constant and its place after the
     * methods does not matter.
     */
    private static final String JAR_VERSION_STRING =
        "TcMemJavaBinding version: " + VERSION + ", build date: " + BUILD_DATE;
}
