/*
 * Each helper loads a class by name with Class.forName and then creates an instance, reads a field
 * or calls a method through it. Callers see no checked exceptions, and the caught exception stays
 * attached as the cause.
 */
package com.teamcenter.net.commservice.util;

import java.lang.reflect.Method;

/**
 * Reaches classes, fields and methods by name, for platform classes that may be absent.
 * Each failure is thrown as an IllegalStateException naming what was looked for.
 */
public final class ReflectionUtils
{
    private ReflectionUtils() {}

    public static Object getClassInstance(String className)
    {
        try
        {
            // Needs an accessible no-argument constructor; an exception thrown by the constructor
            // itself also ends up here, wrapped first in InvocationTargetException.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot create an instance of " + className, e);
        }
    }

    public static Object readField(String className, String fieldName, Object target)
    {
        try
        {
            // getField finds only public fields, inherited ones included; for a static field the
            // target is ignored.
            return Class.forName(className).getField(fieldName).get(target);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read " + className + "." + fieldName, e);
        }
    }

    public static Method getMethodInstance(String className, String methodName, Class<?>... parameterTypes)
    {
        try
        {
            // Finds only public methods, inherited ones included, whose parameter types match
            // exactly.
            return Class.forName(className).getMethod(methodName, parameterTypes);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot find " + className + "." + methodName, e);
        }
    }

    public static Object invokeMethod(Method method, Object target, Object[] args)
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot invoke " + method.getName(), e);
        }
    }
}
