/*
 * Adds a per-thread correlation ID to every message this logger writes. setCorrelationID stores
 * the ID in a static ThreadLocal shared by all instances. Each logging override reads it through
 * getCorrelationID and passes it as an extra argument to the parent method of the same name. A
 * thread that never set an ID logs "None".
 */
package com.teamcenter.net.commservice.util;

import com.teamcenter.mld.logging.Log;

/**
 * The TCCSMLDLog class extends {@code Log} class.
 * It associates some info with a thread
 * Helper class that gets correlation ID for every request and adds it to every log statement.
 *
 */

public class TCCSMLDLog extends Log {

    /**
     * Each thread sees only its own value, and a value stays on the thread until it is set again.
     */
    private static ThreadLocal correlationIdHolder = new ThreadLocal();

    public TCCSMLDLog(String category, String fileName, String loggerName) {
        super(category, fileName, loggerName);
    }

    public TCCSMLDLog(Class c) {
        super(c);
    }

    public TCCSMLDLog(Package pack) {
        super(pack);
    }

    public TCCSMLDLog(String pack) {
        super(pack);
    }

    /**
     * Static, so it applies to every logger instance, but only on the calling thread.
     */
    public static void setCorrelationID(String cid) {
        correlationIdHolder.set(cid);
    }

    /**
     * On a thread with no ID, this stores "None" and returns it, so later calls on that thread
     * also return "None" until setCorrelationID is called.
     */
    public String getCorrelationID() {
        if (correlationIdHolder.get() == null) {
            setCorrelationID("None");
        }
        return (String) correlationIdHolder.get();
    }

    @Override
    public void debug(String str) {
        super.debug(str, getCorrelationID());
    }

    @Override
    public void info(String str) {
        super.info(str, getCorrelationID());
    }

    @Override
    public void warn(String str) {
        super.warn(str, getCorrelationID());
    }

    @Override
    public void error(String str) {
        super.error(str, getCorrelationID());
    }

    public void fatal(String str) {
        super.fatal(str, getCorrelationID());
    }

    @Override
    public void warn(String str, Throwable e) {
        super.warn(str, e, getCorrelationID());
    }

    @Override
    public void error(String str, Throwable e) {
        super.error(str, e, getCorrelationID());
    }

    public void fatal(String str, Throwable e) {
        super.fatal(str, e, getCorrelationID());
    }

    public void warn(Object obj) {
        super.warn(obj, getCorrelationID());
    }

    public void debug(Object obj) {
        super.debug(obj, getCorrelationID());
    }

    public void info(Object obj) {
        super.info(obj, getCorrelationID());
    }

    public void fatal(Object obj) {
        super.fatal(obj, getCorrelationID());
    }

    public void error(Object obj) {
        super.error(obj, getCorrelationID());
    }

    /**
     * The level i is passed to the parent unchanged.
     */
    public void log(int i, String str) {
        super.log(i, str, getCorrelationID());
    }

    public void log(int i, Throwable e) {
        super.log(i, e, getCorrelationID());
    }
}
