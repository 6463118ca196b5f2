/*
 * Returns texts from a resource bundle found by its path, keeping one loaded bundle and the locale
 * it belongs to. getMessage with a locale reloads the bundle only when that locale differs from
 * the cached one, and later calls without a locale use whichever bundle was loaded last. The
 * substitution variants replace %1, %2 and so on with the array elements.
 */
package com.teamcenter.net.tcserverproxy.client;

import java.util.Locale;
import java.util.ResourceBundle;

public class LocaleMessageHandler
{
    private  ResourceBundle rbLabel;
    private  String rbPath;
    private  Locale currentLocale;

    public LocaleMessageHandler(String path)
    {
        rbLabel = ResourceBundle.getBundle(path);
        rbPath = path;
        currentLocale = Locale.US;  // en_US
    }

    public  String getMessage( String key, Locale locale)
    {
        if( locale != null)
        {
            if ( !locale.equals(currentLocale) )
            {
                rbLabel = ResourceBundle.getBundle( rbPath, locale );
                currentLocale = locale;
            }
        }

        return rbLabel.getString(key);
    }

    public String getMessage( String key )
    {
        return rbLabel.getString(key);
    }

    public String getMessage(String key, String[] substitutions)
    {
        String msg = getMessage(key);
        if ((substitutions == null) || (msg == null))
        {
            return msg;
        }

        // Replaces from the highest number down so %1 cannot match inside %10: with ten
        // substitutions, %10 is replaced before %1 is.
        for (int i = substitutions.length; i >= 1; i--)
        {
            msg = msg.replace("%" + i, substitutions[i - 1]);
        }

        return msg;
    }

    public String getMessage(String key, String[] substitutions, Locale locale)
    {
        String msg = getMessage(key,locale);
        if ((substitutions == null) || (msg == null))
        {
            return msg;
        }

        for (int i = substitutions.length; i >= 1; i--)
        {
            msg = msg.replace("%" + i, substitutions[i - 1]);
        }

        return msg;
    }


}
