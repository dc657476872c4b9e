/*
 * Stand-in for the DVT file utilities: recursive copy and delete.
 */
package com.ti.util.File;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
    /** Copies a file, or a folder with all it holds, to the destination. */
    public static void copyFiles(File source, File destination) throws IOException
    {
        if (source.isDirectory())
        {
            if (!destination.isDirectory() && !destination.mkdirs())
            {
                throw new IOException("Cannot create " + destination);
            }
            String[] names = source.list();
            for (String name : names == null ? new String[0] : names)
            {
                copyFiles(new File(source, name), new File(destination, name));
            }
        }
        else
        {
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Deletes a file, or a folder with all it holds; true when nothing is left. */
    public static boolean delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
