/*
 * Stand-in for the debugger's multi-core session service. It keeps the registered features and
 * their listeners, the views each feature registered, the current CPU and the solutions shared per
 * view and context. The debugger's part, setting the current CPU and sending events to the
 * registered listeners, is played by the host through setCurrentCpuName and sendEvent.
 */
package com.ti.util.ui.multipane;

import com.ti.dvt.datamodel.solution.Solution;
import com.ti.util.ui.multipane.exception.AlreadyRegistertedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MultiSessionHelper
{
    private static final Map<String, SessionEventListener> listeners = new LinkedHashMap<String, SessionEventListener>();

    private static final Map<String, Set<String>> registeredViews = new HashMap<String, Set<String>>();

    private static final Map<String, Solution> sharedSolutions = new HashMap<String, Solution>();

    private static String currentCpuName;

    public static synchronized void registerFeature(String featureName, boolean exclusive, SessionEventListener listener,
            ArrayList<String> viewIdExpressions) throws AlreadyRegistertedException
    {
        if (featureName == null || listener == null || viewIdExpressions == null)
        {
            throw new IllegalArgumentException("A feature needs a name, a listener and view ids.");
        }
        if (listeners.containsKey(featureName))
        {
            throw new AlreadyRegistertedException(featureName + " is registered already.");
        }
        listeners.put(featureName, listener);
        registeredViews.put(featureName, new LinkedHashSet<String>());
    }

    public static synchronized void registerView(String featureName, String viewId)
    {
        registeredViews.get(featureName).add(viewId);
    }

    public static synchronized void unregisterView(String featureName, String viewId)
    {
        registeredViews.get(featureName).remove(viewId);
    }

    public static synchronized boolean isViewRegistered(String featureName, String viewId)
    {
        Set<String> views = registeredViews.get(featureName);
        return views != null && views.contains(viewId);
    }

    public static synchronized String getCurrentCpuName()
    {
        return currentCpuName;
    }

    public static synchronized void setCurrentCpuName(String cpuName)
    {
        currentCpuName = cpuName;
    }

    /** Shares the context's solution with a view of the host solution. */
    public static synchronized void shareSolutionView(Solution hostSolution, String viewId, Solution contextSolution, String context)
    {
        sharedSolutions.put(viewId + "@" + context, contextSolution);
    }

    public static synchronized Solution getSharedSolution(String viewId, String context)
    {
        return sharedSolutions.get(viewId + "@" + context);
    }

    /** Sends the event to every registered listener. */
    public static void sendEvent(SessionEventListener.SessionEvent event)
    {
        ArrayList<SessionEventListener> registered;
        synchronized (MultiSessionHelper.class)
        {
            registered = new ArrayList<SessionEventListener>(listeners.values());
        }
        for (SessionEventListener listener : registered)
        {
            listener.onEvent(event);
        }
    }
}
