/*
 * Stand-in for the DVT data model's sink: the end of a path, with one input and no output.
 */
package com.ti.dvt.datamodel.core;

public abstract class Sink extends DataProcessor
{
    protected Sink()
    {
        super(1, 0);
    }
}
