/*
 * Stand-in for the DVT log: one java.util.logging logger.
 */
package com.ti.dvt.util.logging;

import java.util.logging.Logger;

public class DvtLog
{
    private static final Logger LOGGER = Logger.getLogger("com.ti.dvt");

    public static Logger getLogger()
    {
        return LOGGER;
    }
}
