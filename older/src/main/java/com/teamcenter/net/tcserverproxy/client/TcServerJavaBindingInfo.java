/*
 * Holds the binding's fixed version and build date strings, exposes each through a static getter,
 * and prints them together when run as a program.
 */
package com.teamcenter.net.tcserverproxy.client;

public final class TcServerJavaBindingInfo
{
    private static final String VERSION = "11.2.2";
    
    private static final String BUILD_DATE = "20160614";
    
    private static final String JAR_VERSION_STRING = "TcServerJavaBinding version: " + VERSION + ", build date: " + BUILD_DATE;
    
    /**
     * The private constructor blocks instantiation, so the class is only used statically.
     */
    private TcServerJavaBindingInfo()
    {
    }
    
    public static void main(String[] arg)
    {
        System.out.println( JAR_VERSION_STRING );
    }

    public static String getVersion()
    {
        return VERSION;
    }

    public static String getBuildDate()
    {
        return BUILD_DATE;
    }       
}
