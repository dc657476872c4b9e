/*
 * Stand-in for the debugger's multi-core session service: the listener that a feature registers,
 * and the events the service sends it.
 */
package com.ti.util.ui.multipane;

import java.util.ArrayList;
import java.util.List;

public abstract class SessionEventListener
{
    public enum SessionEventType
    {
        ANY_CPU_CONNECTED, CPU_DISCONNECTED, NEW_CONTEXT, CONTEXT_CHANGE, CONTEXT_REMOVED, VIEW_OPENED, VIEW_VISIBLE, VIEW_CLOSED
    }

    public static class SessionEvent
    {
        public final SessionEventType type;

        /** The host view ids the event is about. */
        public final List<String> applicableViews;

        /** The open view parts of those views, in the same order. */
        public final List<Object> applicablePaneViews;

        /** The CPU context the event is about. */
        public final String applicableContext;

        public SessionEvent(SessionEventType type, List<String> applicableViews, List<Object> applicablePaneViews,
                String applicableContext)
        {
            this.type = type;
            this.applicableViews = new ArrayList<String>(applicableViews);
            this.applicablePaneViews = new ArrayList<Object>(applicablePaneViews);
            this.applicableContext = applicableContext;
        }
    }

    public abstract void onEvent(SessionEvent event);
}
