/*
 * Stand-in for the DVT views: a connection from a buffer's name to a pane id.
 */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.ui.views.IConnection;

public class ViewConnection implements IConnection
{
    private String source;

    private String target;

    public ViewConnection(String source, String target)
    {
        this.source = source;
        this.target = target;
    }

    @Override
    public Object getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    @Override
    public Object getTarget()
    {
        return target;
    }

    void setTarget(String target)
    {
        this.target = target;
    }
}
