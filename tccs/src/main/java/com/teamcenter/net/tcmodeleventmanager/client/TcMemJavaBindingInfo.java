/*
 * Holds a fixed version and build date for the binding, returns each through static getters, and
 * prints both joined into one labelled line when run as a program.
 */
package com.teamcenter.net.tcmodeleventmanager.client;

public final class TcMemJavaBindingInfo {

    private static final String  VERSION = "10.1";
    private static final String  BUILD_DATE = "20150311";
    private static final String  JAR_VERSION_STRING = "TcMemJavaBinding version: "+VERSION+", build date: "+BUILD_DATE;

    private TcMemJavaBindingInfo() {}

    public static void main(String[] args) {
        System.out.println(JAR_VERSION_STRING);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuildDate() {
        return BUILD_DATE;
    }
}
