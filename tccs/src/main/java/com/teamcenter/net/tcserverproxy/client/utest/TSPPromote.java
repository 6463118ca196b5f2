/*
 * Command-line driver for the TSP utests. main reads positional arguments and then system
 * properties into static fields, runs either the BasicEndToEnd sequence or the Stress thread pool,
 * and prints whether it succeeded. After a known test case ends, whether normally or by exception,
 * it runs the tspstat utility with -kill unless the kill_tccs property turned that off. The static
 * fields are set before any test runs and only read afterwards.
 */
package com.teamcenter.net.tcserverproxy.client.utest;

import java.io.IOException;
import java.util.Locale;

public class TSPPromote
{
    /**
     * Variable names for tspstat utility
     */
    static final String SHELL_TSPSTAT_UTIL   = "tspstat";
    static final String SHELL_TSPSTAT_UTIL64   = "tspstat64";
    
    /**
     * Variable names for testing
     */
    static final String NAME_BASICENDTOEND = "BasicEndToEnd";
    static final String NAME_STRESS        = "Stress";
    
    /**
     * System property keys
     */
    static final String KEY_OS_64BIT  = "os_64bit";
    static final String KEY_KILL_TCCS = "kill_tccs";
    static final String KEY_TESTUSER  = "testuser";
    static final String KEY_TESTPASSWORD = "testpassword";
    
    /**
     * Arguments that can be specified by end-user
     */
    private static boolean os_64bit = false;
    /**
     * Defaults to true, so tspstat -kill runs after a test unless kill_tccs says otherwise.
     */
    private static boolean kill_tccs = true;
    private static String auth_user = "dummyuser";
    private static String auth_password = "123";
    private static String testcase_name = NAME_BASICENDTOEND;
    /**
     * Set from the second argument and only displayed by showInfoBeforeTesting.
     */
    private static String runtime_cfg = "utest";
    private static String env_name = "default";
    private static String testcase_cfgfile = "default.properties";
    /**
     * Fifth argument; sets how many Stress workers are created.
     */
    private static int thread_count = 10;
    
    /**
     * Test status
     */
    private static boolean result = true;
    
    /**
     * Runs the test case named by the first argument.
     * 
     * @param args
     */
    public static void main(String[] args) {

        // With fewer than two arguments only the help is printed; no test runs and tspstat is not
        // called.
        if(args.length<=1)
        {
            TSPPromote.displayHelp();
            return;
        }
        
        TSPPromote.processArguments(args);
        // JVM properties are read after the positional arguments. The two sources set different
        // fields, so neither overrides the other.
        TSPPromote.processJVMArguments();
        
        boolean tidyup = true;
        
        try
        {
            if(testcase_name.equalsIgnoreCase(TSPPromote.NAME_BASICENDTOEND))
            {
                TSPPromote.testBasicEndToEnd();
            }
            else if(testcase_name.equalsIgnoreCase(TSPPromote.NAME_STRESS))
            {
                TSPPromote.testStress();
            }
            else
            {
                // An unknown test name also skips the tspstat kill, because no test ran.
                tidyup = false;
                TSPPromote.displayHelp();
            }
        }
        catch(Exception e)
        {
            // Exceptions from the test are only printed; the kill step below still runs.
            e.printStackTrace();
        }
        
        if(tidyup)
        {
            /**
             * Shutdown TCCS and cleaning up before exiting.
             */
            if(TSPPromote.kill_tccs) {
                try {
                    TSPPromote.doTspstat("kill");
                }
                catch(IOException e) {
                    System.out.println("We have problem shutting down TCCS, please review the following stack trace for detail.");
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * Provide a quick reference
     * 
     */
    public static void displayHelp() { 
        System.out.println("Usage: TSPTest {testcase_name} {tccs_config} {env_name} (testcase_cfgfile} {thread_count)");
        System.out.println("\ttestcase_name - Mandated value that specifies the testcase to run.");
        System.out.println("\ttccs_config - Optional. The TCCS_CONFIG under which the test runs. Default to \"utest\".");
        System.out.println("\tenv_name - Optional. The TSP environment name. Default to \"default\".");
        System.out.println("\ttestcase_cfgfile - Optional. The TSP request property file. Default to \"default.properties\".");
        System.out.println("\tthread_count - Optional. The number of worker threads that the testcase may wish to spawn. Default to 10.");
    }
    
    /**
     * Process optional arguments from JVM
     * 
     */
    public static void processJVMArguments() {
        String tempStr = System.getProperty(TSPPromote.KEY_KILL_TCCS);
        // Any non-empty value other than true, in any letter case, sets the flag false; an unset
        // property keeps the default.
        if(tempStr!=null && tempStr.length()>0) {
            if(tempStr.toLowerCase(Locale.getDefault()).equals("true"))
                TSPPromote.kill_tccs = true;
            else
                TSPPromote.kill_tccs = false;
        }
        
        tempStr = System.getProperty(TSPPromote.KEY_OS_64BIT);
        if(tempStr!=null && tempStr.length()>0) {
            if(tempStr.toLowerCase(Locale.getDefault()).equals("true"))
                TSPPromote.os_64bit = true;
            else
                TSPPromote.os_64bit = false;
        }

        tempStr = System.getProperty(TSPPromote.KEY_TESTUSER);
        // User and password replace the defaults only when non-empty.
        if(tempStr!=null && tempStr.length()>0) 
            TSPPromote.auth_user = tempStr;

        tempStr = System.getProperty(TSPPromote.KEY_TESTPASSWORD);
        if(tempStr!=null && tempStr.length()>0) 
            TSPPromote.auth_password = tempStr;
    }
    
    /**
     * Process a argument array
     * 
     * @param args The argument array to process
     */
    public static void processArguments(String[] args) {
        /*
         * Parse command line arguments 
         */
        int i;
        for ( i = 0; i < args.length; i++ ) {
            switch (i) {
            case 0:
                TSPPromote.testcase_name = args[i];
                break;
            case 1:
                TSPPromote.runtime_cfg = args[i];
                break;
            case 2:
                TSPPromote.env_name = args[i];
                break;
            case 3:
                TSPPromote.testcase_cfgfile = args[i];
                break;
            case 4:
                // A non-numeric fifth argument throws NumberFormatException out of main before any
                // test starts, because argument parsing sits outside the try block.
                TSPPromote.thread_count = Integer.parseInt(args[i]);
                break;
            // Arguments after the fifth are ignored.
            default:
                break;
            }
        }
    }
    
    /**
     * This is simply a wrapper for TSP statistics utility program
     * 
     * @param option Option passed to the utility program
     * @throws IOException
     */
    public static void doTspstat(String option) throws IOException {
        System.out.println("Run tspstat utility with option " + option + ".");
        if(os_64bit) {
            // The process is started without waiting for it or reading its output, so the
            // following message is printed once the launch returns.
            Runtime.getRuntime().exec(TSPPromote.SHELL_TSPSTAT_UTIL64 + " -" + option);
        }
        else {
            Runtime.getRuntime().exec(TSPPromote.SHELL_TSPSTAT_UTIL + " -" + option);
        }
        System.out.println("Finish running tspstat utility.");
    }
    
    /**
     * Show information that will be used in testing
     * 
     */
    public static void showInfoBeforeTesting()  {
        System.out.println("Conditions before running the test:");
        System.out.println("\tTestcase Name: " + testcase_name);
        System.out.println("\tTCCS_CONFIG: " + runtime_cfg);
        System.out.println("\tEnviornment Name: " + env_name);
        System.out.println("\tTest CFG File: " + testcase_cfgfile);
        System.out.println("\tWorker Thread Count: " + thread_count);
        System.out.println("\tKILL_TCCS: " + kill_tccs);
    }
    
    /**
     * Display if the test is successful or not
     * 
     */
    public static void tellResult(boolean result) {
        if(result) {
            System.out.println("*** The test is successful!");
        }
        else {
            System.out.println("*** The test is failed!");
        }
    }
    
    /**
     * This is simply a wrapper for BasicEndToEnd test
     * 
     * @throws Exception
     */
    public static void testBasicEndToEnd() throws Exception {
        System.out.println("------------- " + TSPPromote.NAME_BASICENDTOEND + " (start) ---------------");
        TSPPromote.showInfoBeforeTesting();

        // Runs one executeRequest sequence in the calling thread; its exceptions propagate to
        // main.
        boolean result = TSPClient.executeRequest(TSPPromote.env_name, TSPPromote.testcase_cfgfile);
        
        tellResult(result);
        
        System.out.println("------------- " + TSPPromote.NAME_BASICENDTOEND + " (finish) ---------------");
    }
    
    /**
     * This is simply a wrapper for Stress test
     * 
     * @throws Exception
     */
    public static void testStress() throws Exception {
        System.out.println("------------- Stress (start) ---------------");
        TSPPromote.showInfoBeforeTesting();
        
        // thread_count must be at least 1 because thread 0 is started unconditionally; with 0,
        // that index throws ArrayIndexOutOfBoundsException.
        WorkerThread[] threads = new WorkerThread[TSPPromote.thread_count];
        for (int i=0; i < TSPPromote.thread_count; i++) {
            threads[i] = new WorkerThread(TSPPromote.env_name, TSPPromote.testcase_cfgfile);
        }

        /**
         * Start thread 0 alone and wait two seconds before starting the others.
         */
        threads[0].start();
        Thread.sleep(2000);

        /**
         * Start the rest of worker threads
         */
        for (int j = 1; j < threads.length; j++) {
            threads[j].start();
        }

        System.out.println("\t" + threads.length + " threads are running now!");
        
        boolean result = true;
        // Every thread is joined, and a false result from any of them marks the run failed. A
        // thread that threw keeps its result false, so it fails the run too, and its trace is
        // printed without stopping the loop.
        for (int i = 0; i < threads.length; i++) {
            threads[i].join();
            if(!threads[i].getResult())
                result = false;
            if (threads[i].getError() != null) {
                System.out.println("\t!!!! Exception occured: " + TSPTestUtil.getStackTrace(threads[i].getError()));
            }
        }
        
        tellResult(result);
        
        System.out.println("------------- Stress (finish) ---------------");
    }
}
