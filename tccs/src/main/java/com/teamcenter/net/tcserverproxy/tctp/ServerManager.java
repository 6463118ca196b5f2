/*
 * Starts local tcserver processes through a platform start script and tracks each one by
 * discriminator, stopping or checking it later with operating system commands. startTcServer
 * launches the script with a pipe name, then readServerLogFile polls a per-user log file in the
 * home directory for the line "<pipeName> <pid>" and records it in serverMap. shutDownTcServer
 * maps a session id through sessionMap to a discriminator and kills the recorded PID, while
 * shutDownTcServers kills every recorded PID. isServerAlive asks the OS whether the PID still
 * exists and drops the entry when it cannot confirm it. All tracking state is static, so the
 * singleton instance carries none of it.
 */
package com.teamcenter.net.tcserverproxy.tctp;

import com.teamcenter.net.commservice.Environment;
import com.teamcenter.net.commservice.util.OSUtil;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerManager
{
	/**
	 * Volatile so the unlocked read in getInstance sees a fully built object once createInstance
	 * has published it.
	 */
	private static volatile ServerManager instance = null;
    private static final String TCCS_2TIER_SERVER = "TctpTcServer";
    private static final String TCCS_EMPTY_DISCR = "EmptyDiscr";
    private static final String SPACE_CHAR_UNDERSCORE = "_";
    private static final String SPACE_CHAR_SUBSTITUTE = "_";
	/**
	 * Maps a discriminator to a single-entry map of pipe name to PID, for example "Env1_a_b" to
	 * {"TctpTcServer_u_Env1_a_b" = "4242"}. readServerLogFile and waitForPrelaunch fill it; the
	 * shutdown methods and isServerAlive remove entries.
	 */
	static ConcurrentHashMap<String, ConcurrentHashMap<String,String>> serverMap = new ConcurrentHashMap<String, ConcurrentHashMap<String,String>>();
    /**
     * Session id to discriminator; shutDownTcServer reads it to find which server a session used.
     */
    static ConcurrentHashMap<String, String> sessionMap = new ConcurrentHashMap<String, String>(); 
    private static String serverLogFile = null;
    private static Environment preLaunchEnv = null;   
    protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog( ServerManager.class );
    private static boolean preLaunch = false;
    /**
     * Set by startTcServer after its fixed pause; readServerLogFile measures its total wait from
     * this value, including across its own retries.
     */
    private static long startTime = 0;
	/**
	 * 1000 * 120 = 120000 ms, used by both readServerLogFile and waitForPrelaunch.
	 */
	public static final long DEFAULT_MAX_WAIT_TIME = 1000 * 120 ; // 120 seconds;
    private static long maxWaitTime = DEFAULT_MAX_WAIT_TIME;
    
	static {
		String homeEnv = null;
		if(OSUtil.isWindowsOS())
		{
			homeEnv = "USERPROFILE";
		}
		else
		{
			homeEnv = "HOME";			
		}
		// With HOME set to /home/u and user name u this gives /home/u/TCCS_server_u.log; every
		// server started by this user shares the file.
		serverLogFile = System.getenv(homeEnv) + File.separator + "TCCS_server_" +System.getProperty("user.name")+".log";
	}


    /**
     * Synchronized so that threads which all saw null in getInstance still end up with one
     * instance.
     */
    private static synchronized ServerManager createInstance()
    {
        if (instance == null)
        {
            instance = new ServerManager();
        }
        return instance;
    }

    public static ServerManager getInstance()
    {
		// Reading the volatile field once into a local means the lock is taken only while no
		// instance exists yet.
		ServerManager inst = instance;
		if (inst == null)
		{
			inst = createInstance();
		}
		return inst;
    }

	/**
     * Generates the pipe name identifying a locally started tcserver process.
     * @param env The environment used to start the server.
     * @param discr The discriminator; spaces are replaced by underscores.
     * @return The pipename.
     */
	public static String generatePipeName(Environment env, String discr)
	{
		// env is not used, so the name depends only on the user name and discr, which must be
		// non-null. With user u and discr " my disc " the result is "TctpTcServer_u_my_disc";
		// trimming first keeps outer spaces from becoming underscores.
		return TCCS_2TIER_SERVER + "_" + System.getProperty("user.name") + "_" + discr.trim().replaceAll(" ", SPACE_CHAR_SUBSTITUTE);
	}
	
	//Return the internalized present discriminator
	public static String InternalizeDiscriminator(String discr, Environment env)
	{
		String prefix = "";
		if(env!=null)
		{
			prefix = env.getName() + "_" ;
		}
		// A null or empty discr becomes "EmptyDiscr", so a null env and null discr give
		// "EmptyDiscr" and env "Env1" gives "Env1_EmptyDiscr".
		if(discr == null || discr.isEmpty())
			discr = TCCS_EMPTY_DISCR;
		// With env "Env1" and discr "a b" the result is "Env1_a_b"; only plain spaces are
		// replaced, not tabs.
		return (prefix + discr).trim().replaceAll(" ", SPACE_CHAR_SUBSTITUTE);
	}
	
    /**
     * Synchronized so that two starts cannot both miss the serverMap check, and so that they do
     * not clear the shared log file or reset startTime under each other. env must be non-null,
     * because its tcserver service is read below.
     */
    public static synchronized void startTcServer(Environment env, String discr, boolean adjust)
    {
        FileInputStream fis = null;
        String serverID;
        // With adjust true, discr is rewritten before both the pipe name and the serverMap key, so
        // they agree. With env "Env1", discr "a b" and user u: the key is "Env1_a_b" and the pipe
        // "TctpTcServer_u_Env1_a_b". Without adjust, the key stays "a b" and the pipe is
        // "TctpTcServer_u_a_b".
        if (!adjust)
        {
            serverID = ServerManager.generatePipeName(env, discr);
        }
        else
        {
            discr = InternalizeDiscriminator(discr, env);
            serverID = ServerManager.generatePipeName(env, discr);
        }
        boolean found = false;
        // A discriminator already in serverMap means nothing is launched and the caller gets no
        // signal; an entry is added only after the log line was found, so a start still in
        // progress is not seen here.
        if(serverMap != null && serverMap.containsKey(discr))
        {
        	found = true;
        }
        if(!found) // The server is not yet running or being started up.
        {
            // The file is deleted only when no server is recorded. With others running it still
            // holds their lines, and readServerLogFile takes only the line of this server's pipe.
            if (serverMap == null || serverMap.isEmpty())
            {
                File file = new File(serverLogFile);
                if (file.exists())
                {
                    file.delete();
                }
            }
            String tcRoot = env.getService("tcserver").getTcRoot();
            String tcData = env.getService("tcserver").getTcData();
            String charEncoding = env.getService("tcserver").getTcCharEncoding();

            Process p = null;
            try {
                // The script takes its arguments by position: pipe name, root, data directory,
                // character encoding.
                List<String> cmd = new ArrayList<String>();
                if (OSUtil.isWindowsOS())
                    cmd.add(tcRoot+"\\tctpservers\\starttcserver.bat");
                else
                    cmd.add(tcRoot + "/tctpservers/starttcserver.sh");
                cmd.add(serverID);
                cmd.add(tcRoot);
                cmd.add(tcData);
                cmd.add(charEncoding);
                ProcessBuilder builder=new ProcessBuilder(cmd);
                p = builder.start();
                // Both output streams are drained on their own threads so that the child cannot
                // stall on a full pipe buffer.
                StreamLogger errorPrinter = new StreamLogger(p.getErrorStream(),"tcserver");
                StreamLogger outputPrinter = new StreamLogger(p.getInputStream(),"tcserver");
                errorPrinter.start();
                outputPrinter.start();				
                // The fixed 3 s pause comes before startTime is set, so a start can take up to
                // about 3 s plus getMaxWaitTime().
                Thread.sleep(3000);
                startTime = System.currentTimeMillis();
                readServerLogFile(fis, discr, serverID);
            } catch (IOException e) {
                if(TCCS_LOGGER.isError())
                    TCCS_LOGGER.error("Failed to start tcserver");
            } catch (InterruptedException e) {
                if(TCCS_LOGGER.isError())
                    TCCS_LOGGER.error("Failed to start tcserver");
            } finally {
                if(fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        if(TCCS_LOGGER.isError())
                            TCCS_LOGGER.error("Faiied to close tcserver log file");
                    }
            }
        }
    }

    // Reads the last line of the server log file ("<pipeName> <pid>") that names this server's pipe and records it
    // for the discriminator, retrying every second until the line appears or the max wait time has passed.
    private static void readServerLogFile(FileInputStream fis, String discr, String serverID)
    {
        long time = 0;
        String[] vals = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(serverLogFile);
            if (fis != null) {
                reader= new BufferedReader(new InputStreamReader(fis));
                String line = null;
                String logLine = null;
                // Keeps the last matching line, so a newer line for the same pipe wins. The
                // trailing space in the prefix keeps pipe "TctpTcServer_u_a" from matching a line
                // for "TctpTcServer_u_ab".
                while((logLine = reader.readLine()) != null)
                    if(logLine.startsWith(serverID + " "))
                        line = logLine;
                // Until the starting server has written its line, the file is waited for as if it
                // were not there yet.
                if(line == null)
                    throw new FileNotFoundException(serverLogFile);
                // The line "TctpTcServer_u_a_b 4242" splits into {"TctpTcServer_u_a_b", "4242"},
                // stored as pipe to PID under discr and replacing any earlier map for that key.
                vals = line.split(" ");
                ConcurrentHashMap<String, String> id = new ConcurrentHashMap<String, String>();
                id.put(vals[0], vals[1]);
                serverMap.put(discr, id);
            }
        } catch (FileNotFoundException e) {
            // Both a missing file and a missing line arrive here; for example, at 5000 ms elapsed
            // of 120000 the method sleeps 1 s and tries again.
            time = System.currentTimeMillis() - startTime;
            if (time < getMaxWaitTime() ) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    if(TCCS_LOGGER.isError())
                        TCCS_LOGGER.error("Failed to find tcserver log file");
                }
                // Each retry is a recursive call that opens and closes its own stream. At one try
                // per second the depth is about getMaxWaitTime() / 1000, roughly 120 by default.
                // An interrupted sleep still leads to a retry.
                readServerLogFile(fis, discr, serverID);
            } else if(TCCS_LOGGER.isError())
                TCCS_LOGGER.error("Failed to find tcserver log file");
        } catch (IOException e) {
            if(TCCS_LOGGER.isError())
                TCCS_LOGGER.error("Failed to find tcserver log file");
        } finally {
            if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    if(TCCS_LOGGER.isError())
                        TCCS_LOGGER.error("Faiied to close tcserver log file");
                }
        }

    }
    public static void shutDownTcServer(String sessionid)
    {
        String userDiscr = sessionid == null ? null : sessionMap.get(sessionid);
        ConcurrentHashMap<String, String> server = userDiscr == null ? null : serverMap.get(userDiscr);
        if(server == null)
        {
            if(TCCS_LOGGER.isWarn())
            {
            	// Only used for the warning text: "Env1_u_x" splits into three parts, giving "u"
            	// as the user and "x" as the discriminator; fewer than three parts falls back to
            	// the session id message.
            	String[] val = userDiscr == null ? new String[0] : userDiscr.split("_");
            	if(val.length > 2)
            	{
            		String userName = val[1];
            		String externalDiscr = val[val.length - 1];
            		TCCS_LOGGER.warn("No information about server for user " + userName + "with discriminator "+ externalDiscr +" Skipping shut down.");
            	}
            	else
            	{ 
            		TCCS_LOGGER.warn("No information about server with this Session ID: " + sessionid);
            	}                
            }
            return;
        }
        String cmd = null;
        Runtime rt = null;
        Process p = null;
        String PID = null;
        try
        {
            if(OSUtil.isWindowsOS())
            {
                cmd = "cmd /c taskkill /f /pid ";
            }
            else
            {
                cmd = "kill -9 ";
            }
            // Only the first PID is killed, since readServerLogFile stores one pair per
            // discriminator.
            Collection<String> process = server.values();
            if(!process.isEmpty())
            {
                String[] id = process.toArray(new String[0]);
                PID = id[0];
                rt = Runtime.getRuntime();
                // For example "kill -9 4242", or "cmd /c taskkill /f /pid 4242" on Windows;
                // waitFor then blocks until the command has finished.
                p = rt.exec(cmd+PID, null, null);
                StreamLogger errorPrinter = new StreamLogger(p.getErrorStream(),"kill");
                StreamLogger outputPrinter = new StreamLogger(p.getInputStream(),"kill");
                errorPrinter.start();
                outputPrinter.start();				
                p.waitFor();
            }
        }
        catch(InterruptedException e)
        {
            if(TCCS_LOGGER.isError())
                TCCS_LOGGER.error("Failed to shutdown tcserver process " + PID);
        }
        catch(IOException e)
        {
            if(TCCS_LOGGER.isError())
                TCCS_LOGGER.error("Failed to shutdown tcserver process " + PID);
        }
        // The entry is dropped even when the kill command failed; the sessionMap entry is left in
        // place.
        serverMap.remove(userDiscr);
    }

    public static void shutDownTcServers()
    {
        String userDiscr = null;
        // Deleting the shared log first means the next start after a full shutdown reads only
        // fresh lines.
        File file = new File(serverLogFile);
        if(file.exists())
        {
            file.delete();
        }
        // ConcurrentHashMap iteration tolerates removing the current key, so each entry is dropped
        // as soon as its PIDs have been handled.
        for(Map.Entry<String, ConcurrentHashMap<String, String>> entry : serverMap.entrySet())
        {
            userDiscr = entry.getKey();
            ConcurrentHashMap<String, String> server = entry.getValue();
            Collection<String> process = server.values();
            String cmd = "";
            if(OSUtil.isWindowsOS())
            {
                cmd = "cmd /c taskkill /f /pid ";
            }
            else
            {
                cmd = "kill -9 ";
            }
            // Unlike shutDownTcServer, this kills every PID in the inner map, and a failure for
            // one PID does not stop the others.
            for(String PID : process)
            {
                Runtime rt = null;
                Process p = null;
                try
                {
                    rt = Runtime.getRuntime();
                    p = rt.exec(cmd+PID, null, null);
                    StreamLogger errorPrinter = new StreamLogger(p.getErrorStream(),"kill");
                    StreamLogger outputPrinter = new StreamLogger(p.getInputStream(),"kill");
                    errorPrinter.start();
                    outputPrinter.start();					
                    p.waitFor();
                }
                catch(InterruptedException e)
                {
                    if(TCCS_LOGGER.isError())
                        TCCS_LOGGER.error("Unable to kill Tcserver process " +PID);
                }
                catch(IOException e)
                {
                    if(TCCS_LOGGER.isError())
                        TCCS_LOGGER.error("Unable to kill Tcserver process " +PID);
                }

            }
            serverMap.remove(userDiscr);
        }
    }

    public static boolean isServerAlive(String discr)
    {
        String cmd = null;
        Runtime rt  = null;
        Process p = null;
        String PID = null;
        String endString = "";
        if(OSUtil.isWindowsOS())
        {
            // Builds tasklist /FI "PID eq 4242", with endString closing the quote; the Unix form
            // needs no closing text.
            cmd = "tasklist  /FI \"PID eq ";
            endString = "\"";
        }
        else
        {
            // Lists just this PID, for example: ps -o pid= -p 1234.
            cmd = "ps -o pid= -p ";
        }

        ConcurrentHashMap<String, String> server = serverMap.get(discr);
        if(server != null)
        {
            Collection<String> process = server.values();
            if(!process.isEmpty())
            {
                String[] id = process.toArray(new String[0]);
                PID = id[0];
                try
                {
                    rt = Runtime.getRuntime();
                    // Only stderr gets a draining thread; stdout is read after waitFor, once the
                    // process has ended.
                    p = rt.exec(cmd + PID + endString,null,null);
                    StreamLogger errorPrinter = new StreamLogger(p.getErrorStream(),"tcserver");
                    errorPrinter.start();					
                    p.waitFor();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(p.getInputStream())))
                    {
                        String line = "";
                        while((line = reader.readLine())!= null)
                        {
                            // The listing holds only this PID's process, so a line with the PID
                            // text is a match.
                            if(line.contains(PID))
                            {
                                // A confirmed process leaves its entry in serverMap untouched.
                                return true;
                            }
                        }
                    }
                }
                catch(InterruptedException e)
                {
                    if(TCCS_LOGGER.isError())
                        TCCS_LOGGER.error("Unable to check if Tcserver process " +PID+" is alive");
                }
                catch(IOException e)
                {
                    if(TCCS_LOGGER.isError())
                        TCCS_LOGGER.error("Unable to check if Tcserver process " +PID+" is alive");
                }
            }
        }
        // Any other outcome removes the entry: no entry, an empty map, no matching line, or a
        // failed command. A check that fails therefore counts the server as dead.
        serverMap.remove(discr);
        return false;
    }

    public static void setPreLaunch(boolean flag)
    {
        preLaunch = flag;
    }
    public static boolean isPreLaunch()
    {
        return preLaunch;
    }
    /**
     * discr must be the serverMap key itself, since the pipe name is rebuilt from it. Key
     * "Env1_a_b" looks up "TctpTcServer_u_Env1_a_b". An unknown key gives the fixed text below,
     * and a pipe missing from the inner map gives null.
     */
    public static String getPID(String discr, Environment env)
    {
        ConcurrentHashMap<String, String> server = serverMap.get(discr);
        if(server != null)
            return server.get(generatePipeName(env, discr));
        return "Unidentified Process ID";
    }

    /**
     * Only acts in prelaunch mode. It polls once a second until any server is recorded or
     * getMaxWaitTime() passes, timed on its own clock.
     */
    public static void waitForPrelaunch(String userDiscr)
    {
        // Outside prelaunch mode this returns at once without waiting.
        if(isPreLaunch())
        {
            ConcurrentHashMap<String, String> instance = null;
            long waitStart = System.currentTimeMillis();
            long time = 0;
            // Stops as soon as any server is recorded, not necessarily the one for userDiscr.
            while(time < getMaxWaitTime() && serverMap.isEmpty())
            {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    if(TCCS_LOGGER.isError())
                        TCCS_LOGGER.error("Error while waiting for prelaunched server to startup");				
                }
                time = System.currentTimeMillis() - waitStart;
            }
            // Replaces the entry for userDiscr with a new single-entry map that holds the pipe
            // name for userDiscr and the PID found under it.
            if(!serverMap.isEmpty() && userDiscr != null && !userDiscr.isEmpty())
            {
                String pipeName = generatePipeName(preLaunchEnv, userDiscr);
                instance = serverMap.get(userDiscr);
                if(instance != null)
                {
                    String PID = instance.get(pipeName);
                    serverMap.remove(userDiscr);					
                    ConcurrentHashMap<String, String> id = new ConcurrentHashMap<String, String>();
                    id.put(pipeName, PID);
                    serverMap.put(userDiscr, id);
                }
            }	
        }
    }
    /**
     * Sets the max number of milliseconds to wait for a starting server.
     * @param maxWaitTime The number of milliseconds to wait.
     */
    public static void setMaxWaitTime(long maxWaitTime)
    {
        // Affects the log polling in readServerLogFile and the loop in waitForPrelaunch, both read
        // through getMaxWaitTime().
        ServerManager.maxWaitTime = maxWaitTime;
    }
    static long getMaxWaitTime(){
        return maxWaitTime;
    }
    public static void setPrelaunchEnv(Environment foundEnv) {
        // Read only by waitForPrelaunch, where it goes to generatePipeName, which ignores its env
        // argument.
        preLaunchEnv = foundEnv;
    }
}
