package com.teamcenter.net.commservice.util;

import java.util.Locale;

/**
 * The OSUtil file Provides utility methods for OS types.
 * It includes methods for checking supported Windows and Mac os
 *
 */

public final class OSUtil
{

    /**
     * Windows versions that are supported by this framework
     *
     */
    public static enum WinOSType
    {
        UnSupported, WinNT, WinVista, Win7, Windows, Win2008, Win10
    }


    /**
     * Default private constructor
     */
    private OSUtil()
    {
    }

    /**
     * Determines which version of Windows the JVM is running on.
     *
     * @return WINOSType - version of windows OS.
     */
    public static WinOSType determineWinOS()
    {
        // Stays UnSupported when no check below matches, including on any OS that is not Windows.
        WinOSType wos = WinOSType.UnSupported;
        // Lowercasing makes every match below case-insensitive, so the search strings must stay
        // lowercase.
        String opSystem = System.getProperty("os.name").toLowerCase(Locale.getDefault());
        // This check runs first, so any name containing "nt" becomes WinNT before the later checks
        // are reached. Keep new patterns clear of that substring or place them above.
        if (opSystem.indexOf("nt") > -1 || opSystem.indexOf("windows 2000") > -1 || opSystem.indexOf("windows xp") > -1
                || opSystem.indexOf("windows 2003") > -1)
        {
            wos = WinOSType.WinNT;
        }
        else
        {
            if (opSystem.indexOf("vista") > -1)
            {
                wos = WinOSType.WinVista;
            }
            else if (opSystem.indexOf("windows 7") > -1)
            {
                wos = WinOSType.Win7;
            }
            else if (opSystem.indexOf("windows server 2008") > -1)
            {
                wos = WinOSType.Win2008;
            }
            else if (opSystem.indexOf("windows 10") > -1)
            {
                wos = WinOSType.Win10;
            }

        }
        return wos;

    }

    /**
     * API to check if the underlying OS is Windows
     * @return true if OS is Windows, false otherwise
     */
    public static boolean isWindowsOS() {
        String os = System.getProperty("os.name").toLowerCase(Locale.getDefault());
        // The name is lowercased first, so "Windows 10" and "WINDOWS" both pass.
        if (os != null && os.startsWith("windows")) {
            return true;
        }
        return false;
    }

    /**
     * API to check if the underlying OS is Mac OS X
     * @return true if OS is Mac OS X, false otherwise
     */
    public static boolean isMacOS() {
        String os = System.getProperty("os.name").toLowerCase(Locale.getDefault());
        // Only the start of the name is checked, so any name beginning "mac" counts as Mac.
        if (os != null && os.startsWith("mac")) {
            return true;
        }
        return false;
    }


}
