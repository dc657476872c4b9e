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
        return find(true, source);
    }

    public ArrayList<ViewConnection> getTargetConnections(String target)
    {
        return find(false, target);
    }

    private ArrayList<ViewConnection> find(boolean bySource, String end)
    {
        ArrayList<ViewConnection> found = new ArrayList<ViewConnection>();
        for (ViewConnection connection : connections)
        {
            if ((bySource ? connection.getSource() : connection.getTarget()).equals(end))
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
