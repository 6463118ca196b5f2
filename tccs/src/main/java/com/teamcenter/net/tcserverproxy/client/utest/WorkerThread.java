/*
 * Thread that runs one TSPClient.executeRequest sequence and keeps its boolean result or any
 * Throwable, for callers to read after join.
 */
package com.teamcenter.net.tcserverproxy.client.utest;

public class WorkerThread extends Thread {

    private Throwable throwable;
    private String    myEnv;
    private String    myPfileName;
    private boolean   result = false;

    public WorkerThread(String env, String pFileName) {
        this.myEnv = env;
        this.myPfileName = pFileName;
    }
    
    @Override
    public void run() {
    	try {
        	result = TSPClient.executeRequest(myEnv, myPfileName);
    	}
        catch (Throwable t) {
            // Catching Throwable keeps a failure from ending the thread unrecorded; result stays
            // false.
            throwable = t;
        }

    }

    public boolean getResult() {
        return result;
    }
    
    public Throwable getError() {
        return throwable;
    }
}
