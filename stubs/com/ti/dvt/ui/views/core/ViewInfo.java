/*
 * Stand-in for the DVT views: a view of a view model, its title and its panes.
 */
package com.ti.dvt.ui.views.core;

import java.beans.PropertyVetoException;
import java.util.ArrayList;

public class ViewInfo
{
    private String title;

    private ArrayList<PaneInfo> paneInfoColl = new ArrayList<PaneInfo>();

    ViewInfo(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title) throws PropertyVetoException
    {
        this.title = title;
    }

    public ArrayList<PaneInfo> getPaneInfoColl()
    {
        return paneInfoColl;
    }

    public void setPaneInfoColl(ArrayList<PaneInfo> paneInfoColl)
    {
        this.paneInfoColl = paneInfoColl;
    }

    public PaneInfo getPaneInfo(int index)
    {
        return paneInfoColl.get(index);
    }

    public PaneInfo getPaneInfo(String paneId)
    {
        for (PaneInfo paneInfo : paneInfoColl)
        {
            if (paneInfo.getID().equals(paneId))
            {
                return paneInfo;
            }
        }
        return null;
    }
}
