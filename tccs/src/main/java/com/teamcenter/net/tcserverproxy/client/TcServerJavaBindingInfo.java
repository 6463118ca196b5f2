/*
 * Holds the binding's version and build-date strings as constants; main prints them joined into
 * one line, and each getter returns one part alone.
 */
package com.teamcenter.net.tcserverproxy.client;

/**
 * Non-instantiable holder of the binding's version strings; main prints the combined line.
 */
public final class TcServerJavaBindingInfo {
    private static final String VERSION = "11.3.0";
    private static final String BUILD_DATE = "20171013";
    /**
     * Built once when the class loads, from the two constants above; only main reads it.
     */
    private static final String JAR_VERSION_STRING = "TcServerJavaBinding version: "
            + VERSION + ", build date: " + BUILD_DATE;
    private TcServerJavaBindingInfo() {
    }

    public static void main(final String[] args) {
        System.out.println(JAR_VERSION_STRING);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuildDate() {
        return BUILD_DATE;
    }

}
