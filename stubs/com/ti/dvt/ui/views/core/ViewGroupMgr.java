/*
 * Stand-in for the DVT views: the view groups of a view model, by name.
 */
package com.ti.dvt.ui.views.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ViewGroupMgr
{
    private final Map<String, ViewGroup> viewGroups = new LinkedHashMap<String, ViewGroup>();

    public void createGroup(String name)
    {
        viewGroups.put(name, new ViewGroup());
    }

    public void deleteGroup(String name)
    {
        viewGroups.remove(name);
    }

    public Map<String, ViewGroup> getViewGroups()
    {
        return viewGroups;
    }
}
