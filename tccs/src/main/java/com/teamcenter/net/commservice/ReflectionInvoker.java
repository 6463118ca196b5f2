package com.teamcenter.net.commservice;

import com.teamcenter.net.commservice.util.ExceptionCauseFinder;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

/**
 * Calls static methods of classes that may not be installed, such as the apps' init methods and
 * the version classes. A class or method that is missing, or a call that throws, is logged and
 * gives null.
 */
public final class ReflectionInvoker
{
    private static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(ReflectionInvoker.class);

    private ReflectionInvoker() {}

    public static Object callStaticMethodByReflection(String className, String methodName, Class<?>[] argClasses, Object[] args)
    {
        try
        {
            return Class.forName(className).getMethod(methodName, argClasses).invoke(null, args);
        }
        catch (Throwable t)
        {
            if (TCCS_LOGGER.isWarn())
            {
                TCCS_LOGGER.warn("Calling " + className + "." + methodName + " failed: " + ExceptionCauseFinder.describeCause(t));
            }
            return null;
        }
    }
}
