/*
 * Stand-in for the DVT part utilities: finds the open view of a compound view id in the
 * workbench's active page and sets view titles.
 */
package com.ti.util.ui;

import com.ti.dvt.ui.views.core.PaneView;
import com.ti.dvt.ui.views.core.ViewManager;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;

public class PartManager
{
    /** The open view of the compound id, or null. */
    public static IViewPart getViewPart(String viewId)
    {
        for (IViewReference reference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences())
        {
            if (ViewManager.getCompoundId(reference.getId(), reference.getSecondaryId()).equals(viewId))
            {
                return reference.getView(false);
            }
        }
        return null;
    }

    public static void setViewTitle(String viewId, String title)
    {
        IViewPart viewPart = getViewPart(viewId);
        if (viewPart instanceof PaneView)
        {
            ((PaneView) viewPart).setViewTitle(title);
        }
    }
}
