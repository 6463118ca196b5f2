package com.teamcenter.net.startup;

import com.teamcenter.net.tsptest.helper.EnvMgr;
import com.teamcenter.net.tsptest.helper.RuntimeCfgAgent;
import com.teamcenter.net.tsptest.helper.TCCSLauncher;

import java.io.IOException;

import junit.framework.TestCase;

/**
 * Each test restarts TCCS under a different JRE64_HOME and JRE_HOME setup and judges the start by
 * the restart exit status, where 0 means started.
 */
public class StartupTest extends TestCase {

	private static String NONSENSE_JRE64_HOME = "nonsense_JRE64_Home";
	private static String NONSENSE_JRE_HOME = "nonsense_JRE_Home";
	private static int BETWEEN_TESTCASE_DELAY = 3000;

	private EnvMgr  envMgr = null;
	private TCCSLauncher tccsLauncher = null;
	// A marker to indicate if static test should run or not.
	private boolean bJRE64HomeSet = true;
	private boolean bJREHomeSet = true;
	/**
	 * Read during field initialization, before the constructor body runs; a value that is only
	 * whitespace counts as unset, just like a missing one.
	 */
	private String strJRE64HomeEnv = System.getenv("JRE64_HOME");
	private String strJREHomeEnv = null;
	
	public StartupTest(String name) throws IOException {
		super(name);
		if (strJRE64HomeEnv == null || strJRE64HomeEnv.trim().isEmpty()) {
			bJRE64HomeSet = false;
		}
		strJREHomeEnv = System.getenv("JRE_HOME");
		if (strJREHomeEnv == null || strJREHomeEnv.trim().isEmpty()) {
			bJREHomeSet = false;
		}
	}

	protected void setUp() throws Exception {
		System.out.println("\n---------- Begin " + getName() + " ----------");
		
		// Rebuilt before every test, and JAVA_HOME is cleared, so each scenario starts without it.
		envMgr = new EnvMgr(null, null, null, null, null, null);
        tccsLauncher = new TCCSLauncher(
            envMgr.getJavaHome(), 
            envMgr.getTccsHome(),
            envMgr.getTccsConfig()
        );
        RuntimeCfgAgent.setRuntimeCfg(envMgr);
        
        tccsLauncher.reviseEnv("JAVA_HOME", null);
	
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
		System.out.println("---------- End " + getName() + " ----------\n");
	}

	/**
	 * Passes without checking anything when JRE64_HOME is absent or blank.
	 */
	public void testGoodJRE64Launch() throws IOException {
		// Runs only with a JRE64_HOME set in the environment.
		if (bJRE64HomeSet) {
			assertTrue("JRE64_HOME is set yet TCCS failed to start.", (tccsLauncher.statCommand("-restart")==0));
			// Every restart is followed by a delay, a kill and another delay, so the next start
			// begins from a stopped service.
			TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;	
			tccsLauncher.statCommand("-kill");
			TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
			// Set JRE_HOME to nonsense_JRE_Home.
			if (bJREHomeSet) {
				tccsLauncher.reviseEnv("JRE_HOME", NONSENSE_JRE_HOME);
				// JRE64_HOME must still win with an invalid JRE_HOME and also with JRE_HOME
				// removed.
				assertTrue("JRE64_HOME is set (with invalid JRE_HOME set) yet TCCS failed to start.", (tccsLauncher.statCommand("-restart")==0));
				TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY);
				tccsLauncher.statCommand("-kill");
				TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
				// Reset JRE_HOME (to null).
				tccsLauncher.reviseEnv("JRE_HOME", null);
				assertTrue("JRE64_HOME is set (with no JRE_HOME set) yet TCCS failed to start.", (tccsLauncher.statCommand("-restart")==0));
				TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY);
				tccsLauncher.statCommand("-kill");
				TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
			}
		}
	}
	
	public void testGoodJRELaunch() throws IOException {
		if (bJREHomeSet) {
			// Disable JRE64_HOME.
			tccsLauncher.reviseEnv("JRE64_HOME", null);
			assertTrue("JRE_HOME is set yet TCCS failed to start.", (tccsLauncher.statCommand("-restart")==0));
			TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY);
			tccsLauncher.statCommand("-kill");
			TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
		}
	}
	
	/**
	 * Runs unconditionally, because the nonsense path must fail whether or not a real JRE64_HOME
	 * exists.
	 */
	public void testInvalidJRE64Launch() throws IOException
	{
		// This scenario does not require bJRE64HomeSet to be true.
		// First revise JRE64_HOME.
		tccsLauncher.reviseEnv("JRE64_HOME", NONSENSE_JRE64_HOME);
		assertFalse("A invalid JRE64_HOME should've failed the TCCS startup.", (tccsLauncher.statCommand("-restart")==0));
		TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY);
		// TCCS might have started (even if it failed to call the actual service, and then failed.
		tccsLauncher.statCommand("-kill") ;
		TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
	}
	
	public void testInvalidJRELaunch() throws IOException
	{
		// Unset JRE64_HOME.
		tccsLauncher.reviseEnv("JRE64_HOME", null);
		// Set JRE_HOME to invalid value.
		tccsLauncher.reviseEnv("JRE_HOME", NONSENSE_JRE_HOME);
		assertFalse("A invalid JRE_HOME should've failed the TCCS startup.", (tccsLauncher.statCommand("-restart")==0));
		TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
		// TCCS might have started (even if it failed to call the actual service, and then failed.
		tccsLauncher.statCommand("-kill") ;
		TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
	}

	public void testUnsetJREXLaunch() throws IOException
	{
		// Unset JRE64_HOME.
		tccsLauncher.reviseEnv("JRE64_HOME", null);
		// Set JRE_HOME to (null).
		tccsLauncher.reviseEnv("JRE_HOME", null);
		// With JAVA_HOME also cleared in setUp, none of the three variables is set here.
		assertFalse("Unset JRE64_HOME and JRE_HOME should've failed the TCCS startup.", (tccsLauncher.statCommand("-restart")==0));
		TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
		// TCCS might have started (even if it failed to call the actual service, and then failed.
		tccsLauncher.statCommand("-kill") ;
		TCCSLauncher.sleep(BETWEEN_TESTCASE_DELAY) ;
	}
}
