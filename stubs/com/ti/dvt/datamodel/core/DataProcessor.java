/*
 * Stand-in base of the DVT data model's processors: named, with numbered input and output ports
 * that hold the connections. Records are rows of field values, pushed downstream through the
 * ports; a discontinuity (such as "End of Data") follows the same way.
 */
package com.ti.dvt.datamodel.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DataProcessor implements IDataProcessor
{
    public class Input implements IInput
    {
        volatile Output source;

        @Override
        public IDataProcessor getDataProcessor()
        {
            return DataProcessor.this;
        }
    }

    public class Output implements IOutput
    {
        volatile Input target;

        @Override
        public IInput getInput()
        {
            return target;
        }

        DataProcessor getOwner()
        {
            return DataProcessor.this;
        }
    }

    private String name;

    private final List<Input> inputs = new CopyOnWriteArrayList<Input>();

    private final List<Output> outputs = new CopyOnWriteArrayList<Output>();

    /** The last format seen upstream, kept while the input is cut. */
    private IChannelDescriptor format;

    protected DataProcessor(int numInputs, int numOutputs)
    {
        for (int i = 0; i < numInputs; i++)
        {
            inputs.add(new Input());
        }
        for (int i = 0; i < numOutputs; i++)
        {
            outputs.add(new Output());
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int getNumInputs()
    {
        return inputs.size();
    }

    @Override
    public int getNumOutputs()
    {
        return outputs.size();
    }

    @Override
    public IInput getInput(int index)
    {
        return inputs.get(index);
    }

    @Override
    public IOutput getOutput(int index)
    {
        return outputs.get(index);
    }

    List<Input> getInputs()
    {
        return inputs;
    }

    List<Output> getOutputs()
    {
        return outputs;
    }

    @Override
    public void configure(DataModel model) throws DataModel.ConfigurationException
    {
    }

    @Override
    public void reset()
    {
    }

    /** The format of the records this processor sends: by default the one it receives. */
    public IChannelDescriptor getFormat()
    {
        Output upstream = inputs.isEmpty() ? null : inputs.get(0).source;
        IChannelDescriptor upstreamFormat = upstream == null ? null : upstream.getOwner().getFormat();
        if (upstreamFormat != null)
        {
            format = upstreamFormat;
        }
        return format;
    }

    /** Passes the record to every connected output. */
    protected void send(Object[] record)
    {
        for (Output output : outputs)
        {
            Input target = output.target;
            if (target != null)
            {
                ((DataProcessor) target.getDataProcessor()).onRecord(record);
            }
        }
    }

    /** Passes the discontinuity to every connected output. */
    protected void sendDiscontinuity(String message)
    {
        for (Output output : outputs)
        {
            Input target = output.target;
            if (target != null)
            {
                ((DataProcessor) target.getDataProcessor()).onDiscontinuity(message);
            }
        }
    }

    protected void onRecord(Object[] record)
    {
        send(record);
    }

    protected void onDiscontinuity(String message)
    {
        sendDiscontinuity(message);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
