/*
 * JUnit 3 stress test that starts a number of WorkerThread instances together, each running a full
 * TSPClient.executeRequest sequence, then joins them and fails if any of them recorded a
 * Throwable. Environment, property file and thread count come from system properties, defaulting
 * to stress01, stress01.properties and NUM_THREADS.
 */
package com.teamcenter.net.tcserverproxy.client.utest;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class Stress extends TestCase {

    public static final int NUM_THREADS = 10;

    public Stress(String string) {
        super(string);
    }

    public void testGeneralDurability() throws Exception {
        
        String env = System.getProperty("env");
        String cfgFile = System.getProperty("utestcfg");
        String numOfThreads = System.getProperty("threadcount");
        
        if (env == null)
            env = "stress01";
        
        if (cfgFile == null)
            cfgFile = "stress01.properties";
        
        int numThreads;
        if(numOfThreads==null)
        	numThreads = NUM_THREADS;
        else
        	numThreads = Integer.valueOf(numOfThreads).intValue();
        
        WorkerThread[] threads = new WorkerThread[numThreads];
        for (int i=0; i < numThreads; i++) {
            threads[i] = new WorkerThread(env, cfgFile);
        }

        for (int j = 0; j < threads.length; j++) {
            threads[j].start();
        }

        // Threads are joined in array order and the test fails at the first one holding an error;
        // join makes the error that thread recorded visible here.
        for (int i = 0; i < threads.length; i++) {
            threads[i].join();
            Throwable e = threads[i].getError();
            if (threads[i].getError() != null) {
                threads[i].getError().printStackTrace();
                fail("\n!!!! Exception occured: " + e.getMessage()+TSPTestUtil.getStackTrace(threads[i].getError()));
            }
        }
    }

    public static void main(String[] args) {
    	String[] name = new String[] { Stress.class.getName() };
        TestRunner.main(name);
    }

    public static Test suite() {
        TestSuite suite = new TestSuite();

        suite.addTest(new Stress("testGeneralDurability"));

        return suite;
    }

}
