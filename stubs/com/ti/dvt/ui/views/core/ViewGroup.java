/*
 * Stand-in for the DVT views: a named group of views.
 */
package com.ti.dvt.ui.views.core;

import java.util.HashSet;
import java.util.Set;

public class ViewGroup
{
    private final Set<String> memberIDs = new HashSet<String>();

    public void setMemberIDs(Set<String> memberIDs)
    {
        this.memberIDs.clear();
        this.memberIDs.addAll(memberIDs);
    }

    public boolean isMember(String viewId)
    {
        return memberIDs.contains(viewId);
    }

    public void addMember(String viewId)
    {
        memberIDs.add(viewId);
    }
}
