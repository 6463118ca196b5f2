/*
 * Every public call goes through the private log method. It clamps the level to 0..5 so that
 * LEVELS, whose index 0 repeats FINE, always has an entry. It adds the correlation id to the
 * message only after isLoggable passes.
 */
package com.teamcenter.mld.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the outside leveled logging library: hands every call on to java.util.logging,
 * with the correlation id in front of the message. Levels map as debug=FINE, info=INFO,
 * warn=WARNING, error and fatal=SEVERE. Only the members that the comm service calls are here.
 */
public class Log
{
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int FATAL = 5;

    private static final Level[] LEVELS = { Level.FINE, Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE, Level.SEVERE };

    private final Logger logger;

    public Log(String category, String fileName, String loggerName)
    {
        this(loggerName != null ? loggerName : category);
    }

    public Log(Class c)
    {
        this(c.getName());
    }

    public Log(Package pack)
    {
        this(pack.getName());
    }

    public Log(String pack)
    {
        logger = Logger.getLogger(pack);
    }

    public boolean isDebug() { return logger.isLoggable(Level.FINE); }
    public boolean isInfo() { return logger.isLoggable(Level.INFO); }
    public boolean isWarn() { return logger.isLoggable(Level.WARNING); }
    public boolean isError() { return logger.isLoggable(Level.SEVERE); }
    public boolean isFatal() { return logger.isLoggable(Level.SEVERE); }

    public void debug(String str) { log(DEBUG, str, null, null); }
    public void info(String str) { log(INFO, str, null, null); }
    public void warn(String str) { log(WARN, str, null, null); }
    public void error(String str) { log(ERROR, str, null, null); }
    public void warn(String str, Throwable e) { log(WARN, str, e, null); }
    public void error(String str, Throwable e) { log(ERROR, str, e, null); }

    public void debug(Object obj, String cid) { log(DEBUG, String.valueOf(obj), null, cid); }
    public void info(Object obj, String cid) { log(INFO, String.valueOf(obj), null, cid); }
    public void warn(Object obj, String cid) { log(WARN, String.valueOf(obj), null, cid); }
    public void error(Object obj, String cid) { log(ERROR, String.valueOf(obj), null, cid); }
    public void fatal(Object obj, String cid) { log(FATAL, String.valueOf(obj), null, cid); }
    public void warn(String str, Throwable e, String cid) { log(WARN, str, e, cid); }
    public void error(String str, Throwable e, String cid) { log(ERROR, str, e, cid); }
    public void fatal(String str, Throwable e, String cid) { log(FATAL, str, e, cid); }
    public void log(int level, String str, String cid) { log(level, str, null, cid); }
    public void log(int level, Throwable e, String cid) { log(level, String.valueOf(e), e, cid); }

    private void log(int level, String str, Throwable e, String cid)
    {
        Level julLevel = LEVELS[Math.max(0, Math.min(level, FATAL))];
        if (logger.isLoggable(julLevel))
        {
            logger.log(julLevel, cid == null ? str : "[" + cid + "] " + str, e);
        }
    }
}
