package com.teamcenter.net.commservice;

import com.teamcenter.fms.files.FmsFilePermission;
import com.teamcenter.net.commservice.util.ExceptionCauseFinder;
import com.teamcenter.net.commservice.util.TCCSLogFactory;
import com.teamcenter.net.commservice.util.TCCSMLDLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/*
 * This is a simple class that will allow us to create a process lock file.
 * Subsequent instances of the server should be able to access the file and
 * immediately exit.
 *
 */
public class TCCSProcessLock
{
	private RandomAccessFile rafProcessLock = null;
	private FileChannel fcProcessLock = null;
	private FileLock flProcessLock = null;

	private String lockFileName = "";
	private String lockFileDirPath = "";

    protected static final TCCSMLDLog TCCS_LOGGER = TCCSLogFactory.getLog(TCCSMain.class);


	/**
	 * Constructor - determines a lock file directory based on the
	 * user.name property and the host name.  Attempts to lock the file.
	 */
	public TCCSProcessLock(final String userHome, final String tccsCfg) throws Exception
	{
		rafProcessLock = null;
		fcProcessLock = null;
		flProcessLock = null;

		setLockFileDirPath(userHome);
		createUserOnlyLockFileDir(lockFileDirPath);
		lockProcess(lockFileDirPath, tccsCfg);
	}


	/*
	 * Builds the lock file directory path below the user's home directory:
	 * the first letter of the directory name is a dot (hidden on U*X) and its
	 * name consists of System.getProperty("user.name") - or the string
	 * "_defaultUser", if this is undefined - followed by "_lock_" and the
	 * host name.
	 */
	private void setLockFileDirPath(final String theUserHome) throws Exception
	{
		File tempFile = new File(theUserHome);
		if (tempFile.exists() && tempFile.isDirectory())
		{

			String usernameString = System.getProperty("user.name");
			if (usernameString == null)
			{
				usernameString = "_defaultUser";
			}

			lockFileDirPath = theUserHome;

			if (!lockFileDirPath.endsWith(File.separator))
			{
				lockFileDirPath += File.separator;
			}

			String hostname = "";
			try
			{
				hostname = InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException e)
			{
				TCCS_LOGGER.error(ExceptionCauseFinder.describeCause(e) + "\n");
			}

			lockFileDirPath += "." + usernameString + "_lock_" + hostname + File.separator;

		}
		else
		{
			String errStr = "User's home directory does not already exist (or is not a directory).";
			TCCS_LOGGER.error(errStr);
			throw new Exception(errStr);
		}
	}


	/*
	 * creates the user-only lock file dir, if it does not yet exist
	 */
	private void createUserOnlyLockFileDir(final String theLockFileDirPath) throws Exception
	{
		File tempFile = new File(theLockFileDirPath);
		if (!tempFile.exists() || !tempFile.isDirectory())
		{
			if (!tempFile.mkdir())
			{
				String errStr = "Could not create lock file directory: " + tempFile;
				TCCS_LOGGER.error(errStr);
				throw new Exception(errStr);
			}
			if (!FmsFilePermission.setDirUserOnly(theLockFileDirPath))
			{
				String errStr = "Could not restrict user-only access to lock file directory: " + theLockFileDirPath;
				TCCS_LOGGER.error(errStr);
				throw new Exception(errStr);
			}
		}
	}


	/**
	 * Obtains a process lock - if the lock cannot be obtained, an exception is
	 * thrown, otherwise access to the lock file is restricted and its
	 * permission revised.
	 *
	 * @param  theLockFileDirPath name of the directory in which the lock file will be written
	 * @param  tccsCfg configuration name, used as the base name of the lock file
	 * @exception  Exception  thrown if lock cannot be obtained
	 */
	private void lockProcess(final String theLockFileDirPath, final String tccsCfg) throws Exception
	{
		lockFileName = theLockFileDirPath + tccsCfg + ".lck";

		rafProcessLock = new RandomAccessFile(lockFileName, "rw");
		fcProcessLock = rafProcessLock.getChannel();
		if (fcProcessLock == null)
		{
			String errStr = "Could not create FileChannel for process lock file '" + lockFileName + "'.";
			TCCS_LOGGER.error(errStr);
			throw new Exception(errStr);
		}
		flProcessLock = fcProcessLock.tryLock();
		if (flProcessLock == null)
		{
			String errStr = "Could not obtain file lock for process on file '" + lockFileName + "'.";
			TCCS_LOGGER.error(errStr);
			rafProcessLock.close();
			throw new Exception(errStr);
		}

		if (!FmsFilePermission.setDirUserOnly(lockFileName))
		{
			String errStr = "Could not restrict access to lock file: " + lockFileName;
			TCCS_LOGGER.error(errStr);
			throw new Exception(errStr);
		}

		if (!FmsFilePermission.setFileWritable(lockFileName))
		{
			String errStr = "Could not revise the lock file permission: " + lockFileName;
			TCCS_LOGGER.error(errStr);
			throw new Exception(errStr);
		}

		if (TCCS_LOGGER.isInfo())
		{
			TCCS_LOGGER.info("TCCS process lock obtained.");
		}
	}


	/**
	 * Releases any lock placed on this process, closes any streams open
	 * to the process lock file and deletes it
	 *
	 */
	public void releaseProcessLock()
	{
		try
		{
			if (flProcessLock != null)
			{
				flProcessLock.release();
				flProcessLock = null;
			}
			if (fcProcessLock != null)
			{
				fcProcessLock.close();
				fcProcessLock = null;
			}
			if (rafProcessLock != null)
			{
				rafProcessLock.close();
				rafProcessLock = null;
			}
			
			if (!FmsFilePermission.deleteFile(lockFileName))
			{
				String errStr = "Could not delete the lock file: " + lockFileName;
				if (TCCS_LOGGER.isWarn())
				{
					TCCS_LOGGER.warn(errStr);
				}
				System.out.println(errStr);
				throw new Exception(errStr);
			}
		}
		catch (Exception e)
		{
			if (TCCS_LOGGER.isWarn())
			{
				TCCS_LOGGER.warn(ExceptionCauseFinder.describeCause(e));
			}
			flProcessLock = null;
			fcProcessLock = null;
			rafProcessLock = null;
		}
		if (TCCS_LOGGER.isInfo())
		{
			TCCS_LOGGER.info("TCCS process lock released.");
		}
	}


}
