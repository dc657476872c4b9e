/*
 * Stand-in for the DVT core plug-in: its singleton.
 */
package com.ti.dvt.core;

public class Activator
{
    private static final Activator DEFAULT = new Activator();

    public static Activator getDefault()
    {
        return DEFAULT;
    }
}
