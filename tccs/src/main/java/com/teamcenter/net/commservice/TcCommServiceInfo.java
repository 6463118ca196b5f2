/*
 * Holds fixed product, version and build-date constants, serves them through static getters, and
 * joins them into a user-agent string and a version line that main prints.
 */
package com.teamcenter.net.commservice;

public final class TcCommServiceInfo
{
	private static final String VERSION  = "12.2";
	private static final String BUILD_DATE  = "20190515";
	private static final String PRODUCT = "TcCommService";

	/**
	 * Composed once at class load, in the form PRODUCT/VERSION (bd:BUILD_DATE).
	 */
	private static final String USER_AGENT = PRODUCT + "/" + VERSION + " (bd:" + BUILD_DATE + ")";
	private static final String JAR_VERSION_STRING = "TcCommService version: " + VERSION + ", build date: " +
		BUILD_DATE;

	/**
	 * Private so no instances are made.
	 */
	private TcCommServiceInfo() {}

	public static void main (final String [] args)
	{
		System.out.println(JAR_VERSION_STRING);
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getBuildDate()
	{
		return BUILD_DATE;
	}

	public static String getUserAgent()
	{
		return USER_AGENT;
	}

}
