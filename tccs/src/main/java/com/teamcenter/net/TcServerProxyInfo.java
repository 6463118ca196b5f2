package com.teamcenter.net;

/**
 * The TcServerProxy component's version, read by name at comm service start and in hello replies.
 */
public final class TcServerProxyInfo
{
	private static final String VERSION  = "12.2";
	private static final String BUILD_DATE  = "20190515";

	private TcServerProxyInfo() {}

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getBuildDate()
	{
		return BUILD_DATE;
	}
}
