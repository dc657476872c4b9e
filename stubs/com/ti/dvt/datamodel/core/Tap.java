/*
 * Stand-in for the DVT data model's tap: one input, outputs added and removed at run time; every
 * record and every discontinuity goes to each connected output.
 */
package com.ti.dvt.datamodel.core;

public class Tap extends DataProcessor
{
    public Tap()
    {
        super(1, 1);
    }

    public void addOutput()
    {
        getOutputs().add(new Output());
    }

    public void removeOutput(IOutput output)
    {
        getOutputs().remove(output);
    }
}
