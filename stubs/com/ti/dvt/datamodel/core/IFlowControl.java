/*
 * Stand-in for the DVT data model's flow control: sources that send records on a thread of their
 * own.
 */
package com.ti.dvt.datamodel.core;

public interface IFlowControl
{
    /** The progress that a running source reports to. */
    interface IProgress
    {
        void worked(int work);

        void done();
    }

    interface ISource
    {
        /** true starts sending and returns at once; false halts. */
        void setFlow(boolean flow);

        /** Sends n records, then halts and reports "Request Complete". */
        void runAndStopAfter(int n);

        IProgress getProgress();

        void setProgress(IProgress progress);
    }

    interface ISource2 extends ISource
    {
        boolean isStoppedOrHalted();

        void addDiscontinuityEventListener(IBuffer.IDiscontinuityEvent listener);

        void removeDiscontinuityEventListener(IBuffer.IDiscontinuityEvent listener);
    }
}
