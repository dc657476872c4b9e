/*
 * Stand-in base of the DVT data model's sources: no input, one output. setFlow(true) sends records
 * on a thread of the source's own and returns at once. Exhausted, the source sends "End of Data"
 * downstream and then to its own listeners; stopped after n records it tells its listeners
 * "Request Complete".
 */
package com.ti.dvt.datamodel.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Source extends DataProcessor implements IFlowControl.ISource2, DataModel.IDetachEvent
{
    private final List<IBuffer.IDiscontinuityEvent> listeners = new CopyOnWriteArrayList<IBuffer.IDiscontinuityEvent>();

    private volatile Thread thread;

    private volatile boolean flow;

    private volatile IFlowControl.IProgress progress;

    protected Source()
    {
        super(0, 1);
    }

    /** The next record, or null when there is none left. */
    protected abstract Object[] next() throws InterruptedException;

    @Override
    public void setFlow(boolean flow)
    {
        if (flow)
        {
            start(-1);
        }
        else
        {
            halt();
        }
    }

    @Override
    public void runAndStopAfter(int n)
    {
        start(n);
    }

    private synchronized void start(final long limit)
    {
        if (thread != null)
        {
            return;
        }
        flow = true;
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Source.this.run(limit);
            }
        }, getName());
        thread.setDaemon(true);
        thread.start();
    }

    private void run(long limit)
    {
        String message = null;
        try
        {
            long sent = 0;
            while (flow && (limit < 0 || sent < limit))
            {
                Object[] record = next();
                if (record == null)
                {
                    message = "End of Data";
                    break;
                }
                send(record);
                sent++;
                IFlowControl.IProgress currentProgress = progress;
                if (currentProgress != null)
                {
                    currentProgress.worked(1);
                }
            }
            if (message == null && flow)
            {
                message = "Request Complete";
            }
        }
        catch (InterruptedException e)
        {
            message = null; // halted while waiting
        }
        synchronized (this)
        {
            thread = null;
            flow = false;
        }
        if (message != null)
        {
            sendDiscontinuity(message);
            for (IBuffer.IDiscontinuityEvent listener : listeners)
            {
                listener.onDiscontinuity(message);
            }
        }
    }

    private void halt()
    {
        Thread running;
        synchronized (this)
        {
            flow = false;
            running = thread;
        }
        if (running != null && running != Thread.currentThread())
        {
            running.interrupt();
            try
            {
                running.join(2000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public boolean isStoppedOrHalted()
    {
        return thread == null;
    }

    @Override
    public void onDetached()
    {
        halt();
    }

    @Override
    public IFlowControl.IProgress getProgress()
    {
        return progress;
    }

    @Override
    public void setProgress(IFlowControl.IProgress progress)
    {
        this.progress = progress;
    }

    @Override
    public void addDiscontinuityEventListener(IBuffer.IDiscontinuityEvent listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeDiscontinuityEventListener(IBuffer.IDiscontinuityEvent listener)
    {
        listeners.remove(listener);
    }
}
