/*
 * Stand-in for the DVT pane view: the view part that the workbench page holds for a DVT view. It
 * keeps its title, its page context, whether it is hooked up to a solution and its panes' status
 * fields.
 */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.ui.views.IPane;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;

public class PaneView implements IViewPart, IViewReference
{
    private final String id;

    private final String secondaryId;

    private String title;

    private boolean solutionBased;

    private String pageContext;

    private final Map<String, String> statusFields = new HashMap<String, String>();

    private final IPane pane = new IPane()
    {
        @Override
        public void setID(String paneId)
        {
        }

        @Override
        public void init(PaneView paneView)
        {
        }

        @Override
        public void loadProperties(String context)
        {
            pageContext = context;
        }
    };

    public PaneView(String id, String secondaryId)
    {
        this.id = id;
        this.secondaryId = secondaryId;
        this.title = ViewManager.getCompoundId(id, secondaryId);
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getSecondaryId()
    {
        return secondaryId;
    }

    @Override
    public IViewPart getView(boolean restore)
    {
        return this;
    }

    public synchronized String getTitle()
    {
        return title;
    }

    public synchronized void setViewTitle(String title)
    {
        this.title = title;
    }

    public boolean getSolutionBased()
    {
        return solutionBased;
    }

    public void setSolutionBased(boolean solutionBased)
    {
        this.solutionBased = solutionBased;
    }

    public IPane getPaneInstance()
    {
        return pane;
    }

    /** Shows the page of the given context. */
    public void activatePageContext(String context)
    {
        pageContext = context;
    }

    public String getPageContext()
    {
        return pageContext;
    }

    public synchronized void setStatusField(String paneId, int index, String text)
    {
        statusFields.put(paneId + "#" + index, text);
    }

    public synchronized String getStatusField(String paneId, int index)
    {
        return statusFields.get(paneId + "#" + index);
    }
}
