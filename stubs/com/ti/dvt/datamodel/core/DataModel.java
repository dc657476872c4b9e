/*
 * Stand-in for the DVT data model: the processors of a solution and the connections between
 * their ports. Roots are the processors with no connected input. A model file (".sol.dm") is a
 * java.beans.XMLDecoder document that builds the model; its owner is the folder of the file, so
 * the document can name files beside it.
 */
package com.ti.dvt.datamodel.core;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

public class DataModel
{
    /** Thrown by a processor that cannot configure itself in a model. */
    public static class ConfigurationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ConfigurationException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /** Implemented by a processor that holds something outside the model and lets go of it. */
    public interface IDetachEvent
    {
        void onDetached();
    }

    /** The connection at an output. */
    public class Connection
    {
        private final IDataProcessor.IOutput output;

        Connection(IDataProcessor.IOutput output)
        {
            this.output = output;
        }

        public void remove()
        {
            disConnectOutput(output);
        }
    }

    private final LinkedHashSet<IDataProcessor> processors = new LinkedHashSet<IDataProcessor>();

    private final ReentrantLock lock = new ReentrantLock();

    private ExceptionListener exceptionListener;

    public static DataModel load(String fileName, ExceptionListener listener) throws FileNotFoundException
    {
        File file = new File(fileName);
        DataModel model = null;
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)),
                file.getAbsoluteFile().getParentFile(), listener))
        {
            while (model == null)
            {
                Object object = decoder.readObject();
                if (object instanceof DataModel)
                {
                    model = (DataModel) object;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            listener.exceptionThrown(new IOException("No data model in " + fileName));
            return null;
        }
        model.setExceptionListener(listener);
        return model;
    }

    public void setExceptionListener(ExceptionListener exceptionListener)
    {
        this.exceptionListener = exceptionListener;
    }

    public void lock()
    {
        lock.lock();
    }

    public void unLock()
    {
        lock.unlock();
    }

    /** Brings the processor, and what hangs below it, into the model. */
    public synchronized void addProcessor(IDataProcessor processor)
    {
        processors.add(processor);
        processors.addAll(getDataProcessors(processor, IDataProcessor.class, true));
    }

    public void addSource(IDataProcessor source)
    {
        addProcessor(source);
    }

    /** Cuts the processor's connections and drops it; with recursive also what hangs below it. */
    public synchronized void removeProcessor(IDataProcessor processor, boolean recursive)
    {
        if (recursive)
        {
            for (IDataProcessor child : getDataProcessors(processor, IDataProcessor.class, true))
            {
                removeProcessor(child, false);
            }
        }
        DataProcessor dataProcessor = (DataProcessor) processor;
        for (DataProcessor.Input input : dataProcessor.getInputs())
        {
            if (input.source != null)
            {
                disConnectOutput(input.source);
            }
        }
        for (DataProcessor.Output output : dataProcessor.getOutputs())
        {
            disConnectOutput(output);
        }
        processors.remove(processor);
    }

    public synchronized void connectOutput(IDataProcessor.IOutput output, IDataProcessor.IInput input)
    {
        DataProcessor.Output from = (DataProcessor.Output) output;
        DataProcessor.Input to = (DataProcessor.Input) input;
        disConnectOutput(from);
        if (to.source != null)
        {
            disConnectOutput(to.source);
        }
        from.target = to;
        to.source = from;
    }

    /** Cuts the connection at the output; what it fed stays in the model as a root. */
    public synchronized void disConnectOutput(IDataProcessor.IOutput output)
    {
        DataProcessor.Output from = (DataProcessor.Output) output;
        DataProcessor.Input to = from.target;
        if (to != null)
        {
            to.source = null;
            from.target = null;
        }
    }

    /** The connection at the output, or null when it is not connected. */
    public synchronized Connection getConnection(IDataProcessor.IOutput output)
    {
        return output.getInput() == null ? null : new Connection(output);
    }

    public synchronized IDataProcessor findProcessorByName(String name)
    {
        for (IDataProcessor processor : processors)
        {
            if (processor.getName().equals(name))
            {
                return processor;
            }
        }
        return null;
    }

    /** The processors whose outputs feed the processor's inputs. */
    public ArrayList<IDataProcessor> getParents(IDataProcessor processor)
    {
        ArrayList<IDataProcessor> parents = new ArrayList<IDataProcessor>();
        for (DataProcessor.Input input : ((DataProcessor) processor).getInputs())
        {
            DataProcessor.Output source = input.source;
            if (source != null)
            {
                parents.add(source.getOwner());
            }
        }
        return parents;
    }

    /**
     * Walks downstream from the parent's outputs, or from the roots when parent is null, and
     * collects the processors that are instances of type. Without recursive the walk does not go
     * below a processor that matched.
     */
    public synchronized ArrayList<IDataProcessor> getDataProcessors(IDataProcessor parent, Class<?> type, boolean recursive)
    {
        ArrayList<IDataProcessor> start = new ArrayList<IDataProcessor>();
        if (parent == null)
        {
            for (IDataProcessor processor : processors)
            {
                if (getParents(processor).isEmpty())
                {
                    start.add(processor);
                }
            }
        }
        else
        {
            start.addAll(children(parent));
        }
        LinkedHashSet<IDataProcessor> found = new LinkedHashSet<IDataProcessor>();
        LinkedHashSet<IDataProcessor> visited = new LinkedHashSet<IDataProcessor>();
        for (IDataProcessor processor : start)
        {
            walk(processor, type, recursive, visited, found);
        }
        return new ArrayList<IDataProcessor>(found);
    }

    private void walk(IDataProcessor processor, Class<?> type, boolean recursive, LinkedHashSet<IDataProcessor> visited,
            LinkedHashSet<IDataProcessor> found)
    {
        if (!visited.add(processor))
        {
            return;
        }
        if (type.isInstance(processor))
        {
            found.add(processor);
            if (!recursive)
            {
                return;
            }
        }
        for (IDataProcessor child : children(processor))
        {
            walk(child, type, recursive, visited, found);
        }
    }

    private static ArrayList<IDataProcessor> children(IDataProcessor processor)
    {
        ArrayList<IDataProcessor> children = new ArrayList<IDataProcessor>();
        for (DataProcessor.Output output : ((DataProcessor) processor).getOutputs())
        {
            DataProcessor.Input target = output.target;
            if (target != null)
            {
                children.add(target.getDataProcessor());
            }
        }
        return children;
    }

    /** Lets the processor configure itself; a failure goes to the exception listener. */
    public void configureProcessor(IDataProcessor processor)
    {
        try
        {
            processor.configure(this);
        }
        catch (ConfigurationException e)
        {
            if (exceptionListener != null)
            {
                exceptionListener.exceptionThrown(e);
            }
        }
    }
}
