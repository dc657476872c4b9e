/*
 * Stand-in for the DVT status bar of a pane inside an open pane view.
 */
package com.ti.dvt.ui.views.core;

import com.ti.util.ui.PartManager;

public class StatusBar
{
    private final String paneId;

    private final String viewId;

    public StatusBar(String paneId, String viewId)
    {
        this.paneId = paneId;
        this.viewId = viewId;
    }

    public void setStatusField(int index, String text)
    {
        PaneView paneView = (PaneView) PartManager.getViewPart(viewId);
        if (paneView != null)
        {
            paneView.setStatusField(paneId, index, text);
        }
    }
}
