package com.teamcenter.fms.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Stand-in for the outside file permission helper: restricts a file or directory to its owner
 * with POSIX permissions (on other file systems the java.io.File owner-only flags), and deletes
 * files. Only the members that the comm service calls are here.
 */
public final class FmsFilePermission
{
    private FmsFilePermission() {}

    /** Makes the file or directory readable, writable and (for a directory) searchable by its owner only. */
    public static boolean setDirUserOnly(String path)
    {
        File f = new File(path);
        try
        {
            Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(f.isDirectory() ? "rwx------" : "rw-------"));
            return true;
        }
        catch (UnsupportedOperationException e)
        {
            return f.setReadable(false, false) && f.setReadable(true, true) && f.setWritable(false, false)
                && f.setWritable(true, true);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Makes the file writable by its owner. */
    public static boolean setFileWritable(String path)
    {
        return new File(path).setWritable(true, true);
    }

    /** Deletes the file; a file that is already gone counts as deleted. */
    public static boolean deleteFile(String path)
    {
        File f = new File(path);
        return f.delete() || !f.exists();
    }
}
