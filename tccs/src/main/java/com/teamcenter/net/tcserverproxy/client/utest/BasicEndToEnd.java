/*
 * JUnit 3 test that runs one TSP request sequence through TSPClient.executeRequest and fails on a
 * false result or on any exception. The environment and request property file come from the env
 * and utestcfg system properties, falling back to "default" and "default.properties". main runs
 * the test through the text runner.
 */
package com.teamcenter.net.tcserverproxy.client.utest;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class BasicEndToEnd extends TestCase {

    public BasicEndToEnd(String string) {
        super(string);
    }

    public void testEndToEnd() {

        String env = System.getProperty("env");
        String cfgFile = System.getProperty("utestcfg");
        
        if (env == null)
            env = "default";
        
        if (cfgFile == null)
            cfgFile = "default.properties";

        try {    
            boolean success = TSPClient.executeRequest(env, cfgFile);
            if(!success)
                fail("\n!!!! Test case failed due to false response.");
        } catch (Exception e) {
            // The stack trace is appended so the failure message shows where the exception arose.
            fail("\n!!!! Exception occured: " + e.getMessage()+"\n\n"+TSPTestUtil.getStackTrace(e));
        }
    }

    public static void main(String[] args) {
    	String[] name = new String[] { BasicEndToEnd.class.getName() };
        TestRunner.main(name);
    }

    public static Test suite() {
        TestSuite suite = new TestSuite();
        
        suite.addTest(new BasicEndToEnd("testEndToEnd"));
        
        return suite;
    }

}
