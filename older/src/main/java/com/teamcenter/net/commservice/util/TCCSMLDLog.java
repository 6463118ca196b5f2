package com.teamcenter.net.commservice.util;

import com.teamcenter.mld.logging.Log;

/**
 * This tool is intended to wrap Teamcenter logging. It will automate
 * the sending of a correlation ID with all log messages.
 * 
 * If you care about printing Exception's with stack traces, use the
 * warn(), error(), fatal() and log() methods that take an Exception
 * instead of a String
 * 
 * IF you log Exceptions and just pass the Exception.toString(), the
 * stack trace will be lost!
 * 
 *
 */
public class TCCSMLDLog extends Log {

	/**
	 * Holds one correlation ID per thread, so concurrent requests tag only their own log lines. A
	 * value stays on its thread until replaced, so a reused thread keeps the last ID set on it.
	 */
	private static ThreadLocal correlationIdHolder = new ThreadLocal();

	public TCCSMLDLog(String category, String fileName, String loggerName) {
		super(category,fileName,loggerName);
	}

	public TCCSMLDLog(Class clazz) {
		super(clazz);
	}

	public TCCSMLDLog(Package pkg) {
		super(pkg);
	}

	public TCCSMLDLog(String pkgName) {
		super(pkgName);
	}

	/**
	 * This is static, so it affects every instance of this logger on the calling thread. Passing
	 * null makes the next getCorrelationID store "None".
	 */
	public static void setCorrelationID(String correlationId){
		correlationIdHolder.set(correlationId);
	}

	/**
	 * Never returns null. A thread with no ID gets "None", which is then stored for that thread.
	 */
	public String getCorrelationID(){
		if(correlationIdHolder.get()==null)
			setCorrelationID("None");
		return (String)correlationIdHolder.get();
	}

	public void debug(String msg){
		super.debug(msg, getCorrelationID());
	}

	public void info(String msg){
		super.info(msg, getCorrelationID());
	}

	public void warn(String msg){
		super.warn(msg, getCorrelationID());
	}

	public void error(String msg){
		super.error(msg, getCorrelationID());
	}

	public void fatal(String msg){
		super.fatal(msg, getCorrelationID());
	}

	public void warn(String msg, Exception e){
		super.warn(msg, e, getCorrelationID());
	}

	public void error(String msg, Exception e){
		super.error(msg, e, getCorrelationID());
	}

	public void fatal(String msg, Exception e){
		super.fatal(msg, e, getCorrelationID());
	}

	public void warn(Object msg){
		super.warn(msg, getCorrelationID());
	}

	public void debug(Object msg){
		super.debug(msg, getCorrelationID());
	}

	public void info(Object msg){
		super.info(msg, getCorrelationID());
	}

	public void fatal(Object msg){
		super.fatal(msg, getCorrelationID());
	}

	public void error(Object msg){
		super.error(msg, getCorrelationID());
	}

	public void log(int level, String msg){
		super.log(level, msg, getCorrelationID());
	}

	public void log(int level, Exception e){
		super.log(level, e, getCorrelationID());
	}


}
