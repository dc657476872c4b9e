/*
 * Stand-in for the DVT install locations, each ending in a separator: the DVT folder holding
 * AnalysisLibrary/ (property dvt.dir, by default the factory library stand-in in stubs/dvt), the
 * install folder (dvt.install.dir, by default the working folder) and the workspace DVT folder
 * (dvt.workspace.dir, by default dvt-workspace in the temporary folder).
 */
package com.ti.dvt.util.install;

import java.io.File;

public class Install
{
    public static String getDVTDirectory()
    {
        return folder("dvt.dir", "stubs" + File.separator + "dvt");
    }

    public static String getInstallDirectory()
    {
        return folder("dvt.install.dir", System.getProperty("user.dir"));
    }

    public static String getWorkspaceDVTDirectory()
    {
        return folder("dvt.workspace.dir", System.getProperty("java.io.tmpdir") + File.separator + "dvt-workspace");
    }

    private static String folder(String property, String defaultPath)
    {
        String path = new File(System.getProperty(property, defaultPath)).getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
