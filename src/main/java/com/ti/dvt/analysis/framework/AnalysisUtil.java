package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.IBuffer;

/**
 * 
 * Class that provides utility methods that can be used in Analysis Framework APIs.
 * 
 */
public class AnalysisUtil {
    // Debug switch for console tracing.
    private static boolean DEBUG = false;

    /**
     * Waits for the end-of-data condition on each buffer whose name is registered with the analysis feature.
     * 
     * @param analysisFeature      Analysis Feature that has buffer(s) attached.
     * @param timeout              Time out value in milliseconds for waiting (see javadoc for Object.wait(timeout))
     */
    public static void waitForEndOfData(AnalysisFeature analysisFeature, long timeout) {
        // Apply waitForEndOfData() to the list of buffer names that were registered
        // with the analysis feature.
        
        for (String bufferName : analysisFeature.getBufferNames()) {
            // The cast requires every registered name to resolve to a Buffer. A null result is
            // passed on, and the overload below returns at once for null.
            Buffer inputBuffer = (Buffer) analysisFeature.getAnalysisSolution().getDataModel().findProcessorByName(
                    bufferName);
            waitForEndOfData(inputBuffer, timeout);
        }
    }


    /**    
     * Blocks and waits for the end-of-data condition on a buffer, then returns. If the buffer has already reached
     * end of data, it returns immediately. Throws a RuntimeException if the end-of-data event is not received
     * within the timeout.
     * 
     * @param inputBuffer    Input buffer from which actual data comes.
     * @param timeout  Time out value in milliseconds for waiting (see javadoc for Object.wait(timeout))
     */
    public static void waitForEndOfData(final IBuffer inputBuffer, long timeout) {
        
        // A null buffer returns at once with no wait and no timeout exception, so a buffer name
        // that resolves to nothing is skipped rather than reported.
        if (inputBuffer == null) {
            if (DEBUG) {
                System.out.println("waitForEndOfData: buffer is null, returning");
            }
            return ;
        }

        final Object lockDiscontinuityEvent = new Object();
        final Thread waitingThread = Thread.currentThread();
        boolean eventReceived = false;
        // Cleared under the lock when the wait ends, so a listener still running after that
        // interrupts nothing.
        final boolean[] waiting = { true };
        // The listener wakes the waiting thread by interrupting it rather than calling notify().
        // Only the exact message "End of Data" ends the wait; other discontinuity messages are
        // ignored.
        IBuffer.IDiscontinuityEvent eventListener = new IBuffer.IDiscontinuityEvent() {
            public void onDiscontinuity(String message) {
                // Stop waiting
                if (DEBUG) {
                    System.out.println("waitForEndOfData: onDiscontinuity(): " + message + " from buffer " + ((Buffer) inputBuffer).getName());
                }
                synchronized (lockDiscontinuityEvent) {
                    if (waiting[0] && message.equals("End of Data")) {
                        if (DEBUG) {
                            System.out.println("waitForEndOfData: interrupt()");
                        }
                        waitingThread.interrupt();
                    }
                }
            }
        };

        synchronized (lockDiscontinuityEvent) {
            // Tell the buffer to start monitoring End of Data.
            if (DEBUG) {
                System.out.println("waitForEndOfData: addDiscontinuityEventListener()");
            }
            // The listener is registered before the isEndOfData() check, so end of data reached
            // between the check and the wait still reaches the listener.
            inputBuffer.addDiscontinuityEventListener(eventListener);

            if (!inputBuffer.isEndOfData()) {
                // The listener has to acquire the lock before interrupting, so the interrupt
                // can only arrive once wait() has released the lock. An end of data reached
                // before the listener was added is caught by isEndOfData() above.

                if (DEBUG) {
                    System.out.println("waitForEndOfData: wait()");
                }
                
                try {
                    // A timeout of 0 waits without limit. Any normal return from wait(), whether
                    // timed out or woken spuriously, is treated as a timeout, because only the
                    // interrupt sets eventReceived.
                    lockDiscontinuityEvent.wait(timeout);
                } catch (InterruptedException ie) {
                    // Interruption has happened due to the discontinuity event.
                    if (DEBUG) {
                        System.out.println("waitForEndOfData: InterruptedException");
                    }
                    // An interrupt from any other source is also taken as end of data. Catching
                    // the exception clears the thread's interrupt status.
                    eventReceived = true; // wait() interrupted, get out.
                }
    
                if (!eventReceived) {
                    if (DEBUG) {
                        System.out.println("waitForEndOfData: Timed out: Aborting wait because Discontinuity Event not received!");
                    }
                    waiting[0] = false;
                    inputBuffer.removeDiscontinuityEventListener(eventListener);
                    throw new RuntimeException("Time out: endOfData event not received!");
                }
                
            } else {
                if (DEBUG) {
                    System.out.println("waitForEndOfData: buffer.isEndOfData() returned true. Exiting now.");
                }
            }
    
            if (DEBUG) {
                System.out.println("waitForEndOfData: removeDiscontinuityEventListener()");
            }
            
            // Tell the buffer to stop the monitoring of Discontinuity event.
            waiting[0] = false;
            inputBuffer.removeDiscontinuityEventListener(eventListener);
        } // end - sync block

    } // end - waitForEndOfData method
    
} // end - AnalysisUtil class
