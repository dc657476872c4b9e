package com.ti.dvt.analysis.framework;

import com.ti.util.ui.multipane.SessionEventListener;

/**
 * 
 * This class is an instance of SessionEventListener. It forwards session
 * events to the AnalysisSessionManagerUI.
 * 
 */
public class ContextEventListener extends SessionEventListener
{

    static ContextEventListener singleInstance;

    AnalysisSessionManagerUI asm;

    /**
     * Lazily created singleton; the method is synchronized so concurrent first calls create only
     * one instance.
     */
    public synchronized static ContextEventListener getDefault()
    {
        if (singleInstance == null)
        {
            singleInstance = new ContextEventListener();
        }
        return singleInstance;
    }

    /**
     * Called on an event.
     */
    @Override
    public void onEvent(SessionEventListener.SessionEvent event)
    {
        // The manager is looked up on every event rather than cached. It handles the event before
        // forwarding it to its own listeners.
        asm = AnalysisSessionManagerUI.getInstance();
        asm.handleSessionEvent(event);
        asm.fireSessionEvent(event);
    }

}
