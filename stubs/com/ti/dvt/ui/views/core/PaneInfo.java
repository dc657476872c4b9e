/*
 * Stand-in for the DVT views: the description of a pane in a view; the pane id of a one-pane
 * view equals the view id.
 */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.ui.views.IPane;

public class PaneInfo
{
    private String id;

    private String pageContext;

    public String getID()
    {
        return id;
    }

    public void setID(String id)
    {
        this.id = id;
    }

    public void setPageContext(String pageContext)
    {
        this.pageContext = pageContext;
    }

    /** Sets the pane up for this pane's page context. */
    public void initPane(IPane pane)
    {
        pane.loadProperties(pageContext);
    }
}
