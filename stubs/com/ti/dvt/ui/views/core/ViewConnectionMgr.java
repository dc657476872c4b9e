/*
 * Stand-in for the DVT views: the connections of a view model.
 */
package com.ti.dvt.ui.views.core;

import java.util.ArrayList;

public class ViewConnectionMgr
{
    private final ArrayList<ViewConnection> connections = new ArrayList<ViewConnection>();

    /** The live list of connections. */
    public ArrayList<ViewConnection> getConnections()
    {
        return connections;
    }

    public ArrayList<ViewConnection> getSourceConnections(String source)
    {
        ArrayList<ViewConnection> found = new ArrayList<ViewConnection>();
        for (ViewConnection connection : connections)
        {
            if (connection.getSource().equals(source))
            {
                found.add(connection);
            }
        }
        return found;
    }

    public ArrayList<ViewConnection> getTargetConnections(String target)
    {
        ArrayList<ViewConnection> found = new ArrayList<ViewConnection>();
        for (ViewConnection connection : connections)
        {
            if (connection.getTarget().equals(target))
            {
                found.add(connection);
            }
        }
        return found;
    }

    public void disconnectTarget(String target)
    {
        connections.removeAll(getTargetConnections(target));
    }
}
