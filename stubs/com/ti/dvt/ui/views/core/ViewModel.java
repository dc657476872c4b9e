/*
 * Stand-in for the DVT view model: the views of a solution, the connections from buffers to their
 * panes and the view groups. A library entry's view model (".sol.vm") is a java.beans.XMLDecoder
 * document that builds one.
 */
package com.ti.dvt.ui.views.core;

import java.util.LinkedHashMap;

public class ViewModel
{
    private final LinkedHashMap<String, ViewInfo> views = new LinkedHashMap<String, ViewInfo>();

    private final ViewConnectionMgr connectionMgr = new ViewConnectionMgr();

    private final ViewGroupMgr viewGroupMgr = new ViewGroupMgr();

    public synchronized String[] getViewIDs()
    {
        return views.keySet().toArray(new String[0]);
    }

    public synchronized ViewInfo getViewInfo(String viewId)
    {
        return views.get(viewId);
    }

    /**
     * Adds a view; false when the id is taken. The view is not opened here: the workbench opens
     * views (open is kept for the callers).
     */
    public synchronized boolean createView(String viewId, String title, boolean open)
    {
        if (views.containsKey(viewId))
        {
            return false;
        }
        views.put(viewId, new ViewInfo(title));
        return true;
    }

    synchronized void removeView(String viewId)
    {
        views.remove(viewId);
    }

    /** Renames the view, its panes and the targets of the connections to them. */
    public synchronized void changeViewId(String viewId, String newViewId)
    {
        ViewInfo viewInfo = views.remove(viewId);
        if (viewInfo == null)
        {
            return;
        }
        views.put(newViewId, viewInfo);
        for (PaneInfo paneInfo : viewInfo.getPaneInfoColl())
        {
            String paneId = paneInfo.getID();
            if (paneId.startsWith(viewId))
            {
                String newPaneId = newViewId + paneId.substring(viewId.length());
                for (ViewConnection connection : connectionMgr.getTargetConnections(paneId))
                {
                    connection.setTarget(newPaneId);
                }
                paneInfo.setID(newPaneId);
            }
        }
    }

    public ViewConnectionMgr getConnectionMgr()
    {
        return connectionMgr;
    }

    public ViewGroupMgr getViewGroupMgr()
    {
        return viewGroupMgr;
    }

    /** Drops every view and connection; with views also the view groups. */
    public synchronized void tearDown(boolean views)
    {
        this.views.clear();
        connectionMgr.getConnections().clear();
        if (views)
        {
            viewGroupMgr.getViewGroups().clear();
        }
    }
}
