/*
 * Stand-in for the DVT background data source job: a job that runs its source until the source
 * halts. The source reports through the job's ProgressAdapter; done(IJobChangeEvent) is called
 * when the job ends.
 */
package com.ti.dvt.datamodel.ui;

import com.ti.dvt.datamodel.core.IFlowControl;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class DataSourceJob extends Job
{
    /** Hands the source's progress on to the job's progress monitor. */
    public class ProgressAdapter implements IFlowControl.IProgress
    {
        private IProgressMonitor monitor;

        @Override
        public synchronized void worked(int work)
        {
            if (monitor != null)
            {
                monitor.worked(work);
            }
        }

        @Override
        public synchronized void done()
        {
            if (monitor != null)
            {
                monitor.done();
            }
        }
    }

    private final IFlowControl.ISource dataSource;

    private final ProgressAdapter progressAdapter = new ProgressAdapter();

    public DataSourceJob(IFlowControl.ISource dataSource)
    {
        super("Data Source");
        this.dataSource = dataSource;
        addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(IJobChangeEvent event)
            {
                DataSourceJob.this.done(event);
            }
        });
    }

    public ProgressAdapter getProgressAdapter()
    {
        return progressAdapter;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        synchronized (progressAdapter)
        {
            progressAdapter.monitor = monitor;
        }
        monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
        dataSource.setFlow(true);
        try
        {
            while (!((IFlowControl.ISource2) dataSource).isStoppedOrHalted())
            {
                if (monitor.isCanceled())
                {
                    dataSource.setFlow(false);
                    return Status.CANCEL_STATUS;
                }
                Thread.sleep(10);
            }
        }
        catch (InterruptedException e)
        {
            dataSource.setFlow(false);
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    /** Called when the job has ended. */
    public void done(IJobChangeEvent event)
    {
    }
}
