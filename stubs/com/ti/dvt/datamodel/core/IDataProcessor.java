/*
 * Stand-in for the DVT data model's processor interface: a processor with numbered input and
 * output ports. A connection lives on the ports.
 */
package com.ti.dvt.datamodel.core;

public interface IDataProcessor
{
    /** An input port; it belongs to one processor. */
    interface IInput
    {
        IDataProcessor getDataProcessor();
    }

    /** An output port; getInput() is the connected input or null. */
    interface IOutput
    {
        IInput getInput();
    }

    String getName();

    void setName(String name);

    int getNumInputs();

    int getNumOutputs();

    IInput getInput(int index);

    IOutput getOutput(int index);

    /** Lets the processor look up what it needs in the model it runs in. */
    void configure(DataModel model) throws DataModel.ConfigurationException;

    /** Drops the data the processor holds. */
    void reset();
}
