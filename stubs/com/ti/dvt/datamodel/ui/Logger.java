/*
 * Stand-in for the DVT data model's message log: errors and warnings go to the DVT log.
 */
package com.ti.dvt.datamodel.ui;

import com.ti.dvt.util.logging.DvtLog;

import java.util.logging.Level;

public class Logger
{
    public static void error(String message)
    {
        DvtLog.getLogger().log(Level.SEVERE, message);
    }

    public static void error(String message, Throwable cause)
    {
        DvtLog.getLogger().log(Level.SEVERE, message, cause);
    }

    /** An error of the given context, such as an analysis session. */
    public static void error(String message, Throwable cause, String context)
    {
        DvtLog.getLogger().log(Level.SEVERE, context + ": " + message, cause);
    }

    public static void warn(String message)
    {
        DvtLog.getLogger().log(Level.WARNING, message);
    }
}
